/*
 * Holds one saved AI dialogue session: scene details, role and target lists, quiz progress
 * counters and the list of DialogLine messages. A session is built in one of two ways. It can be
 * built empty and then filled by loadScene from a scene description, or it can be restored from
 * the JSON that toJson writes; the two inputs use partly different keys, such as roleAI versus
 * role_ai. createScriptMessage, createTeacherMessage and createStudentMessage build non-dialog
 * lines from the scene fields, while getPendingCount and getCurrentChoice read the message list to
 * pick the next suggested reply. Choices come in through addChoices and are not written by toJson,
 * so a restored session starts with none.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import com.bradedex.xz_cidao.module.AiDialog.AiDialogFragment.QuizPhase;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiDialogDialogModel {
    /**
     * TranslateGame is ordinal 0 and Dictionary is ordinal 1; toJson writes these numbers and the
     * JSON constructor maps them back in the same order.
     */
    public enum TranslateQuizServiceType {
        TranslateQuizServiceTypeTranslateGame,
        TranslateQuizServiceTypeDictionary,
    }
    /**
     * Milliseconds since the epoch; the default constructor sets it to now, and a restore replaces
     * it with the stored "time".
     */
    public long createTime;
    public TranslateQuizServiceType serviceType;
    public String title;
    public String script;
    public String choice;
    public QuizPhase phase;
    public String level;
    public String levelQuiz;
    public int gainPoint;
    public int lossPoint;
    /**
     * Index into textList read by getCurrentText; an index at or past the end yields an empty
     * string.
     */
    public int currentIndex;
    public List<String> textList;
    /**
     * Reply suggestions indexed by the number of pending user lines; toJson leaves them out, so
     * they exist only in memory.
     */
    private List<String> choices;
    public String currentEvalAnswer;
    public List<DialogLine> messages;

    private String sceneTag;
    private String sceneTitle;
    private String sceneIntro;
    private String roleAi;
    private String roleUser;
    private String aiGender;
    /**
     * Goal sentences, filled from a "targets" array or, when that is absent, by splitting a single
     * "target" text.
     */
    private List<String> targets;
    private String aiOpening;
    /**
     * Tag strings; isFree checks whether a tag is present, and getLastSceneType reads the final
     * entry.
     */
    private List<String> sceneTypes;
    private String sceneTypeText;
    private List<String> localTargets;
    private String localSceneTitle;
    private String localSceneIntro;
    private String levelTypeText;

    public AiDialogDialogModel()
    {
        createTime = new Date().getTime();
        messages = new ArrayList<>();
        textList = new ArrayList<>();
        choices = new ArrayList<>();
    }

    public String getAiGenderOrOpposite(boolean opposite){
        if(opposite){
            return this.aiGender;
        }else{
            if(this.aiGender.equals("female")){
                return "";
            }else{
                return "female";
            }
        }
    }

    public String getAiOpening(){
        return  this.aiOpening;
    }
    /**
     * Uses the pending user-line count as the index. With 2 pending lines and 3 choices it returns
     * choices.get(2); once the pending count reaches the number of choices it returns an empty
     * string.
     */
    public String getCurrentChoice(){
        int pendingCount = this.getPendingCount();
        return  pendingCount < choices.size() ? choices.get(pendingCount) : "";
    }
    public String getCurrentText(){
        return  currentIndex < textList.size() ? textList.get(currentIndex) : "";
    }
    /**
     * Builds the intro shown before the dialogue: the localized scene intro, the clear-condition
     * note only when useAppleMapStyle is true, then two fixed tips. isDialog is false, so
     * getPendingCount never counts this line.
     */
    public DialogLine createScriptMessage(boolean useAppleMapStyle){
        String appendNote = useAppleMapStyle ? "通关说明：\n完成AI布置的所有目标，即可通关。\n\n" : "";
        String content = this.localSceneIntro + "\n\n" + appendNote + "小提示：\n" +
                "1，可以点右下角按钮，帮助你回复。\n" +
                "2，输入中文可以借助翻译交流。";
        DialogLine line = new DialogLine();
        line.initAiTextWithBreaks("剧本", content);
        line.isDialog = false;
        return line;
    }

    /**
     * Puts the text into the line's evaluation and leaves the body empty, and it tags the line
     * with the scene tag through extraNote.
     */
    public DialogLine createTeacherMessage(String message){
        DialogLine line = new DialogLine();
        line.initAiTextWithBreaks("老师", "");
        line.extraNote = this.getSceneTag();
        line.setEvaluation("", message);
        line.isDialog = false;
        return line;
    }

    /**
     * Writes the level type text, the scene type text and the localized title one per line, as a
     * user line marked non-dialog.
     */
    public DialogLine createStudentMessage(){
        DialogLine line = new DialogLine();
        line.initUser("学生", String.format("%s\n%s\n%s", levelTypeText, sceneTypeText, localSceneTitle), "");
        line.isDialog = false;
        return line;
    }

    /**
     * Restores a session from toJson's output. Missing numbers read as 0 and missing strings as
     * empty, so an absent "type" or "phase" maps to the first case of its switch, and a number
     * with no case leaves the field null. If a JSONException is thrown, the fields after that
     * point keep their Java defaults and choices stays null, which addChoices handles.
     */
    public AiDialogDialogModel(JSONObject jsonObject) {
        try {
            int serviceTypeInt = jsonObject.optInt("type");
            switch (serviceTypeInt) {
                case 0:
                    serviceType = TranslateQuizServiceType.TranslateQuizServiceTypeTranslateGame;
                    break;
                case 1:
                    serviceType = TranslateQuizServiceType.TranslateQuizServiceTypeDictionary;
                    break;
            }
            createTime = jsonObject.optLong("time");
            title = jsonObject.optString("title");
            script = jsonObject.optString("script");
            choice = jsonObject.optString("choice");
            int phaseInt = jsonObject.optInt("phase");
            // These numbers must match phase.ordinal() as toJson writes it, so this switch and the
            // QuizPhase declaration order have to stay in step.
            switch (phaseInt) {
                case 0:
                    phase = QuizPhase.PhaseOpeningLevel;
                    break;
                case 1:
                    phase = QuizPhase.PhaseOpeningScene;
                    break;
                case 2:
                    phase = QuizPhase.PhaseOpeningLevelQuiz;
                    break;
                case 3:
                    phase = QuizPhase.PhaseLoop;
                    break;
                case 4:
                    phase = QuizPhase.PhaseEnd;
                    break;
                case 5:
                    phase = QuizPhase.PhaseWaite;
                    break;
                case 6:
                    phase = QuizPhase.PhaseDictionary;
                    break;
            }
            level = jsonObject.optString("level");
            levelQuiz = jsonObject.optString("level_quiz");
            gainPoint = jsonObject.optInt("gain_point");
            lossPoint = jsonObject.optInt("loss_point");
            currentIndex = jsonObject.optInt("current_index");
            textList = new ArrayList<>();
            JSONArray arary = jsonObject.optJSONArray("text_list");
            for (int i = 0; i < arary.length(); ++i) {
                this.textList.add(String.valueOf(arary.get(i)));
            }
            currentEvalAnswer = jsonObject.optString("current_eval_answer");
            // scene_tag is read before message_list so that each restored line can be given the
            // tag in extraNote before fromJson loads it.
            sceneTag = jsonObject.optString("scene_tag");
            sceneTitle = jsonObject.optString("scene_title");
            messages = new ArrayList<>();
            JSONArray messagesArray = jsonObject.optJSONArray("message_list");
            for (int i = 0; i < messagesArray.length(); ++i) {
                DialogLine line = new DialogLine();
                line.extraNote = this.sceneTag;
                line.fromJson(messagesArray.optJSONObject(i));
                messages.add(line);
            }
            sceneIntro = jsonObject.optString("scene_intro");
            roleAi = jsonObject.optString("role_ai");
            roleUser = jsonObject.optString("role_user");
            aiGender = jsonObject.optString("ai_gender");
            targets = new ArrayList<>();
            JSONArray targetArray = jsonObject.optJSONArray("targets");
            // A targets array is preferred. Otherwise the single text is split at each "。" and the
            // mark is re-added: "A。B。" yields "A。" and "B。" (String.split drops the trailing empty
            // piece), while "A。B" also yields "A。" and "B。".
            if(targetArray != null){
                for (int i = 0; i < targetArray.length(); ++i) {
                    this.targets.add(targetArray.optString(i));
                }
            }else{
                String target = jsonObject.optString("target");
                if(!AppUtils.isBlank(target)){
                    String []objects = target.split("。");
                    for (int i = 0; i < objects.length; ++i) {
                        this.targets.add(objects[i] + "。");
                    }
                }
            }
            aiOpening = jsonObject.optString("ai_opening");
            sceneTypes = new ArrayList<>();
            JSONArray sceneTypeArray = jsonObject.optJSONArray("scene_type");
            if(sceneTypeArray != null){
                for (int i = 0; i < sceneTypeArray.length(); ++i) {
                    this.sceneTypes.add(sceneTypeArray.optString(i));
                }
            }
            sceneTypeText = jsonObject.optString("scene_type_text");
            localTargets = new ArrayList<>();
            JSONArray localTargetsArray = jsonObject.optJSONArray("local_targets");
            if(localTargetsArray != null){
                for (int i = 0; i < localTargetsArray.length(); ++i) {
                    this.localTargets.add(localTargetsArray.optString(i));
                }
            }
            localSceneTitle = jsonObject.optString("local_scene_title");
            localSceneIntro = jsonObject.optString("local_scene_intro");
            levelTypeText = jsonObject.optString("level_type_text");
            // Choices are never persisted, so a restored session starts with an empty list.
            choices = new ArrayList<>();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the part of the scene tag before the first hyphen, so "X1-2" gives "X1". A tag made
     * only of hyphens splits to an empty array and gives an empty string.
     */
    public String getSceneCode(){
        String []values = this.getSceneTag().split("-");
        return values.length > 0 ? values[0] : "";
    }

    /**
     * Bounds-checked lookup: a null list, or an index outside 0 to size minus 1, returns an empty
     * string instead of throwing.
     */
    public String getLocalTarget(int index){
        if(this.localTargets != null && index >= 0 && index < this.localTargets.size()){
            return this.localTargets.get(index);
        }
        return "";
    }
    /**
     * Returns the stored list itself, so a caller's edits change this model.
     */
    public List<String> getLocalTargets(){
        return this.localTargets;
    }

    public int getChoiceCount(){
        return this.choices.size();
    }

    public String getRoleAi(){
        return this.roleAi;
    }

    public String getRoleUser(){
        return this.roleUser;
    }

    public String getSceneTag(){
        return this.sceneTag;
    }

    public String getLocalSceneTitle(){
        return this.localSceneTitle;
    }
    public String getLastSceneType(){
        int size = this.sceneTypes.size();
        return size > 0 ? this.sceneTypes.get(size - 1) : "";
    }
    /**
     * Same bounds check as getLocalTarget, applied to targets.
     */
    public String getTarget(int index){
        if(targets != null && index >= 0 && index < targets.size()){
            return targets.get(index);
        }
        return "";
    }
    public List<String> getTargets(){
        return targets;
    }

    /**
     * Joins the targets with no separator; targets produced by splitting keep their trailing "。",
     * which keeps them apart in the joined text.
     */
    public String getTargetsText(){
        return String.join("", targets);
    }

    /**
     * Counts the user's own dialogue lines that are neither flagged nor errors. AI lines, and the
     * non-dialog lines built by the create methods, are skipped. getCurrentChoice uses this count
     * as its index.
     */
    public int getPendingCount(){
        int count = 0;
        for(DialogLine line: this.messages){
            if(!line.isAi && line.isDialog && !line.flagged && !line.isError){
                ++count;
            }
        }

        return count;
    }

    public boolean isFree(){
        return this.sceneTypes.contains("免费");
    }

    /**
     * Fills the scene fields from a scene description, which uses the roleAI, roleUser and
     * AIGender keys instead of the snake_case keys toJson writes. Each list is rebuilt, so calling
     * it again replaces earlier scene data; the progress fields and messages are left untouched.
     */
    public void loadScene(JSONObject obj){
        sceneIntro = obj.optString("scene_intro");
        roleAi = obj.optString("roleAI");
        roleUser = obj.optString("roleUser");
        aiGender = obj.has("AIGender") ? obj.optString("AIGender") : "";
        targets = new ArrayList<>();

        JSONArray targetArray = obj.optJSONArray("targets");
        if(targetArray != null){
            for(int i = 0; i < targetArray.length(); ++i){
                targets.add(targetArray.optString(i));
            }
        }else{
            String target = obj.optString("target");
            if(!AppUtils.isBlank(target)){
                String []objects = target.split("。");
                for (int i = 0; i < objects.length; ++i) {
                    this.targets.add(objects[i] + "。");
                }
            }
        }
        sceneTag = obj.optString("scene_tag");
        sceneTitle = obj.optString("scene_title");
        aiOpening = obj.optString("ai_opening");

        sceneTypes = new ArrayList<>();
        JSONArray sceneTypeArray = obj.optJSONArray("scene_type");
        if(sceneTypeArray != null){
            for (int i = 0; i < sceneTypeArray.length(); ++i) {
                this.sceneTypes.add(sceneTypeArray.optString(i));
            }
        }
        sceneTypeText = obj.optString("scene_type_text");

        localTargets = new ArrayList<>();
        JSONArray localTargetsArray = obj.optJSONArray("local_targets");
        if(localTargetsArray != null){
            for (int i = 0; i < localTargetsArray.length(); ++i) {
                this.localTargets.add(localTargetsArray.optString(i));
            }
        }
        localSceneTitle = obj.optString("local_scene_title");
        localSceneIntro = obj.optString("local_scene_intro");
        levelTypeText = obj.optString("level_type_text");
    }

    /**
     * Writes everything except choices. putOpt skips null values, so null strings are left out and
     * read back as empty strings, and a null type or phase is omitted and then read back as
     * ordinal 0.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if(serviceType != null){
                jsonObject.putOpt("type", serviceType.ordinal());
            }
            jsonObject.putOpt("time", createTime);
            jsonObject.putOpt("title", title);
            jsonObject.putOpt("script", script);
            jsonObject.putOpt("choice", choice);
            if(phase != null){
                jsonObject.putOpt("phase", phase.ordinal());
            }
            jsonObject.putOpt("level", level);
            jsonObject.putOpt("level_quiz", levelQuiz);
            jsonObject.putOpt("gain_point", gainPoint);
            jsonObject.putOpt("loss_point", lossPoint);
            jsonObject.putOpt("current_index", currentIndex);
            JSONArray textList = new JSONArray();
            if(this.textList != null){
                for(String text: this.textList){
                    textList.put(text);
                }
            }
            jsonObject.putOpt("text_list", textList);
            jsonObject.putOpt("current_eval_answer", currentEvalAnswer);
            JSONArray messages = new JSONArray();
            for(DialogLine line: this.messages){
                messages.put(line.toJson());
            }
            jsonObject.putOpt("message_list", messages);
            jsonObject.putOpt("scene_intro", sceneIntro);
            jsonObject.putOpt("role_ai", roleAi);
            jsonObject.putOpt("role_user", roleUser);
            jsonObject.putOpt("ai_gender", aiGender);
            JSONArray targetArray = new JSONArray();
            if(targets != null){
                for(String target: targets){
                    targetArray.put(target);
                }
            }
            jsonObject.putOpt("targets", targetArray);
            jsonObject.putOpt("scene_tag", this.sceneTag);
            jsonObject.putOpt("scene_title", sceneTitle);
            jsonObject.putOpt("ai_opening", aiOpening);
            JSONArray sceneTypeArray = new JSONArray();
            if(sceneTypes != null){
                for(String sceneType: sceneTypes){
                    sceneTypeArray.put(sceneType);
                }
            }
            jsonObject.putOpt("scene_type", sceneTypeArray);
            jsonObject.putOpt("scene_type_text", sceneTypeText);
            JSONArray localTargetArray = new JSONArray();
            if(localTargets != null){
                for(String localTarget: localTargets){
                    localTargetArray.put(localTarget);
                }
            }
            jsonObject.putOpt("local_targets", localTargetArray);
            jsonObject.putOpt("local_scene_title", localSceneTitle);
            jsonObject.putOpt("local_scene_intro", localSceneIntro);
            jsonObject.putOpt("level_type_text", levelTypeText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Appends to the existing suggestions rather than replacing them; the null check covers a JSON
     * restore that stopped before choices was created.
     */
    public void addChoices(List<String> choices){
        if(this.choices == null){
            this.choices = new ArrayList<>();
        }
        this.choices.addAll(choices);
    }

}
