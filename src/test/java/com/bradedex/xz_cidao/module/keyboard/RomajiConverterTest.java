/*
 * Checks the shared RomajiConverter in both directions. The last argument of toKana picks hiragana
 * when true and katakana when false, and input that cannot form a syllable is kept as typed.
 */
package com.bradedex.xz_cidao.module.keyboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomajiConverterTest {
    private final RomajiConverter converter = RomajiConverter.getInstance();

    @Test
    public void syllablesBecomeKanaInTheAnswersScript() {
        assertEquals("きゃ", converter.toKana("kya", null, null, true));
        assertEquals("シ", converter.toKana("si", null, null, false));
        // A doubled consonant becomes a small tsu, and the second consonant stays as romaji,
        // waiting for its vowel.
        assertEquals("っk", converter.toKana("kk", null, null, true));
        // An n in front of a consonant becomes ん, and the consonant is left pending.
        assertEquals("んj", converter.toKana("nj", null, null, true));
        assertEquals("q", converter.toKana("q", null, null, true));
    }

    @Test
    public void kanaReadAsTheRomajiToType() {
        assertEquals("gakkou", converter.toRomaji("がっこう"));
        // ん is read as nn, and ハ is read by its kana as ha, which gives konnnichiha.
        assertEquals("konnnichiha", converter.toRomaji("コンニチハ"));
        // A small tsu before a trailing romaji k doubles that k, and a long-vowel mark passes
        // through unchanged.
        assertEquals("kakk", converter.toRomaji("かっk"));
        assertEquals("ー", converter.toRomaji("ー"));
    }
}
