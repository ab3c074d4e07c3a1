/*
 * Tests YouTubeShortsParser.parse, which takes page HTML and a limit and returns items carrying an
 * id, a title and a tag, against hand-built ytInitialData JSON. The helpers build Shorts entries
 * and a two-tab payload whose first tab holds a valid-looking ordinary video, so results prove
 * that only the Shorts tab was read. The cases cover finding the data by each marker form, a grid
 * fallback, id checks, duplicate removal, title cleanup, the limit, and the JSONException thrown
 * for missing, broken or empty data.
 */
package fm.radar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class YouTubeShortsParserTest {
    /**
     * Minimal Short with the title under overlayMetadata.primaryText.content and the id under
     * reelWatchEndpoint.videoId; both are pasted in unescaped, so they must not contain quotes or
     * backslashes.
     */
    private static String lockup(String id, String title) {
        return "{\"shortsLockupViewModel\":{\"overlayMetadata\":{\"primaryText\":{\"content\":\"" + title
                + "\"}},\"onTap\":{\"innertubeCommand\":{\"reelWatchEndpoint\":{\"videoId\":\"" + id + "\"}}}}}";
    }

    /**
     * The first tab's homeVideo01 must never appear in results; the items go into the second,
     * Shorts-titled tab.
     */
    private static String shortsTab(String... items) {
        return "{\"tabs\":[{\"tabRenderer\":{\"title\":\"Главная\",\"content\":{\"richGridRenderer\":"
                + "{\"contents\":[" + lockup("homeVideo01", "Не Shorts") + "]}}}},"
                + "{\"tabRenderer\":{\"title\":\"Shorts\",\"content\":{\"richGridRenderer\":{\"contents\":["
                + String.join(",", items) + "]}}}}]}";
    }

    /**
     * Space-separated ids in order; trim drops the trailing space, and an empty list gives "".
     */
    private static String ids(List<YouTubeShortsParser.Item> items) {
        StringBuilder ids = new StringBuilder();
        for (YouTubeShortsParser.Item item : items) ids.append(item.id).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void initialDataIsFoundByEachMarkerAsObjectOrString() throws JSONException {
        // The brace inside the title checks that a brace within a JSON string does not upset
        // finding where the data ends.
        String data = shortsTab(lockup("aaaaaaaaaa1", "Один {"));
        assertEquals("aaaaaaaaaa1", ids(YouTubeShortsParser.parse("<script>var ytInitialData = " + data
                + ";</script>", 5)));
        assertEquals("aaaaaaaaaa1", ids(YouTubeShortsParser.parse("window[\"ytInitialData\"] =\n"
                + "  JSON.parse(" + data + ");", 5)));
        String quoted = data.replace("\"", "\\x22").replace("{", "\\u007b").replace("Один", "\\\nОдин");
        assertEquals("Один {", YouTubeShortsParser.parse("ytInitialData = '" + quoted + "';", 5)
                .get(0).title);
    }

    @Test
    public void aGridOfShortsIsTheFallbackWithoutAShortsTab() throws JSONException {
        // No Shorts tab here. Results show that a gridVideoRenderer counts only with a /shorts/
        // URL (plainVideo1 and cccccccccc3 are absent), while a reelItemRenderer counts without
        // one and takes its headline over its title.
        String data = "{\"a\":{\"richGridRenderer\":{\"contents\":[{\"gridVideoRenderer\":{\"videoId\":"
                + "\"plainVideo1\"}}]}},\"b\":{\"richGridRenderer\":{\"contents\":["
                + "{\"gridVideoRenderer\":{\"videoId\":\"bbbbbbbbbb2\",\"title\":{\"runs\":[{\"text\":\"Два \"},"
                + "{\"text\":\"#duo\"}]},\"navigationEndpoint\":{\"commandMetadata\":{\"webCommandMetadata\":"
                + "{\"url\":\"/shorts/bbbbbbbbbb2\"}}}}},{\"gridVideoRenderer\":{\"videoId\":\"cccccccccc3\"}},"
                + "{\"reelItemRenderer\":{\"videoId\":\"dddddddddd4\",\"headline\":{\"simpleText\":\"Четыре\"},"
                + "\"title\":\"Не это\"}}]}}}";
        List<YouTubeShortsParser.Item> items = YouTubeShortsParser.parse("var ytInitialData = " + data, 5);
        assertEquals("bbbbbbbbbb2 dddddddddd4", ids(items));
        // Runs are joined into "Два #duo", and the hashtag moves to the tag with the trailing
        // space trimmed; an item without a hashtag gets the default tag "#RADARFM".
        assertEquals("Два", items.get(0).title);
        assertEquals("#duo", items.get(0).tag);
        assertEquals("Четыре", items.get(1).title);
        assertEquals("#RADARFM", items.get(1).tag);
    }

    @Test
    public void idsAreCheckedDuplicatesDroppedTitlesCleanedAndTheLimitKept() throws JSONException {
        // An id can also come from entityId after the shorts-shelf-item- prefix, or from a
        // watchEndpoint; the entity has no title, so it gets the default "RADAR FM Shorts".
        String entity = "{\"shortsLockupViewModel\":{\"entityId\":\"shorts-shelf-item-eeeeeeeeee5\"}}";
        String watch = "{\"shortsLockupViewModel\":{\"onTap\":{\"innertubeCommand\":{\"watchEndpoint\":"
                + "{\"videoId\":\"ffffffffff6\"}}}}}";
        // "short" is rejected as an id, the second aaaaaaaaaa1 is dropped and the first kept,
        // "Live  set #radar #fm" becomes title "Live set" with only the first hashtag as tag, and
        // 200 characters are cut to 139 plus an ellipsis.
        String data = shortsTab(lockup("short", "Коротко"), lockup("aaaaaaaaaa1", "Live  set #radar #fm"),
                lockup("aaaaaaaaaa1", "Повтор"), entity, watch, lockup("gggggggggg7", "Ж".repeat(200)));
        List<YouTubeShortsParser.Item> items = YouTubeShortsParser.parse("ytInitialData = " + data, 30);
        assertEquals("aaaaaaaaaa1 eeeeeeeeee5 ffffffffff6 gggggggggg7", ids(items));
        assertEquals("Live set", items.get(0).title);
        assertEquals("#radar", items.get(0).tag);
        assertEquals("RADAR FM Shorts", items.get(1).title);
        assertEquals("Ж".repeat(139) + "…", items.get(3).title);
        // A limit of 2 keeps the first two, and a limit of 0 still returns one item.
        assertEquals("aaaaaaaaaa1 eeeeeeeeee5", ids(YouTubeShortsParser.parse("ytInitialData = " + data, 2)));
        assertEquals("aaaaaaaaaa1", ids(YouTubeShortsParser.parse("ytInitialData = " + data, 0)));
    }

    @Test
    public void missingOrBrokenInitialDataThrows() {
        for (String html : new String[]{"<html></html>", "var ytInitialData = {\"a\": [1, }",
                "var ytInitialData = {\"unclosed\": \"}\"", "ytInitialData = 'broken \\u00zz'",
                "var ytInitialData = {\"contents\":{\"richGridRenderer\":{\"contents\":[]}}};"}) {
            assertThrows(html, JSONException.class, () -> YouTubeShortsParser.parse(html, 5));
        }
    }
}
