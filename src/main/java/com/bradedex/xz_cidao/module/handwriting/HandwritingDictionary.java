package com.bradedex.xz_cidao.module.handwriting;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    private static HandwritingDictionary instance;
    private final Map<String, HandwritingCharInfo> chars = new HashMap<>();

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
                        for (String script : new String[]{"hiragana", "katakana"}) {
                            HandwritingCharInfo info = new HandwritingCharInfo();
                            info.hiragana = kana.getString("hiragana");
                            info.katakana = kana.getString("katakana");
                            info.romaji = kana.getString("romaji");
                            info.character = kana.getString(script);
                            info.imageName = info.romaji;
                            chars.put(info.character, info);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
