/*
 * Unit-tests NewsFeedParser.parse on hand-built channel post markup. It covers text cleanup, the
 * split into title and summary, and audio posts. It also covers date formatting, ordering,
 * replacement of repeated ids and the item limit.
 */
package fm.radar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class NewsFeedParserTest {
    /**
     * Builds one post div in the form the parser reads, with the extra markup placed before the
     * text div.
     */
    private static String post(String id, String text, String extra) {
        return "<div class=\"tgme_widget_message\" data-post=\"stationchannel/" + id + "\">" + extra
                + "<div class=\"tgme_widget_message_text js-message_text\">" + text + "</div></div>";
    }

    /**
     * Parses a single post with limit 10 and fails unless exactly one item comes back.
     */
    private static NewsFeedParser.Item only(String text, String extra) {
        List<NewsFeedParser.Item> items = NewsFeedParser.parse(post("1", text, extra), 10);
        assertEquals(1, items.size());
        return items.get(0);
    }

    private static void assertItem(String title, String summary, String emoji, NewsFeedParser.Item item) {
        assertEquals(title, item.title);
        assertEquals(summary, item.summary);
        assertEquals(emoji, item.audioEmoji);
    }

    @Test
    public void textIsCleanedOfMarkupEntitiesAndEmojiFallbacks() {
        NewsFeedParser.Item item = only("Rock &amp; Roll &quot;Live&quot; &#39;24 &lt;b&gt; &laquo;Ночь&raquo;"
                + " <tg-emoji emoji-id=\"5\"><i>🔥</i></tg-emoji><tg-emoji data-emoji=\"⭐\"></tg-emoji>"
                + "<img class=\"emoji\" alt=\"🎵\"><img src=\"x.png\"> &#x1F4FB;&#128251;&#99999999;"
                + "<!-- note --><br/><br/><b>Second</b>&nbsp;part\u200b &mdash; here&hellip;", "");
        // Tags are stripped before entities are decoded, so &lt;b&gt; survives as a literal <b>.
        // Emoji come from tg-emoji text, data-emoji and img alt, while an img without alt
        // vanishes. Valid numeric entities decode, an out-of-range one stays as written, and the
        // double br starts the summary.
        assertItem("Rock & Roll \"Live\" '24 <b> «Ночь» 🔥⭐🎵 📻📻&#99999999;",
                "Second part — here…", "", item);
    }

    @Test
    public void titleEndsAtABlankLineASentenceEndOrAWordBoundary() {
        assertItem("Утренний эфир продлится до полудня", "В студии гости.", "",
                only("Утренний эфир продлится до полудня<br><br>В студии гости.", ""));
        // The dot inside 3.5 does not end the sentence; the exclamation mark does.
        assertItem("Сегодня курс вырос на 3.5 процента утром!", "Подробнее ниже.", "",
                only("Сегодня курс вырос на 3.5 процента утром! Подробнее ниже.", ""));
        // A first paragraph shorter than twenty characters is joined to the next one, whose first
        // sentence then ends the title.
        assertItem("Коротко Заголовок выше был короче двадцати знаков.", "А это второе предложение.", "",
                only("Коротко<br><br>Заголовок выше был короче двадцати знаков. А это второе предложение.", ""));
        // With no sentence end, everything becomes the title and the summary is empty.
        assertItem("Коротко Заголовок без точки в конце", "", "",
                only("Коротко<br><br>Заголовок без точки в конце", ""));

        // Eighty words make 479 characters. The title is cut at the last space at or before index
        // 138, and the summary ends with an ellipsis within 230 characters.
        String words = "слово ".repeat(80).trim();
        NewsFeedParser.Item longText = only(words, "");
        assertEquals(words.substring(0, words.lastIndexOf(' ', 138)), longText.title);
        assertTrue(longText.summary.endsWith("…"));
        assertTrue(longText.summary.length() <= 230);
        // Text this short yields no item at all.
        assertTrue(NewsFeedParser.parse(post("2", "Кратко", ""), 10).isEmpty());
    }

    @Test
    public void audioPostsTakeTheirEmojiTitleAndSummaryByLine() {
        // A voice-player div makes the post an audio post: the first line is the emoji, the second
        // the title, and the remaining lines are joined with spaces as the summary.
        assertItem("Вечерний выпуск", "Главное за день в двадцати минутах", "🎧",
                only("🎧<br>Вечерний выпуск<br>Главное за день<br>в двадцати минутах",
                        "<div class=\"tgme_widget_message_voice_player\"></div>"));
        // An Audio: prefix also marks an audio post; the prefix is dropped and no emoji is found.
        assertItem("Ночной эфир", "с диджеем", "", only("Audio: Ночной эфир<br>с диджеем", ""));
        // An audio element whose text is only emoji keeps them as audioEmoji and gets a fixed
        // default title.
        assertItem("Новый выпуск RADAR FM", "", "🎙️🎙️🎙️", only("🎙️🎙️🎙️", "<audio src=\"a.ogg\"></audio>"));
    }

    @Test
    public void datesAreDayAndMonthOrTelegram() {
        String html = post("1", "Первая новость дня", "<time datetime=\"2026-03-05T08:00:00+00:00\">")
                + post("2", "Вторая новость дня", "<time datetime=\"2026-13-05T08:00:00+00:00\">")
                + post("3", "Третья новость дня", "<time datetime=\"вчера\">")
                + post("4", "Четвёртая новость дня", "");
        List<NewsFeedParser.Item> items = NewsFeedParser.parse(html, 10);
        // Items come newest first, so index 0 is post 4. A missing time, an invalid month 13 and a
        // non-date string all give Telegram; only post 1 formats as day and month.
        assertEquals("Telegram", items.get(0).date);
        assertEquals("Telegram", items.get(1).date);
        assertEquals("Telegram", items.get(2).date);
        assertEquals("5 марта", items.get(3).date);
    }

    @Test
    public void postsAreTheChannelsNewestFirstWithRepeatsReplacedAndLimited() {
        String html = post("9", "Девятая новость канала", "") + post("10", "Десятая новость канала", "")
                + post("9", "Девятая, исправленная новость", "")
                + "<div data-post=\"otherchannel/11\"><div class=\"tgme_widget_message_text\">Чужая новость"
                + "</div></div>" + post("8", "Восьмая новость канала", "");
        List<NewsFeedParser.Item> items = NewsFeedParser.parse(html, 2);
        assertEquals(2, items.size());
        // Ids sort numerically, 10 before 9. The later post 9 replaces the earlier one, another
        // channel's post is skipped, and limit 2 drops post 8.
        assertEquals("10", items.get(0).id);
        assertEquals("https://t.me/stationchannel/10", items.get(0).url);
        assertEquals("Девятая, исправленная новость", items.get(1).title);
        // A limit of 0 returns an empty list.
        assertTrue(NewsFeedParser.parse(html, 0).isEmpty());
    }
}
