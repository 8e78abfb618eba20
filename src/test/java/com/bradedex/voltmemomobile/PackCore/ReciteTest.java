/*
 * Robolectric test of a Recite session over the kana book. Set hands it the notebook, the word
 * indexes and its settings, and the session is answered until no data is left. ApplyChange then
 * writes the results back into the notebook.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReciteTest {
    @Rule
    public BookFolder tmp = new BookFolder();

    @Test
    public void learnsTheWordsOfALessonUntilEachIsKnownTwice() throws Exception {
        String dir = tmp.newFolder("notebooks").getPath() + "/";
        DialogUtils.extractRawResource(R.raw.all_nbk, dir);
        NoteBook nb = tmp.open();
        assertTrue(nb.BinaryRead(dir + "日语五十音.cbk"));
        nb.RestartShowEnd();
        nb.SelectString(10, "C", false);
        int[] words = new int[nb.ShowSize()];
        for (int i = 0; i < words.length; i++) {
            words[i] = i;
        }

        Recite recite = new Recite();
        recite.Initial();
        // With these arguments the session holds five words, the first being か|か with explanation
        // ka, and the wrong choice differs from it.
        recite.Set(nb.GetPnb(), words, 2, 10, "", new int[]{2});
        assertEquals(5, recite.GetDataSize());
        assertEquals("か|か", recite.RightWordGet());
        assertEquals("ka", recite.RightExplainGet());
        assertTrue(!recite.WrongExplainGet().equals("ka"));

        // One wrong answer first; every answer after it is right.
        recite.ChooseWrong();
        int answers = 1;
        while (recite.GetDataSize() > 0) {
            recite.ChooseRight();
            answers++;
        }
        // Five words known twice, and the missed one twice more after its miss.
        assertEquals(1 + 5 * 2, answers);
        assertEquals(0, nb.ReadAnyTimeT(5));
        // Before ApplyChange, word 5 shows no time. After it, word 5 has a recite time, while word
        // 6 has only an any-time.
        recite.ApplyChange();
        assertTrue(nb.ReadReciteTimeT(5) > 0);
        assertTrue(nb.ReadAnyTimeT(6) > 0 && nb.ReadReciteTimeT(6) == 0);
        nb.AllTmpToRockAndUpdateModifiedTime();
        assertEquals(1, nb.ReadRock(5));
    }
}
