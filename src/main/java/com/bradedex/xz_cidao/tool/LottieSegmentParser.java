/*
 * Reads a Lottie animation JSON from a raw resource and collects the start and end frames of its
 * trim-path shapes as "start-end" strings. parse fills ranges and records the resource id, and
 * matchesId then tells callers whether the stored ranges belong to a given id. The singleton holds
 * only the result of the last parse.
 */
package com.bradedex.xz_cidao.tool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LottieSegmentParser {
    public static LottieSegmentParser getInstance() {
        if(instance == null)
            instance = new LottieSegmentParser();
        return instance;
    }

    public static LottieSegmentParser instance;

    private int lottieId = 0;
    private ArrayList<String> ranges;
    public ArrayList<String> getRanges() {
        return ranges;
    }

    /**
     * Id 0 means nothing has been parsed or the last parse returned false, so it never matches.
     */
    public boolean matchesId(int id) {
        if(lottieId == 0)
            return false;
        return lottieId == id;
    }

    /**
     * Clears the id and the list first, so a parse that returns false leaves lottieId at 0 and
     * matchesId false. Within one layer, the scan stops at the first trim path found directly in
     * shapes, while a trim path inside a group's "it" list only ends the scan of that group. For
     * example, keyframes with t 0 and t 45 add "0-45". Any trim path with other than two keyframes
     * makes the whole parse return false.
     */
    public boolean parse(int id) {
        this.lottieId = 0;
        ranges = new ArrayList<>();

        String lottieJSONString = AppUtils.readRawResource(id);

        try {
            JSONObject jsonObject = new JSONObject(lottieJSONString);
            JSONArray layers = jsonObject.optJSONArray("layers");

            for(int i=0; i<layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                JSONArray shapes = layer.optJSONArray("shapes");
                if(shapes == null) continue;

                for(int j=0; j<shapes.length(); j++) {
                    JSONObject shape = shapes.getJSONObject(j);
                    // "tm" is a trim-path shape; its two keyframe times form a range.
                    if(shape.optString("ty").equals("tm")) {
                        JSONArray keys = shape.optJSONObject("s").optJSONArray("k");
                        if(keys == null || keys.length() != 2) return false;
                        int start = keys.optJSONObject(0).optInt("t");
                        int end = keys.optJSONObject(1).optInt("t");
                        ranges.add(start + "-" + end);
                        break;
                    }
                    JSONArray items = shape.optJSONArray("it");
                    if(items == null) continue;
                    for(int k=0; k<items.length(); k++) {
                        JSONObject item = items.optJSONObject(k);
                        if(item.optString("ty").equals("tm")) {
                            JSONArray keys = item.optJSONObject("s").optJSONArray("k");
                            if(keys == null || keys.length() != 2) return false;
                            int start = keys.optJSONObject(0).optInt("t");
                            int end = keys.optJSONObject(1).optInt("t");
                            ranges.add(start + "-" + end);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed document ends the scan here, but the method still records the id and
            // returns true with the ranges found so far.
            e.printStackTrace();
        }

        lottieId = id;
        return true;
    }
}
