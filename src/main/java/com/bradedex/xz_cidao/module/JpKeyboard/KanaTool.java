/*
 * Wraps one character so it can be classed as hiragana, katakana or neither, and so its sound
 * variants can be looked up in a JSON raw resource. KanaTool.of creates a KanaCharacter, and
 * withContext must be called on it before any lookup that reads the JSON; otherwise loadJson
 * throws AssertionError. Each lookup first reads the "dictionary" object, which maps the character
 * to a "name-row" string. That string picks one row object in a top-level array, and the row holds
 * the four sound variants by key. The parsed JSON is cached per instance, so each new
 * KanaCharacter reads the resource again.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.content.Context;
import android.content.res.Resources;

import com.bradedex.xz_cidao.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class KanaTool {

    private static final String TAG = "JpKanaTool";

    private KanaTool() {
    }

    /**
     * Returns a fresh wrapper on every call, so nothing, including the parsed JSON, is shared
     * between calls; getKanaType works right away, but JSON lookups need withContext first.
     */
    public static KanaCharacter of(Character c) {
        return new KanaCharacter(c);
    }

    static class KanaCharacter {

        /**
         * Must be set through withContext before loadJson runs; the getKanaType check comes first,
         * so a non-kana character never needs it.
         */
        private Context context;

        private Character character;

        /**
         * Holds the parsed resource after the first successful load; it stays null after a parse
         * failure, so the next lookup reads and parses the resource again.
         */
        private JSONObject dictionaryJson;

        /**
         * The sound keys are field names inside each row object, and getSoundType maps them back
         * to SoundTypeFlags values.
         */
        private static final String KEY_DICTIONARY = "dictionary";

        private static final String KEY_HIRAGANA = "hiragana";

        private static final String KEY_KATAKANA = "katakana";

        private static final String KEY_VOICELESS_SOUND = "voiceless_sound";

        private static final String KEY_VOICED_SOUND = "voiced_sound";

        private static final String KEY_SEMI_VOICED_SOUND = "semi_voiced_sound";

        private static final String KEY_PROMOTED_SOUND = "promoted_sound";

        KanaCharacter(Character c) {
            this.character = c;
        }

        /**
         * 加载JSON数据，将所有读音解析到JsonObject中
         *
         * @return jsonObject
         */
        private JSONObject loadJson() {

            if (context == null) {
                throw new AssertionError("加载JSON之前，必须传入上下文对象，调用this.with(ctx).");
            }

            // The cache is checked after the context check, so a missing context fails even when
            // JSON is already cached.
            if (dictionaryJson != null) {
                return dictionaryJson;
            }

            // 获取资源中的raw资源管理器
            Resources r = context.getResources();
            InputStream is = r.openRawResource(R.raw.keyboard_jp_kana);
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = bufReader.readLine()) != null) {
                    // readLine drops the line breaks, which JSON allows between tokens, so the
                    // whole file is parsed as one string.
                    builder.append(line);
                }
            } catch (IOException e) {
                // On a read error the partial text is kept, and it then usually fails in the
                // JSONException branch below.
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader in finally also closes the raw resource stream it wraps,
                    // whether or not reading failed.
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.dictionaryJson = jsonObject;
            return dictionaryJson;
        }

        /**
         * 获取当前字符
         *
         * @return Character
         */
        public Character getCharacter() {
            return character;
        }

        /**
         * 根据请求的音调，返回对应假名读音，一个假名可能存在多个音调
         *
         * @return Character
         */
        public Character getSoundCharacter(@SoundTypeFlags int soundType) {

            // A non-kana character returns null before any JSON is touched, so it needs no
            // context.
            if (getKanaType() == KanaScript.NONE) {
                return null;
            }

            String result = null;
            try {
                JSONObject jsonObject = loadJson();
                JSONObject dictionary = jsonObject.getJSONObject(KEY_DICTIONARY);
                // For a mapping value such as "name-3", the split gives ["name", "3"], and the row
                // becomes jsonObject["name"][3]; a character missing from the dictionary throws
                // JSONException here, which ends in a null return.
                String[] indexes = dictionary.getString(character.toString()).split("-");

                // A mapping value with no dash yields one element, so it is treated as having no
                // variants.
                if (indexes.length < 2) {
                    return null;
                }

                String dom = indexes[0];
                int row = Integer.parseInt(indexes[1]);

                JSONObject kanaPackage = jsonObject.getJSONArray(dom).getJSONObject(row);

                // The flags are matched with ==, not as bit masks, so a combined or unknown value
                // leaves result null.
                if (soundType == SoundTypeFlags.VOICELESS_SOUND) {
                    result = kanaPackage.getString(KEY_VOICELESS_SOUND);
                } else if (soundType == SoundTypeFlags.VOICED_SOUND) {
                    result = kanaPackage.getString(KEY_VOICED_SOUND);
                } else if (soundType == SoundTypeFlags.SEMI_VOICED_SOUND) {
                    result = kanaPackage.getString(KEY_SEMI_VOICED_SOUND);
                } else if (soundType == SoundTypeFlags.PROMOTED_SOUND) {
                    result = kanaPackage.getString(KEY_PROMOTED_SOUND);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The text "null" counts as absent, just like no match; otherwise the first char of
            // the stored string is the variant.
            return result == null || result.equals("null") ? null : result.charAt(0);
        }

        /**
         * 获取当前正在出题的音调属性
         *
         * @return int
         */
        public int getSoundType() {
            // Unlike getSoundCharacter, this fails hard for non-kana input instead of returning a
            // sentinel.
            if (getKanaType() == KanaScript.NONE) {
                throw new AssertionError("非假名无法获取声音类型");
            }
            int result = -1;
            try {
                JSONObject jsonObject = loadJson();
                JSONObject dictionary = jsonObject.getJSONObject(KEY_DICTIONARY);
                String[] indexes = dictionary.getString(character.toString()).split("-");

                if (indexes.length < 2) {
                    throw new AssertionError("解析错误，请检查JSON文件dictionary映射是否被修改");
                }

                String dom = indexes[0];
                int row = Integer.parseInt(indexes[1]);

                JSONObject kanaPackage = jsonObject.getJSONArray(dom).getJSONObject(row);
                // Scans the row for a key whose value equals this character, so the result tells
                // which variant slot the character fills; for example, if the row's voiced_sound
                // value is this character, the result is VOICED_SOUND (4).
                Iterator<String> iterator = kanaPackage.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = kanaPackage.getString(key);
                    if (value == null ||
                            value.equals("null") ||
                            !value.equals(character.toString())) {
                        continue;
                    }

                    // Keys other than the four sound keys hit default, whose continue moves to the
                    // next key; a match falls through to the break below and ends the scan on the
                    // first matching key the iterator yields.
                    switch (key) {
                        case KEY_VOICELESS_SOUND:
                            result = SoundTypeFlags.VOICELESS_SOUND;
                            break;
                        case KEY_VOICED_SOUND:
                            result = SoundTypeFlags.VOICED_SOUND;
                            break;
                        case KEY_SEMI_VOICED_SOUND:
                            result = SoundTypeFlags.SEMI_VOICED_SOUND;
                            break;
                        case KEY_PROMOTED_SOUND:
                            result = SoundTypeFlags.PROMOTED_SOUND;
                            break;
                        default:
                            continue;
                    }
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // No matching key, or a JSONException caught above, both end here, so callers never
            // see -1.
            if (result == -1) {
                throw new AssertionError("没有找到这个假名字符的发音类型，请检查JSON文件");
            }

            return result;
        }

        /**
         * 返回当前未经过浊音、半浊音、促音处理的基本假名
         *
         * @return Character
         */
        public Character getBaseCharacter() {
            // For kana, the result is the row's voiceless variant and can be null if that slot is
            // "null"; non-kana characters come back unchanged without loading JSON.
            final int kanaType = getKanaType();
            if (kanaType == KanaScript.NONE) {
                return getCharacter();
            }
            return getSoundCharacter(SoundTypeFlags.VOICELESS_SOUND);
        }

        /**
         * 获取当前字符的假名类型
         * 0: 非假名
         * 2: 平假名
         * 4: 片假名
         *
         * @return int
         */
        public int getKanaType() {
            // U+30FC lies inside the katakana range tested below, so it has to be excluded first;
            // the two tilde forms are grouped with it as NONE.
            if (character == '\u30FC' ||
                    character == '\u301C' ||
                    character == '\uFF5E') {
                return KanaScript.NONE;
            }

            // These are the Unicode Hiragana (3040–309F) and Katakana (30A0–30FF) blocks; the
            // values 2 and 4 in the Javadoc match KanaScript.
            if (character >= '\u3040' && character <= '\u309F') {
                return KanaScript.HIRAGANA;
            } else if (character >= '\u30A0' && character <= '\u30FF') {
                return KanaScript.KATAKANA;
            } else {
                return KanaScript.NONE;
            }
        }

        /**
         * 设置上下文，上下文不能为空
         *
         * @param context Context上下文
         * @return KanaCharacter
         */
        KanaCharacter withContext(Context context) {
            // Returns this so it can be chained, as in
            // KanaTool.of(c).withContext(ctx).getSoundType().
            this.context = context;
            return this;
        }
    }

    /**
     * Each flag is a distinct single bit (2, 4, 8, 16); SOURCE retention means the annotation only
     * marks int parameters at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SoundTypeFlags {
        /**
         * 清音
         */
        int VOICELESS_SOUND = 1 << 1;

        /**
         * 浊音
         */
        int VOICED_SOUND = 1 << 2;

        /**
         * 半浊音
         */
        int SEMI_VOICED_SOUND = 1 << 3;

        /**
         * 促音
         */
        int PROMOTED_SOUND = 1 << 4;
    }

    /**
     * NONE is 0 and the scripts are distinct bits, matching the values documented on getKanaType.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KanaScript {
        int NONE = 0;
        int HIRAGANA = 1 << 1;
        int KATAKANA = 1 << 2;
    }

}
