/*
 * Holds a word book in memory as rows of string columns plus a table of lessons, reads and writes
 * it as tab-separated UTF-8 text, and keeps a stack of filtered views that the Read*, Modify* and
 * position-based calls work on. BinaryRead and BookClear replace or empty the data, then
 * RestartShowEnd rebuilds the stack as a single view of all rows; each filter pushes a narrower
 * view over the current top and RetreatShowLevel pops one. Every view holds the same row arrays as
 * rows, so an edit made through any view changes the row everywhere. Mutators set the changed
 * flag, and only a successful jBookSave clears it. Until Initial or BinaryRead has run the stack
 * is empty, so every view-based call would throw.
 */
package com.bradedex.voltmemomobile.PackCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A word book (.cbk). The file is UTF-8 text: a header line "#cbk\t&lt;data version&gt;", one line
 * "#lesson\t&lt;number&gt;\t&lt;name&gt;\t&lt;turn&gt;" per lesson of the schedule, then one row per
 * line with the COL_* columns separated by tabs (text escaped as \t, \n, \\). Words are
 * "reading|spelling". Rows whose blank column holds "C" are scenes: their word is a type letter
 * plus the scene title, their explanation the comma-separated lesson numbers, their bronze column
 * the medal flags, and "m" in their mark column means unlocked. The show list is a stack of
 * filtered views over the rows; every Read* index is a position in its top view.
 */
public class NoteBook {
    /**
     * Indexes into each row array; COLS is also the exact field count a data line must have for
     * load to accept it.
     */
    static final int COL_ORDER = 0;
    static final int COL_LESSON = 1;
    static final int COL_WORD = 2;
    static final int COL_EXPLAIN = 3;
    static final int COL_ROCK = 4;
    static final int COL_TURN = 5;
    static final int COL_BRONZE = 6;
    static final int COL_APPEAR_T = 7;
    static final int COL_WRONG_T = 8;
    static final int COL_RIGHT_T = 9;
    static final int COL_BLANK = 10;
    static final int COL_MARK = 11;
    static final int COL_TMP = 12;
    static final int COLS = 13;

    /**
     * Wait in days before a word is due again, indexed by its turn column; simple_review_select
     * caps the turn at the last entry.
     */
    private static final int[] REVIEW_DAYS = {1, 2, 4, 7, 15, 30};

    /**
     * Key under which Handles stores this book; fromHandle maps it back to the object.
     */
    private long handle;
    private String path = "";
    private int dataVersion;
    /**
     * Every row in file order; the views in levels hold these same arrays, not copies.
     */
    ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Stack of views; the last one is the shown list that all positions refer to.
     */
    private final ArrayList<ArrayList<String[]>> levels = new ArrayList<>();
    /**
     * Lesson number to {name, turn as text}; the TreeMap keeps keys ascending, which is the order
     * the index-based schedule calls count in.
     */
    TreeMap<Integer, String[]> lessons = new TreeMap<>();
    private boolean changed;
    private String voiceDir = "";
    /**
     * First fields of the voice list files, compared against word hashes.
     */
    private final Set<String> vocList = new HashSet<>();
    /**
     * Word to explanation, used only when a row's own explanation is empty.
     */
    private final Map<String, String> explainLib = new HashMap<>();

    public void Initial() {
        // Registration comes first; the view stack then starts as one view of all rows.
        handle = Handles.put(this);
        RestartShowEnd();
    }

    public void Dispose() {
        Handles.remove(handle);
    }

    public long GetPnb() {
        return handle;
    }

    static NoteBook fromHandle(long pnb) {
        return (NoteBook) Handles.get(pnb);
    }

    // ---- storage ----

    public boolean BinaryRead(String file) {
        // Loads into a scratch book, because load overwrites fields as it goes; a failed read
        // therefore leaves this book as it was.
        NoteBook read = new NoteBook();
        if (!read.load(file)) {
            return false;
        }
        path = file;
        dataVersion = read.dataVersion;
        rows = read.rows;
        lessons = read.lessons;
        changed = false;
        // Old views still hold arrays of the previous rows, so the stack must be rebuilt after
        // adopting the new ones.
        RestartShowEnd();
        return true;
    }

    public boolean EncodeBookOpen(String bookPath, String libPath) {
        if (!BinaryRead(bookPath)) {
            return false;
        }
        // Emptied even when the library file is missing, so explanations from an earlier library
        // never carry over; lines with fewer than two fields are skipped and later duplicates
        // overwrite earlier ones.
        explainLib.clear();
        if (new File(libPath).isFile()) {
            for (String[] f : readTable(libPath)) {
                if (f.length >= 2) {
                    explainLib.put(f[0], f[1]);
                }
            }
        }
        return true;
    }

    public int GetFileDataVersion(String file) {
        try (BufferedReader r = open(file)) {
            // A missing file, an empty file (readLine gives null), a header without a tab or a
            // non-numeric version all end in the catch and give 0.
            String[] head = r.readLine().split("\t");
            return Integer.parseInt(head[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    public void BookClear() {
        rows.clear();
        lessons.clear();
        changed = true;
        RestartShowEnd();
    }

    public void jBookSave() {
        // The flag stays set when writing or renaming fails, so IfChanged still reports unsaved
        // edits.
        if (save(path)) {
            changed = false;
        }
    }

    public boolean IfChanged() {
        return changed;
    }

    String path() {
        return path;
    }

    public String GetBookName() {
        String name = new File(path).getName();
        // For example "/books/basic.cbk" gives "basic"; any other name is returned whole.
        return name.endsWith(".cbk") ? name.substring(0, name.length() - 4) : name;
    }

    boolean load(String file) {
        try (BufferedReader r = open(file)) {
            String line = r.readLine();
            if (line == null || !line.startsWith("#cbk\t")) {
                return false;
            }
            // The version is taken from the header before any row is read.
            dataVersion = Integer.parseInt(line.split("\t")[1]);
            rows = new ArrayList<>();
            lessons = new TreeMap<>();
            while ((line = r.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so a row ending in empty blank and
                // mark columns still splits into 13 fields.
                String[] f = line.split("\t", -1);
                if (f[0].equals("#lesson")) {
                    // The name is unescaped but the turn is kept as raw text; lesson lines may sit
                    // anywhere after the header, and a repeated number keeps the last line.
                    lessons.put(Integer.parseInt(f[1]), new String[]{unescape(f[2]), f[3]});
                    continue;
                }
                // One data line with the wrong field count rejects the whole file.
                if (f.length != COLS) {
                    return false;
                }
                for (int i = 0; i < COLS; i++) {
                    f[i] = unescape(f[i]);
                }
                rows.add(f);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    boolean save(String file) {
        // Writes everything to a sibling ".tmp" file and renames it over the target only after the
        // writer has closed; the result is that of the rename.
        File tmp = new File(file + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write("#cbk\t" + dataVersion + "\n");
            for (Map.Entry<Integer, String[]> e : lessons.entrySet()) {
                w.write("#lesson\t" + e.getKey() + "\t" + escape(e.getValue()[0]) + "\t" + e.getValue()[1] + "\n");
            }
            for (String[] row : rows) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < COLS; i++) {
                    // Fields are escaped one by one so tabs and newlines inside text cannot break
                    // the column or line structure.
                    sb.append(i == 0 ? "" : "\t").append(escape(row[i]));
                }
                w.write(sb.append('\n').toString());
            }
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(new File(file));
    }

    static BufferedReader open(String file) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Tab-separated lines of a plain library file; lines starting with # are skipped. */
    static List<String[]> readTable(String file) {
        List<String[]> out = new ArrayList<>();
        try (BufferedReader r = open(file)) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] f = line.split("\t", -1);
                    for (int i = 0; i < f.length; i++) {
                        f[i] = unescape(f[i]);
                    }
                    out.add(f);
                }
            }
        } catch (IOException e) {
            return out;
        }
        return out;
    }

    private static String escape(String s) {
        // Backslashes are doubled first; done later, the backslashes added for tabs and newlines
        // would be doubled too.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        // Text without a backslash needs no work and is returned as it is.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                // "\t" becomes a tab, "\n" a newline and any other escaped character itself, so
                // "\\" becomes one backslash; a lone backslash at the end is kept.
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- words ----

    static String[] newRow(int order, String word, String explain) {
        String[] row = new String[COLS];
        // Lesson, rock, turn, bronze, the three times and the session count all start at "0";
        // blank and mark start empty.
        Arrays.fill(row, "0");
        row[COL_ORDER] = String.valueOf(order);
        row[COL_WORD] = word;
        row[COL_EXPLAIN] = explain;
        row[COL_BLANK] = "";
        row[COL_MARK] = "";
        return row;
    }

    static int num(String[] row, int col) {
        try {
            // Any non-numeric text, such as an empty column, counts as 0.
            return Integer.parseInt(row[col]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean isScene(String[] row) {
        // A row is a scene when its blank column contains "C" anywhere.
        return row[COL_BLANK].contains("C");
    }

    private String[] row(int pos) {
        // Positions are in the top view; an out-of-range position throws.
        return show().get(pos);
    }

    private String[] findWord(String word) {
        for (String[] r : rows) {
            // Scenes are skipped, so a word never matches a scene title; the first exact match
            // wins.
            if (!isScene(r) && r[COL_WORD].equals(word)) {
                return r;
            }
        }
        return null;
    }

    public void Add(String word, String explain) {
        // A word already in the book is ignored, with no error.
        if (findWord(word) != null) {
            return;
        }
        String[] row = newRow(rows.size() + 1, word, explain);
        // The right time is set at once, so a new word passes every right-time test, including the
        // -9 code of ScheduleAct.
        row[COL_RIGHT_T] = String.valueOf(now());
        rows.add(row);
        // The row joins only the top view; lower levels gain it only when the stack is rebuilt.
        show().add(row);
        changed = true;
    }

    public void EraseWord(String word) {
        String[] row = findWord(word);
        if (row != null) {
            erase(row);
        }
    }

    public void EraseNote(int pos) {
        erase(row(pos));
    }

    private void erase(String[] row) {
        // String arrays compare by identity, so only this exact row is removed from rows and from
        // the first place it holds in each level.
        rows.remove(row);
        for (ArrayList<String[]> level : levels) {
            level.remove(row);
        }
        changed = true;
    }

    public boolean WordExist(String word) {
        return findWord(word) != null;
    }

    public int Size() {
        return rows.size();
    }

    public int WordNum() {
        // Counts non-scene rows, whereas Size counts scenes too.
        int n = 0;
        for (String[] r : rows) {
            if (!isScene(r)) {
                n++;
            }
        }
        return n;
    }

    public int ShowSize() {
        return show().size();
    }

    public String ReadWord(int pos) {
        return row(pos)[COL_WORD];
    }

    public String ReadExplain(int pos) {
        return row(pos)[COL_EXPLAIN];
    }

    /** The explanation of the row, or the one the open explanation library holds for its word. */
    public String ReadDecryptExplain(int pos) {
        String[] r = row(pos);
        // An empty explanation falls back to the library, and to "" when the library has nothing
        // for the word.
        if (!r[COL_EXPLAIN].isEmpty()) {
            return r[COL_EXPLAIN];
        }
        String lib = explainLib.get(r[COL_WORD]);
        return lib == null ? "" : lib;
    }

    public int ReadLesson(int pos) {
        return num(row(pos), COL_LESSON);
    }

    public int ReadRock(int pos) {
        return num(row(pos), COL_ROCK);
    }

    public int ReadBronze(int pos) {
        return num(row(pos), COL_BRONZE);
    }

    public void ModifyBronze(int pos, int bronze) {
        row(pos)[COL_BRONZE] = String.valueOf(bronze);
        changed = true;
    }

    public int ReadAnyTimeT(int pos) {
        return num(row(pos), COL_APPEAR_T);
    }

    public int ReadReciteTimeT(int pos) {
        return num(row(pos), COL_WRONG_T);
    }

    public String ReadBlank(int pos) {
        return row(pos)[COL_BLANK];
    }

    public String ReadPureMark(int pos) {
        return row(pos)[COL_MARK];
    }

    /** Adds the session's wrong counts to the lasting ones and clears them. */
    public void AllTmpToRockAndUpdateModifiedTime() {
        // For example rock 2 and session count 3 become rock 5 and session count 0; rows with a
        // zero session count are left alone.
        for (String[] r : rows) {
            int tmp = num(r, COL_TMP);
            if (tmp != 0) {
                r[COL_ROCK] = String.valueOf(num(r, COL_ROCK) + tmp);
                r[COL_TMP] = "0";
                changed = true;
            }
        }
    }

    /** Marks a word shown now, right or wrong; a wrong answer also counts towards its rock. */
    void recordAnswer(int pos, boolean right) {
        String[] r = row(pos);
        // One timestamp goes into the appear column and the right or wrong column, so both match
        // exactly.
        String t = String.valueOf(now());
        r[COL_APPEAR_T] = t;
        if (right) {
            r[COL_RIGHT_T] = t;
        } else {
            r[COL_WRONG_T] = t;
            // Wrong answers count in the session column; rock only grows when
            // AllTmpToRockAndUpdateModifiedTime adds them in.
            r[COL_TMP] = String.valueOf(num(r, COL_TMP) + 1);
        }
        changed = true;
    }

    void resetWrongTime(int pos) {
        row(pos)[COL_WRONG_T] = String.valueOf(now());
        changed = true;
    }

    void increaseTurn(int pos) {
        String[] r = row(pos);
        // Raising the turn lengthens the wait that simple_review_select demands, up to the last
        // REVIEW_DAYS entry.
        r[COL_TURN] = String.valueOf(num(r, COL_TURN) + 1);
        changed = true;
    }

    // ---- scenes ----

    private String[] findScene(String title) {
        for (String[] r : rows) {
            // The first character of a scene's word is its type letter, so titles are matched from
            // the second character; the length check keeps substring(1) from throwing on an empty
            // word.
            if (isScene(r) && r[COL_WORD].length() > 0 && r[COL_WORD].substring(1).equals(title)) {
                return r;
            }
        }
        return null;
    }

    public void UnlockScene(String title) {
        String[] r = findScene(title);
        // The "m" is added only once, so unlocking twice changes nothing.
        if (r != null && !r[COL_MARK].contains("m")) {
            r[COL_MARK] = r[COL_MARK] + "m";
            changed = true;
        }
    }

    public void SetSceneMetalLevel(String title, int flags) {
        String[] r = findScene(title);
        if (r != null) {
            // The whole flag value overwrites the scene's bronze column.
            r[COL_BRONZE] = String.valueOf(flags);
            changed = true;
        }
    }

    // ---- schedule (lessons) ----

    public int ScheduleSize() {
        return lessons.size();
    }

    public int LessonToIndex(int lesson) {
        // The position of the number among the ascending keys, or -1 when absent; with lessons 3,
        // 5 and 9, lesson 5 gives 1.
        return new ArrayList<>(lessons.keySet()).indexOf(lesson);
    }

    public int ScheduleTurn(int index) {
        if (index < 0 || index >= lessons.size()) {
            return 0;
        }
        // A turn that is not a number throws NumberFormatException here.
        return Integer.parseInt(new ArrayList<>(lessons.values()).get(index)[1]);
    }

    public void ScheduleSetTurn(int index, int turn) {
        if (index < 0 || index >= lessons.size()) {
            return;
        }
        // Only the list of values is copied; the arrays in it are those the map holds, so this
        // write changes the lesson's turn.
        new ArrayList<>(lessons.values()).get(index)[1] = String.valueOf(turn);
        changed = true;
    }

    public String ScheduleLessonName(int lesson) {
        String[] l = lessons.get(lesson);
        return l == null ? "" : l[0];
    }

    /**
     * Shows the book's words of the given lessons, whatever was shown before. The action codes -3
     * (words once answered wrong) and -9 (words learned) stand in place of lesson numbers.
     */
    public void ScheduleAct(int[] lessonNumbers, int seed) {
        // The stack is reset first, so the filter is applied to all rows and not to the current
        // view.
        RestartShowEnd();
        final Set<Integer> wanted = new HashSet<>();
        for (int l : lessonNumbers) {
            wanted.add(l);
        }
        push(new RowTest() {
            public boolean keep(String[] r) {
                if (isScene(r)) {
                    return false;
                }
                // The tests are joined by "or": {2, -3} keeps the words of lesson 2 plus every
                // word whose rock plus session count is above 0.
                return wanted.contains(num(r, COL_LESSON))
                        || (wanted.contains(-3) && num(r, COL_ROCK) + num(r, COL_TMP) > 0)
                        || (wanted.contains(-9) && num(r, COL_RIGHT_T) > 0);
            }
        });
    }

    // ---- show list ----

    private interface RowTest {
        boolean keep(String[] r);
    }

    private ArrayList<String[]> show() {
        // The top of the stack.
        return levels.get(levels.size() - 1);
    }

    private void push(RowTest test) {
        ArrayList<String[]> next = new ArrayList<>();
        // Filters the current top, so successive filters narrow one another and RetreatShowLevel
        // undoes the last one.
        for (String[] r : show()) {
            if (test.keep(r)) {
                next.add(r);
            }
        }
        levels.add(next);
    }

    public void RestartShowEnd() {
        // Drops every filter and order, leaving a single fresh copy of the row list.
        levels.clear();
        levels.add(new ArrayList<>(rows));
    }

    public void RetreatShowLevel() {
        // The bottom level is never popped.
        if (levels.size() > 1) {
            levels.remove(levels.size() - 1);
        }
    }

    public void SelectString(final int col, final String text, final boolean keep) {
        push(new RowTest() {
            public boolean keep(String[] r) {
                // With keep false the rows that contain the text are dropped instead.
                return r[col].contains(text) == keep;
            }
        });
    }

    /**
     * Keeps the rows whose column satisfies every "op value" pair of the condition, e.g. "> 120
     * <= 500". Column 0 is the 1-based position in the shown list.
     */
    public void SelectItem(final int col, String condition, final boolean keep) {
        // Tokens are read in pairs; an odd last token is ignored, and a non-numeric value throws
        // NumberFormatException as soon as push calls the test.
        final String[] parts = condition.trim().split("\\s+");
        // Captured before the push, so column 0 is the 1-based place in the view being filtered;
        // for "> 120 <= 500" a row at place 300 passes.
        final List<String[]> shown = show();
        push(new RowTest() {
            public boolean keep(String[] r) {
                int v = col == COL_ORDER ? shown.indexOf(r) + 1 : num(r, col);
                boolean ok = true;
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    ok &= compare(v, parts[i], Integer.parseInt(parts[i + 1]));
                }
                return ok == keep;
            }
        });
    }

    private static boolean compare(int v, String op, int x) {
        // Any other operator, "=" and "==" included, tests equality.
        switch (op) {
            case "<": return v < x;
            case "<=": return v <= x;
            case ">": return v > x;
            case ">=": return v >= x;
            case "!=": return v != x;
            default: return v == x;
        }
    }

    public void ListPicker(String[] words, final boolean keep) {
        // Matching is on the whole word column, "reading|spelling" included.
        final Set<String> set = new HashSet<>(Arrays.asList(words));
        push(new RowTest() {
            public boolean keep(String[] r) {
                return set.contains(r[COL_WORD]) == keep;
            }
        });
    }

    public void SelectWithWordList(String[] words) {
        ListPicker(words, true);
    }

    /** Keeps (or drops) the words that the book at the path also holds. */
    public boolean NoteBookPathPicker(String bookPath, boolean keep) {
        NoteBook other = new NoteBook();
        // Loaded through load, so an unreadable book leaves the view stack unchanged and returns
        // false.
        if (!other.load(bookPath)) {
            return false;
        }
        List<String> words = new ArrayList<>();
        // Scene rows of the other book add their words too.
        for (String[] r : other.rows) {
            words.add(r[COL_WORD]);
        }
        ListPicker(words.toArray(new String[0]), keep);
        return true;
    }

    /** Shows soft-deleted words (true) or the others (false). */
    public void ToggleDeletedWords(final boolean deleted) {
        push(new RowTest() {
            public boolean keep(String[] r) {
                // Rows count as deleted when "d" is anywhere in the mark column.
                return r[COL_MARK].contains("d") == deleted;
            }
        });
    }

    /** Restores the words at the positions (true) or soft-deletes them (false). */
    public void SoftDelete(int[] positions, boolean restore) {
        for (int p : positions) {
            String[] r = row(p);
            // Every "d" is stripped before one is added back, so deleting twice does not stack
            // marks.
            String mark = r[COL_MARK].replace("d", "");
            r[COL_MARK] = restore ? mark : mark + "d";
        }
        changed = true;
    }

    /** Puts the shown words that the order file lists first, in the file's order. */
    public boolean SelectWithHashOrderList(String file) {
        List<String[]> list = readTable(file);
        // A missing, unreadable or empty file gives an empty table, and then no level is pushed.
        if (list.isEmpty()) {
            return false;
        }
        final Map<String, Integer> rank = new HashMap<>();
        for (String[] f : list) {
            // A word listed twice keeps the rank of its first line.
            if (!rank.containsKey(f[0])) {
                rank.put(f[0], rank.size());
            }
        }
        // Sorting a copy pushed as a new level means RetreatShowLevel restores the previous order;
        // the sort is stable, so unlisted words keep their order at the end.
        ArrayList<String[]> next = new ArrayList<>(show());
        Collections.sort(next, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                Integer ra = rank.get(a[COL_WORD]);
                Integer rb = rank.get(b[COL_WORD]);
                return Integer.compare(ra == null ? Integer.MAX_VALUE : ra, rb == null ? Integer.MAX_VALUE : rb);
            }
        });
        levels.add(next);
        return true;
    }

    /** Orders the shown words: those answered wrong since the time first, then those answered right. */
    public void ArrangeRightWrongAfterTime(final int time) {
        // Sorts the top view in place without pushing a level.
        Collections.sort(show(), new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Integer.compare(rank(a), rank(b));
            }

            private int rank(String[] r) {
                // A wrong time after the limit ranks first even when the right time is later too;
                // words with neither come last.
                return num(r, COL_WRONG_T) > time ? 0 : num(r, COL_RIGHT_T) > time ? 1 : 2;
            }
        });
    }

    public void BookShuffle() {
        // Shuffles the top view in place, with no new level.
        Collections.shuffle(show());
    }

    public void Sort(int from, int to, int col) {
        sort(from, to, col, false);
    }

    public void SortReverse(int from, int to, int col) {
        sort(from, to, col, true);
    }

    private void sort(int from, int to, final int col, final boolean reverse) {
        // These columns compare as text; all others by their number value, with non-numbers as 0.
        final boolean text = col == COL_WORD || col == COL_EXPLAIN || col == COL_BLANK || col == COL_MARK;
        // The end is clamped to the view size but the start is not; sorting the sublist reorders
        // that range of the top view in place.
        Collections.sort(show().subList(from, Math.min(to, show().size())), new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                int c = text ? a[col].compareTo(b[col]) : Integer.compare(num(a, col), num(b, col));
                return reverse ? -c : c;
            }
        });
    }

    /** Named filters and sorts of the study screens. */
    public void AdvanceFilter(String name) {
        // The clock is read once, so every row is judged against the same moment.
        final int now = now();
        final int dayStart = dayStart();
        switch (name) {
            // These two names reorder the top view in place; every other name pushes a filter, and
            // unknown names push a filter that keeps every non-scene row.
            case "desc_sort_appear_time":
                SortReverse(0, ShowSize(), COL_APPEAR_T);
                return;
            case "sort_lesson_in_number":
                Collections.sort(show(), new Comparator<String[]>() {
                    public int compare(String[] a, String[] b) {
                        int c = Integer.compare(num(a, COL_LESSON), num(b, COL_LESSON));
                        return c != 0 ? c : Integer.compare(num(a, COL_ORDER), num(b, COL_ORDER));
                    }
                });
                return;
            default:
                break;
        }
        // Computed for every filter name, though only the three derive filters read it.
        final Set<Character> shared = learnedChars(name);
        final String filter = name;
        push(new RowTest() {
            public boolean keep(String[] r) {
                if (isScene(r)) {
                    return false;
                }
                int appear = num(r, COL_APPEAR_T);
                int right = num(r, COL_RIGHT_T);
                switch (filter) {
                    // Shown within the last 86,400 seconds.
                    case "words_in_near_day": return appear > 0 && now - appear < 24 * 60 * 60;
                    case "words_of_today": return appear >= dayStart;
                    case "show_mark_in_order": return appear > 0;
                    case "blank_appear_time_exclude": return appear > 0;
                    case "blank_right_time_exclude": return right > 0;
                    case "blank_wrong_time_exclude": return num(r, COL_WRONG_T) > 0;
                    case "pick_kanji": return hasKanji(r[COL_WORD]);
                    case "simple_review_select": {
                        // A turn of 9 is capped to index 5, giving 30 days; a turn of 2 means 4
                        // days, so the last right answer must be at least 345,600 seconds old.
                        int turn = Math.min(num(r, COL_TURN), REVIEW_DAYS.length - 1);
                        return right > 0 && now - right >= REVIEW_DAYS[turn] * 24 * 60 * 60;
                    }
                    case "front_derive_words_among_learned":
                    case "tail_derive_words_among_learned":
                    case "similar_words_among_learned":
                        return right > 0 && derives(filter, r, shared);
                    default: return true;
                }
            }
        });
    }

    /** Kanji that two or more learned words share at the place the derive filter looks at. */
    private Set<Character> learnedChars(String filter) {
        // Counts over all learned rows of the book, not only the shown ones.
        Map<Character, Integer> count = new HashMap<>();
        for (String[] r : rows) {
            if (isScene(r) || num(r, COL_RIGHT_T) == 0) {
                continue;
            }
            for (char c : keyChars(filter, r)) {
                Integer n = count.get(c);
                count.put(c, n == null ? 1 : n + 1);
            }
        }
        Set<Character> out = new HashSet<>();
        for (Map.Entry<Character, Integer> e : count.entrySet()) {
            // With the front filter, learned words 学生 and 学校 both give 学, so its count of 2 puts
            // it in the set.
            if (e.getValue() > 1) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static boolean derives(String filter, String[] r, Set<Character> shared) {
        for (char c : keyChars(filter, r)) {
            if (shared.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private static List<Character> keyChars(String filter, String[] r) {
        // The spelling with any "～" removed.
        String kanji = spelling(r[COL_WORD]).replace("～", "");
        List<Character> out = new ArrayList<>();
        // Words with no kanji in their spelling give no key characters, so they never pass a
        // derive filter.
        if (kanji.isEmpty() || !hasKanji(r[COL_WORD])) {
            return out;
        }
        if (filter.startsWith("front")) {
            // Front and tail take the end character even when it is not a kanji; "べんきょう|勉強する"
            // gives る for tail.
            out.add(kanji.charAt(0));
        } else if (filter.startsWith("tail")) {
            out.add(kanji.charAt(kanji.length() - 1));
        } else {
            for (char c : kanji.toCharArray()) {
                if (isKanji(c)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    static String reading(String word) {
        // Only a word with exactly two parts splits; "abc|" splits to one part, since trailing
        // empties are dropped, and comes back whole.
        String[] p = word.split("\\|");
        return p.length == 2 ? p[0] : word;
    }

    static String spelling(String word) {
        String[] p = word.split("\\|");
        return p.length == 2 ? p[1] : word;
    }

    static boolean isKanji(char c) {
        // The main CJK ideograph block plus the iteration mark 々.
        return c >= 0x4E00 && c <= 0x9FFF || c == '々';
    }

    static boolean hasKanji(String word) {
        for (char c : spelling(word).toCharArray()) {
            if (isKanji(c)) {
                return true;
            }
        }
        return false;
    }

    static int now() {
        // Seconds since the epoch, the unit of all time columns.
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static int dayStart() {
        // Local midnight of today, in the same seconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    // ---- voice ----

    public String NoteType() {
        return "jpn";
    }

    public void SetVoiceDir(String dir) {
        voiceDir = dir;
    }

    /** Reads the words that the voice server holds: every line of every list file in the dir. */
    public void OpenVocList(String dir) {
        vocList.clear();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when the path is not a directory, and then the loop does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            for (String[] f : readTable(files[i].getPath())) {
                vocList.add(f[0]);
            }
        }
    }

    /** The voice file name of a word: the MD5 hex of its reading. */
    public String WordToHashPath(String word) {
        return hashOf(word);
    }

    static String hashOf(String word) {
        try {
            // Only the reading is hashed, as UTF-8, so spellings that share a reading share one
            // voice file; the result is 32 lowercase hex digits.
            byte[] d = MessageDigest.getInstance("MD5").digest(reading(word).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private File voiceFile(String word) {
        // Named by hash with ".mp3" inside the folder set by SetVoiceDir.
        return new File(voiceDir, WordToHashPath(word) + ".mp3");
    }

    public byte[] GetVocData(String word) {
        File f = voiceFile(word);
        if (!f.isFile()) {
            // A word with no local voice file gives an empty array.
            return new byte[0];
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return data;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public boolean AddVoiceData(String file, String word) {
        File src = new File(file);
        File dst = voiceFile(word);
        // Creates the voice folder when it is missing; an existing file for the word is
        // overwritten.
        dst.getParentFile().mkdirs();
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean VocDataExistInList(String word) {
        // True when some list file named the word's hash in its first field.
        return vocList.contains(WordToHashPath(word));
    }

    /** The words (readings) that have no local voice but that the voice server holds. */
    public String[] PureWordListThoseNeedVoice(String[] words) {
        List<String> out = new ArrayList<>();
        for (String w : words) {
            // Results are readings, so two spellings of one reading give one entry.
            if (!voiceFile(w).isFile() && VocDataExistInList(w) && !out.contains(reading(w))) {
                out.add(reading(w));
            }
        }
        return out.toArray(new String[0]);
    }
}
