/*
 * Holds one dialog's list entry and converts it to and from a JSON object. toJson writes the same
 * snake_case keys that fromJson reads, so a record survives a round trip.
 */
package app.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogRecord {
    public int version;
    public long time;
    public String title;
    public boolean isSelected;
    public String fileHash;
    public boolean isAiDialog;
    public boolean isFinished;
    public String questTag = "";

    /**
     * Missing keys fall back to the opt defaults of 0, false or an empty string, so questTag is
     * never null after loading.
     */
    public void fromJson(JSONObject obj) {
        this.version = obj.optInt("version");
        this.time = obj.optLong("time");
        this.title = obj.optString("title");
        this.isSelected = obj.optBoolean("is_selected");
        this.fileHash = obj.optString("file_hash");
        this.isAiDialog = obj.optBoolean("is_ai_dialog");
        this.isFinished = obj.optBoolean("is_finished");
        this.questTag = obj.optString("quest_tag");
    }

    /**
     * putOpt skips a null title or fileHash. A JSONException is printed and the partial object is
     * returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("version", this.version);
            obj.putOpt("time", this.time);
            obj.putOpt("title", this.title);
            obj.putOpt("is_selected", this.isSelected);
            obj.putOpt("file_hash", this.fileHash);
            obj.putOpt("is_ai_dialog", this.isAiDialog);
            obj.putOpt("is_finished", this.isFinished);
            obj.putOpt("quest_tag", this.questTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
