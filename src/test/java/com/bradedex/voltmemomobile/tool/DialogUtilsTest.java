/*
 * Checks the DialogUtils helpers that unpack bundled raw archives, derive book names from paths
 * and vet account input. The archive test writes into fresh temporary directories, so no file left
 * by an earlier extraction can satisfy a later existence or listing check.
 */
package com.bradedex.voltmemomobile.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void bundledNotebookArchivesExtractWholeOrByEntry() throws Exception {
        File dir = Files.createTempDirectory("nbk").toFile();

        // With no entry name the whole collect archive is unpacked, and collect.cbk is expected
        // directly in the target directory.
        assertTrue(DialogUtils.extractRawResource(R.raw.collect, dir.getPath()));
        assertTrue(new File(dir, "collect.cbk").exists());

        File single = Files.createTempDirectory("one").toFile();
        // Naming an entry writes only that entry, so the listing that follows must hold exactly
        // one file.
        assertTrue(DialogUtils.extractRawResource(R.raw.all_nbk, single.getPath(), "日语五十音.cbk"));
        assertArrayEquals(new String[]{"日语五十音.cbk"}, single.list());
        // An entry name that is absent from the archive makes the call return false instead of
        // writing anything under that name.
        assertFalse(DialogUtils.extractRawResource(R.raw.all_nbk, single.getPath(), "missing.cbk"));
    }

    @Test
    public void bookNamesLoseDirectoryAndCbkExtension() {
        // The directory part and the .cbk suffix are both removed, and a bare name with neither
        // part comes back unchanged.
        assertEquals("日语五十音", DialogUtils.normalizeBookName("/sdcard/notebooks/1001/日语五十音.cbk"));
        assertEquals("日语五十音", DialogUtils.normalizeBookName("日语五十音"));
        // Only the text after the final dot is dropped, so the dots inside v3.11 survive along
        // with the name's other characters.
        assertEquals("v3.11-51-xb-tonelib", DialogUtils.getBaseName("tone_lib/v3.11-51-xb-tonelib.vfo"));
    }

    @Test
    public void accountInputRules() {
        assertTrue(DialogUtils.isValidEmail("user.name+tag@example.com"));
        // A domain without a dot is rejected even though the local part is valid.
        assertFalse(DialogUtils.isValidEmail("user@localhost"));
        assertTrue(DialogUtils.isAlphanumeric("abc123"));
        assertFalse(DialogUtils.isAlphanumeric("abc 123"));
        // The empty string does not count as alphanumeric.
        assertFalse(DialogUtils.isAlphanumeric(""));
    }
}
