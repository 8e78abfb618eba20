/*
 * Builds two maps once, in a lazily created singleton, from one table whose rows each hold a kana
 * followed by the romaji spellings that type it. toKana maps romaji to kana and also completes
 * partial input: a pending ん or small tsu before the next consonant. toRomaji walks kana text
 * greedily, trying two characters before one, through the reverse map. Both work on hiragana
 * internally and shift to or from katakana by a fixed code point offset.
 */
package com.bradedex.xz_cidao.module.keyboard;

import java.util.HashMap;
import java.util.Map;

/** Romaji to kana and kana to romaji, as the romaji keyboard types and hints. */
public class RomajiConverter {
    private static RomajiConverter instance;

    private final Map<String, String> romajiToKana = new HashMap<>();
    private final Map<String, String> kanaToRomaji = new HashMap<>();

    public static synchronized RomajiConverter getInstance() {
        if (instance == null) {
            instance = new RomajiConverter();
        }
        return instance;
    }

    private RomajiConverter() {
        // The first romaji of each row is the one the hint shows for that kana.
        String[][] table = {
                {"あ", "a"}, {"い", "i"}, {"う", "u"}, {"え", "e"}, {"お", "o"},
                {"か", "ka"}, {"き", "ki"}, {"く", "ku"}, {"け", "ke"}, {"こ", "ko"},
                {"が", "ga"}, {"ぎ", "gi"}, {"ぐ", "gu"}, {"げ", "ge"}, {"ご", "go"},
                {"さ", "sa"}, {"し", "shi", "si"}, {"す", "su"}, {"せ", "se"}, {"そ", "so"},
                {"ざ", "za"}, {"じ", "ji", "zi"}, {"ず", "zu"}, {"ぜ", "ze"}, {"ぞ", "zo"},
                {"た", "ta"}, {"ち", "chi", "ti"}, {"つ", "tsu", "tu"}, {"て", "te"}, {"と", "to"},
                {"だ", "da"}, {"ぢ", "ji", "di"}, {"づ", "zu", "du"}, {"で", "de"}, {"ど", "do"},
                {"な", "na"}, {"に", "ni"}, {"ぬ", "nu"}, {"ね", "ne"}, {"の", "no"},
                {"は", "ha"}, {"ひ", "hi"}, {"ふ", "fu", "hu"}, {"へ", "he"}, {"ほ", "ho"},
                {"ば", "ba"}, {"び", "bi"}, {"ぶ", "bu"}, {"べ", "be"}, {"ぼ", "bo"},
                {"ぱ", "pa"}, {"ぴ", "pi"}, {"ぷ", "pu"}, {"ぺ", "pe"}, {"ぽ", "po"},
                {"ま", "ma"}, {"み", "mi"}, {"む", "mu"}, {"め", "me"}, {"も", "mo"},
                {"や", "ya"}, {"ゆ", "yu"}, {"よ", "yo"},
                {"ら", "ra"}, {"り", "ri"}, {"る", "ru"}, {"れ", "re"}, {"ろ", "ro"},
                {"わ", "wa"}, {"を", "wo"}, {"ん", "nn"}, {"ゔ", "vu"},
                {"ぁ", "xa", "la"}, {"ぃ", "xi", "li"}, {"ぅ", "xu", "lu"}, {"ぇ", "xe", "le"}, {"ぉ", "xo", "lo"},
                {"っ", "xtu", "ltu"}, {"ゃ", "xya", "lya"}, {"ゅ", "xyu", "lyu"}, {"ょ", "xyo", "lyo"}, {"ゎ", "xwa", "lwa"},
                {"きゃ", "kya"}, {"きゅ", "kyu"}, {"きょ", "kyo"}, {"ぎゃ", "gya"}, {"ぎゅ", "gyu"}, {"ぎょ", "gyo"},
                {"しゃ", "sha", "sya"}, {"しゅ", "shu", "syu"}, {"しょ", "sho", "syo"}, {"しぇ", "she"},
                {"じゃ", "ja", "zya", "jya"}, {"じゅ", "ju", "zyu", "jyu"}, {"じょ", "jo", "zyo", "jyo"}, {"じぇ", "je"},
                {"ちゃ", "cha", "tya"}, {"ちゅ", "chu", "tyu"}, {"ちょ", "cho", "tyo"}, {"ちぇ", "che"},
                {"ぢゃ", "dya"}, {"ぢゅ", "dyu"}, {"ぢょ", "dyo"},
                {"にゃ", "nya"}, {"にゅ", "nyu"}, {"にょ", "nyo"}, {"ひゃ", "hya"}, {"ひゅ", "hyu"}, {"ひょ", "hyo"},
                {"びゃ", "bya"}, {"びゅ", "byu"}, {"びょ", "byo"}, {"ぴゃ", "pya"}, {"ぴゅ", "pyu"}, {"ぴょ", "pyo"},
                {"みゃ", "mya"}, {"みゅ", "myu"}, {"みょ", "myo"}, {"りゃ", "rya"}, {"りゅ", "ryu"}, {"りょ", "ryo"},
                {"ふぁ", "fa"}, {"ふぃ", "fi"}, {"ふぇ", "fe"}, {"ふぉ", "fo"},
                {"てぃ", "thi"}, {"でぃ", "dhi"}, {"うぃ", "wi"}, {"うぇ", "we"},
        };
        for (String[] row : table) {
            kanaToRomaji.put(row[0], row[1]);
            for (int i = 1; i < row.length; i++) {
                // The first row to claim a spelling keeps it: じ comes before ぢ, so "ji" types じ,
                // and "zu" types ず rather than づ.
                if (!romajiToKana.containsKey(row[i])) {
                    romajiToKana.put(row[i], row[0]);
                }
            }
        }
    }

    /** True when the text starts with a hiragana character. */
    public boolean isHiragana(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        char ch = text.charAt(0);
        // U+3041 to U+309F is the hiragana block, voicing marks included.
        return ch >= '\u3041' && ch <= '\u309f';
    }

    /** True for one latin letter a-z. */
    public boolean isRomajiLetter(String text) {
        // Lowercase only: both "A" and "ab" give false.
        return text != null && text.length() == 1 && text.charAt(0) >= 'a' && text.charAt(0) <= 'z';
    }

    /**
     * The romaji of a syllable ("kya", "n" + consonant, a doubled consonant) as hiragana or katakana,
     * or the syllable unchanged when it spells no kana. The two map arguments name no other table.
     */
    public String toKana(String romaji, String primaryMap, String secondaryMap, boolean hiragana) {
        String kana = romajiToKana.get(romaji);
        // Only an unknown two-letter input ending in a consonant letter is completed; y, w and n
        // count as consonants here.
        if (kana == null && romaji.length() == 2 && isConsonant(romaji.charAt(1))) {
            // "nk" gives "んk", leaving the k to start the next syllable. "ny" is left alone
            // because it begins nya, nyu and nyo, and "nn" has already been found in the map.
            if (romaji.charAt(0) == 'n' && romaji.charAt(1) != 'y') {
                kana = "ん" + romaji.charAt(1);
            } else if (romaji.charAt(0) == romaji.charAt(1)) {
                // A doubled letter such as "kk" gives "っk"; a mixed pair such as "kt" matches
                // neither rule and comes back unchanged.
                kana = "っ" + romaji.charAt(1);
            }
        }
        if (kana == null) {
            return romaji;
        }
        // Only the kana part shifts to katakana: "っk" becomes "ッk".
        return hiragana ? kana : toKatakana(kana);
    }

    /**
     * Kana text as the romaji a user types for it; everything else stays as it is. A small tsu
     * doubles the first letter that follows it.
     */
    public String toRomaji(String text) {
        String hira = toHiragana(text);
        StringBuilder out = new StringBuilder();
        boolean doubleNext = false;
        int i = 0;
        while (i < hira.length()) {
            String romaji = null;
            int used = 1;
            // Trying two characters first catches combined sounds: "きゃ" gives "kya" rather than
            // "ki" plus "xya".
            if (i + 1 < hira.length()) {
                romaji = kanaToRomaji.get(hira.substring(i, i + 2));
                used = 2;
            }
            if (romaji == null) {
                romaji = kanaToRomaji.get(hira.substring(i, i + 1));
                used = 1;
            }
            if (romaji == null) {
                // A character with no entry, such as the long vowel mark ー, is copied as it is.
                romaji = hira.substring(i, i + 1);
            }
            // A small tsu with more text after it emits nothing yet and only marks the next
            // syllable; a final one falls through and is written as "xtu".
            if (romaji.equals("xtu") && i + 1 < hira.length()) {
                doubleNext = true;
            } else {
                // "きって" gives ki, then a t doubled from te, so "kitte"; before a vowel, as in
                // "っあ", the tsu is spelled "xtu" instead.
                if (doubleNext && isConsonant(romaji.charAt(0))) {
                    out.append(romaji.charAt(0));
                } else if (doubleNext) {
                    out.append("xtu");
                }
                doubleNext = false;
                out.append(romaji);
            }
            i += used;
        }
        return out.toString();
    }

    private static boolean isConsonant(char ch) {
        // True for any lowercase latin letter other than a, i, u, e and o.
        return ch >= 'a' && ch <= 'z' && "aiueo".indexOf(ch) < 0;
    }

    private static String toHiragana(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // Katakana U+30A1 to U+30F6 lie 0x60 above their hiragana, so カ U+30AB becomes か
            // U+304B; marks and ー fall outside the range and stay as they are.
            out.append(ch >= '\u30a1' && ch <= '\u30f6' ? (char) (ch - 0x60) : ch);
        }
        return out.toString();
    }

    private static String toKatakana(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // The reverse shift, applied to hiragana U+3041 to U+3096.
            out.append(ch >= '\u3041' && ch <= '\u3096' ? (char) (ch + 0x60) : ch);
        }
        return out.toString();
    }
}
