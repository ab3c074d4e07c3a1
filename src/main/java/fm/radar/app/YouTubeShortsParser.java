/*
 * Extracts a list of Shorts, each with a video id, a title and a hashtag, from a YouTube page's
 * HTML. parse first finds the ytInitialData assignment in the page, either as an object literal or
 * as a quoted JavaScript string that it decodes. It then searches the parsed tree depth-first for
 * a rich grid under a tab whose title or URL mentions shorts. If none is found, it falls back to
 * any rich grid that holds a short-style entry. collectOrdered walks the chosen grid in document
 * order and turns three renderer shapes into Items. A LinkedHashMap keeps first-seen order, drops
 * repeated ids and stops at the limit.
 */
package fm.radar.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class YouTubeShortsParser {
    /**
     * An id must be exactly 11 characters from this alphabet; add skips anything else, including
     * an empty id.
     */
    private static final Pattern VIDEO_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{11}");
    /**
     * A hashtag is '#' followed by letters, digits, underscores or hyphens in any script.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("#[\\p{L}\\p{N}_-]+");
    /**
     * Markers are tried in order, and the first one that yields a non-empty extraction wins.
     */
    private static final String[] INITIAL_DATA_MARKERS = {
        "var ytInitialData =",
        "window[\"ytInitialData\"] =",
        "ytInitialData ="
    };

    private YouTubeShortsParser() {
    }

    /**
     * A limit below 1 is raised to 1. The result holds at most that many items and can be empty if
     * no entry has a valid id. Malformed JSON raises JSONException from the JSONObject
     * constructor.
     */
    static List<Item> parse(String html, int limit) throws JSONException {
        String json = extractInitialData(html);
        if (json.isEmpty()) throw new JSONException("ytInitialData was not found");
        JSONObject data = new JSONObject(json);
        JSONArray contents = findShortsTabContents(data);
        // Used when no tab qualifies, or when a qualifying tab has no rich grid beneath it.
        if (contents == null) contents = findShortsGridContents(data);
        if (contents == null) throw new JSONException("YouTube Shorts grid was not found");

        Map<String, Item> ordered = new LinkedHashMap<>();
        collectOrdered(contents, ordered, Math.max(1, limit));
        return new ArrayList<>(ordered.values());
    }

    /**
     * Depth-first search that returns the first match. If a tab qualifies but holds no grid, the
     * search goes on through its children and the rest of the tree.
     */
    private static JSONArray findShortsTabContents(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject tab = object.optJSONObject("tabRenderer");
            if (tab != null && isShortsTab(tab)) {
                JSONArray contents = findRichGridContents(tab.opt("content"));
                if (contents != null) return contents;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONArray found = findShortsTabContents(object.opt(keys.next()));
                if (found != null) return found;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                JSONArray found = findShortsTabContents(array.opt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isShortsTab(JSONObject tab) {
        String title = textContent(tab.opt("title"));
        JSONObject endpoint = tab.optJSONObject("endpoint");
        // Reads endpoint.commandMetadata.webCommandMetadata.url, giving "" when any level is
        // missing.
        String url = endpoint == null ? "" : endpoint.optJSONObject("commandMetadata") == null
            ? ""
            : endpoint.optJSONObject("commandMetadata").optJSONObject("webCommandMetadata") == null
                ? ""
                : endpoint.optJSONObject("commandMetadata").optJSONObject("webCommandMetadata").optString("url", "");
        // The title is matched case-insensitively, but the URL match is case-sensitive.
        return title.toLowerCase(Locale.ROOT).contains("shorts") || url.contains("/shorts");
    }

    /**
     * Returns the first richGridRenderer.contents found at any depth, not only a direct child.
     */
    private static JSONArray findRichGridContents(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject richGrid = object.optJSONObject("richGridRenderer");
            if (richGrid != null && richGrid.optJSONArray("contents") != null) {
                return richGrid.optJSONArray("contents");
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONArray found = findRichGridContents(object.opt(keys.next()));
                if (found != null) return found;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                JSONArray found = findRichGridContents(array.opt(index));
                if (found != null) return found;
            }
        }
        return null;
    }


    /**
     * Unlike findRichGridContents, this accepts a grid only when containsShort finds a short-style
     * entry somewhere inside it.
     */
    private static JSONArray findShortsGridContents(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject richGrid = object.optJSONObject("richGridRenderer");
            JSONArray contents = richGrid == null ? null : richGrid.optJSONArray("contents");
            if (contents != null && containsShort(contents)) return contents;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONArray found = findShortsGridContents(object.opt(keys.next()));
                if (found != null) return found;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                JSONArray found = findShortsGridContents(array.opt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * True for a shortsLockupViewModel or reelItemRenderer at any depth, or for a
     * gridVideoRenderer whose URL contains /shorts/.
     */
    private static boolean containsShort(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.optJSONObject("shortsLockupViewModel") != null
                || object.optJSONObject("reelItemRenderer") != null) {
                return true;
            }
            JSONObject video = object.optJSONObject("gridVideoRenderer");
            if (video != null && isShortsGridRenderer(video)) return true;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                if (containsShort(object.opt(keys.next()))) return true;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                if (containsShort(array.opt(index))) return true;
            }
        }
        return false;
    }

    /**
     * Once an object matches one of the three renderer shapes, the walk does not descend into it,
     * so matches nested inside a renderer are never collected. Both loops stop as soon as the map
     * is full.
     */
    private static void collectOrdered(Object node, Map<String, Item> output, int limit) {
        if (output.size() >= limit) return;
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length() && output.size() < limit; index++) {
                collectOrdered(array.opt(index), output, limit);
            }
            return;
        }
        if (!(node instanceof JSONObject)) return;

        JSONObject object = (JSONObject) node;
        JSONObject shortsLockup = object.optJSONObject("shortsLockupViewModel");
        if (shortsLockup != null) {
            addShortsLockup(shortsLockup, output, limit);
            return;
        }
        JSONObject reelItem = object.optJSONObject("reelItemRenderer");
        if (reelItem != null) {
            addRenderer(reelItem, output, limit, false);
            return;
        }
        JSONObject gridVideo = object.optJSONObject("gridVideoRenderer");
        if (gridVideo != null) {
            // Grid videos count only when their URL contains /shorts/; reel items need no such
            // check.
            addRenderer(gridVideo, output, limit, true);
            return;
        }

        for (Iterator<String> keys = object.keys(); keys.hasNext() && output.size() < limit; ) {
            collectOrdered(object.opt(keys.next()), output, limit);
        }
    }

    /**
     * The id is taken from reelWatchEndpoint.videoId, then watchEndpoint.videoId, and finally
     * entityId. The title comes from overlayMetadata.primaryText.
     */
    private static void addShortsLockup(JSONObject lockup, Map<String, Item> output, int limit) {
        JSONObject onTap = lockup.optJSONObject("onTap");
        JSONObject innertubeCommand = onTap == null ? null : onTap.optJSONObject("innertubeCommand");
        JSONObject reelWatch = innertubeCommand == null ? null : innertubeCommand.optJSONObject("reelWatchEndpoint");
        String videoId = reelWatch == null ? "" : reelWatch.optString("videoId", "");
        if (videoId.isEmpty() && innertubeCommand != null) {
            JSONObject watchEndpoint = innertubeCommand.optJSONObject("watchEndpoint");
            videoId = watchEndpoint == null ? "" : watchEndpoint.optString("videoId", "");
        }
        // For example, "shorts-shelf-item-abcdefghijk" becomes "abcdefghijk". An entityId that
        // still fails the id pattern is dropped in add.
        if (videoId.isEmpty()) videoId = lockup.optString("entityId", "").replaceFirst("^shorts-shelf-item-", "");

        JSONObject overlay = lockup.optJSONObject("overlayMetadata");
        String title = overlay == null ? "" : textContent(overlay.opt("primaryText"));
        add(videoId, title, output, limit);
    }

    private static boolean isShortsGridRenderer(JSONObject renderer) {
        JSONObject endpoint = renderer.optJSONObject("navigationEndpoint");
        JSONObject command = endpoint == null ? null : endpoint.optJSONObject("commandMetadata");
        JSONObject web = command == null ? null : command.optJSONObject("webCommandMetadata");
        String url = web == null ? "" : web.optString("url", "");
        return url.contains("/shorts/");
    }

    private static void addRenderer(JSONObject renderer, Map<String, Item> output, int limit, boolean requireShortsUrl) {
        if (requireShortsUrl && !isShortsGridRenderer(renderer)) return;
        String title = textContent(renderer.opt("headline"));
        // The headline is preferred, and the title is used only when the headline text is empty.
        if (title.isEmpty()) title = textContent(renderer.opt("title"));
        add(renderer.optString("videoId", ""), title, output, limit);
    }

    /**
     * The first occurrence of an id keeps its title. Later duplicates, invalid ids and anything
     * arriving after the limit is reached are ignored.
     */
    private static void add(String videoId, String rawTitle, Map<String, Item> output, int limit) {
        if (output.size() >= limit
            || !VIDEO_ID_PATTERN.matcher(videoId).matches()
            || output.containsKey(videoId)) {
            return;
        }

        String title = rawTitle.replaceAll("\\s{2,}", " ").trim();
        Matcher tagMatcher = TAG_PATTERN.matcher(title);
        // The first hashtag becomes the tag, and "#RADARFM" is used when there is none.
        String tag = tagMatcher.find() ? tagMatcher.group() : "#RADARFM";
        // Every hashtag is removed from the title. For example, "Live  set #radar #fm" gets the
        // tag "#radar" and the title "Live set". An empty result falls back to the default title.
        String cleanTitle = TAG_PATTERN.matcher(title).replaceAll(" ").replaceAll("\\s{2,}", " ").trim();
        if (cleanTitle.isEmpty()) cleanTitle = "RADAR FM Shorts";
        output.put(videoId, new Item(videoId, limit(cleanTitle, 140), tag));
    }

    /**
     * Accepts a plain string, or an object with "content", then "simpleText", then "runs" whose
     * text pieces are joined. Any other value gives "".
     */
    private static String textContent(Object value) {
        if (value instanceof String) return (String) value;
        if (!(value instanceof JSONObject)) return "";
        JSONObject object = (JSONObject) value;
        String simple = object.optString("content", "");
        if (!simple.isEmpty()) return simple;
        simple = object.optString("simpleText", "");
        if (!simple.isEmpty()) return simple;
        JSONArray runs = object.optJSONArray("runs");
        if (runs == null) return "";
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < runs.length(); index++) {
            JSONObject run = runs.optJSONObject(index);
            if (run != null) text.append(run.optString("text", ""));
        }
        return text.toString();
    }

    /**
     * Skips whitespace after the marker. A quoted value is decoded as a string literal. Otherwise
     * the object is cut out by brace matching, starting at the first '{' at or after that point.
     */
    private static String extractInitialData(String value) {
        for (String marker : INITIAL_DATA_MARKERS) {
            int markerIndex = value.indexOf(marker);
            if (markerIndex < 0) continue;
            int index = markerIndex + marker.length();
            while (index < value.length() && Character.isWhitespace(value.charAt(index))) index++;
            if (index >= value.length()) continue;
            char firstChar = value.charAt(index);
            if (firstChar == '\'' || firstChar == '"') {
                String extracted = decodeJavaScriptString(value, index, firstChar);
                if (!extracted.isEmpty()) return extracted;
                continue;
            }
            int objectStart = firstChar == '{' ? index : value.indexOf('{', index);
            if (objectStart < 0) continue;
            // Braces inside double-quoted strings are ignored, and backslash escapes are tracked.
            // For example, {"a":"}"} is returned whole. If the braces never balance, the next
            // marker is tried.
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            for (int cursor = objectStart; cursor < value.length(); cursor++) {
                char ch = value.charAt(cursor);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (ch == '\\') {
                        escaped = true;
                    } else if (ch == '"') {
                        inString = false;
                    }
                } else if (ch == '"') {
                    inString = true;
                } else if (ch == '{') {
                    depth++;
                } else if (ch == '}' && --depth == 0) {
                    return value.substring(objectStart, cursor + 1);
                }
            }
        }
        return "";
    }

    /**
     * Starts at the opening quote and returns the text up to the matching unescaped quote. It
     * returns "" if the source ends first or a hex escape is bad, and the caller treats that as
     * not found.
     */
    private static String decodeJavaScriptString(String source, int start, char quote) {
        StringBuilder output = new StringBuilder();
        for (int index = start + 1; index < source.length(); index++) {
            char ch = source.charAt(index);
            if (ch == quote) return output.toString();
            if (ch != '\\') {
                output.append(ch);
                continue;
            }
            if (++index >= source.length()) return "";
            ch = source.charAt(index);
            switch (ch) {
                case 'b': output.append('\b'); break;
                case 'f': output.append('\f'); break;
                case 'n': output.append('\n'); break;
                case 'r': output.append('\r'); break;
                case 't': output.append('\t'); break;
                case 'u': {
                    int code = parseHex(source, index + 1, 4);
                    if (code < 0) return "";
                    output.append((char) code);
                    index += 4;
                    break;
                }
                case 'x': {
                    int code = parseHex(source, index + 1, 2);
                    if (code < 0) return "";
                    output.append((char) code);
                    index += 2;
                    break;
                }
                // A backslash before a line break is a line continuation and adds nothing; a CRLF
                // pair is skipped as one break.
                case '\n':
                    break;
                case '\r':
                    if (index + 1 < source.length() && source.charAt(index + 1) == '\n') {
                        index++;
                    }
                    break;
                default:
                    // Any other escaped character is kept as itself, so \" gives " and \\ gives \.
                    output.append(ch);
                    break;
            }
        }
        return "";
    }

    /**
     * Returns -1 if the digits run past the end or a character is not hex. For example, "4a" gives
     * (4 << 4) | 10 = 74.
     */
    private static int parseHex(String source, int start, int length) {
        if (start + length > source.length()) return -1;
        int value = 0;
        for (int index = 0; index < length; index++) {
            int digit = Character.digit(source.charAt(start + index), 16);
            if (digit < 0) return -1;
            value = (value << 4) | digit;
        }
        return value;
    }

    /**
     * Cuts at the last space at or before index maxLength - 1. If that space falls in the first
     * half, or there is no space, it cuts hard at maxLength - 1. With 140, the result is at most
     * 139 characters plus the ellipsis.
     */
    private static String limit(String value, int maxLength) {
        if (value.length() <= maxLength) return value;
        int cut = value.lastIndexOf(' ', maxLength - 1);
        if (cut < maxLength / 2) cut = maxLength - 1;
        return value.substring(0, cut).trim() + "…";
    }

    /**
     * One extracted short: its 11-character id, a cleaned title of at most 140 characters, and one
     * hashtag.
     */
    static final class Item {
        final String id;
        final String title;
        final String tag;

        Item(String id, String title, String tag) {
            this.id = id;
            this.title = title;
            this.tag = tag;
        }
    }
}
