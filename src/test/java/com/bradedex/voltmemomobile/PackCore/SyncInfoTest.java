/*
 * Plain JUnit tests of SyncInfo, which builds a per-file list of opcodes and settings from book
 * hashes. The first test loads a default hash file, whose rows give two hash values, a file name
 * and a path, and then adds local hashes. The second test loads a tab-separated sync table, adds
 * local hashes with PrepareHashExam and runs ProcessFileCompare, then saves and reloads the table.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class SyncInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void firstSyncUploadsChangedBooksAndRedirectsUnchangedOnes() throws Exception {
        String hashes = file("hash.dat", "m1\ts1\ta.cbk\tjpn/a.cbk\nm2\ts2\tb.cbk\tjpn/b.cbk\n");
        SyncInfo info = new SyncInfo();
        info.Initial();
        info.SetNotebookDir(tmp.getRoot() + "/");
        assertTrue(info.LoadDefaultHash(hashes));
        // a.cbk matches both values of its default row, so it gets opcode 5 and a redir: setting
        // to that row's path. b.cbk's values differ, so it gets opcode 1 and the setting file.
        assertTrue(info.AddHashInfo("m1", "s1", "a.cbk"));
        assertTrue(info.AddHashInfo("mx", "sx", "b.cbk"));

        assertEquals(5, info.Opcode(0));
        assertEquals("redir:jpn/a.cbk", info.Setting(0));
        assertEquals(1, info.Opcode(1));
        assertEquals("file", info.Setting(1));
    }

    @Test
    public void regularSyncComparesTheCloudTableWithTheLocalBooks() throws Exception {
        String watch = file("watch", "a.cbk\ta.cbk\tfile\t10\tm1\ts1\nb.cbk\tb.cbk\tfile\t10\tm2\ts2\n"
                + "c.cbk\tc.cbk\tredir:jpn/c.cbk\t10\tm3\ts3\n");
        SyncInfo info = new SyncInfo();
        info.Initial();
        assertTrue(info.LoadSyncData(watch));
        info.PrepareHashExam("m1", "s1", "a.cbk");
        info.PrepareHashExam("mz", "sz", "b.cbk");
        info.PrepareHashExam("m4", "s4", "d.cbk");
        assertTrue(info.ProcessFileCompare());

        // The three books from the table plus d.cbk, which only the local side has, give four
        // entries; d.cbk starts at opcode 1.
        assertEquals(4, info.Size());
        assertEquals(7, info.Opcode(0));
        assertEquals(6, info.Opcode(1));
        assertEquals(2, info.Opcode(2));
        assertEquals("d.cbk", info.Filename(3));
        assertEquals(1, info.Opcode(3));

        // Once a hash file lists d.cbk with matching values, its opcode becomes 5.
        info.ExamConvertRedir(file("hash.dat", "m4\ts4\td.cbk\tjpn/d.cbk\n"));
        assertEquals(5, info.Opcode(3));

        info.SetOpcode(0, 12);
        info.SetOpcode(2, 12);
        info.SetModifiedTime(2, 42);
        String saved = tmp.getRoot() + "/saved";
        // After entries 0 and 2 get opcode 12, saving and reloading gives two entries, the second
        // being c.cbk with modified time 42.
        assertTrue(info.SaveSyncData(saved));
        SyncInfo again = new SyncInfo();
        again.Initial();
        assertTrue(again.LoadSyncData(saved));
        assertEquals(2, again.Size());
        assertEquals("redir:jpn/c.cbk", again.Setting(1));
        assertEquals(42, again.ModifiedTime(1));
    }
}
