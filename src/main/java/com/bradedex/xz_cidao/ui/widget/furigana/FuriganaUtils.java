package com.bradedex.xz_cidao.ui.widget.furigana;

import android.text.TextUtils;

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
}
