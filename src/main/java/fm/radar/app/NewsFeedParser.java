/*
 * Turns the HTML of a channel's message listing into a newest-first list of news items. parse cuts
 * the page into one block per data-post marker, takes the message text div from each block and
 * converts it to plain text through htmlToText, which first swaps custom-emoji and image tags for
 * their fallback text. splitText or splitAudioText then divides that text into a title, a summary
 * and an optional leading emoji, and limit trims each part at a word boundary. Dates become a day
 * plus a short month name, or the word Telegram when none is found. All state is local to a call,
 * so calls share nothing.
 */
package fm.radar.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NewsFeedParser {
    /**
     * Immutable result of parse; audioEmoji is empty for every post not detected as audio.
     */
    static final class Item {
        final String id;
        final String url;
        final String date;
        final String title;
        final String summary;
        final String audioEmoji;

        Item(String id, String url, String date, String title, String summary, String audioEmoji) {
            this.id = id;
            this.url = url;
            this.date = date;
            this.title = title;
            this.summary = summary;
            this.audioEmoji = audioEmoji;
        }
    }

    /**
     * Group 1 captures only the digits of the post id, and the match start marks where that post's
     * block begins.
     */
    private static final Pattern POST_PATTERN =
            Pattern.compile("data-post=\\\"stationchannel/(\\d+)\\\"", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the inner HTML of the first message-text div in a block; the lazy group ends at the
     * first closing div after it.
     */
    private static final Pattern TEXT_PATTERN = Pattern.compile(
            "<div[^>]+class=\\\"[^\\\"]*tgme_widget_message_text[^\\\"]*\\\"[^>]*>(.*?)</div>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_PATTERN =
            Pattern.compile("<time[^>]+datetime=\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE);
    /**
     * A post counts as audio if its block has a voice or audio player class or an audio tag
     * anywhere.
     */
    private static final Pattern AUDIO_PATTERN = Pattern.compile(
            "tgme_widget_message_(?:voice|audio)_player|<audio\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a leading "audio" word, optionally after a music note emoji and followed by spaces,
     * colons or dashes; it both flags audio posts and is stripped from their text.
     */
    private static final Pattern AUDIO_LABEL_PATTERN = Pattern.compile(
            "(?iu)^\\s*(?:🎵\\s*)?audio\\b[\\s:—–-]*");
    private static final Pattern CUSTOM_EMOJI_PATTERN = Pattern.compile(
            "(?is)<tg-emoji\\b([^>]*)>(.*?)</tg-emoji>");
    private static final Pattern IMAGE_PATTERN = Pattern.compile("(?is)<img\\b([^>]*)>");
    /**
     * Reads an alt or data-emoji attribute in single or double quotes.
     */
    private static final Pattern EMOJI_ALT_PATTERN = Pattern.compile(
            "(?i)(?:alt|data-emoji)\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * Group 1 holds decimal digits or x-prefixed hex and is null for &amp;; a decimal entity
     * containing hex letters fails parsing later and stays as written.
     */
    private static final Pattern NUMERIC_ENTITY_PATTERN =
            Pattern.compile("&(?:#(x?[0-9a-fA-F]+)|amp);");
    /**
     * Index 0 is blank so the month number from the date indexes the array directly.
     */
    private static final String[] MONTHS = {
            "", "янв.", "февр.", "марта", "апр.", "мая", "июня",
            "июля", "авг.", "сент.", "окт.", "нояб.", "дек."
    };

    private NewsFeedParser() {
    }

    /**
     * Expects limit to be zero or more; the result holds at most limit items.
     */
    static List<Item> parse(String html, int limit) {
        final List<PostBoundary> boundaries = new ArrayList<>();
        final Matcher postMatcher = POST_PATTERN.matcher(html);
        while (postMatcher.find()) {
            // Each block runs from one marker to the next, so a post's text, time and audio markup
            // are searched only within its own block.
            boundaries.add(new PostBoundary(postMatcher.start(), postMatcher.group(1)));
        }
        // Keyed by post id in insertion order; a repeated id replaces the earlier item, so the
        // later block wins.
        final Map<String, Item> itemsById = new LinkedHashMap<>();
        for (int index = 0; index < boundaries.size(); index++) {
            final PostBoundary current = boundaries.get(index);
            // The last marker's block extends to the end of the page.
            final int end = index + 1 < boundaries.size()
                    ? boundaries.get(index + 1).start : html.length();
            final String block = html.substring(current.start, end);
            final Matcher textMatcher = TEXT_PATTERN.matcher(block);
            if (!textMatcher.find()) continue;
            final String cleaned = htmlToText(textMatcher.group(1));
            final boolean hasAudio = AUDIO_PATTERN.matcher(block).find()
                    || AUDIO_LABEL_PATTERN.matcher(cleaned).find();
            // Texts shorter than 8 characters after cleaning are dropped.
            if (cleaned.length() < 8) continue;
            final Matcher dateMatcher = DATE_PATTERN.matcher(block);
            final String date = dateMatcher.find() ? formatDate(dateMatcher.group(1)) : "Telegram";
            final TextParts parts = splitText(cleaned, hasAudio);
            itemsById.put(current.id, new Item(
                    current.id,
                    "https://t.me/stationchannel/" + current.id,
                    date,
                    parts.title,
                    parts.summary,
                    parts.audioEmoji));
        }
        final List<Item> items = new ArrayList<>(itemsById.values());
        // Sorts newest first by numeric id; an id too long for a long parses to 0 and sorts last.
        items.sort(Comparator.comparingLong((Item item) -> parseId(item.id)).reversed());
        // Copies the sublist so the caller does not hold a view of the larger list.
        if (items.size() > limit) return new ArrayList<>(items.subList(0, limit));
        return items;
    }

    private static long parseId(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static TextParts splitText(String text, boolean audio) {
        // Removes trailing spaces before newlines and collapses three or more newlines into one
        // blank line, so "\n\n" reliably marks a paragraph break.
        final String normalized = text.replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n").trim();
        if (audio) return splitAudioText(normalized);
        int split = normalized.indexOf("\n\n");
        // The first paragraph becomes the title only if its break falls between 21 and 150
        // characters; a break at 5, as in "Short\n\nrest", falls back to the first sentence end.
        if (split <= 20 || split > 150) split = sentenceEnd(normalized);
        // With no usable sentence end, the title is cut at a word near 138 characters.
        if (split < 0) split = wordBoundary(normalized, 138);

        final String title = normalized.substring(0, split).replace('\n', ' ')
                .replaceAll("\\s{2,}", " ").trim();
        // Leading punctuation and spaces are stripped, so "Title. Body" split after the period
        // gives the summary "Body".
        String summary = normalized.substring(split).replaceFirst("^[\\s.!?—–:-]+", "").trim();
        // When nothing but punctuation follows the split point, that text becomes the summary.
        if (summary.isEmpty() && normalized.length() > split) {
            summary = normalized.substring(split).trim();
        }
        summary = summary.replace('\n', ' ');
        return new TextParts(limit(title, 150), limit(summary, 230), "");
    }

    /**
     * Drops the audio label, keeps non-empty lines with collapsed spaces, takes a first emoji-only
     * line as the emoji, the next line as the title and joins the rest as the summary; the fixed
     * title is used when no line remains.
     */
    private static TextParts splitAudioText(String text) {
        final Matcher labelMatcher = AUDIO_LABEL_PATTERN.matcher(text);
        final String withoutLabel = labelMatcher.replaceFirst("").trim();
        final String[] rawLines = withoutLabel.split("\\n+");
        final List<String> lines = new ArrayList<>();
        for (String rawLine : rawLines) {
            final String line = rawLine.replaceAll("\\s{2,}", " ").trim();
            if (!line.isEmpty()) lines.add(line);
        }

        String emoji = "";
        if (!lines.isEmpty() && isEmojiOnly(lines.get(0))) {
            emoji = lines.remove(0);
        }
        final String title = lines.isEmpty() ? "Новый выпуск RADAR FM" : lines.remove(0);
        final String summary = String.join(" ", lines);
        return new TextParts(limit(title, 150), limit(summary, 230), emoji);
    }

    /**
     * True only when the value has at least one symbol or mark and nothing else except whitespace,
     * variation selectors, joiners and skin tones; whitespace alone gives false, and "🎧 Live"
     * fails at 'L'.
     */
    private static boolean isEmojiOnly(String value) {
        boolean hasSymbol = false;
        int index = 0;
        while (index < value.length()) {
            final int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isLetterOrDigit(codePoint)) return false;
            // Variation selector, zero-width joiner and skin tone modifiers are ignored
            if (Character.isWhitespace(codePoint) || codePoint == 0xFE0F
                    || codePoint == 0x200D
                    || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF)) continue;
            final int type = Character.getType(codePoint);
            if (type == Character.OTHER_SYMBOL || type == Character.MATH_SYMBOL
                    || type == Character.MODIFIER_SYMBOL
                    || type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK) {
                hasSymbol = true;
                continue;
            }
            return false;
        }
        return hasSymbol;
    }

    /**
     * Scans indexes 10 to 149, returning the index after a '.', '!' or '?' followed by whitespace
     * or the end, or a newline at index 48 or later; "Breaking news. More" gives 14. Returns -1
     * when neither is found.
     */
    private static int sentenceEnd(String text) {
        final int searchLimit = Math.min(150, text.length());
        for (int index = 10; index < searchLimit; index++) {
            final char value = text.charAt(index);
            if (value == '.' || value == '!' || value == '?') {
                final int next = index + 1;
                if (next == text.length() || Character.isWhitespace(text.charAt(next))) return next;
            }
            if (value == '\n' && index >= 48) return index;
        }
        return -1;
    }

    /**
     * Keeps whole text up to limit; otherwise cuts at the last space at or before limit if it lies
     * at 45 or later, else cuts exactly at limit.
     */
    private static int wordBoundary(String text, int limit) {
        if (text.length() <= limit) return text.length();
        final int index = text.lastIndexOf(' ', limit);
        return index >= 45 ? index : limit;
    }

    /**
     * Result never exceeds maxLength including the ellipsis; with 150, a space at 120 gives 120
     * characters plus "…", while a space at 40 is below half and the cut falls at 149.
     */
    private static String limit(String value, int maxLength) {
        final String clean = value.replaceAll("\\s{2,}", " ").trim();
        if (clean.length() <= maxLength) return clean;
        final int cut = maxLength - 1;
        final int space = clean.lastIndexOf(' ', cut);
        final int safeCut = space >= maxLength / 2 ? space : cut;
        return clean.substring(0, safeCut).trim() + "…";
    }

    /**
     * Emoji fallbacks run first because the tag stripping below would remove img and tg-emoji
     * elements along with their alt text.
     */
    private static String htmlToText(String html) {
        final String withEmojiFallbacks = preserveEmojiFallbacks(html);
        // Comments go before tags; br and closing blockquote, pre and p tags become newlines so
        // paragraph breaks survive for splitText.
        final String withoutTags = withEmojiFallbacks.replaceAll("(?is)<!--.*?-->", "")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(?:blockquote|pre|p)>", "\n")
                .replaceAll("(?is)<[^>]+>", "");
        // Named entities are decoded before the numeric pass, which alone decodes &amp;.
        final String withEntities = withoutTags.replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&hellip;", "…").replace("&mdash;", "—")
                .replace("&ndash;", "–").replace("&laquo;", "«")
                .replace("&raquo;", "»");
        final Matcher numericMatcher = NUMERIC_ENTITY_PATTERN.matcher(withEntities);
        final StringBuffer expanded = new StringBuffer();
        while (numericMatcher.find()) {
            // "&amp;" is read as "&#38;" in this same pass, so an escaped entity such as
            // "&amp;lt;" or "&#38;amp;" stays as its text.
            final String rawNumber = numericMatcher.group(1) == null ? "38"
                    : numericMatcher.group(1).toLowerCase(Locale.ROOT);
            String replacement = numericMatcher.group();
            try {
                final int radix = rawNumber.startsWith("x") ? 16 : 10;
                final String numberText = radix == 16 ? rawNumber.substring(1) : rawNumber;
                final int codePoint = Integer.parseInt(numberText, radix);
                // parseInt's NumberFormatException and toChars' rejection of an invalid code point
                // are both IllegalArgumentException, so either leaves the entity text unchanged.
                replacement = new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException ignored) {
            }
            numericMatcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement));
        }
        numericMatcher.appendTail(expanded);
        // Non-breaking spaces become plain spaces and zero-width spaces are removed.
        return expanded.toString().replace('\u00a0', ' ').replace("\u200b", "").trim();
    }

    /**
     * A tg-emoji element becomes its inner text without tags, or its alt or data-emoji value when
     * that text is empty; an img becomes its alt or data-emoji value, or nothing.
     */
    private static String preserveEmojiFallbacks(String html) {
        final Matcher customEmoji = CUSTOM_EMOJI_PATTERN.matcher(html);
        final StringBuffer withCustomEmoji = new StringBuffer();
        while (customEmoji.find()) {
            String replacement = customEmoji.group(2).replaceAll("(?is)<[^>]+>", "").trim();
            if (replacement.isEmpty()) {
                final Matcher alt = EMOJI_ALT_PATTERN.matcher(customEmoji.group(1));
                if (alt.find()) replacement = alt.group(1);
            }
            // quoteReplacement keeps a '$' or '\' in the emoji text from being read as a group
            // reference.
            customEmoji.appendReplacement(withCustomEmoji, Matcher.quoteReplacement(replacement));
        }
        customEmoji.appendTail(withCustomEmoji);
        final Matcher image = IMAGE_PATTERN.matcher(withCustomEmoji.toString());
        final StringBuffer withImageEmoji = new StringBuffer();
        while (image.find()) {
            final Matcher alt = EMOJI_ALT_PATTERN.matcher(image.group(1));
            final String replacement = alt.find() ? alt.group(1) : "";
            image.appendReplacement(withImageEmoji, Matcher.quoteReplacement(replacement));
        }
        image.appendTail(withImageEmoji);
        return withImageEmoji.toString();
    }

    /**
     * Takes the first four-digit-year, two-digit month and day run anywhere in the value; month 03
     * and day 05 give "5" plus the third month name, and month 00 or 13 gives Telegram. The day is
     * not range-checked.
     */
    private static String formatDate(String value) {
        final Matcher dateMatcher = Pattern.compile("\\d{4}-(\\d{2})-(\\d{2})")
                .matcher(value);
        if (!dateMatcher.find()) return "Telegram";
        try {
            final int month = Integer.parseInt(dateMatcher.group(1));
            final int day = Integer.parseInt(dateMatcher.group(2));
            if (month < 1 || month >= MONTHS.length) return "Telegram";
            return day + " " + MONTHS[month];
        } catch (NumberFormatException ignored) {
            return "Telegram";
        }
    }

    /**
     * Offset of a post marker in the page and the post id it carries.
     */
    private static final class PostBoundary {
        final int start;
        final String id;

        PostBoundary(int start, String id) {
            this.start = start;
            this.id = id;
        }
    }

    /**
     * Title, summary and emoji produced by the split methods before they are copied into an Item.
     */
    private static final class TextParts {
        final String title;
        final String summary;
        final String audioEmoji;

        TextParts(String title, String summary, String audioEmoji) {
            this.title = title;
            this.summary = summary;
            this.audioEmoji = audioEmoji;
        }
    }
}
