/*
 * Robolectric test that extracts shipped raw resources into a temporary folder and checks three
 * lookups on them: Libary's sentence dictionary, ExpDictionaryHolder's ruby markup of an
 * expression, and ToneLib's tones read from a notebook. Libary and ToneLib are given Initial()
 * before use. The notebook comes from BookFolder, so it is disposed before the folder is removed.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.ExpDictionaryHolder;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibaryTest {
    @Rule
    public BookFolder tmp = new BookFolder();

    /**
     * ExpDictionaryHolder is used through static calls, so its state is released after each test
     * rather than left for the next one.
     */
    @After
    public void release() {
        ExpDictionaryHolder.release();
    }

    @Test
    public void looksUpSentencesRubyAndTonesOfAWord() throws Exception {
        String data = tmp.newFolder("data").getPath() + "/";
        String books = tmp.newFolder("notebooks").getPath() + "/";
        DialogUtils.extractRawResource(R.raw.sentence_lib, data);
        DialogUtils.extractRawResource(R.raw.encode_sentence_note_lib, data);
        DialogUtils.extractRawResource(R.raw.all_nbk, books);

        Libary lib = new Libary();
        lib.Initial();
        assertFalse(lib.OpenDict(data + "missing.ifo"));
        assertTrue(lib.OpenDict(data + "sentence_lib.ifo"));
        assertEquals("私は学生です。\n我是学生。", lib.GetExplainBasic("がくせい|学生"));
        // A word missing from the dictionary gives an empty string, not null.
        assertEquals("", lib.GetExplainBasic("とり|鳥"));

        assertEquals("{私|わたし}は{学生|がくせい}です。", ExpDictionaryHolder.lookupExpression("私は[学生]です。"));

        NoteBook nb = tmp.open();
        assertTrue(nb.BinaryRead(books + "新版标准日本语初级上.cbk"));
        ToneLib tones = new ToneLib();
        tones.Initial();
        assertTrue(tones.openToneLib(nb));
        assertEquals("3", tones.ReadTone("せんせい|先生"));
        assertEquals("", tones.ReadTone("とり|鳥"));
    }
}
