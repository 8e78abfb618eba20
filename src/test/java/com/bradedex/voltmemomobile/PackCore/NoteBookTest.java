/*
 * Robolectric tests of NoteBook on shipped books extracted to temporary folders. They cover
 * opening an encoded book with its explanation library, adding and saving words, narrowing the
 * show list with scenes and filters, and rejecting malformed files. Every NoteBook comes from
 * BookFolder.open(), which calls Initial() and disposes it after the test. RestartShowEnd resets
 * the show list; SelectString, SelectItem and AdvanceFilter narrow it; RetreatShowLevel steps back
 * from the last narrowing.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteBookTest {
    @Rule
    public BookFolder tmp = new BookFolder();

    private String books;
    private String libs;

    @Before
    public void extractShippedData() throws Exception {
        books = tmp.newFolder("notebooks").getPath() + "/";
        libs = tmp.newFolder("lib").getPath() + "/";
        assertTrue(DialogUtils.extractRawResource(R.raw.all_nbk, books));
        assertTrue(DialogUtils.extractRawResource(R.raw.collect, books));
        assertTrue(DialogUtils.extractRawResource(R.raw.encode_notebook_lib, libs));
    }

    @Test
    public void opensAShippedBookAndReadsWordsWithExplanations() {
        NoteBook nb = tmp.open();
        assertTrue(nb.EncodeBookOpen(books + "新版标准日本语初级上.cbk", libs + "brcj1-v7.63-376.ifo"));

        assertEquals("新版标准日本语初级上", nb.GetBookName());
        assertEquals(4, nb.GetFileDataVersion(books + "新版标准日本语初级上.cbk"));
        nb.RestartShowEnd();
        nb.SelectString(10, "C", false);
        // ScheduleAct({2}, 0) leaves eight words, the first being ほん|本 from the lesson named
        // 第一课（2）.
        nb.ScheduleAct(new int[]{2}, 0);
        assertEquals(8, nb.ShowSize());
        assertEquals("ほん|本", nb.ReadWord(0));
        assertEquals("书", nb.ReadDecryptExplain(0));
        assertEquals("第一课（2）", nb.ScheduleLessonName(nb.ReadLesson(0)));
        assertEquals(4, nb.ScheduleSize());
    }

    @Test
    public void aWordAddedToTheCollectionIsThereAfterSaveAndReopen() {
        String collect = books + "collect.cbk";
        NoteBook nb = tmp.open();
        assertTrue(nb.BinaryRead(collect));
        // The same word is added twice, yet the reopened book's Size() is 1.
        nb.Add("ねこ|猫", "猫");
        nb.Add("ねこ|猫", "猫");
        assertTrue(nb.IfChanged());
        // Saving clears the changed flag that Add set.
        nb.jBookSave();
        assertFalse(nb.IfChanged());

        NoteBook again = tmp.open();
        assertTrue(again.BinaryRead(collect));
        assertEquals(1, again.Size());
        assertTrue(again.WordExist("ねこ|猫"));
        assertEquals("猫", again.ReadDecryptExplain(0));
        again.EraseWord("ねこ|猫");
        assertFalse(again.WordExist("ねこ|猫"));
    }

    @Test
    public void scenesAndFiltersWorkOnTheShowList() {
        NoteBook nb = tmp.open();
        assertTrue(nb.EncodeBookOpen(books + "新版标准日本语初级上.cbk", libs + "brcj1-v7.63-376.ifo"));
        nb.RestartShowEnd();
        // With true, SelectString lists rows such as C第一课 instead of words: two of them, the first
        // with explanation 1,2 and mark m.
        nb.SelectString(10, "C", true);
        assertEquals(2, nb.ShowSize());
        assertEquals("C第一课", nb.ReadWord(0));
        assertEquals("1,2", nb.ReadExplain(0));
        assertEquals("m", nb.ReadPureMark(0));
        // Unlocking 第二课 gives the second row the same m mark as the first.
        nb.UnlockScene("第二课");
        assertEquals("m", nb.ReadPureMark(1));

        nb.RestartShowEnd();
        nb.SelectString(10, "C", false);
        // SelectItem with item 0 and the range text "> 2 <= 5" keeps three words.
        nb.SelectItem(0, "> 2 <= 5", true);
        assertEquals(3, nb.ShowSize());
        assertEquals("がくせい|学生", nb.ReadWord(0));
        // Soft-deleting the first word and then showing deleted words leaves just that one.
        // Stepping back and hiding them leaves the other two.
        nb.SoftDelete(new int[]{0}, false);
        nb.ToggleDeletedWords(true);
        assertEquals(1, nb.ShowSize());
        nb.RetreatShowLevel();
        nb.ToggleDeletedWords(false);
        assertEquals(2, nb.ShowSize());

        nb.RestartShowEnd();
        // The named filter is expected to leave nothing on this fresh book, and pick_kanji is
        // expected to drop the デパート entry.
        nb.AdvanceFilter("blank_right_time_exclude");
        assertEquals(0, nb.ShowSize());
        nb.RetreatShowLevel();
        nb.AdvanceFilter("pick_kanji");
        assertTrue(nb.ShowSize() > 0);
        for (int i = 0; i < nb.ShowSize(); i++) {
            assertFalse(nb.ReadWord(i).startsWith("デパート"));
        }
    }

    @Test
    public void aBrokenFileDoesNotOpen() throws Exception {
        java.io.File bad = tmp.newFile("bad.cbk");
        // A header line followed by a row of only two fields; both reading paths must reject it,
        // as they reject a missing file.
        java.nio.file.Files.write(bad.toPath(), "#cbk\t1\n1\t2\n".getBytes("UTF-8"));
        NoteBook nb = tmp.open();
        assertFalse(nb.BinaryRead(bad.getPath()));
        assertFalse(nb.BinaryRead(books + "missing.cbk"));
        assertFalse(ToolKit.TryReadAll(bad.getPath()));
        // A shipped book passes the same check, so the failure above comes from the file's
        // content.
        assertTrue(ToolKit.TryReadAll(books + "日语五十音.cbk"));
    }
}
