package com.bradedex.xz_cidao.ui.widget.furigana;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Ruby markup helpers. The sentence data writes a word with its reading as "{spelling|reading}";
 * SentenceFuriganaView and FuriganaView draw "{spelling;reading}".
 */
public class FuriganaUtils {

    /** True when the text holds at least one "{base|reading}" or "{base;reading}" part. */
    public static boolean isFuriganaMarkup(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int start = text.indexOf('{');
        while (start >= 0) {
            int end = text.indexOf('}', start);
            if (end < 0) {
                return false;
            }
            String inner = text.substring(start + 1, end);
            if (inner.indexOf(';') > 0 || inner.indexOf('|') > 0) {
                return true;
            }
            start = text.indexOf('{', end);
        }
        return false;
    }

    /** The data's "{spelling|reading}" written as the views' "{spelling;reading}". */
    public static String toFuriganaText(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean inBrace = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '{') {
                inBrace = true;
            } else if (ch == '}') {
                inBrace = false;
            } else if (ch == '|' && inBrace) {
                ch = ';';
            }
            out.append(ch);
        }
        return out.toString();
    }

    /** The text with every ruby part replaced by its base. */
    public static String toPlainText(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf('{', i);
            int end = start < 0 ? -1 : text.indexOf('}', start);
            if (end < 0) {
                out.append(text.substring(i));
                break;
            }
            out.append(text, i, start);
            String inner = text.substring(start + 1, end);
            int sep = inner.indexOf(';') >= 0 ? inner.indexOf(';') : inner.indexOf('|');
            out.append(sep >= 0 ? inner.substring(0, sep) : inner);
            i = end + 1;
        }
        return out.toString();
    }

    /** The text with each ruby part as "base(reading)", for plain text views. */
    public static String toHtmlFurigana(String text) {
        return toFuriganaText(text).replaceAll("\\{([^;}]*);([^}]*)\\}", "$1($2)").replaceAll("[{}]", "");
    }

    /**
     * The word as ruby markup: the kana it shares with its reading at the start and the end stay
     * plain, the rest carries the rest of the reading. Returns the word itself when there is no
     * reading to show.
     */
    public static String buildFurigana(int sizeRatio, String reading, String word) {
        if (TextUtils.isEmpty(reading) || TextUtils.isEmpty(word) || reading.equals(word)) {
            return word;
        }
        int head = 0;
        while (head < word.length() && head < reading.length() && word.charAt(head) == reading.charAt(head)) {
            head++;
        }
        int tail = 0;
        while (tail < word.length() - head && tail < reading.length() - head
                && word.charAt(word.length() - 1 - tail) == reading.charAt(reading.length() - 1 - tail)) {
            tail++;
        }
        String base = word.substring(head, word.length() - tail);
        String ruby = reading.substring(head, reading.length() - tail);
        if (base.isEmpty() || ruby.isEmpty()) {
            return "{" + word + ";" + reading + "}";
        }
        return word.substring(0, head) + "{" + base + ";" + ruby + "}" + word.substring(word.length() - tail);
    }

    /**
     * Where the word stands in the sentence's plain text, as {start, end}: the part the sentence
     * marks with [ ], else the spelling, else the reading; {-1, -1} when none is found.
     */
    public static int[] findBoldRange(String reading, String spelling, String sentence, String markedSentence) {
        String plain = toPlainText(markedSentence);
        String marked = null;
        int open = sentence == null ? -1 : sentence.indexOf('[');
        int close = open < 0 ? -1 : sentence.indexOf(']', open);
        if (close > open) {
            marked = sentence.substring(open + 1, close);
        }
        for (String key : new String[]{marked, spelling, reading}) {
            if (!TextUtils.isEmpty(key)) {
                int at = plain.indexOf(key);
                if (at >= 0) {
                    return new int[]{at, at + key.length()};
                }
            }
        }
        return new int[]{-1, -1};
    }

    /** True for the "{", "}", "|" and ";" of ruby markup. */
    public static boolean isFuriganaChar(char ch) {
        return ch == '{' || ch == '}' || ch == '|' || ch == ';';
    }

    /** True for the punctuation that may end a line (the list SentenceFuriganaView keeps on a line). */
    public static boolean isPunctuation(char ch) {
        return " 、。」』！），．：；？］｝～\u3000…’—・".indexOf(ch) >= 0;
    }

    /** The parts of ruby markup in order, plain runs with a null reading. */
    public static ArrayList<FuriganaSegment> parseSegments(String text) {
        ArrayList<FuriganaSegment> segments = new ArrayList<>();
        String markup = toFuriganaText(text);
        int i = 0;
        while (i < markup.length()) {
            int start = markup.indexOf('{', i);
            int end = start < 0 ? -1 : markup.indexOf('}', start);
            if (end < 0) {
                segments.add(new FuriganaSegment(markup.substring(i), null));
                break;
            }
            if (start > i) {
                segments.add(new FuriganaSegment(markup.substring(i, start), null));
            }
            String inner = markup.substring(start + 1, end);
            int sep = inner.indexOf(';');
            segments.add(sep >= 0 ? new FuriganaSegment(inner.substring(0, sep), inner.substring(sep + 1))
                    : new FuriganaSegment(inner, null));
            i = end + 1;
        }
        return segments;
    }

    /**
     * A piece of the sentence as ruby markup: each ruby part of the sentence whose base the piece
     * holds gets its reading; "" when the piece has none.
     */
    public static String applyFurigana(String piece, ArrayList<FuriganaSegment> segments) {
        String result = piece;
        boolean found = false;
        for (FuriganaSegment segment : segments) {
            if (segment.reading != null && !segment.base.isEmpty() && result.contains(segment.base)
                    && !result.contains("{" + segment.base + ";")) {
                result = result.replace(segment.base, "{" + segment.base + ";" + segment.reading + "}");
                found = true;
            }
        }
        return found ? result : "";
    }

    /**
     * Where a range of the plain text stands in the markup, widened to whole ruby parts, as
     * {start, end}; {-1, -1} when the range is outside the text.
     */
    public static int[] findRangeIn(int[] plainRange, String markup) {
        int start = -1;
        int end = -1;
        int plain = 0;
        int i = 0;
        while (i < markup.length()) {
            int partEnd = i + 1;
            int baseLength = 1;
            if (markup.charAt(i) == '{' && markup.indexOf('}', i) > 0) {
                partEnd = markup.indexOf('}', i) + 1;
                String inner = markup.substring(i + 1, partEnd - 1);
                int sep = inner.indexOf(';');
                baseLength = sep >= 0 ? sep : inner.length();
            }
            if (start < 0 && plainRange[0] < plain + baseLength) {
                start = i;
            }
            if (start >= 0 && plainRange[1] <= plain + baseLength) {
                end = partEnd;
                break;
            }
            plain += baseLength;
            i = partEnd;
        }
        return start >= 0 && end >= 0 ? new int[]{start, end} : new int[]{-1, -1};
    }

    /**
     * The range of the first chosen piece that does not continue the answer, in the answer's plain
     * text; the whole chosen text when every piece fits.
     */
    public static int[] findErrorRange(String[] choices, ArrayList<Integer> selected, String answer, String selectedText) {
        String plainAnswer = toPlainText(answer);
        int position = 0;
        for (Integer index : selected) {
            String piece = toPlainText(choices[index]);
            if (!plainAnswer.startsWith(piece, position)) {
                return new int[]{position, Math.min(position + piece.length(), plainAnswer.length())};
            }
            position += piece.length();
        }
        return new int[]{0, Math.min(toPlainText(selectedText).length(), plainAnswer.length())};
    }
}
