/*
 * Holds the AI dialogue settings and the scene list parsed from two JSON objects, plus a scene
 * list bundled as a raw resource, and turns them into the choices and reply lines the dialogue
 * shows. Level choices carry a tag prefix. Scene-type choices are offered only when findScenes
 * finds a scene under that prefix and type. findScenes and findScene return scene objects that
 * have been enriched in place with local and display fields. The version and service checks read
 * the settings object and the scenes object separately.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

public class AiDialogData {
    /**
     * Tags put on choices: LEVEL_TYPE and SCENE_TYPE mark the level and scene-type choices built
     * here, and the rest mark the end-of-dialogue actions built by buildOptions.
     */
    public final static String LEVEL_TYPE = "level_type";
    public final static String SCENE_TYPE = "scene_type";
    public final static String DIALOG_AGAIN= "dialog_again";
    public final static String DIALOG_NEW = "dialog_new";
    public final static String DIALOG_NEXT_LEVEL = "dialog_next_level";
    public final static String DIALOG_OTHER_SCRIPT = "dialog_other_script";
    public final static String COMMENT = "comment";

    private boolean enabled = true;
    private String text;
    private List<String> languages = new ArrayList<>();
    /**
     * Settings object from the first constructor argument; sceneConfig is read separately for the
     * same flag names.
     */
    private JSONObject config;
    private JSONObject sceneConfig;
    private JSONArray levelTypes;
    private JSONObject opening;
    private JSONArray names = new JSONArray();
    private JSONArray labels = new JSONArray();
    private JSONArray sceneList;
    /**
     * Scenes from the bundled resource, matched to remote scenes by exact scene_tag; it stays null
     * if the resource text does not parse as JSON.
     */
    private JSONArray localSceneList;
    private JSONArray sceneTypes;
    private int version = 0;
    private String title;

    public AiDialogData(JSONObject aiJson, JSONObject scenesJson) {
        // The setting file carries the service flags (service_stat, least_version_code, fail_text).
        config = aiJson;
        // optJSONArray yields null when "lang" is missing or is not an array, which leaves
        // languages empty.
        JSONArray langJson = aiJson.optJSONArray("lang");

        // 从配置文件里解析支持的语言
        if(langJson != null){
            for(int index = 0; index < langJson.length(); index++){
                languages.add(langJson.optString(index));
            }
        }

        opening = aiJson.optJSONObject("opening");
        levelTypes = aiJson.optJSONArray("level_type");
        sceneTypes = aiJson.optJSONArray("scene_type");
        sceneConfig = scenesJson;
        sceneList = scenesJson.optJSONArray("scene_list");

        // 读取本地剧本列表
        String localListFileName = String.format("ai_talk_list_%s", getLanguage());
        int resId = AppUtils.getRawResourceId(localListFileName);
        String localContent = AppUtils.readRawResource(resId);
        try {
            JSONObject localJsonObject = new JSONObject(localContent);
            localSceneList = localJsonObject.optJSONArray("scene_list");
        }catch (JSONException error) {
            AppUtils.logDebug(error.getLocalizedMessage());
        }
    }

    private String identity(String text){
        return text;
    }

    /**
     * Returns the current-language label of the first level type whose "head" is a prefix of the
     * tag, or "" if none matches; for example, tag "level1_05" matches head "level1". When one
     * head is a prefix of another, array order decides which one wins.
     */
    private String findLevelText(String levelTag){
        for(int index = 0; index < levelTypes.length(); index++){
            JSONObject levelObject = levelTypes.optJSONObject(index);
            if(levelTag.startsWith(levelObject.optString("head"))){
                return levelObject.optString(getLanguage());
            }
        }
        return "";
    }

    /**
     * Linear scan for the first local scene whose scene_tag equals the tag exactly; returns null
     * when none does.
     */
    private JSONObject findLocalScene(String sceneTag){
        for(int index = 0; index < localSceneList.length(); index++){
            JSONObject jScene = localSceneList.optJSONObject(index);
            if(jScene.optString("scene_tag").equals(sceneTag)){
                return jScene;
            }
        }
        return null;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public boolean isVersionTooLow(){
        return version > AppPreferences.getAppVersionCode();
    }

    /**
     * optBoolean gives false when service_stat is absent or not a boolean, so a missing flag reads
     * as disabled.
     */
    public boolean isServiceEnabled(){
        return config.optBoolean("service_stat");
    }

    public boolean isSceneServiceEnabled(){
        return sceneConfig.optBoolean("service_stat");
    }

    public String getUpgradeMessage(){
        return "当前版本不支持，请升级到最新版本最最日语";
    }

    /**
     * optInt reads a missing least_version_code as 0, so only a key set above the installed
     * version code reports the version as too low.
     */
    public boolean isConfigVersionTooLow(){
        return config.optInt("least_version_code") > AppPreferences.getAppVersionCode();
    }

    public boolean isSceneVersionTooLow(){
        return sceneConfig.optInt("least_version_code") > AppPreferences.getAppVersionCode();
    }

    public String getSceneFailText(){
        return sceneConfig.optString("fail_text");
    }

    public String getFailText(){
        return config.optString("fail_text");
    }

    public String getScript(){
        return config.optString("script");
    }

    public String getLanguage(){
        return "zh";
    }

    public DialogLine createOpeningReply(){
        DialogLine line = new DialogLine();
        line.initAiText(opening.optString(getLanguage()));
        line.isDialog = false;
        line.roleName = "人工智能";
        return line;
    }

    public DialogLine createAiReply(){
        DialogLine line = new DialogLine();
        line.initAiText("");
        line.isDialog = true;
        line.roleName = "人工智能";
        line.flagged = true;
        return line;
    }

    /**
     * Only the text is set, from the scenes object's loop_begin_text; role name and flags keep
     * DialogLine's defaults.
     */
    public DialogLine createLoopReply(){
        DialogLine line = new DialogLine();
        line.initAiText(sceneConfig.optString("loop_begin_text"));
        return line;
    }


    /**
     * Builds one choice per level type, in array order. The label is the current-language text and
     * the value is the "head" prefix, which later serves as levelTag for getSceneTypeOptions and
     * findScenes.
     */
    public List<DialogChoice> getLevelOptions(){
        List<DialogChoice> options = new ArrayList<>();
        for(int index = 0; index < levelTypes.length(); index++){
            JSONObject levelObject = levelTypes.optJSONObject(index);
            DialogChoice option = new DialogChoice();
            option.init(levelObject.optString(getLanguage()), LEVEL_TYPE, levelObject.optString("head"));
            options.add(option);
        }
        return options;
    }

    /**
     * A scene type is offered only if findScenes returns at least one scene for it, and its "name"
     * is both label and value. Because findScenes writes fields into the scene objects, building
     * these choices also enriches the matched scenes.
     */
    public List<DialogChoice> getSceneTypeOptions(String levelTag){
        List<DialogChoice> options = new ArrayList<>();
        for(int index = 0; index < sceneTypes.length(); index++){
            JSONObject sceneTypeObject = sceneTypes.optJSONObject(index);

            String tag = sceneTypeObject.optString("name");

            if(!findScenes(levelTag, tag).isEmpty()){
                DialogChoice option = new DialogChoice();
                option.init(sceneTypeObject.optString("name"), SCENE_TYPE, tag);
                options.add(option);
            }
        }
        return options;
    }

    public List<DialogChoice> getOptions(){
        List<DialogChoice> options = new ArrayList<>();
        // Pairs names and labels by index and stops at the shorter array, so extra entries in
        // either are dropped.
        for(int index = 0; index < names.length() && index < labels.length(); index++){
            DialogChoice option = new DialogChoice();
            option.setValues(names.optString(index), labels.optString(index));
            options.add(option);
        }
        return options;
    }

    /**
     * Collects every scene whose scene_tag starts with levelTag and whose scene_type array
     * contains typeTag exactly. For example, levelTag "level1" matches a scene tagged "level1_02"
     * with types ["daily"] when typeTag is "daily". The returned objects are the ones held in
     * sceneList, so the fields put on them persist and are rewritten on each later call.
     */
    public List<JSONObject> findScenes(String levelTag, String typeTag){
        List<JSONObject> scenes = new ArrayList<>();
        for(int index = 0; index < sceneList.length(); index++){
            JSONObject sceneObject = sceneList.optJSONObject(index);

            String tag = sceneObject.optString("scene_tag");
            List<String> types = new ArrayList<>();
            JSONArray typesArray = sceneObject.optJSONArray("scene_type");
            if(typesArray != null){
                for(int tIndex = 0; tIndex < typesArray.length(); tIndex++){
                    types.add(typesArray.optString(tIndex));
                }
            }

            if(tag.startsWith(levelTag) && types.contains(typeTag)){
                // 用本地剧本中同tag的内容补充到scene中
                JSONObject localScene = findLocalScene(tag);
                if(localScene != null){
                    try {
                        // Local content is stored under local_ names rather than over the scene's
                        // own keys.
                        sceneObject.put("local_targets", localScene.optJSONArray("targets"));
                        sceneObject.put("local_scene_title", localScene.opt("scene_title"));
                        sceneObject.put("local_scene_intro", localScene.opt("scene_intro"));
                    }catch (JSONException jError){
                        AppUtils.logDebug(jError.getMessage());
                    }
                }

                // When a scene lists several types, the display text comes from the last one,
                // which need not be the typeTag that matched.
                if(!types.isEmpty()){
                    String type = types.get(types.size()-1);
                    try {
                        sceneObject.put("scene_type_text", identity(type));
                    }catch (JSONException error){
                        AppUtils.logDebug(error.getMessage());
                    }

                }
                try {
                    // findLevelText never returns null, so putOpt always writes a value, possibly
                    // "".
                    sceneObject.putOpt("level_type_text", findLevelText(tag));
                }catch (JSONException error){
                    AppUtils.logDebug(error.getMessage());
                }

                scenes.add(sceneObject);
            }
        }
        return scenes;
    }

    /**
     * Applies the same enrichment as findScenes, but selects by exact scene_tag equality and
     * returns only the first match, or null when none matches.
     */
    public JSONObject findScene(String sceneTag){
        for(int index = 0; index < sceneList.length(); index++){
            JSONObject sceneObject = sceneList.optJSONObject(index);

            String tag = sceneObject.optString("scene_tag");
            List<String> types = new ArrayList<>();
            JSONArray typesArray = sceneObject.optJSONArray("scene_type");
            if(typesArray != null){
                for(int tIndex = 0; tIndex < typesArray.length(); tIndex++){
                    types.add(typesArray.optString(tIndex));
                }
            }

            if(tag.equals(sceneTag)){
                // 用本地剧本中同tag的内容补充到scene中
                JSONObject localScene = findLocalScene(tag);
                if(localScene != null){
                    try {
                        sceneObject.put("local_targets", localScene.optJSONArray("targets"));
                        sceneObject.put("local_scene_title", localScene.opt("scene_title"));
                        sceneObject.put("local_scene_intro", localScene.opt("scene_intro"));
                    }catch (JSONException jError){
                        AppUtils.logDebug(jError.getMessage());
                    }
                }

                if(!types.isEmpty()){
                    String type = types.get(types.size()-1);
                    try {
                        sceneObject.put("scene_type_text", identity(type));
                    }catch (JSONException error){
                        AppUtils.logDebug(error.getMessage());
                    }

                }

                try {
                    sceneObject.putOpt("level_type_text", findLevelText(tag));
                }catch (JSONException error){
                    AppUtils.logDebug(error.getMessage());
                }

                return sceneObject;
            }
        }
        return null;
    }

    /**
     * Builds end-of-dialogue actions with names and lTags kept as parallel lists, so each insert
     * goes at the same index in both. When finished, the list is AGAIN, COMMENT. When unfinished,
     * OTHER_SCRIPT goes in at index 1, and for tag "level1" only, NEXT_LEVEL goes in at index 2,
     * giving AGAIN, OTHER_SCRIPT, NEXT_LEVEL, COMMENT.
     */
    public List<DialogChoice> buildOptions(Context context, String tag, boolean finished){
        List<String> names = new ArrayList<>(Arrays.asList("重新练习","意见反馈"));
        List<String> lTags = new ArrayList<>(Arrays.asList(DIALOG_AGAIN,COMMENT));
        if(!finished){
            names.add(1, "其他剧本");
            lTags.add(1, DIALOG_OTHER_SCRIPT);
            if(tag.equals("level1")){
                names.add(2, "挑战中等难度");
                lTags.add(2, DIALOG_NEXT_LEVEL);
            }
        }

        List<DialogChoice> options = new ArrayList<>();
        for(int index = 0; index < names.size(); index++){
            DialogChoice option = new DialogChoice();
            option.init(names.get(index), lTags.get(index), "");
            options.add(option);
        }
        return options;
    }

    public String getText(){
        return text;
    }

}
