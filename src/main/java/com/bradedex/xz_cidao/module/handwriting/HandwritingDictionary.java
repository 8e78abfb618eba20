/*
 * Parses the raw JSON table once, into a singleton. The table is an object of groups; each group
 * is an array of rows, and each row's "kanas" array holds the hiragana, katakana and romaji of its
 * kana. Every kana yields two entries, one keyed by its hiragana and one by its katakana, which
 * share their fields apart from character and stroke count. Lookups are plain map reads, so the
 * first getInstance() call pays for all of the parsing.
 */
package com.bradedex.xz_cidao.module.handwriting;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The kana table of R.raw.fifty_yin_data, looked up by hiragana or katakana.
 */
public class HandwritingDictionary {

    public static class HandwritingCharInfo {
        public String hiragana;
        public String katakana;
        public String romaji;
        public String guide;
        public String character;
        public String imageName;
        public int strokeCount;
    }

    /** The kana written with n strokes, at index n; a voiced mark (U+3099) is 2, a semi-voiced mark (U+309A) 1. */
    private static final String[] STROKES = {"",
            "くしそつてのひへるろんっノフヘレ\u309A",
            "いうえこすちとぬねみめゆよらりれわゅょアイカクコスセソトナニヌハヒマムメヤユラリルワンャュ\u3099",
            "あおかけさせにはまむもやをゃウエオキケサシタチツテミモヨロヲョッ",
            "きたなふほネホ"};

    /**
     * Created lazily by getInstance() while holding the class lock.
     */
    private static HandwritingDictionary instance;
    private final Map<String, HandwritingCharInfo> chars = new HashMap<>();

    /**
     * synchronized keeps two threads from each building a table.
     */
    public static synchronized HandwritingDictionary getInstance() {
        if (instance == null) {
            instance = new HandwritingDictionary();
        }
        return instance;
    }

    private HandwritingDictionary() {
        try {
            JSONObject table = new JSONObject(AppUtils.readRawResource(R.raw.fifty_yin_data));
            Iterator<String> groups = table.keys();
            while (groups.hasNext()) {
                JSONArray rows = table.getJSONArray(groups.next());
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray kanas = rows.getJSONObject(i).getJSONArray("kanas");
                    for (int j = 0; j < kanas.length(); j++) {
                        JSONObject kana = kanas.getJSONObject(j);
                        // Each pass files the entry under one script's character; a character seen
                        // again later in the table replaces the earlier entry.
                        for (String script : new String[]{"hiragana", "katakana"}) {
                            HandwritingCharInfo info = new HandwritingCharInfo();
                            info.hiragana = kana.getString("hiragana");
                            info.katakana = kana.getString("katakana");
                            info.romaji = kana.getString("romaji");
                            info.character = kana.getString(script);
                            // The image name is the romaji, shared by the hiragana and katakana
                            // entries.
                            info.imageName = info.romaji;
                            info.strokeCount = strokeCount(info.character);
                            chars.put(info.character, info);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSON error, parsing stops here, and the entries read so far stay in the map.
            e.printStackTrace();
        }
    }

    /** The strokes of a kana: those of its letters, voiced marks included. */
    private static int strokeCount(String kana) {
        int count = 0;
        // NFD splits a voiced kana into its base letter and a combining mark: が becomes か (3
        // strokes) plus U+3099 (2), giving 5. A character that appears in no row adds nothing.
        for (char c : Normalizer.normalize(kana, Normalizer.Form.NFD).toCharArray()) {
            for (int n = 1; n < STROKES.length; n++) {
                if (STROKES[n].indexOf(c) >= 0) {
                    count += n;
                }
            }
        }
        return count;
    }

    /** The entry of one kana, or null when the table lacks it. */
    public HandwritingCharInfo lookup(String kana) {
        return chars.get(kana);
    }

    /**
     * The entries of the given kana, in order; kana not in the table are skipped.
     */
    public ArrayList<HandwritingCharInfo> lookup(ArrayList<String> kanas) {
        ArrayList<HandwritingCharInfo> result = new ArrayList<>();
        for (String kana : kanas) {
            HandwritingCharInfo info = chars.get(kana);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }
}
