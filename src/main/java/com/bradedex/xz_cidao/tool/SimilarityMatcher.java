/*
 * Decides whether a piece of text matches an entry in a list of candidates and records the
 * best-scoring candidate in the public bestMatch and bestScore fields, which callers read after a
 * find call. findBestMatch strips punctuation and scores each entry by edit distance relative to
 * the longer string, or demands equality after stripping when the threshold is 1.0 or more;
 * findBestSpeechMatch and isUserPartMatch delegate scoring to MethodCore. One shared instance
 * comes from getInstance, so the result fields reflect the latest call.
 */
package com.bradedex.xz_cidao.tool;

import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.MethodCore;

public class SimilarityMatcher {
    public static final double DEFAULT_THRESHOLD = 0.75;
    public static SimilarityMatcher instance;
    public double threshold = DEFAULT_THRESHOLD;
    public String bestMatch;
    /**
     * Left untouched by the exact-match path, so after a threshold of 1.0 or more they still hold
     * the previous call's values.
     */
    public Double bestScore;

    private boolean charsMatch(String chr1, String chr2) {
        // Called on single-character strings, so two characters count as equal when
        // AppUtils.indexOfIgnoreCase finds one within the other.
        return AppUtils.indexOfIgnoreCase(chr1, chr2) >= 0;
    }

    private boolean matchesAny(String text, String[] list) {
        if (TextUtils.isEmpty(text) || list == null) {
            return false;
        }
        for (String str : list) {
            if (text.equals(str)) {
                return true;
            }
            // Comparison stays case-sensitive here; only punctuation is ignored, so "ok!" matches
            // "ok" but not "OK".
            if (normalize(text).equals(normalize(str))) {
                return true;
            }
        }
        return false;
    }

    //计算Levenshtein距离（即最少编辑长度）用于比较两个 String 的相似度
    //编辑包括插入一个，删除一个或替换单个字符用于比较两个String
    private int levenshteinDistance(String s, String t) {
        s = s.toLowerCase();
        t = t.toLowerCase();

        // v0 保存上一行的编辑距离
        int[] v0 = new int[t.length() + 1];

        // Keeps a single row v0 of the distance table; while scanning row i, v1Prev holds the
        // value just computed for column j-1, and each v0[j-1] is overwritten only after its old
        // diagonal value has been read.
        for (int i = 0; i <= s.length(); i++) {

            int v1Prev = i;

            for (int j = 0; j <= t.length(); j++) {
                if (i == 0) {
                    v0[j] = j;
                } else if (j > 0) {
                    // substitution
                    int v0Left = v0[j - 1];

                    if (!charsMatch(String.valueOf(s.charAt(i - 1)), String.valueOf(t.charAt(j - 1)))) {
                        // Matching characters copy the diagonal at no cost; otherwise the cell is
                        // one more than the smallest of diagonal, left and above.
                        v0Left = Math.min(Math.min(v0Left, v1Prev), v0[j]) + 1;
                    }

                    v0[j - 1] = v1Prev;
                    v1Prev = v0Left;
                }
            }

            // Stores the last column of row i, which the inner loop never writes back.
            if (i > 0) v0[t.length()] = v1Prev;
        }
        return v0[t.length()];
    }

    /**
     * @return 两个字符串的相似度
     */
    private double similarity(String s1, String s2) {
        String longer = s1, shorter = s2;

        if (s1.length() < s2.length()) {
            // longer 永远保持更长的那个字符串
            longer = s2;
            shorter = s1;
        }
        // Example: "abc" against "abd" has distance 1, giving (3 - 1) / 3 ≈ 0.67, below the 0.75
        // default.
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0;
        }
        // 计算编辑距离： longerLength 为那个长度较大的字符串的长度
        return (longerLength - levenshteinDistance(longer, shorter)) / (double) longerLength;
    }

    private String stripPunctuation(String str) {
        StringBuilder newStr = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            char chr = str.charAt(i);
            if (!isPunctuation(chr)) {
                newStr.append(chr);
            }
        }
        return newStr.toString();
    }

    private boolean isPunctuation(char chr) {
        // Characters inside these code-point ranges are dropped; the ASCII space is among them, so
        // "a b" and "ab" normalize alike.
        if ((chr >= 0x3000 && chr <= 0x3004)
                || (chr >= 0x3006 && chr <= 0x303F)
                || (chr >= 0xFF01 && chr <= 0xFF0F)
                || (chr >= 0xFF1A && chr <= 0xFF20)
                || (chr >= 0xFF3B && chr <= 0xFF40)
                || (chr >= 0xFF5B && chr < 0xFF65)
                || (chr == 0x007E
                || chr == 0x30FB)
                || (chr >= 0xFF9E && chr <= 0xFFFE)
                || (chr >= 0x0020 && chr <= 0x002F)
                || (chr >= 0x003A && chr <= 0x0040)
                || (chr >= 0x005B && chr <= 0x0060)
                || (chr >= 0x007B && chr <= 0x00BF)
                || (chr >= 0x1FFD && chr <= 0x206F)
                ) {
            return true;
        }
        return false;
    }

    private String normalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return stripPunctuation(text);
    }

    /**
     * 判断语音识别结果与集合中内容的相似度
     *
     * @param text      待匹配的文字内容
     * @param list      比较内容的集合
     * @param threshold 相似度阈值
     * @return true 表示匹配成功，false 表示匹配失败
     */
    public boolean findBestSpeechMatch(String text, String[] list, double threshold) {
        if (text == null || list == null) {
            return false;
        }
        bestMatch = "";
        bestScore = 0D;
        for (String current : list) {
            double score = MethodCore.getSpeechRecognitionSimilarity(text, current);

            // Strict comparison keeps the first of equally scored entries, and bestMatch stays
            // empty if no score exceeds zero.
            if (score > bestScore) {
                bestScore = score;
                bestMatch = current;
            }
        }
        return bestScore >= threshold;
    }

    /**
     * 判断两个句子中用户部分语言的匹配度
     *
     * @param sentence1 待匹配的字符串
     * @param sentence2 比较内容的字符串
     * @param threshold 相似度阈值
     * @return true 表示匹配成功，false 表示匹配失败
     */
    public boolean isUserPartMatch(String sentence1, String sentence2, double threshold) {
        if (sentence1 == null || sentence2 == null) {
            return false;
        }

        return MethodCore.getUserPartRate(sentence1, sentence2) >= threshold;
    }

    /**
     * @param src       待匹配的文字内容
     * @param list      比较内容的集合
     * @param threshold 相似度阈值
     */
    public boolean findBestMatch(String src, String[] list, double threshold) {
        if (src == null || list == null) {
            return false;
        }

        if (threshold >= 1.0) {
            return matchesAny(src, list);
        }
        bestMatch = "";
        bestScore = 0D;

        // 比较前要先过滤掉这些标点再转小写
        String normalizedText = normalize(src);
        // 符号内容
        if (normalizedText.length() == 0) {
            // Input made only of punctuation never matches; this also guarantees similarity a
            // non-empty string.
            return false;
        }

        for (String s : list) {
            double score = similarity(normalizedText, normalize(s));
            if (score > bestScore) {
                bestScore = score;
                bestMatch = s;
            }
        }
        return bestScore >= threshold;
    }

    public static SimilarityMatcher getInstance() {
        if (instance == null) {
            instance = new SimilarityMatcher();
        }
        return instance;
    }
}
