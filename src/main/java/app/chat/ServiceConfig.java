/*
 * Wraps the JSON service menu config: top-level intro and fail text, an on/off flag, parallel
 * arrays of service names and keys, and two sub-sections for the translate game and the
 * dictionary. Each feature has its own minimum version code and service_stat flag, which are
 * compared or read on demand. The constructor only stores values, so a missing sub-section stays
 * null and its getters need it present.
 */
package app.chat;

import com.bradedex.xz_cidao.tool.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceConfig {
    private String introText;
    private String failText;
    private boolean serviceStat;
    private JSONArray serviceKeyList;
    private JSONArray serviceList;

    private int leastVersionCode;
    private JSONObject translateGame;
    private JSONObject dictionary;


    /**
     * Requires a non-null config; missing keys give 0, "", false or null through the opt getters.
     */
    public ServiceConfig(JSONObject config) {
        leastVersionCode = config.optInt("least_version_code");
        introText = config.optString("intro_text");
        failText = config.optString("fail_text");
        serviceStat = config.optBoolean("service_stat");
        serviceKeyList = config.optJSONArray("service_key_list");
        serviceList = config.optJSONArray("service_list");
        translateGame = config.optJSONObject("translate_game");
        dictionary = config.optJSONObject("dictionary");
    }

    public boolean isVersionUnsupported() {
        return leastVersionCode > AppPreferences.getAppVersionCode();
    }

    /**
     * Uses translate_game's own least_version_code, separate from the top-level one; a missing
     * value reads 0, so it never reports unsupported.
     */
    public boolean isTranslateUnsupported() {
        int leastVersionCode = translateGame.optInt("least_version_code");
        return leastVersionCode > AppPreferences.getAppVersionCode();
    }

    public boolean isDictionaryUnsupported() {
        int leastVersionCode = dictionary.optInt("least_version_code");
        return leastVersionCode > AppPreferences.getAppVersionCode();
    }

    public ChatMessage getIntroPage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setAiText(introText);
        return chatMessage;
    }

    public ChatMessage getDictionaryIntro() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setAiText(dictionary.optString("loop_begin_text"));
        return chatMessage;
    }

    public String getUnsupportedVersionText() {
        return "当前版本不支持，请升级到最新版本示例应用";
    }

    public String getDictionaryFailText() {
        return dictionary.optString("fail_text");
    }

    public String getFailText() {
        return failText;
    }

    /**
     * Pairs serviceList[i] as text with serviceKeyList[i] as logic, stopping at the shorter array
     * so unmatched names are dropped; both arrays must exist.
     */
    public List<Choice> getServiceChoices() {
        List<Choice> choices = new ArrayList<>();
        for (int i = 0; i < serviceList.length(); i++) {
            if (i >= serviceKeyList.length()) break;
            Choice choice = new Choice();
            choice.setTextAndLogic(serviceList.optString(i), serviceKeyList.optString(i));
            choices.add(choice);
        }
        return choices;
    }

    public boolean isServiceStat() {
        return serviceStat;
    }

    public boolean isTranslateServiceStat() {
        return translateGame.optBoolean("service_stat");
    }

    public boolean isDictionaryServiceStat() {
        return dictionary.optBoolean("service_stat");
    }

    public String getTranslateScript() {
        return translateGame.optString("script");
    }

    public String getTranslateFailText() {
        return translateGame.optString("fail_text");
    }
}
