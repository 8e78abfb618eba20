/*
 * Plain JUnit tests of ToolKit's file operations and kana helpers on small books written by hand.
 * book() writes a header, one lesson line and the given rows. row() places the word, rock, right
 * and mark values at fixed tab-separated positions and leaves the other fields empty or 0. Merged
 * and upgraded results are read back through NoteBook.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class ToolKitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String book(String name, String... rows) throws Exception {
        File f = tmp.newFile(name);
        StringBuilder sb = new StringBuilder("#cbk\t1\n#lesson\t1\t第一课\t0\n");
        for (String r : rows) {
            sb.append(r).append('\n');
        }
        Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
        return f.getPath();
    }

    /**
     * Thirteen tab-separated fields: 1, 1, word, empty, rock, four zeros, right, empty, mark, 0.
     */
    private static String row(String word, int rock, int right, String mark) {
        return "1\t1\t" + word + "\t\t" + rock + "\t0\t0\t0\t0\t" + right + "\t\t" + mark + "\t0";
    }

    @Test
    public void syncMergesBothCopiesOfABook() throws Exception {
        String local = book("local.cbk", row("ねこ|猫", 2, 100, ""), row("いぬ|犬", 0, 0, ""));
        String remote = book("remote.cbk", row("ねこ|猫", 1, 300, "d"), row("とり|鳥", 0, 50, ""));
        String merged = tmp.getRoot() + "/merged.cbk";
        // Sync returns 0 and the merge holds three words, with ねこ|猫 read at index 0 once deleted
        // words are shown. Sync returns -1 when the remote file is missing.
        assertEquals(0, ToolKit.Sync(merged, remote, local));

        NoteBook nb = new NoteBook();
        nb.Initial();
        assertTrue(nb.BinaryRead(merged));
        assertEquals(3, nb.Size());
        assertEquals(2, nb.ReadRock(0));
        nb.ToggleDeletedWords(true);
        assertEquals("ねこ|猫", nb.ReadWord(0));
        assertEquals(-1, ToolKit.Sync(merged, tmp.getRoot() + "/none.cbk", local));
    }

    @Test
    public void anUpgradeKeepsTheLearnersProgress() throws Exception {
        String old = book("old.cbk", row("ねこ|猫", 3, 100, "m"), row("じぶん|自分", 0, 7, ""));
        String newer = book("new.cbk", row("ねこ|猫", 0, 0, ""), row("とり|鳥", 0, 0, ""));
        // The old file is rewritten in place: it ends with the new book's two words plus じぶん,
        // which only the old book had, and ねこ keeps its rock 3 and mark m.
        assertEquals(0, ToolKit.Upgrade(old, newer));

        NoteBook nb = new NoteBook();
        nb.Initial();
        assertTrue(nb.BinaryRead(old));
        assertEquals(3, nb.Size());
        assertEquals("ねこ|猫", nb.ReadWord(0));
        assertEquals(3, nb.ReadRock(0));
        assertEquals("m", nb.ReadPureMark(0));
        assertEquals("じぶん|自分", nb.ReadWord(2));
    }

    @Test
    public void compressesAndRomanizes() throws Exception {
        String src = book("a.cbk", row("ねこ|猫", 0, 0, ""));
        String gz = tmp.getRoot() + "/a.gz";
        String back = tmp.getRoot() + "/b.cbk";
        // A compress and decompress round trip must give a book that still reads, while
        // decompressing a file that was never compressed fails.
        assertTrue(ToolKit.compress_file(src, gz));
        assertTrue(ToolKit.decompress_file(gz, back));
        assertTrue(ToolKit.TryReadAll(back));
        assertTrue(!ToolKit.decompress_file(src, back + "x"));

        // The expected values cover a small-ya combination, a small tsu before t and before ch,
        // and katakana input.
        assertEquals("shashin", ToolKit.kanatoromaji("しゃしん"));
        assertEquals("kitte", ToolKit.kanatoromaji("きって"));
        assertEquals("matcha", ToolKit.kanatoromaji("マッチャ"));
        // The kana before '|' is kept and the parenthesised part dropped, so ていねい（な）|丁寧 gives
        // ていねい.
        assertEquals("ていねい", ToolKit.pure_voice_split("ていねい（な）|丁寧"));
    }
}
