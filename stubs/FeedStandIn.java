// Stand-in for the two pages the app's feeds download, which can't be reached here: the Telegram
// channel page (https://t.me/s/stationchannel, read by NewsFeedParser) and the YouTube Shorts page
// (https://www.youtube.com/@StationChannel/shorts, read by YouTubeShortsParser). It renders both
// on every request from the data files posts.txt and shorts.txt in the folder it is given, and
// serves them over HTTPS on 127.0.0.1:443. stubs/run starts it and points the JVM at it.
//
// java stubs/FeedStandIn.java KEYSTORE.p12 PASSWORD DATA_DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds both pages afresh from the data files on each request and matches only the host and the
 * exact path, so any HTTP method and any query string get the same page; the real pages are far
 * larger, with scripts, styles and other markup, while these carry only the channel's post blocks
 * and a ytInitialData object that holds the Shorts grid.
 */
public final class FeedStandIn {
    private static Path data;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        data = Path.of(args[2]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", FeedStandIn::handle);
        server.start();
        System.out.println("feed stand-in: https://127.0.0.1:443 serving " + data.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String page = null;
        if (host.equals("t.me") && path.equals("/s/stationchannel")) {
            page = channelPage();
        } else if (host.equals("www.youtube.com") && path.equals("/@StationChannel/shorts")) {
            page = shortsPage();
        }
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (page == null ? "text/plain" : "text/html") + "; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * posts.txt: a line "post ID DATETIME", with "audio" after it for an audio post, starts each
     * post; the lines up to the next such line are its text. Lines before the first post are
     * comments.
     */
    private static String channelPage() throws IOException {
        StringBuilder html = new StringBuilder(
                "<!DOCTYPE html>\n<html><body><section class=\"tgme_channel_history\">\n");
        for (String[] post : posts()) {
            html.append("<div class=\"tgme_widget_message_wrap\"><div class=\"tgme_widget_message\""
                    + " data-post=\"stationchannel/").append(post[0]).append("\">\n");
            if (post[2] != null) {
                html.append("<div class=\"tgme_widget_message_audio_player\"></div>\n");
            }
            html.append("<div class=\"tgme_widget_message_text js-message_text\" dir=\"auto\">")
                    .append(escapeHtml(post[3].strip()).replace("\n", "<br/>"))
                    .append("</div>\n<div class=\"tgme_widget_message_footer\"><a class=\""
                            + "tgme_widget_message_date\" href=\"https://t.me/stationchannel/")
                    .append(post[0]).append("\"><time datetime=\"").append(escapeHtml(post[1]))
                    .append("\" class=\"time\"></time></a></div>\n</div></div>\n");
        }
        return html.append("</section></body></html>\n").toString();
    }

    private static List<String[]> posts() throws IOException {
        List<String[]> posts = new ArrayList<>();
        String[] post = null;
        for (String line : lines("posts.txt")) {
            String[] header = line.split("\\s+");
            if (header.length >= 3 && header[0].equals("post") && header[1].matches("\\d+")) {
                post = new String[]{header[1], header[2], header.length > 3 ? header[3] : null, ""};
                posts.add(post);
            } else if (post != null) {
                post[3] += line + "\n";
            }
        }
        return posts;
    }

    /**
     * shorts.txt: one Short a line, its 11-character video id, a space, and its title with its
     * hashtags. Blank lines and lines starting with "//" are skipped.
     */
    private static String shortsPage() throws IOException {
        StringBuilder items = new StringBuilder();
        for (String line : lines("shorts.txt")) {
            String[] parts = line.strip().split("\\s+", 2);
            if (parts[0].isEmpty() || parts[0].startsWith("//")) continue;
            String id = escapeJson(parts[0]);
            String title = escapeJson(parts.length > 1 ? parts[1] : "");
            if (items.length() > 0) items.append(',');
            items.append("{\"richItemRenderer\":{\"content\":{\"shortsLockupViewModel\":{")
                    .append("\"entityId\":\"shorts-shelf-item-").append(id).append("\",")
                    .append("\"overlayMetadata\":{\"primaryText\":{\"content\":\"").append(title)
                    .append("\"}},\"onTap\":{\"innertubeCommand\":{\"reelWatchEndpoint\":")
                    .append("{\"videoId\":\"").append(id).append("\"}}}}}}}");
        }
        return "<!DOCTYPE html>\n<html><body><script>var ytInitialData = {\"contents\":"
                + "{\"twoColumnBrowseResultsRenderer\":{\"tabs\":[{\"tabRenderer\":{"
                + "\"title\":\"Shorts\",\"endpoint\":{\"commandMetadata\":{\"webCommandMetadata\":"
                + "{\"url\":\"/@StationChannel/shorts\"}}},\"content\":{\"richGridRenderer\":"
                + "{\"contents\":[" + items + "]}}}}]}}};</script></body></html>\n";
    }

    private static List<String> lines(String name) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String escapeJson(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\' || ch == '/') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
