/*
 * Drives the two feed bridges end to end. Each test writes a plain-text data file, calls refresh
 * through Host and checks the JSON pushed to the page script. It then checks the cached copy, and
 * that an empty source produces the error callback while the earlier cache survives.
 */
package fm.radar.app;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against stubs/FeedStandIn.java, which stubs/run starts with the data folder feed.data. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Falls back to target/stubs/data when the feed.data property is unset; the files written here
     * are what the feed source returns.
     */
    private final Path data = Path.of(System.getProperty("feed.data", "target/stubs/data"));

    /**
     * Strips the guarded-call prefix and the trailing two characters, the closing parenthesis and
     * semicolon, leaving the JSON argument. The first assert fails the test if the script calls
     * some other function.
     */
    private static String payload(String script, String function) {
        String prefix = "window." + function + "&&window." + function + "(";
        assertEquals(prefix, script.substring(0, prefix.length()));
        return script.substring(prefix.length(), script.length() - 2);
    }

    @Test
    public void newsRefreshPushesAndCachesTheChannelPostsAndKeepsTheCacheOnFailure() throws Exception {
        // Each record starts with a line of post, id, ISO time and an optional audio marker,
        // followed by its text lines; here post 7 is a text post and post 12 is an audio post.
        Files.writeString(data.resolve("posts.txt"), "post 7 2026-03-05T08:00:00+00:00\n"
                + "Открыта запись на экскурсии по студии\n\nПодробности в закреплённом сообщении.\n"
                + "post 12 2026-11-20T18:00:00+00:00 audio\n🎙\nВечерний выпуск\nГлавное за день\n");
        Host host = new Host(null);
        String json = payload(host.refreshFeed("RadarNews", "RadarNewsState", "RadarNewsError"),
                "RadarNewsState");
        JSONArray items = new JSONObject(json).getJSONArray("items");
        assertEquals(2, items.length());
        // Item 0 is post 12, so items come newest first; its date is the day and abbreviated month
        // of the timestamp.
        JSONObject audio = items.getJSONObject(0);
        assertEquals("https://t.me/stationchannel/12", audio.getString("url"));
        assertEquals("20 нояб.", audio.getString("date"));
        assertEquals("Вечерний выпуск", audio.getString("title"));
        assertEquals("Главное за день", audio.getString("summary"));
        assertEquals("🎙", audio.getString("audioEmoji"));
        JSONObject text = items.getJSONObject(1);
        assertEquals("https://t.me/stationchannel/7", text.getString("url"));
        assertEquals("5 марта", text.getString("date"));
        assertEquals("Открыта запись на экскурсии по студии", text.getString("title"));
        assertEquals("Подробности в закреплённом сообщении.", text.getString("summary"));
        // A non-audio post carries an empty audioEmoji string rather than omitting the key.
        assertEquals("", text.getString("audioEmoji"));
        // getCached returns exactly the JSON string that was pushed.
        assertEquals(json, host.callBridge("RadarNews", "getCached"));

        // An empty source makes refresh call the error function with no arguments, and the cache
        // from the first refresh is kept.
        Files.writeString(data.resolve("posts.txt"), "");
        assertEquals("window.RadarNewsError&&window.RadarNewsError();",
                host.refreshFeed("RadarNews", "RadarNewsState", "RadarNewsError"));
        assertEquals(json, host.callBridge("RadarNews", "getCached"));
    }

    @Test
    public void videoRefreshPushesAndCachesTheShortsAndFailsWithoutThem() throws Exception {
        // The first eleven characters are the video id; the text before the hashtags becomes the
        // title and the first hashtag becomes the tag.
        Files.writeString(data.resolve("shorts.txt"),
                "abcDEF123_-  Утро в студии #studio #morning\nXYZxyz09876 #live\n");
        Host host = new Host(null);
        String json = payload(host.refreshFeed("RadarVideos", "RadarVideosState", "RadarVideosError"),
                "RadarVideosState");
        JSONArray items = new JSONObject(json).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("abcDEF123_-", items.getJSONObject(0).getString("id"));
        assertEquals("Утро в студии", items.getJSONObject(0).getString("title"));
        assertEquals("#studio", items.getJSONObject(0).getString("tag"));
        assertEquals("XYZxyz09876", items.getJSONObject(1).getString("id"));
        // A line holding only a hashtag gets a fixed default title.
        assertEquals("RADAR FM Shorts", items.getJSONObject(1).getString("title"));
        assertEquals(json, host.callBridge("RadarVideos", "getCached"));

        Files.writeString(data.resolve("shorts.txt"), "");
        assertEquals("window.RadarVideosError&&window.RadarVideosError();",
                host.refreshFeed("RadarVideos", "RadarVideosState", "RadarVideosError"));
        assertEquals(json, host.callBridge("RadarVideos", "getCached"));
    }
}
