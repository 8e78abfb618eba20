/*
 * Compares an expected string with a typed string and marks where the typed one differs, either as
 * styled text or as plain index ranges. Each public entry point normalises the expected text and
 * runs matchRecursive twice. The forward pass searches windows of the expected text and the
 * backward pass searches windows of the typed text. It keeps the pass that matched more
 * characters, sorted into matchedRanges and matchedOffsets. buildStyledText or collectRanges then
 * walks the gaps between matches. All state lives in fields of one shared instance, so one
 * comparison must finish before the next begins.
 */
package com.bradedex.xz_cidao.tool;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UpdateAppearance;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StringCompareTool {
    /**
     * Keys read from the extra attributes map in buildStyledText; a missing or non-Integer value
     * falls back to 0xffffffff.
     */
    public final static String FOREGROUND_COLOR_ATTRIBUTE_NAME = "ATTRIBUTE_NAME_FOREGROUND_COLOR";
    public final static String STRIKETHROUGH_COLOR_ATTRIBUTE_NAME = "ATTRIBUTE_NAME_STRIKETHROUGH_COLOR";
    public final static String BACKGROUND_COLOR_ATTRIBUTE_NAME = "ATTRIBUTE_NAME_BACKGROUND_COLOR";
    public final static String FONT_ATTRIBUTE_NAME = "ATTRIBUTE_NAME_FONT";

    /**
     * How DIFFERENT ranges are drawn: STRIKE_THROUGH uses UnderlineSpan in the strike-through
     * colour, FOREGROUND_COLOR uses red text on a faint red background.
     */
    public static enum AttributeType {STRIKE_THROUGH, FOREGROUND_COLOR}

    ;

    public static enum HighlightedType {WRONG_RANGE, RIGHT_RANGE}

    ;

    /**
     * DIFFERENT marks typed text with no counterpart and DEFICIENT marks an inserted placeholder
     * for missing expected text; REDUNDANT gets no styling.
     */
    public static enum WrongType {DIFFERENT, REDUNDANT, DEFICIENT}

    ;

    /**
     * Half-open span [start, start + length); toArray gives {start, length}, the form returned by
     * computeRanges.
     */
    public static class TextRange {
        public int start;
        public int length;

        public static TextRange create(int aStart, int aLength) {
            TextRange r = new TextRange();
            r.start = aStart;
            r.length = aLength;

            return r;
        }

        public int getEnd() {
            return start + length;
        }

        public int[] toArray() {
            return new int[]{start, length};
        }
    }

    /**
     * The unmodified expected text; isAllSymbols indexes into it using offsets that matchRecursive
     * computed on the normalised copy.
     */
    private String originalText;
    /**
     * Matched spans as positions in the typed text; matchedOffsets holds the spans they matched in
     * the normalised expected text. Each list is sorted by start on its own.
     */
    private ArrayList<TextRange> matchedRanges = new ArrayList<TextRange>();
    private ArrayList<TextRange> matchedOffsets = new ArrayList<TextRange>();
    /**
     * Scratch lists that matchRecursive fills, one pair per pass; compare2 and computeRanges copy
     * the winning pair and then clear all four.
     */
    private ArrayList<TextRange> forwardRanges, backwardRanges, forwardOffsets, backwardOffsets;

    /**
     * Inserted into the typed text where expected characters are missing, so that the gap has a
     * character that can carry a span.
     */
    private final static String PLACEHOLDER = "_";

    /**
     * Set by matchRecursive when a match touches the start, or the end, of both strings; they
     * suppress the leading or trailing placeholder.
     */
    private boolean startMatched, endMatched;
    /**
     * sourceLength is the typed text's length and targetLength the normalised expected text's
     * length; they are used to detect a match that reaches both ends.
     */
    private int sourceLength, targetLength;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, under the
     * JVM's class initialisation lock.
     */
    private static class InstanceHolder {
        static StringCompareTool INSTANCE = new StringCompareTool();
    }

    public static StringCompareTool getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the {start, length} pairs that buildStyledText would highlight, without styling or
     * the furigana skip. These cover unmatched typed text before, between and after matches, plus
     * one-character placeholder slots where expected text is missing. Each position counts the
     * placeholders inserted before it.
     */
    private List<int[]> collectRanges(String srcStr, int maxRangeLength, boolean noAutoBackend) {

        List<int[]> result = new ArrayList<int[]>();
        StringBuilder targetSb = new StringBuilder(srcStr);
        int plcHdCnt = 0;

        // With no match at all, the whole typed text is one range.
        if (matchedRanges.size() == 0) {
            result.add(TextRange.create(0, srcStr.length()).toArray());
        } else {
            TextRange firstMatchedRange = matchedRanges.get(0);
            TextRange firstMatchedOffset = matchedOffsets.get(0);

            if (firstMatchedRange.start != 0) {
                TextRange firstGuessedRange = TextRange.create(0, firstMatchedRange.start);
                TextRange guessedOffset = TextRange.create(0, firstMatchedOffset.start);
                // With noAutoBackend the raw gap is kept. Otherwise symbols are trimmed from both
                // ends, and a gap made only of symbols trims to length 0 and is dropped.
                TextRange realRange = noAutoBackend ? firstGuessedRange : trimSymbolRangeWithin(firstGuessedRange, targetSb.toString(), guessedOffset);
                if (realRange.length > 0) {
                    result.add(realRange.toArray());
                }
            } else {
                // The typed text starts with a match but the expected text did not, so a
                // placeholder goes at 0. With trimming on, it is skipped when the skipped expected
                // prefix is all symbols.
                if (!startMatched && (noAutoBackend || !isAllSymbols(TextRange.create(0, firstMatchedOffset.start)))) {
                    targetSb.insert(0, PLACEHOLDER);
                    plcHdCnt++;
                    result.add(TextRange.create(0, 1).toArray());
                }
            }

            for (int i = 0; i < matchedRanges.size() - 1; i++) {
                TextRange curMatchedRange = matchedRanges.get(i);
                TextRange nextMatchedRange = matchedRanges.get(i + 1);
                TextRange curOffset = matchedOffsets.get(i);
                TextRange nextOffset = matchedOffsets.get(i + 1);

                if (curMatchedRange.getEnd() < nextMatchedRange.start) { // 中间部分
                    // The gap in the typed text between two matches, shifted by plcHdCnt because
                    // earlier placeholders moved later text to the right. Example: matches [0,2)
                    // and [3,4) with no placeholders give start 2, length 1.
                    TextRange guessedRange = TextRange.create(curMatchedRange.getEnd() + plcHdCnt,
                            nextMatchedRange.start - curMatchedRange.getEnd());
                    TextRange guessedOffset = TextRange.create(curOffset.getEnd(), curOffset.getEnd() + nextOffset.start);
                    TextRange realRange = noAutoBackend ? guessedRange : trimSymbolRangeWithin(guessedRange, targetSb.toString(), guessedOffset);
                    if (realRange.length > 0) {
                        result.add(realRange.toArray());
                    }
                }

                // The matches touch in the typed text, so any expected text between their offsets
                // is missing there, and a placeholder goes at the join.
                if (curMatchedRange.getEnd() == nextMatchedRange.start) {
                    if (noAutoBackend || !isAllSymbols(TextRange.create(curOffset.getEnd(), nextOffset.start - curOffset.getEnd()))) {
                        targetSb.insert(curMatchedRange.getEnd() + plcHdCnt, PLACEHOLDER);
                        result.add(TextRange.create(curMatchedRange.getEnd() + plcHdCnt, 1).toArray());
                        plcHdCnt++;
                    }
                }
            }

            TextRange lastMatchedRange = matchedRanges.get(matchedRanges.size() - 1);
            TextRange lastOffset = matchedOffsets.get(matchedRanges.size() - 1);
            // Typed text left after the last match becomes a range, trimmed of symbols unless
            // noAutoBackend is set.
            if(lastMatchedRange.getEnd() < srcStr.length()) {
                TextRange rawRange = TextRange.create(lastMatchedRange.getEnd() + plcHdCnt, srcStr.length() - lastMatchedRange.getEnd());
                TextRange realRange = noAutoBackend ? rawRange : trimSymbolRange(rawRange, targetSb.toString());
                if(realRange.length > 0) {
                    result.add(realRange.toArray());
                }
            } else {
                // The last match ends the typed text, so a placeholder goes after it. It is left
                // out when the expected text also ended there, or when the rest of it is all
                // symbols and trimming is on.
                if(!endMatched && (noAutoBackend || !isAllSymbols(TextRange.create(lastOffset.getEnd(), originalText.length() - lastOffset.getEnd())))) {
                    targetSb.insert(lastMatchedRange.getEnd() + plcHdCnt, PLACEHOLDER);
                    result.add(TextRange.create(lastMatchedRange.getEnd() + plcHdCnt, 1).toArray());
                }
            }
        }

        // More than maxRangeLength ranges yields an empty list rather than a partial one.
        return result.size() > maxRangeLength ? new ArrayList<int[]>() : result;
    }

    /**
     * True when every character of originalText in the range is a symbol; an empty range also
     * returns true.
     */
    private boolean isAllSymbols(TextRange originalRange) {
        String substr = originalText.substring(originalRange.start, originalRange.getEnd());

        int l = substr.length();

        for (int i = 0; i < l; i++) {
            char c = substr.charAt(i);

            if (!isSymbolChar(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Punctuation, spaces and the other listed code ranges count as symbols, so they are ignored
     * when deciding what is wrong.
     */
    private boolean isSymbolChar(char c) {
        return (c >= 0x3000 && c <= 0x3004) /* 日文字符 */
                || (c >= 0x3006 && c <= 0x303f) /* 日文字符 */
                || (c >= 0xff01 && c <= 0xff0f) /* 日文全角字符 */
                || (c >= 0xff1a && c <= 0xff20) /* 日文全角字符 */
                || (c >= 0xff3b && c <= 0xff40) /* 日文全角字符 */
                || (c >= 0xff5b && c < 0xff65) /* 日文全角字符 */
                || (c == 0x7e) /* ~ */
                || (c == 0x30fb) /* 点 */
                || (c >= 0xff9e && c <= 0xfffe) /* 日文半角字符 */
                || (c >= 0x20 && c <= 0x2f) /* 符号 */
                || (c >= 0x3a && c <= 0x40) /* 符号 */
                || (c >= 0x5b && c <= 0x5d) /* 符号 */
                || (c == 0x60) /* 符号 */
                || (c >= 0x7b && c <= 0xbf) /* 符号 */
                || (c >= 0x1ffd && c <= 0x206f) /* 其它字符 */
                ;
    }

    private boolean isDigits(String s) {
        return TextUtils.isDigitsOnly(s);
    }

    /**
     * Trims symbol characters from both ends of the range within nowText. Example: a range over
     * "-ab-" at start 5 gives start 6, length 2. If every character is a symbol, both positions
     * stay 0 and the length is 0.
     */
    private TextRange trimSymbolRange(TextRange aTextRange, String nowText) {
        String substr = nowText.substring(aTextRange.start, aTextRange.getEnd());

        int l = substr.length(), startPos = 0, endPos = 0;

        for (int i = 0; i < l; i++) {
            char c = substr.charAt(i);

            if (!isSymbolChar(c)) {
                startPos = i;
                break;
            }
        }

        for (int i = substr.length() - 1; i >= 0; i--) {
            char c = substr.charAt(i);

            if (!isSymbolChar(c)) {
                endPos = i + 1;
                break;
            }
        }
        return TextRange.create(startPos + aTextRange.start, endPos - startPos);
    }

    /**
     * Cuts the range out of nowText and trims symbols from its ends through findTrimmedRange,
     * rebased to the range's start.
     */
    private TextRange trimSymbolRangeWithin(TextRange aTextRange, String nowText, TextRange withRange) {
        String substr = nowText.substring(aTextRange.start, aTextRange.getEnd());

        return findTrimmedRange(substr, aTextRange.start);
    }

    /**
     * Uses the same trimming loops as trimSymbolRange on a substring that is already cut out;
     * trimmedPos is added back to give positions in the full text.
     */
    private TextRange findTrimmedRange(String substr, int trimmedPos) {
        int l = substr.length(), startPos = 0, endPos = 0;

        for (int i = 0; i < l; i++) {
            char c = substr.charAt(i);

            if (!isSymbolChar(c)) {
                startPos = i;
                break;
            }
        }

        for (int i = substr.length() - 1; i >= 0; i--) {
            char c = substr.charAt(i);

            if (!isSymbolChar(c)) {
                endPos = i + 1;
                break;
            }
        }

        return TextRange.create(startPos + trimmedPos, endPos - startPos);
    }

    private TextRange findFuzzy(String inputString, String target) {
        // findMatch with ignoreCase set, so case differences still count as a match.
        return findMatch(inputString, target, true);
    }

    /**
     * Returns the first occurrence of target in inputString as a range. Returns null when either
     * string is null or target does not occur.
     */
    private TextRange findMatch(String inputString, String target, boolean ignoreCase) {

        if (inputString == null || target == null) {
            return null;
        }

        int pos = ignoreCase ? AppUtils.indexOfIgnoreCase(inputString, target) : inputString.indexOf(target);
        if (pos < 0) {
            return null;
        } else {
            return TextRange.create(pos, target.length());
        }
    }

    // 在inputString中高亮已搜索到的targetString
    private SpannableStringBuilder highlightMatches(String inputString) {
        SpannableStringBuilder result = new SpannableStringBuilder(inputString);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF00FF00);

        for (TextRange range : matchedRanges) {
            result.setSpan(colorSpan, range.start, range.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return result;
    }


    /**
     * Builds the typed text with placeholders inserted and spans applied. It collects (WrongType,
     * range) pairs with the same gap walk as collectRanges, sets a base foreground span over the
     * whole text, then styles each pair. noAutoBackend keeps gaps untrimmed and adds placeholders
     * even for all-symbol gaps. skipFurigana leaves trailing lowercase ASCII letters unmarked and
     * adds no trailing placeholder.
     */
    private SpannableStringBuilder buildStyledText(String similarString,
                                                   AttributeType adhocType, HashMap<String, Object> extraAttrs,
                                                   boolean noAutoBackend, boolean skipFurigana) {

        // 将extraAttrs中的属性值解析出来
        Object cls = extraAttrs.get(FOREGROUND_COLOR_ATTRIBUTE_NAME);
        int foregroundColor = cls instanceof Integer ? (Integer) cls : 0xffffffff;

        cls = extraAttrs.get(STRIKETHROUGH_COLOR_ATTRIBUTE_NAME);
        int strikeThroughColor = cls instanceof Integer ? (Integer) cls : 0xffffffff;

        cls = extraAttrs.get(BACKGROUND_COLOR_ATTRIBUTE_NAME);
        int backgroundColor = cls instanceof Integer ? (Integer) cls : 0xffffffff;

        List<Pair<WrongType, TextRange>> highlightedRanges = new ArrayList<Pair<WrongType, TextRange>>();
        StringBuilder targetSb = new StringBuilder(similarString);
        int plcHdCnt = 0; // 用cnt个下划线占位

        if (matchedRanges.size() == 0) {
            // 没有匹配的项
            highlightedRanges.add(Pair.create(WrongType.DIFFERENT, TextRange.create(0, similarString.length())));
        } else {
            // 有匹配的项，折分添加不同项
            // 添加非匹配的项,第一项
            TextRange firstMatchedRange = matchedRanges.get(0);
            TextRange firstMatchedOffset = matchedOffsets.get(0);
            if (firstMatchedRange.start != 0) {
                // 开头有不同项
                TextRange firstGuessedRange = TextRange.create(0, firstMatchedRange.start);
                TextRange guessedOffset = TextRange.create(0, firstMatchedOffset.start);
                TextRange realRange = noAutoBackend ? firstGuessedRange : trimSymbolRangeWithin(firstGuessedRange, targetSb.toString(), guessedOffset);

                if (realRange.length > 0) {
                    highlightedRanges.add(Pair.create(WrongType.DIFFERENT, realRange));
                }
            } else {
                if (!startMatched && (noAutoBackend || !isAllSymbols(TextRange.create(0, firstMatchedOffset.start)))) {
                    // 首字符没有匹配到，提示为漏字符
                    targetSb.insert(0, PLACEHOLDER);
                    plcHdCnt++;
                    // plcHdCnt is now 1, so this DEFICIENT slot is index 0, where the placeholder
                    // was inserted.
                    highlightedRanges.add(Pair.create(WrongType.DEFICIENT, TextRange.create(plcHdCnt - 1, 1)));
                }
            }

            for (int i = 0; i < matchedRanges.size() - 1; i++) {
                TextRange curMatchedRange = matchedRanges.get(i);
                TextRange nextMatchedRange = matchedRanges.get(i + 1);
                TextRange curOffset = matchedOffsets.get(i);
                TextRange nextOffset = matchedOffsets.get(i + 1);

                if (curMatchedRange.getEnd() < nextMatchedRange.start) { // 中间部分
                    TextRange guessedRange = TextRange.create(curMatchedRange.getEnd() + plcHdCnt,
                            nextMatchedRange.start - curMatchedRange.getEnd());
                    TextRange guessedOffset = TextRange.create(curOffset.getEnd(), curOffset.getEnd() + nextOffset.start);
                    TextRange realRange = noAutoBackend ? guessedRange : trimSymbolRangeWithin(guessedRange, targetSb.toString(), guessedOffset);
                    if (realRange.length > 0) {
                        highlightedRanges.add(Pair.create(WrongType.DIFFERENT, realRange));
                    }
                }

                if (curMatchedRange.getEnd() == nextMatchedRange.start) {
                    if (noAutoBackend || !isAllSymbols(TextRange.create(curOffset.getEnd(), nextOffset.start - curOffset.getEnd()))) {
                        targetSb.insert(curMatchedRange.getEnd() + plcHdCnt, PLACEHOLDER);
                        plcHdCnt++;
                        // Example: expected "abcd", typed "abd". The matches "ab" [0,2) and "d"
                        // [2,3) touch and the skipped "c" is not a symbol, so "_" is inserted at
                        // 2, giving "ab_d" with index 2 DEFICIENT.
                        highlightedRanges.add(Pair.create(WrongType.DEFICIENT, TextRange.create(curMatchedRange.getEnd() + plcHdCnt - 1, 1)));
                    }
                }
            }

            TextRange lastMatchedRange = matchedRanges.get(matchedRanges.size() - 1);
            TextRange lastOffset = matchedOffsets.get(matchedRanges.size() - 1);

            // 最后匹配项之后还有剩余字符
            if (lastMatchedRange.getEnd() < similarString.length()) {
                // With skipFurigana, counts trailing lowercase ASCII letters of the leftover text
                // so they stay out of the DIFFERENT range. Example: a leftover "Xab" gives 2, so
                // only "X" is marked.
                int correctlySpelledPos = 0;
                if (skipFurigana) {
                    String lastSub = similarString.substring(lastMatchedRange.getEnd());
                    int l = lastSub.length();
                    for (int i = l - 1; i >= 0; i--) {
                        char c = lastSub.charAt(i);

                        if (c >= 'a' && c <= 'z') {
                            correctlySpelledPos++;
                        } else {
                            break;
                        }
                    }
                }

                TextRange rawRange = TextRange.create(lastMatchedRange.getEnd() + plcHdCnt,
                        similarString.length() - lastMatchedRange.getEnd() - correctlySpelledPos);

                TextRange realRange = noAutoBackend ? rawRange : trimSymbolRange(rawRange, targetSb.toString());
                if (realRange.length > 0) {
                    highlightedRanges.add(Pair.create(WrongType.DIFFERENT, realRange));
                }
            } else {
                // Adds no trailing placeholder when the expected text ended with the match, or
                // when skipFurigana is set.
                if (!endMatched && !skipFurigana && (noAutoBackend || !isAllSymbols(TextRange.create(lastOffset.getEnd(), originalText.length() - lastOffset.getEnd())))) {
                    targetSb.insert(lastMatchedRange.getEnd() + plcHdCnt, PLACEHOLDER);
                    highlightedRanges.add(Pair.create(WrongType.DEFICIENT, TextRange.create(lastMatchedRange.getEnd() + plcHdCnt, 1)));
                }
            }
        }

        // 设置前景和背景颜色
        SpannableStringBuilder result = new SpannableStringBuilder(targetSb);

        // 底色
        ForegroundColorSpan normalColorSpan = new ForegroundColorSpan(foregroundColor);
        // Base colour for all text; the spans set below over the same positions are added on top
        // of it.
        result.setSpan(normalColorSpan, 0, targetSb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        for (Pair<WrongType, TextRange> xr : highlightedRanges) {
            WrongType wrongType = xr.first;
            TextRange range = xr.second;
            switch (wrongType) {
                case REDUNDANT:
                    break;
                case DIFFERENT:
                    switch (adhocType) {
                        case STRIKE_THROUGH:
                            // Draws an underline in strikeThroughColor, not a line through the
                            // text.
                            result.setSpan(new UnderlineSpan(strikeThroughColor), range.start, range.getEnd(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        case FOREGROUND_COLOR:
                            result.setSpan(new ForegroundColorSpan(0xFFFF0000), range.start, range.getEnd(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            result.setSpan(new BackgroundColorSpan(Color.argb(0x19, 0xff, 0, 0)), range.start, range.getEnd(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                    }
                    break;
                case DEFICIENT:
                    // Colour 0 is fully transparent, so the underscore is hidden and only the
                    // background colour marks the missing text.
                    result.setSpan(new ForegroundColorSpan(0), range.start, range.getEnd(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    result.setSpan(new BackgroundColorSpan(backgroundColor), range.start, range.getEnd(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
            }
        }

        return result;
    }

    /**
     * A character style that underlines text in a chosen colour.
     */
    public static class UnderlineSpan extends CharacterStyle
            implements UpdateAppearance {
        private final int underlineColor;

        /**
         * Creates a span that underlines text in the given color.
         */
        UnderlineSpan(int aUnderlineColor) {
            this.underlineColor = aUnderlineColor;
        }

        /**
         * Returns the underline color of this span.
         */
        public int getUnderlineColor() {
            return underlineColor;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            try {
                // The two-argument setUnderlineText of TextPaint is looked up by reflection. If
                // the lookup or the call fails for any reason, the paint falls back to a plain
                // underline.
                TextPaint.class.getMethod("setUnderlineText", int.class, float.class).invoke(tp, underlineColor, 1.0f);
            } catch (Exception e) {
                tp.setUnderlineText(true);
            }
        }
    }

    /**
     * Finds common pieces of subString1 (part of the normalised expected text, starting at
     * offset1) and subString2 (part of the typed text, starting at offset2). It adds them to the
     * forward lists in mode 1 and the backward lists in mode 2. It first looks for all of
     * subString1 inside subString2. Failing that, it takes the longest, then leftmost, window
     * found in the other string, records it, and recurses on the parts before and after it.
     */
    private void matchRecursive(String subString1, int offset1, String subString2, int offset2, int mode) {
        TextRange matchedSubRange;

        matchedSubRange = findFuzzy(subString2, subString1);
        if (matchedSubRange != null) {
            TextRange r = TextRange.create(matchedSubRange.start + offset2, matchedSubRange.length);
            if (mode == 1) {
                forwardRanges.add(r);
                forwardOffsets.add(TextRange.create(offset1, subString1.length()));
            } else {
                backwardRanges.add(r);
                backwardOffsets.add(TextRange.create(offset1, subString1.length()));
            }

            // For a whole-piece match, reaching typed position 0 alone sets startMatched.
            if (r.start == 0) {
                startMatched = true;
            }

            if (r.getEnd() == sourceLength
                    && TextRange.create(offset1, subString1.length()).getEnd() == targetLength) {
                endMatched = true;
            }
            return;
        }

        // matchedSubRange为subString1中的范围，trunkSubRange为subString2中的范围
        matchedSubRange = TextRange.create(0, 0);
        TextRange trunkSubRange = TextRange.create(0, 0);
        boolean found = false;
        if (mode == 1) { // subString1为正文
            // Mode 1 searches windows of subString1 in subString2, from one character shorter than
            // its length down to 1, since the full length was tried above. Example: "abcd" against
            // "abxd" finds "ab" at 0 first, then "d" at 3 in the right-hand recursion.
            for (int j = subString1.length() - 1; j > 0; j--) {
                for (int i = 0; i <= subString1.length() - j; i++) {
                    matchedSubRange = TextRange.create(i, j);
                    TextRange foundRange = findFuzzy(subString2,
                            substringOf(subString1, matchedSubRange));

                    if (foundRange != null) {
                        found = true;

                        TextRange newRange = TextRange.create(foundRange.start + offset2, foundRange.length);
                        TextRange newOffset = TextRange.create(matchedSubRange.start + offset1, matchedSubRange.length);
                        forwardRanges.add(newRange);
                        forwardOffsets.add(newOffset);

                        if (newRange.start == 0
                                && matchedSubRange.start == 0) {
                            startMatched = true;
                        }

                        if (newRange.getEnd() == sourceLength
                                && TextRange.create(matchedSubRange.start + offset1, matchedSubRange.length).getEnd() == targetLength) {
                            endMatched = true;
                        }
                        trunkSubRange = foundRange;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        } else { // subString2为正文
            // Mode 2 searches windows of subString2 in subString1, from its full length down to 1.
            for (int j = subString2.length(); j > 0; j--) {
                for (int i = 0; i <= subString2.length() - j; i++) {
                    trunkSubRange = TextRange.create(i, j);
                    matchedSubRange = findFuzzy(subString1,
                            substringOf(subString2, trunkSubRange));

                    if (matchedSubRange != null) {
                        found = true;

                        TextRange newRange = TextRange.create(trunkSubRange.start + offset2, trunkSubRange.length);
                        TextRange newOffset = TextRange.create(matchedSubRange.start + offset1, matchedSubRange.length);
                        backwardRanges.add(newRange);
                        backwardOffsets.add(newOffset);

                        if (newRange.start == 0
                                && matchedSubRange.start == 0) {
                            startMatched = true;
                        }

                        if (newRange.getEnd() == sourceLength
                                && TextRange.create(matchedSubRange.start + offset1, matchedSubRange.length).getEnd() == targetLength) {
                            endMatched = true;
                        }

                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        if (found) {
            // Recurses on the left only when both strings have text before the match; text before
            // it on only one side stays unmatched.
            if (matchedSubRange.start > 0 && trunkSubRange.start > 0) {
                // subString2.subString(0, trunkSubRange.start)中没有匹配的字符串
                String unmatchedSubString2 = subString1.substring(0, matchedSubRange.start);
                String unmatchedSubString1 = subString2.substring(0, trunkSubRange.start);
                matchRecursive(unmatchedSubString2, offset1, unmatchedSubString1, offset2, mode);
            }

            // Recurses on the right only when both strings have text after the match, with offsets
            // advanced past it.
            if (matchedSubRange.getEnd() < subString1.length()
                    && trunkSubRange.getEnd() < subString2.length()) {
                String unmatchedSubString2 = subString1.substring(matchedSubRange.getEnd());
                String unmatchedSubString1 = subString2.substring(trunkSubRange.getEnd());
                matchRecursive(unmatchedSubString2, offset1 + matchedSubRange.getEnd(), unmatchedSubString1,
                        offset2 + trunkSubRange.getEnd(), mode);
            }
        }
    }

    /**
     * Returns an empty string instead of throwing when the string or range is null, or when the
     * range falls outside the string.
     */
    private String substringOf(String s, TextRange r) {
        if (s == null || r == null) {
            return "";
        }
        int start = r.start;
        int end = r.getEnd();

        if (start > end || start < 0 || end > s.length()) {
            return "";
        }

        return s.substring(start, end);
    }

    /**
     * Total matched characters of a pass, used to choose between forward and backward.
     */
    private int totalLength(List<TextRange> a) {
        int result = 0;
        for (TextRange r : a) {
            result += r.length;
        }

        return result;
    }

    /**
     * Returns null when either input is null or empty. Otherwise input1 is the expected text and
     * input2 the typed text, and the result shows input2 with placeholders inserted.
     */
    public SpannableStringBuilder compare2(final String input1,
                                           final String input2,
                                           AttributeType adhocType,
                                           final HashMap<String, Object> extraAttrs,
                                           boolean noAutoBackend, // 不做自动回退
                                           boolean skipFurigana) // 跳过假名
    {

        if (TextUtils.isEmpty(input1) || TextUtils.isEmpty(input2)) {
            return null;
        }

        originalText = input1;
        // Matching runs on a copy of input1 with some listed characters removed and one replaced,
        // so offsets refer to that copy while originalText keeps input1 unchanged.
        String replacedInput1 = input1.replaceAll("[\uff5e\uff1f\u00b7\u30fb]", "").replaceAll("\u2015", "\u30fc");
        String replacedInput2 = input2;

        // Reset on each call; both passes share these flags, so either pass can set them.
        endMatched = startMatched = false;
        sourceLength = input2.length();
        targetLength = replacedInput1.length();

        forwardRanges = new ArrayList<TextRange>();
        forwardOffsets = new ArrayList<TextRange>();
        matchRecursive(replacedInput1, 0, replacedInput2, 0, 1);

        backwardRanges = new ArrayList<TextRange>();
        backwardOffsets = new ArrayList<TextRange>();
        matchRecursive(replacedInput1, 0, replacedInput2, 0, 2);

        // 取匹配总长度较大的一组
        if (totalLength(forwardRanges) > totalLength(backwardRanges)) {
            matchedRanges = new ArrayList<TextRange>(forwardRanges);
            matchedOffsets = new ArrayList<TextRange>(forwardOffsets);
        } else {
            matchedRanges = new ArrayList<TextRange>(backwardRanges);
            matchedOffsets = new ArrayList<TextRange>(backwardOffsets);
        }

        forwardRanges.clear();
        backwardRanges.clear();
        forwardOffsets.clear();
        backwardOffsets.clear();

        // Sorted by start so the gap walk visits matches from left to right.
        Collections.sort(matchedRanges, new Comparator<TextRange>() {
            @Override
            public int compare(StringCompareTool.TextRange lhs, StringCompareTool.TextRange rhs) {
                return lhs.start - rhs.start;
            }
        });

        Collections.sort(matchedOffsets, new Comparator<TextRange>() {
            @Override
            public int compare(TextRange lhs, TextRange rhs) {
                return lhs.start - rhs.start;
            }
        });

        return buildStyledText(input2, adhocType, extraAttrs, noAutoBackend, skipFurigana);
    }

    public SpannableStringBuilder compareSimple(final String input1,
                                                final String input2,
                                                AttributeType adhocType,
                                                boolean skipFurigana) {
        // Passes no extra attributes, so the default colours apply, and noAutoBackend is true, so
        // no symbol trimming happens.
        return compare2(input1, input2, adhocType, new HashMap<String, Object>(), true, skipFurigana);
    }

    /**
     * Runs the same normalising and two-pass matching as compare2, then returns collectRanges over
     * input2 with symbol trimming on. Returns null when either input is null or empty.
     */
    public List<int[]> computeRanges(final String input1,
                                     final String input2,
                                     int maxLength) {
        if (TextUtils.isEmpty(input1) || TextUtils.isEmpty(input2)) {
            return null;
        }

        originalText = input1;
        String replacedInput1 = input1.replaceAll("[\uff5e\uff1f\u00b7\u30fb]", "").replaceAll("\u2015", "\u30fc");
        String replacedInput2 = input2;

        endMatched = startMatched = false;
        sourceLength = input2.length();
        targetLength = replacedInput1.length();

        forwardRanges = new ArrayList<TextRange>();
        forwardOffsets = new ArrayList<TextRange>();
        matchRecursive(replacedInput1, 0, replacedInput2, 0, 1);

        backwardRanges = new ArrayList<TextRange>();
        backwardOffsets = new ArrayList<TextRange>();
        matchRecursive(replacedInput1, 0, replacedInput2, 0, 2);

        // 取匹配总长度较大的一组
        if (totalLength(forwardRanges) > totalLength(backwardRanges)) {
            matchedRanges = new ArrayList<TextRange>(forwardRanges);
            matchedOffsets = new ArrayList<TextRange>(forwardOffsets);
        } else {
            matchedRanges = new ArrayList<TextRange>(backwardRanges);
            matchedOffsets = new ArrayList<TextRange>(backwardOffsets);
        }

        forwardRanges.clear();
        backwardRanges.clear();
        forwardOffsets.clear();
        backwardOffsets.clear();

        Collections.sort(matchedRanges, new Comparator<TextRange>() {
            @Override
            public int compare(StringCompareTool.TextRange lhs, StringCompareTool.TextRange rhs) {
                return lhs.start - rhs.start;
            }
        });

        Collections.sort(matchedOffsets, new Comparator<TextRange>() {
            @Override
            public int compare(TextRange lhs, TextRange rhs) {
                return lhs.start - rhs.start;
            }
        });

        return collectRanges(input2, maxLength, false);
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private StringCompareTool() {
    }

}
