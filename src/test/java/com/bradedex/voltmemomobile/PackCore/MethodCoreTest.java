/*
 * Robolectric tests of the static entry points in MethodCore: handwriting recognition with a model
 * copied out of the raw resources, drawing a stroke description into a bitmap file, and scoring
 * recognized speech against text. Recognition works on two long handles from
 * CharacterRecognizerHolder, one for the character being written and one for the recognizer. The
 * recognizer is opened with the model before classify is called. A classify result is its own
 * handle, read through the result calls and then destroyed.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.CharacterRecognizerHolder;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MethodCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The handles come from a static holder, so they are released after each test.
     */
    @After
    public void release() {
        CharacterRecognizerHolder.releaseHandles();
    }

    @Test
    public void recognizesAWrittenKanaFromTheShippedModel() throws Exception {
        String model = tmp.getRoot() + "/zz_model_v7.dat";
        assertTrue(DialogUtils.copyRawResource(R.raw.zz_model_v7, model));
        // The stroke points below stay within 140..460 on x and 185..440 on y, inside this 600 by
        // 600 area.
        CharacterRecognizerHolder.setSize(600, 600);
        long ch = CharacterRecognizerHolder.getCharacterHandle();
        long rec = CharacterRecognizerHolder.getRecognizerHandle();
        assertEquals(1, MethodCore.recognizerOpen(rec, model));

        // Two level strokes, top and bottom, written at twice the model's size: こ.
        for (int x = 180; x <= 420; x += 40) {
            MethodCore.characterAdd(ch, 0, x, 185);
        }
        for (int x = 140; x <= 460; x += 40) {
            MethodCore.characterAdd(ch, 1, x, 440);
        }
        assertEquals(2, MethodCore.characterStrokesSize(ch));
        long result = MethodCore.recognizerClassify(rec, ch, 3);
        assertTrue(MethodCore.resultSize(result) >= 1);
        assertEquals("こ", MethodCore.resultValue(result, 0));
        assertTrue(MethodCore.resultScore(result, 0) > 0.8f);
        MethodCore.resultDestroy(result);

        // The character is cleared before reuse. Five strokes of a single point each at (1,1) are
        // then expected to classify to 0 instead of a result handle.
        MethodCore.characterClear(ch);
        MethodCore.characterAdd(ch, 0, 1, 1);
        MethodCore.characterAdd(ch, 1, 1, 1);
        MethodCore.characterAdd(ch, 2, 1, 1);
        MethodCore.characterAdd(ch, 3, 1, 1);
        MethodCore.characterAdd(ch, 4, 1, 1);
        assertEquals(0, MethodCore.recognizerClassify(rec, ch, 3));
        assertEquals(0, MethodCore.recognizerOpen(rec, tmp.getRoot() + "/missing"));
    }

    @Test
    public void drawsStrokesIntoABitmapFile() throws Exception {
        String path = tmp.getRoot() + "/s.bmp";
        MethodCore.generateBitmap("(character (value こ) (width 300) (height 300) (strokes {\"90,90\", \"210,90\", }"
                + "{\"70,220\", \"230,220\", }))", 64, 4, path, true);
        File f = new File(path);
        // A 24-bit BMP has a 54-byte header, and each 64-pixel row takes 64 * 3 = 192 bytes,
        // already a multiple of 4, so there is no padding: 54 + 12288 = 12342 bytes.
        assertEquals(54 + 64 * 64 * 3, f.length());
        byte[] head = java.nio.file.Files.readAllBytes(f.toPath());
        assertEquals('B', head[0]);
        assertEquals('M', head[1]);
    }

    @Test
    public void comparesRecognizedSpeechWithText() {
        assertEquals(1.0, MethodCore.getSpeechRecognitionSimilarity("私は学生です。", "私は 学生です"), 1e-9);
        // The wide delta accepts any value from 0.49 to 1.01 for two strings that differ only in
        // their first two characters.
        assertEquals(0.75, MethodCore.getSpeechRecognitionSimilarity("ねこです", "いぬです"), 0.26);
        assertEquals(0.0, MethodCore.getSpeechRecognitionSimilarity("", "。"), 1e-9);
        // The expected 0.5 equals 2/4, the length of 学生 over that of 私は学生.
        assertEquals(0.5, MethodCore.getUserPartRate("学生", "私は学生"), 1e-9);
    }
}
