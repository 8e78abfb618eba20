/*
 * Reads a dialog script JSON with opening, loop and end sections and serves its texts, choices,
 * bonuses and audio URLs to the dialog flow. The constructor keeps the three sections and copies
 * from opening the level names and a parallel list of quiz ids per level; the other methods read
 * the sections on demand. needsUpdate returns true when the required app version is higher or a
 * section is missing or has another mode. The accessors dereference their sections without null
 * checks, so they rely on the sections being present, which needsUpdate returning false
 * guarantees.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptConfig {
    /**
     * Logic values carried by choice options and compared when options are read.
     */
    public static final String AFTER_GUIDE_CHOICE = "after_guide_choice";
    public static final String AFTER_EVAL_CHOICE = "after_eval_choice";
    public static final String AFTER_QUIZ_CHOICE = "after_quiz_choice";
    public static final String SKIP = "skip";
    public static final String COMMENT = "comment";
    public static final String CHANGE_QUIZ = "change_quiz";
    public static final String EVAL = "eval";
    public static final String GUIDE = "guide";
    public static final String LEVEL = "level";
    public static final String LEVEL_QUIZ = "level_quiz";
    public static final String TRANSLATE_GAME = "translate_game";
    public static final String DICTIONARY = "dictionary";
    public JSONObject end;
    public JSONObject loop;
    public JSONObject opening;
    public String urlBase;
    public List<String> levels;
    public List<List<String>> quizList;
    public String playMode;
    public String serverStatCheck;
    /**
     * Minimum app version code; 0 when the key is absent.
     */
    public int leastVersionCode;
    public String title;

    /**
     * A null or empty object leaves every field null and leastVersionCode 0.
     */
    public ScriptConfig(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() <= 0) {
            return;
        }
        playMode = jsonObject.optString("play_mode");
        serverStatCheck = jsonObject.optString("server_stat_check");
        leastVersionCode = jsonObject.optInt("least_version_code");
        title = jsonObject.optString("title");
        opening = jsonObject.optJSONObject("opening");
        loop = jsonObject.optJSONObject("loop");
        end = jsonObject.optJSONObject("end");
        // Without opening, the fields read from it stay null.
        if (opening == null) {
            return;
        }
        urlBase = opening.optString("url_base");
        try {
            // levels and quizList are parallel: quizList.get(i) holds the quiz ids of
            // levels.get(i). A malformed entry throws and stops parsing there, keeping what was
            // read so far; an error in the levels loop leaves quizList null.
            levels = new ArrayList<>();
            JSONArray jsonArray1 = opening.optJSONArray("levels");
            if (jsonArray1 != null && jsonArray1.length() > 0) {
                for (int i = 0; i < jsonArray1.length(); i ++) {
                    String l = jsonArray1.getString(i);
                    levels.add(l);
                }
            }

            quizList = new ArrayList<>();
            JSONArray jsonArray2 = opening.optJSONArray("quiz_list");
            if (jsonArray2 != null && jsonArray2.length() > 0) {
                for (int i = 0; i < jsonArray2.length(); i ++) {
                    JSONArray jsonArray3 = jsonArray2.getJSONArray(i);
                    List<String> quizList1 = new ArrayList<>();
                    for (int j = 0; j < jsonArray3.length(); j ++) {
                        String q = jsonArray3.getString(j);
                        quizList1.add(q);
                    }
                    quizList.add(quizList1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids ending in "T" make getLoopChoices use teacher_guide_text for the guide option and make
     * getAudioUrl drop that letter.
     */
    private boolean hasTrailingT(String segmentId) {
        return segmentId.endsWith("T");
    }

    /**
     * Returns the text of the first option in the loop segment whose logic is "eval", or an empty
     * string; the segment array must exist.
     */
    public String getEvalText(String segmentId) {
        JSONArray segment = loop.optJSONArray(segmentId);
        String evalText = "";
        for (int i = 0; i < segment.length(); i++) {
            JSONObject option = segment.optJSONObject(i);
            String text = option.optString("text");
            String logic = option.optString("logic");
            if (EVAL.equals(logic)) {
                evalText = text;
                break;
            }
        }
        return evalText;
    }

    public String getEmptyQuizHint() {
        return opening.optString("empty_quiz_hint");
    }

    /**
     * Turns every after_summarize_choice option, in order, into a choice that keeps its logic as
     * given.
     */
    public List<DialogChoice> getAfterSummarizeChoices() {
        List<DialogChoice> choices = new ArrayList<>();
        JSONArray segment = end.optJSONArray("after_summarize_choice");
        for (int i = 0; i < segment.length(); i ++) {
            JSONObject option = segment.optJSONObject(i);
            String text = option.optString("text");
            String logic = option.optString("logic");
            DialogChoice dialogChoice = new DialogChoice();
            dialogChoice.init(text, logic);
            choices.add(dialogChoice);
        }
        return choices;
    }

    /**
     * With gold 30 and punish 5, "+{gain} -{loss}" becomes "+30 -5"; {total} takes the current
     * point count.
     */
    public String formatSummary(int gold, int punish) {
        return end.optString("text")
                .replace("{gain}", String.valueOf(gold))
                .replace("{loss}", String.valueOf(punish))
                .replace("{total}", String.valueOf(SyncManagerHolder.getInstance().getCurrentPoint()));
    }

    public int getGuideBonus() {
        return loop.optJSONObject("rule").optInt("guide_bonus");
    }

    /**
     * Removes one trailing "T" before appending the id to url_base, so "q7T" and "q7" give the
     * same URL.
     */
    public String getAudioUrl(String segmentId) {
        String key = segmentId;
        if (hasTrailingT(segmentId)) {
            key = segmentId.substring(0, segmentId.length() - 1);
        }
        return String.format("%s%s", urlBase, key);
    }

    public DialogLine createLoopDialog() {
        DialogLine dialogLine = new DialogLine();
        String loop_begin_text = loop.optString("loop_begin_text");
        dialogLine.initAiText(loop_begin_text);
        return dialogLine;
    }

    /**
     * The eval option is left out here because getEvalText reads it separately. When the option id
     * ends in "T", the guide option shows teacher_guide_text in place of its own text.
     */
    public List<DialogChoice> getLoopChoices(String segmentId, String option) {
        List<DialogChoice> choices = new ArrayList<>();
        JSONArray segment = loop.optJSONArray(segmentId);
        for (int i = 0; i < segment.length(); i ++) {
            JSONObject optJSONObject = segment.optJSONObject(i);
            String text = optJSONObject.optString("text");
            String logic = optJSONObject.optString("logic");
            if (GUIDE.equals(logic) && hasTrailingT(option)) {
                text = loop.optString("teacher_guide_text");
            }
            if (EVAL.equals(logic)) {
                // 评估选项不加入结果
                continue;
            }
            DialogChoice dialogChoice = new DialogChoice();
            dialogChoice.init(text, logic);
            choices.add(dialogChoice);
        }
        return choices;
    }

    /**
     * One choice per level name, each with LEVEL logic; levels exists only when the config had an
     * opening section.
     */
    public List<DialogChoice> getLevelChoices() {
        List<DialogChoice> choices = new ArrayList<>();
        for (String l : levels) {
            DialogChoice dialogChoice = new DialogChoice();
            dialogChoice.init(l, LEVEL);
            choices.add(dialogChoice);
        }
        return choices;
    }

    public DialogLine createLevelIntroDialog() {
        DialogLine dialogLine = new DialogLine();
        String levelIntro = opening.optString("level_intro");
        dialogLine.initAiText(levelIntro);
        return dialogLine;
    }
    public DialogLine createQuizIntroDialog() {
        DialogLine dialogLine = new DialogLine();
        String quizIntro = opening.optString("quiz_choose_intro");
        dialogLine.initAiText(quizIntro);
        return dialogLine;
    }

    /**
     * Finds the level's position in levels and lists its quiz ids, turning "|T" into "T" so "q2|T"
     * becomes "q2T", the form hasTrailingT checks. An unknown level yields no choices; quiz_list
     * needs an entry at every level index.
     */
    public List<DialogChoice> getQuizChoices(String level) {
        List<DialogChoice> choices = new ArrayList<>();
        int index = levels.indexOf(level);
        if (index != -1) {
            List<String> relatedQuiz = quizList.get(index);
            for (String q : relatedQuiz) {
                q = q.replace("|T", "T");
                DialogChoice dialogChoice = new DialogChoice();
                dialogChoice.init(q, LEVEL_QUIZ);
                choices.add(dialogChoice);
            }
        }
        return choices;
    }

    /**
     * A grade at or above point_eval_bad earns eval_good_bonus, and a lower one earns
     * eval_bad_bonus; with a threshold of 60, grade 75 gets the good bonus and 59 the bad one.
     * Missing keys read as 0, and then every non-negative grade gets the good bonus.
     */
    public int getEvalBonus(int grade) {
        JSONObject rule = loop.optJSONObject("rule");
        int bad = rule.optInt("point_eval_bad");
        int smallBonus = rule.optInt("eval_bad_bonus");
        int largeBonus = rule.optInt("eval_good_bonus");
        if (grade >= bad) {
            return largeBonus;
        } else {
            return smallBonus;
        }
    }

    public int getGoldLimit() {
        return loop.optJSONObject("rule").optInt("gold_limit");
    }

    /**
     * The quiz title is inserted last, so placeholders inside the title stay as they are; index 2
     * of 5 turns "{quiz_index}/{quiz_size}" into "2/5".
     */
    public String formatQuizText(String quizTitle, int quizIndex, int quizSize) {
        return loop.optString("quiz_text")
                .replace("{quiz_index}", String.valueOf(quizIndex))
                .replace("{quiz_size}", String.valueOf(quizSize))
                .replace("{quiz_text}", quizTitle);
    }

    public String getServerStatCheck() {
        return serverStatCheck;
    }


    public String getDisplayTitle() {
        if (AppUtils.isBlank(title)) {
            return "翻译游戏"; // 默认标题
        }
        return title;
    }

    /**
     * Each section must be present and carry the expected mode, so a missing section counts as a
     * mismatch, and a config built from an empty object always needs an update.
     */
    public boolean needsUpdate() {
        if (leastVersionCode > AppPreferences.getAppVersionCode()) {
            return true;
        }
        boolean levelSetModeOk = opening != null && "level_set".equals(opening.optString("mode"));
        boolean loopModeOk = loop != null && "translate_quiz".equals(loop.optString("loop_mode"));
        boolean loopGoldModeOk = end != null && "summarize".equals(end.optString("mode"));
        return !levelSetModeOk || !loopModeOk || !loopGoldModeOk;
    }
}
