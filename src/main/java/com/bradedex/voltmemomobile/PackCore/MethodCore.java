/*
 * Handwriting recognition, stroke drawing and sentence comparison, all as static functions that
 * work on long handles kept in Handles. A caller makes a character with characterNew, adds points
 * by stroke index and sets its box. It opens a recognizer on a model file, and classifies to get a
 * result handle that it reads by index and then destroys. Model lines and drawn strokes go through
 * the same parse, so samples, input and bitmaps share one point format. The text functions strip
 * punctuation, symbols and spaces, then score with edit distance or longest common subsequence.
 */
package com.bradedex.voltmemomobile.PackCore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handwriting and text matching. Characters are written as strokes of points; the recognizer's
 * model file holds sample characters in the S-expression form "(character (value あ) (width 300)
 * (height 300) (strokes ((x y)(x y)) ((x y)...)))", one a line, and a written character is
 * matched against the samples with the same number of strokes, nearest first.
 */
public class MethodCore {
    /**
     * Each stroke is resampled to this many points spread evenly along its length, so strokes with
     * different point counts can be compared point by point.
     */
    private static final int SAMPLE_POINTS = 8;
    /**
     * Two integers, with an optional minus sign, separated by spaces and/or commas; this matches
     * both "(x y)" (the parentheses become spaces during parsing) and "x,y".
     */
    private static final Pattern POINT = Pattern.compile("(-?\\d+)[ ,]+(-?\\d+)");
    /**
     * The value ends at the first whitespace or ')', so a sample value can never contain either.
     */
    private static final Pattern VALUE = Pattern.compile("\\(value ([^)\\s]+)\\)");
    /**
     * When width or height is missing, the defaults of 300 stay.
     */
    private static final Pattern WIDTH = Pattern.compile("\\(width (\\d+)\\)");
    private static final Pattern HEIGHT = Pattern.compile("\\(height (\\d+)\\)");

    /**
     * Strokes are indexed by stroke number, each a list of {x, y}; width and height form the box
     * that resample divides coordinates by.
     */
    private static class Character {
        String value = "";
        int width = 300;
        int height = 300;
        ArrayList<ArrayList<int[]>> strokes = new ArrayList<>();
    }

    /**
     * recognizerOpen replaces the whole sample list.
     */
    private static class Recognizer {
        List<Character> samples = new ArrayList<>();
    }

    /**
     * The two lists are parallel: scores.get(i) belongs to values.get(i).
     */
    private static class Result {
        List<String> values = new ArrayList<>();
        List<Float> scores = new ArrayList<>();
    }

    // ---- characters ----

    public static long characterNew() {
        // The handle stays valid until characterDestroy; Handles counts up from 1, so a handle is
        // never reused and 0 is never a handle.
        return Handles.put(new Character());
    }

    /**
     * Later calls with this handle get null from Handles.get and throw NullPointerException.
     */
    public static void characterDestroy(long handle) {
        Handles.remove(handle);
    }

    /**
     * Only the strokes are cleared; width and height keep their values.
     */
    public static void characterClear(long handle) {
        ((Character) Handles.get(handle)).strokes.clear();
    }

    public static void characterSetWidth(long handle, int width) {
        ((Character) Handles.get(handle)).width = width;
    }

    public static void characterSetHeight(long handle, int height) {
        ((Character) Handles.get(handle)).height = height;
    }

    /**
     * The stroke index may skip ahead: on an empty character, characterAdd(h, 2, 10, 20) creates
     * empty strokes 0 and 1, then puts one point in stroke 2.
     */
    public static void characterAdd(long handle, int stroke, int x, int y) {
        ArrayList<ArrayList<int[]>> strokes = ((Character) Handles.get(handle)).strokes;
        while (strokes.size() <= stroke) {
            strokes.add(new ArrayList<int[]>());
        }
        strokes.get(stroke).add(new int[]{x, y});
    }

    /**
     * The count includes empty strokes created by a skipped index.
     */
    public static long characterStrokesSize(long handle) {
        return ((Character) Handles.get(handle)).strokes.size();
    }

    // ---- recognizer ----

    public static long recognizerNew() {
        return Handles.put(new Recognizer());
    }

    public static void recognizerDestroy(long handle) {
        Handles.remove(handle);
    }

    /** Reads the model's samples; 1 when at least one was read, else 0. */
    public static int recognizerOpen(long handle, String modelPath) {
        // The samples are cleared first, so reopening replaces the model and a failed read leaves
        // it empty.
        Recognizer r = (Recognizer) Handles.get(handle);
        r.samples.clear();
        try {
            // readAllLines reads the whole file before the loop starts, so an IOException means no
            // sample was added; lines that parse rejects are skipped.
            for (String line : Files.readAllLines(Paths.get(modelPath), StandardCharsets.UTF_8)) {
                Character c = parse(line);
                if (c != null) {
                    r.samples.add(c);
                }
            }
        } catch (IOException e) {
            return 0;
        }
        // A file with no parsable line also gives 0.
        return r.samples.isEmpty() ? 0 : 1;
    }

    public static void recognizerClose(long handle) {
        ((Recognizer) Handles.get(handle)).samples.clear();
    }

    /** Up to n best values, each once, scored 0..1; 0 when nothing could be matched. */
    public static long recognizerClassify(long recognizer, long character, int n) {
        // distance pairs strokes by position, so stroke order matters as well as stroke count.
        final Character input = (Character) Handles.get(character);
        List<Object[]> ranked = new ArrayList<>();
        for (Character s : ((Recognizer) Handles.get(recognizer)).samples) {
            if (s.strokes.size() == input.strokes.size()) {
                // Each entry is {sample value, Double distance}.
                ranked.add(new Object[]{s.value, distance(input, s)});
            }
        }
        if (ranked.isEmpty()) {
            // 0 is never a handle, so it means no result and there is nothing to destroy.
            return 0;
        }
        // Sorted by ascending distance, nearest sample first.
        Collections.sort(ranked, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[1], (Double) b[1]);
            }
        });
        // The walk keeps only the nearest entry for each value and stops adding at n; an n of 0 or
        // less still yields an empty result handle.
        Result result = new Result();
        for (Object[] o : ranked) {
            if (result.values.size() < n && !result.values.contains(o[0])) {
                result.values.add((String) o[0]);
                // Score is 1 minus the distance, clamped at 0: a distance of 0.25 scores 0.75, and
                // a distance of 1.3 scores 0.
                result.scores.add((float) Math.max(0, 1 - (Double) o[1]));
            }
        }
        // The caller owns this handle and frees it with resultDestroy.
        return Handles.put(result);
    }

    public static long resultSize(long result) {
        return ((Result) Handles.get(result)).values.size();
    }

    public static String resultValue(long result, long index) {
        // An index outside 0..resultSize-1 throws IndexOutOfBoundsException.
        return ((Result) Handles.get(result)).values.get((int) index);
    }

    public static float resultScore(long result, long index) {
        return ((Result) Handles.get(result)).scores.get((int) index);
    }

    public static void resultDestroy(long result) {
        Handles.remove(result);
    }

    /**
     * Returns null unless the text has both "(strokes" and "(value ...)"; width and height are
     * optional.
     */
    private static Character parse(String text) {
        int at = text.indexOf("(strokes");
        Matcher v = VALUE.matcher(text);
        if (at < 0 || !v.find()) {
            return null;
        }
        Character c = new Character();
        c.value = v.group(1);
        Matcher w = WIDTH.matcher(text);
        Matcher h = HEIGHT.matcher(text);
        if (w.find()) {
            c.width = Integer.parseInt(w.group(1));
        }
        if (h.find()) {
            c.height = Integer.parseInt(h.group(1));
        }
        // Each stroke is a group one level inside "(strokes ...)": {"x,y", ...} or ((x y)(x y)).
        int depth = 0;
        StringBuilder group = null;
        // depth is counted from just after "(strokes". In " ((1 2)(3 4)) ((5 6)))" the first '('
        // opens a stroke group at depth 1, the inner pairs go to 2 and back, and the return to 0
        // ends the stroke.
        for (char ch : text.substring(at + "(strokes".length()).toCharArray()) {
            if (ch == '(' || ch == '{') {
                depth++;
                if (depth == 1) {
                    // Inner parentheses are appended as spaces, which leaves text such as " 1 2  3
                    // 4 " for POINT to scan.
                    group = new StringBuilder();
                }
            } else if (ch == ')' || ch == '}') {
                depth--;
                if (depth == 0 && group != null) {
                    ArrayList<int[]> stroke = new ArrayList<>();
                    Matcher p = POINT.matcher(group);
                    while (p.find()) {
                        stroke.add(new int[]{Integer.parseInt(p.group(1)), Integer.parseInt(p.group(2))});
                    }
                    // A group with no point pair is dropped, so it does not count toward the
                    // stroke number.
                    if (!stroke.isEmpty()) {
                        c.strokes.add(stroke);
                    }
                    group = null;
                } else if (depth < 0) {
                    // A negative depth is the ')' that closes "(strokes" itself, so nothing after
                    // the stroke list is read.
                    break;
                }
            }
            if (group != null) {
                group.append(ch == '(' || ch == ')' ? ' ' : ch);
            }
        }
        return c;
    }

    /** Mean distance of the resampled strokes, in units of the writing box. */
    private static double distance(Character a, Character b) {
        // Both characters must have at least a.strokes.size() strokes; recognizerClassify
        // guarantees equal counts.
        double sum = 0;
        for (int s = 0; s < a.strokes.size(); s++) {
            // Each character is divided by its own box, so the same shape drawn in boxes of 300
            // and 600 at the same proportions scores 0.
            double[][] pa = resample(a.strokes.get(s), a.width, a.height);
            double[][] pb = resample(b.strokes.get(s), b.width, b.height);
            for (int i = 0; i < SAMPLE_POINTS; i++) {
                sum += Math.hypot(pa[i][0] - pb[i][0], pa[i][1] - pb[i][1]);
            }
        }
        // Dividing by strokes × 8 gives the mean gap between points, in box units.
        return sum / (a.strokes.size() * SAMPLE_POINTS);
    }

    private static double[][] resample(List<int[]> stroke, int width, int height) {
        // len[i] is the path length from the first point to point i; len[0] stays 0.
        double[] len = new double[stroke.size()];
        for (int i = 1; i < stroke.size(); i++) {
            len[i] = len[i - 1] + Math.hypot(stroke.get(i)[0] - stroke.get(i - 1)[0], stroke.get(i)[1] - stroke.get(i - 1)[1]);
        }
        // A stroke with one point has a total of 0, so all 8 samples land on that point.
        double total = len[stroke.size() - 1];
        double[][] out = new double[SAMPLE_POINTS][2];
        int j = 0;
        for (int i = 0; i < SAMPLE_POINTS; i++) {
            // Targets are spread from 0 to total: a total of 70 gives 0, 10, 20, …, 70.
            double target = total * i / (SAMPLE_POINTS - 1);
            // j advances to the segment holding the target; stopping at size-2 keeps q on the last
            // point for the final target.
            while (j < stroke.size() - 2 && len[j + 1] < target) {
                j++;
            }
            int[] p = stroke.get(j);
            int[] q = stroke.get(Math.min(j + 1, stroke.size() - 1));
            double seg = j + 1 < stroke.size() ? len[j + 1] - len[j] : 0;
            // Repeated points make a zero-length segment, and t is then 0 so nothing is divided by
            // zero.
            double t = seg > 0 ? (target - len[j]) / seg : 0;
            out[i][0] = (p[0] + (q[0] - p[0]) * t) / Math.max(1, width);
            out[i][1] = (p[1] + (q[1] - p[1]) * t) / Math.max(1, height);
        }
        return out;
    }

    // ---- drawing ----

    private static final int[] STROKE_COLORS = {0xFF0000, 0x00A000, 0x0000FF, 0xFF8000, 0x8000FF, 0x00A0A0};

    /**
     * Draws the written strokes (the character form above) fitted into a size x size square,
     * black on white or one color a stroke, and writes it as a 24-bit BMP.
     */
    public static void generateBitmap(String strokes, Integer size, Integer lineWidth, String path, Boolean multiColor) {
        // Without "(strokes" and a "(value ...)" part, c is null and the image stays all white.
        Character c = parse(strokes);
        // Pixels are 0xRRGGBB, row-major, y downward.
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xFFFFFF);
        if (c != null) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (List<int[]> s : c.strokes) {
                for (int[] p : s) {
                    minX = Math.min(minX, p[0]);
                    minY = Math.min(minY, p[1]);
                    maxX = Math.max(maxX, p[0]);
                    maxY = Math.max(maxY, p[1]);
                }
            }
            int pad = lineWidth;
            // The larger side of the bounding box is fitted into size minus padding on both sides,
            // so the aspect ratio is kept. For size 100, lineWidth 4 and a box of 200×100, scale
            // is 92/200 = 0.46.
            double scale = (size - 2.0 * pad) / Math.max(1, Math.max(maxX - minX, maxY - minY));
            double offX = pad + (size - 2 * pad - (maxX - minX) * scale) / 2;
            // The shorter side is centred: in that example offX = 4 and offY = 4 + (92 - 46)/2 =
            // 27.
            double offY = pad + (size - 2 * pad - (maxY - minY) * scale) / 2;
            for (int s = 0; s < c.strokes.size(); s++) {
                // Multicolor strokes cycle through STROKE_COLORS by stroke index; otherwise they
                // are black (0).
                int color = multiColor ? STROKE_COLORS[s % STROKE_COLORS.length] : 0;
                List<int[]> st = c.strokes.get(s);
                for (int i = 0; i < st.size(); i++) {
                    int[] p = st.get(i);
                    // For the first point q equals p, so the segment is a dot and single-point
                    // strokes still show.
                    int[] q = st.get(Math.max(0, i - 1));
                    // The pen radius is half the line width, but at least 1: lineWidth 5 gives
                    // radius 2.
                    line(pixels, size, offX + (q[0] - minX) * scale, offY + (q[1] - minY) * scale,
                            offX + (p[0] - minX) * scale, offY + (p[1] - minY) * scale, Math.max(1, lineWidth / 2), color);
                }
            }
        }
        try {
            writeBmp(pixels, size, path);
        } catch (IOException e) {
            // StrokeImage then finds no file to decode
        }
    }

    private static void line(int[] px, int size, double x0, double y0, double x1, double y1, int radius, int color) {
        // With steps = ceil(length), and at least 1, consecutive stamps lie at most one pixel
        // apart, so the line has no gaps.
        int steps = (int) Math.max(1, Math.ceil(Math.hypot(x1 - x0, y1 - y0)));
        for (int i = 0; i <= steps; i++) {
            int cx = (int) Math.round(x0 + (x1 - x0) * i / steps);
            int cy = (int) Math.round(y0 + (y1 - y0) * i / steps);
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int x = cx + dx, y = cy + dy;
                    // Each stamp is a filled disc, clipped to the image.
                    if (x >= 0 && y >= 0 && x < size && y < size && dx * dx + dy * dy <= radius * radius) {
                        px[y * size + x] = color;
                    }
                }
            }
        }
    }

    private static void writeBmp(int[] px, int size, String path) throws IOException {
        // BMP rows are padded to a multiple of 4 bytes: size 10 gives 30 bytes, padded to 32.
        int row = (size * 3 + 3) & ~3;
        int data = row * size;
        // 54 = the 14-byte file header plus the 40-byte info header; the compression field at 30
        // stays 0 (uncompressed).
        byte[] b = new byte[54 + data];
        b[0] = 'B';
        b[1] = 'M';
        le(b, 2, 54 + data);
        le(b, 10, 54);
        le(b, 14, 40);
        le(b, 18, size);
        // A positive height means rows are stored bottom-up.
        le(b, 22, size);
        b[26] = 1;
        b[28] = 24;
        le(b, 34, data);
        for (int y = 0; y < size; y++) {
            // Image row y goes to file row size-1-y because of the bottom-up order.
            int base = 54 + (size - 1 - y) * row;
            for (int x = 0; x < size; x++) {
                int c = px[y * size + x];
                // Bytes are written in blue, green, red order.
                b[base + x * 3] = (byte) c;
                b[base + x * 3 + 1] = (byte) (c >> 8);
                b[base + x * 3 + 2] = (byte) (c >> 16);
            }
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(b);
        }
    }

    /**
     * Writes v as 4 little-endian bytes, as the BMP header fields require.
     */
    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    // ---- text ----

    private static String letters(String s) {
        // Removes Unicode punctuation, symbols and whitespace.
        return s.replaceAll("[\\p{P}\\p{S}\\s]", "");
    }

    /** 1 minus the edit distance over the longer length, punctuation and spaces left out. */
    public static double getSpeechRecognitionSimilarity(String a, String b) {
        String x = letters(a), y = letters(b);
        int max = Math.max(x.length(), y.length());
        // Two empty strings score 0, not 1.
        if (max == 0) {
            return 0;
        }
        // Levenshtein distance with two rolling rows; prev starts as the cost of building y's
        // prefixes from nothing.
        int[] prev = new int[y.length() + 1];
        int[] cur = new int[y.length() + 1];
        for (int j = 0; j <= y.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= x.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= y.length(); j++) {
                int sub = prev[j - 1] + (x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1);
                // A substitution, deletion or insertion, each costing 1.
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            // The rows are swapped so prev always holds the last finished row; if x is empty the
            // loop never runs and prev[y.length()] = y.length(), which scores 0.
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        // "abc" against "abd" gives distance 1 over a length of 3, so about 0.667.
        return 1.0 - (double) prev[y.length()] / max;
    }

    /** The share of the second sentence's letters that the first one holds in the same order. */
    public static double getUserPartRate(String said, String sentence) {
        String x = letters(said), y = letters(sentence);
        // An empty sentence scores 0.
        if (y.isEmpty()) {
            return 0;
        }
        // A standard longest-common-subsequence table. Extra letters in what was said do not lower
        // the rate: "abxc" against "abc" gives 3/3 = 1.
        int[][] lcs = new int[x.length() + 1][y.length() + 1];
        for (int i = 1; i <= x.length(); i++) {
            for (int j = 1; j <= y.length(); j++) {
                lcs[i][j] = x.charAt(i - 1) == y.charAt(j - 1) ? lcs[i - 1][j - 1] + 1 : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
            }
        }
        return (double) lcs[x.length()][y.length()] / y.length();
    }
}
