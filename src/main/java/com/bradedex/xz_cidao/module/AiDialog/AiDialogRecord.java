/*
 * Holds one entry of a saved-dialogue list and converts it to and from a JSONObject, using the
 * same keys in both directions.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AiDialogRecord {
    public long time;
    public String title;
    public boolean selected;
    public String fileHash;
    public boolean finished;

    public void loadJson(JSONObject jsonObject){
        time = jsonObject.optLong("time");
        title = jsonObject.optString("title");
        selected = jsonObject.optBoolean("is_selected");
        fileHash = jsonObject.optString("file_hash");
        finished = jsonObject.optBoolean("is_finished");
    }

    /**
     * putOpt leaves out a null title or fileHash, and loadJson later reads them back as empty
     * strings.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("time", time);
            jsonObject.putOpt("title", title);
            jsonObject.putOpt("is_selected", selected);
            jsonObject.putOpt("file_hash", fileHash);
            jsonObject.putOpt("is_finished", finished);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
