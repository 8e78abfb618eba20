/*
 * Static helpers for the engine: gzip copies of whole files, modified times in whole seconds,
 * merging two copies of a book, rebuilding an old book from a newer one, checking cached voice
 * files, and converting kana to romaji. Merge and upgrade both load books with NoteBook, match
 * rows through index and key, and save the result, returning 0 or -1. The romaji converter reads
 * the ROMAJI table, which the static block fills once.
 */
package com.bradedex.voltmemomobile.PackCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** File tools of the engine: gzip compression, book checks, merges and upgrades, romaji. */
public class ToolKit {

    public static boolean compress_file(String src, String dst) {
        // Closing the GZIPOutputStream, which the try block does, writes the gzip trailer; any IO
        // failure, including a missing source, returns false.
        try (InputStream in = new FileInputStream(src); OutputStream out = new GZIPOutputStream(new FileOutputStream(dst))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean decompress_file(String src, String dst) {
        try (InputStream in = new GZIPInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For a non-empty buffer, read returns -1 at the end of the stream and otherwise at least one
     * byte, so the loop stops only at the end.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** True when the file reads whole as a book. */
    public static boolean TryReadAll(String path) {
        return new NoteBook().load(path);
    }

    public static int getModifiedTimeEx(String path) {
        // Milliseconds are cut to whole seconds, e.g. 5999 ms gives 5; a missing file reads as 0.
        return (int) (new File(path).lastModified() / 1000);
    }

    public static void setModifiedTimeEx(String path, int time) {
        new File(path).setLastModified(time * 1000L);
    }

    public static void cleanModifiedTimeEx(String path) {
        setModifiedTimeEx(path, 0);
    }

    public static void updateModifiedTimeEx(String path) {
        setModifiedTimeEx(path, NoteBook.now());
    }

    /**
     * Merges two copies of a book into the first path: rows are matched by word, times and counts
     * take the larger value and marks join. Returns 0, or -1 when a copy can't be read or written.
     */
    public static int Sync(String merged, String remote, String local) {
        NoteBook a = new NoteBook();
        NoteBook b = new NoteBook();
        // The local copy is the base that is changed and saved; the remote copy only contributes
        // to it.
        if (!a.load(local) || !b.load(remote)) {
            return -1;
        }
        Map<String, String[]> byWord = index(a);
        for (String[] r : b.rows) {
            String[] mine = byWord.get(key(r));
            if (mine == null) {
                a.rows.add(r);
                continue;
            }
            // Each counter column takes the larger value, so local 3 and remote 5 give 5,
            // whichever side is newer.
            for (int col : new int[]{NoteBook.COL_ROCK, NoteBook.COL_TURN, NoteBook.COL_BRONZE, NoteBook.COL_APPEAR_T,
                    NoteBook.COL_WRONG_T, NoteBook.COL_RIGHT_T, NoteBook.COL_TMP}) {
                mine[col] = String.valueOf(Math.max(NoteBook.num(mine, col), NoteBook.num(r, col)));
            }
            // Mark letters are joined as a set: local "AB" and remote "BC" give "ABC".
            for (char c : r[NoteBook.COL_MARK].toCharArray()) {
                if (mine[NoteBook.COL_MARK].indexOf(c) < 0) {
                    mine[NoteBook.COL_MARK] += c;
                }
            }
        }
        // Lessons are matched by number; a lesson only in the remote copy is added, and for shared
        // lessons the larger number in field 1 wins.
        for (Map.Entry<Integer, String[]> e : b.lessons.entrySet()) {
            String[] mine = a.lessons.get(e.getKey());
            if (mine == null) {
                a.lessons.put(e.getKey(), e.getValue());
            } else if (Integer.parseInt(e.getValue()[1]) > Integer.parseInt(mine[1])) {
                mine[1] = e.getValue()[1];
            }
        }
        return a.save(merged) ? 0 : -1;
    }

    /**
     * Rebuilds the old book from the newer copy of it, keeping the learner's progress on the words
     * both hold, the words only the old one holds, and the turns of lessons with the same number.
     */
    public static int Upgrade(String old, String newer) {
        return upgrade(old, newer, false);
    }

    /** As Upgrade, but lesson turns follow lessons of the same name, for a book renumbered. */
    public static int SpeicalUpgrade(String old, String newer, int variant) {
        return upgrade(old, newer, true);
    }

    private static int upgrade(String old, String newer, boolean byLessonName) {
        NoteBook o = new NoteBook();
        NoteBook n = new NoteBook();
        if (!o.load(old) || !n.load(newer)) {
            return -1;
        }
        Map<String, String[]> oldRows = index(o);
        for (String[] r : n.rows) {
            // Removing each matched old row leaves in oldRows only the words that the newer book
            // lacks.
            String[] mine = oldRows.remove(key(r));
            if (mine != null) {
                // Every column from COL_ROCK up is taken from the old row except COL_BLANK, which
                // keeps the newer book's value; columns before COL_ROCK also come from the newer
                // book.
                for (int col = NoteBook.COL_ROCK; col < NoteBook.COLS; col++) {
                    if (col != NoteBook.COL_BLANK) {
                        r[col] = mine[col];
                    }
                }
            }
        }
        // Leftover old rows are appended in their old order, except those isScene selects.
        for (String[] r : oldRows.values()) {
            if (!NoteBook.isScene(r)) {
                n.rows.add(r);
            }
        }
        for (Map.Entry<Integer, String[]> e : n.lessons.entrySet()) {
            for (Map.Entry<Integer, String[]> oe : o.lessons.entrySet()) {
                // Each newer lesson takes field 1 from the matching old lesson; when several old
                // lessons share the name, the last one iterated wins.
                boolean same = byLessonName ? oe.getValue()[0].equals(e.getValue()[0]) : oe.getKey().equals(e.getKey());
                if (same) {
                    e.getValue()[1] = oe.getValue()[1];
                }
            }
        }
        // The rebuilt book overwrites the old path, and the newer file is left as it was.
        return n.save(old) ? 0 : -1;
    }

    private static Map<String, String[]> index(NoteBook book) {
        // A LinkedHashMap keeps rows in book order; for rows with the same key, the later row
        // replaces the earlier one.
        Map<String, String[]> out = new java.util.LinkedHashMap<>();
        for (String[] r : book.rows) {
            out.put(key(r), r);
        }
        return out;
    }

    private static String key(String[] r) {
        // The key is "true" or "false", depending on whether the blank column contains C, followed
        // by the word, so the same word with and without C stays as two rows.
        return r[NoteBook.COL_BLANK].contains("C") + r[NoteBook.COL_WORD];
    }

    /** False when a voice file in the cache directory is empty, that is, broken. */
    public static boolean ValidateVoice(String dir) {
        File[] files = new File(dir).listFiles();
        // Only files directly in the directory are checked; for a missing directory listFiles
        // gives null, and the result counts as valid.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].length() == 0) {
                return false;
            }
        }
        return true;
    }

    /** The spoken part of a word: its reading, without ～ and bracketed notes. */
    public static String pure_voice_split(String word) {
        // Bracket pairs in ASCII or full-width form are removed together with what they hold, e.g.
        // "あ（x）～" becomes "あ".
        return NoteBook.reading(word).replaceAll("[(（][^)）]*[)）]", "").replace("～", "").trim();
    }

    private static final Map<String, String> ROMAJI = new HashMap<>();

    static {
        String[] table = {
                "あ=a", "い=i", "う=u", "え=e", "お=o", "か=ka", "き=ki", "く=ku", "け=ke", "こ=ko", "さ=sa", "し=shi", "す=su", "せ=se",
                "そ=so", "た=ta", "ち=chi", "つ=tsu", "て=te", "と=to", "な=na", "に=ni", "ぬ=nu", "ね=ne", "の=no", "は=ha", "ひ=hi",
                "ふ=fu", "へ=he", "ほ=ho", "ま=ma", "み=mi", "む=mu", "め=me", "も=mo", "や=ya", "ゆ=yu", "よ=yo", "ら=ra", "り=ri",
                "る=ru", "れ=re", "ろ=ro", "わ=wa", "を=wo", "ん=n", "が=ga", "ぎ=gi", "ぐ=gu", "げ=ge", "ご=go", "ざ=za", "じ=ji",
                "ず=zu", "ぜ=ze", "ぞ=zo", "だ=da", "ぢ=ji", "づ=zu", "で=de", "ど=do", "ば=ba", "び=bi", "ぶ=bu", "べ=be", "ぼ=bo",
                "ぱ=pa", "ぴ=pi", "ぷ=pu", "ぺ=pe", "ぽ=po", "ぁ=a", "ぃ=i", "ぅ=u", "ぇ=e", "ぉ=o", "ゃ=ya", "ゅ=yu", "ょ=yo",
                "きゃ=kya", "きゅ=kyu", "きょ=kyo", "しゃ=sha", "しゅ=shu", "しょ=sho", "ちゃ=cha", "ちゅ=chu", "ちょ=cho",
                "にゃ=nya", "にゅ=nyu", "にょ=nyo", "ひゃ=hya", "ひゅ=hyu", "ひょ=hyo", "みゃ=mya", "みゅ=myu", "みょ=myo",
                "りゃ=rya", "りゅ=ryu", "りょ=ryo", "ぎゃ=gya", "ぎゅ=gyu", "ぎょ=gyo", "じゃ=ja", "じゅ=ju", "じょ=jo",
                "びゃ=bya", "びゅ=byu", "びょ=byo", "ぴゃ=pya", "ぴゅ=pyu", "ぴょ=pyo", "ー=-"};
        for (String t : table) {
            ROMAJI.put(t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
        }
    }

    /** Hepburn romaji of kana (katakana too); a small tsu doubles the next consonant. */
    public static String kanatoromaji(String kana) {
        StringBuilder hira = new StringBuilder();
        for (char c : kana.toCharArray()) {
            // Katakana from ァ to ヶ shift down by 0x60 into the hiragana block, so カ becomes か
            // before the lookup.
            hira.append(c >= 'ァ' && c <= 'ヶ' ? (char) (c - 0x60) : c);
        }
        String s = hira.toString();
        StringBuilder out = new StringBuilder();
        boolean doubleNext = false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == 'っ') {
                doubleNext = true;
                continue;
            }
            // Two-character pairs are tried first, so きゃ gives kya rather than kiya; a character
            // not in the table is kept as it is.
            String r = i + 1 < s.length() ? ROMAJI.get(s.substring(i, i + 2)) : null;
            if (r != null) {
                i++;
            } else {
                r = ROMAJI.get(s.substring(i, i + 1));
                if (r == null) {
                    r = s.substring(i, i + 1);
                }
            }
            // A small tsu repeats the next syllable's first letter, or adds t before ch: がっこう
            // gives gakkou and まっち gives matchi. A small tsu at the end adds nothing.
            if (doubleNext && !r.isEmpty()) {
                out.append(r.startsWith("ch") ? 't' : r.charAt(0));
            }
            doubleNext = false;
            out.append(r);
        }
        return out.toString();
    }
}
