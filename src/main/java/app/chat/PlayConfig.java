/*
 * Reads a JSON game script with three sections (opening, loop and end) and turns them into chat
 * text and choice lists for a level-then-quiz translation game. The constructor parses the
 * top-level fields and, from opening, the level names plus a parallel list of quiz keys per level.
 * The other methods read the stored JSONObjects again on every call. Flow runs through opening
 * (level intro, level choices, quiz choices), then loop (quiz prompt, follow-up choices, scoring
 * rules), then end (summary text and choices). The needsUpdate checks compare the script's section
 * modes and minimum version with the running app.
 */
package app.chat;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayConfig {
    /**
     * Logic keys carried in Choice.logic: LEVEL and LEVEL_QUIZ are set by this class, while EVAL
     * and GUIDE are matched when loop choices are read.
     */
    static public final String LEVEL = "level";
    static public final String LEVEL_QUIZ = "level_quiz";
    static public final String EVAL = "eval";
    static public final String GUIDE = "guide";
    static public final String HINT = "hint";
    static public final String SKIP = "skip";
    static public final String COMMENT = "comment";
    static public final String AFTER_QUIZ_CHOICE = "after_quiz_choice";
    static public final String AFTER_HINT_CHOICE = "after_hint_choice";
    static public final String AFTER_GUIDE_CHOICE = "after_guide_choice";
    static public final String AFTER_EVAL_CHOICE = "after_eval_choice";
    static public final String CHANGE_QUIZ = "change_quiz";
    static public final String RESTART_QUIZ = "restart_quiz";
    static public final String TRANSLATE_GAME = "translate_game";
    static public final String DICTIONARY = "dictionary";
    static public final String AI_DIALOG = "ai_dialog";
    /**
     * Raw section objects kept for the getters; each is null when its key is missing, and any
     * getter that reads a section needs it present.
     */
    public JSONObject opening;
    public JSONObject loop;
    public JSONObject end;
    public String playMode;
    public String serverStatCheck;
    public int leastVersionCode;
    public String title;
    public String urlBase;

    /**
     * levels and quizList are parallel, so quizList.get(i) holds the quiz keys for levels.get(i).
     */
    public List<String> levels;
    public List<List<String>> quizList;

    /**
     * A null or empty config returns at once, leaving every field null or zero, including levels
     * and quizList.
     */
    public PlayConfig(JSONObject config) {
        if (config == null || config.length() <= 0)
            return;

        playMode = config.optString("play_mode", "");
        serverStatCheck = config.optString("server_stat_check", "");
        leastVersionCode = config.optInt("least_version_code", 0);

        title = config.optString("title", "");

        opening = config.optJSONObject("opening");
        loop = config.optJSONObject("loop");
        end = config.optJSONObject("end");
        if (opening != null) {
            urlBase = opening.optString("url_base", "");
            // A JSONException from any element stops both loops; entries already added stay, and
            // if it happens while reading levels, quizList stays null.
            try {
                levels = new ArrayList<>();
                JSONArray levelsArray = opening.optJSONArray("levels");
                if (levelsArray != null && levelsArray.length() > 0) {
                    for (int i = 0; i < levelsArray.length(); i++) {
                        String nameKey = levelsArray.getString(i);
                        levels.add(nameKey);
                    }
                }

                quizList = new ArrayList<>();
                JSONArray quizArray = opening.optJSONArray("quiz_list");
                if (quizArray != null && quizArray.length() > 0) {
                    for (int i = 0; i < quizArray.length(); i++) {
                        // Each quiz_list element must itself be an array, and its strings become
                        // one level's quiz keys in order.
                        JSONArray hSplitArray = quizArray.getJSONArray(i);
                        List<String> hSplitList = new ArrayList<>();
                        for (int j = 0; j < hSplitArray.length(); j++) {
                            String quizTextKey = hSplitArray.getString(j);
                            hSplitList.add(quizTextKey);
                        }
                        quizList.add(hSplitList);
                    }
                }

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }


    /**
     * Drops a trailing T from a translate key before appending it to urlBase, so "12T" and "12"
     * map to the same URL; with urlBase "a/", "12T" gives "a/12".
     */
    public String buildUrl(String playBase) {
        String base;
        if (isTranslateKey(playBase)) {
            base = playBase.substring(0, playBase.length() - 1);
        } else
            base = playBase;
        String url = String.format("%s%s", urlBase, base);
        return url;
    }

    /**
     * A key counts as a translate key when it ends with an uppercase T; null never does.
     */
    public boolean isTranslateKey(String key) {
        return key != null && key.endsWith("T");
    }

    public ChatMessage getLoopBeginText() {
        ChatMessage message = new ChatMessage();
        message.setAiText(loop.optString("loop_begin_text", ""));
        return message;
    }

    /**
     * Builds the choices stored as an array under choiceKey in loop, which must exist. For a
     * translate quiz key, a GUIDE choice's text is swapped for loop's teacher_guide_text.
     */
    public List<Choice> getLoopChoices(String choiceKey, String quizKey) {
        List<Choice> choices = new ArrayList<>();
        JSONArray array = loop.optJSONArray(choiceKey);
        for (int i = 0; i < array.length(); i++) {
            JSONObject choiceObject = array.optJSONObject(i);
            String choiceText = choiceObject.optString("text", "");
            String logic = choiceObject.optString("logic", "");
            if (GUIDE.equals(logic) && isTranslateKey(quizKey)) {
                choiceText = loop.optString("teacher_guide_text", "");
            }
            // eval choices are served by getLoopEvalText
            if (EVAL.equals(logic))
                continue;
            Choice choice = new Choice();
            choice.setTextAndLogic(choiceText, logic);
            choices.add(choice);
        }
        return choices;
    }

    /**
     * Scans the same array as getLoopChoices and returns the text of the first EVAL entry, or ""
     * when there is none.
     */
    public String getLoopEvalText(String choiceKey) {
        String evalText = "";
        JSONArray array = loop.optJSONArray(choiceKey);
        for (int i = 0; i < array.length(); i++) {
            JSONObject choiceObject = array.optJSONObject(i);
            evalText = choiceObject.optString("text", "");
            String logic = choiceObject.optString("logic", "");
            if (EVAL.equals(logic))
                return evalText;
        }
        return "";
    }

    public String getEmptyQuizHint() {
        return opening.optString("empty_quiz_hint");
    }

    public ChatMessage getLevelIntro() {
        ChatMessage message = new ChatMessage();
        String levelIntro = opening.optString("level_intro");
        message.setAiText(levelIntro);
        return message;
    }

    /**
     * One LEVEL choice per parsed level name, in script order, with the name as the text; needs
     * levels parsed by the constructor.
     */
    public List<Choice> getLevelChoices() {
        List<Choice> levelChoices = new ArrayList<>();
        for (String levelName : levels) {
            Choice choice = new Choice();
            choice.setTextAndLogic(levelName, LEVEL);
            levelChoices.add(choice);
        }
        return levelChoices;
    }


    public ChatMessage getQuizChooseIntro() {
        ChatMessage message = new ChatMessage();
        message.setAiText(opening.optString("quiz_choose_intro"));
        return message;
    }

    /**
     * Finds the level's position by exact name and returns its quizzes as LEVEL_QUIZ choices; an
     * unknown name gives an empty list. Each key has "|T" rewritten to "T", so "abc|T" shows as
     * "abcT", which isTranslateKey then recognises.
     */
    public List<Choice> getQuizChoices(String nameKey) {
        List<Choice> quizChoices = new ArrayList<>();
        int index = levels.indexOf(nameKey);
        if (index == -1)
            return quizChoices;
        List<String> quizTextKeyList = quizList.get(index);
        for (String quizTextKey : quizTextKeyList) {
            String quizText = quizTextKey;
            quizText = quizText.replace("|T", "T");
            Choice choice = new Choice();
            choice.setTextAndLogic(quizText, LEVEL_QUIZ);
            quizChoices.add(choice);
        }
        return quizChoices;
    }

    /**
     * Fills loop's quiz_text template: "{quiz_index}/{quiz_size}: {quiz_text}" with 2, 5 and "cat"
     * gives "2/5: cat". String.replace swaps every occurrence and leaves absent placeholders
     * alone.
     */
    public String buildQuizText(String quizText, int index, int size) {
        String quizTextBuilt = loop.optString("quiz_text");
        quizTextBuilt = quizTextBuilt.replace("{quiz_index}", String.valueOf(index));
        quizTextBuilt = quizTextBuilt.replace("{quiz_size}", String.valueOf(size));
        quizTextBuilt = quizTextBuilt.replace("{quiz_text}", quizText);
        return quizTextBuilt;
    }


    /**
     * True when the app is older than least_version_code, or when any section is missing or has a
     * mode other than level_set, translate_quiz and summarize respectively. A config whose
     * constructor returned early therefore always needs an update.
     */
    public boolean needsUpdate() {
        boolean versionTooLow = leastVersionCode > AppPreferences.getAppVersionCode();
        boolean openingOk = opening != null && "level_set".equals(opening.optString("mode", ""));
        boolean loopOk = loop != null && "translate_quiz".equals(loop.optString("loop_mode", ""));
        boolean endOk = end != null && "summarize".equals(end.optString("mode", ""));
        return versionTooLow || !(openingOk && loopOk && endOk);
    }

    /**
     * Same check for quest scripts: opening is not required, and end must use summarize_for_quest.
     */
    public boolean needsUpdateForQuest() {
        boolean versionTooLow = leastVersionCode > AppPreferences.getAppVersionCode();
        boolean loopOk = loop != null && "translate_quiz".equals(loop.optString("loop_mode", ""));
        boolean endOk = end != null && "summarize_for_quest".equals(end.optString("mode", ""));
        return versionTooLow || !(loopOk && endOk);
    }

    /**
     * Fills the end template. Only in summarize_for_quest mode is {result} replaced, with a fixed
     * Chinese sentence holding the question count, the right count and a pass or fail word from
     * isQuestPassed; in other modes a {result} placeholder stays as written. {total} is the point
     * balance read from SyncManagerHolder at call time.
     */
    public String buildEndText(int gainPoints, int lossPoints, int loopCount, int rightCount) {
        String endText = end.optString("text");
        String endMode = getEndMode();
        if (endMode.equals("summarize_for_quest")) {
            boolean passed = isQuestPassed(loopCount, rightCount);
            String text = String.format("总共%s题，答对%s题，任务%s", loopCount, rightCount, passed ? "成功" : "失败");
            endText = endText.replace("{result}", text);
        }
        endText = endText.replace("{gain}", String.valueOf(gainPoints));
        endText = endText.replace("{loss}", String.valueOf(lossPoints));
        endText = endText.replace("{total}", String.valueOf(SyncManagerHolder.getInstance().getCurrentPoint()));
        return endText;
    }

    private String getEndMode() {
        String endMode = end.optString("mode");
        return endMode;
    }

    /**
     * Passes when rightCount/loopCount reaches percent_for_pass, compared in integers to avoid
     * division: with 10 questions and 60 percent, 6 right gives 600 >= 600 and passes, while 5
     * right fails. With loopCount 0, any non-negative rightCount passes; other end modes never
     * pass.
     */
    public boolean isQuestPassed(int loopCount, int rightCount) {
        String endMode = getEndMode();
        if (endMode.equals("summarize_for_quest")) {
            int percentForPass = end.optInt("percent_for_pass");
            if (rightCount * 100 >= loopCount * percentForPass)
                return true;
        }
        return false;
    }

    /**
     * Copies end's after_summarize_choice array as it stands, with no filtering; the array must
     * exist.
     */
    public List<Choice> getSummarizeChoices() {
        List<Choice> choices = new ArrayList<>();
        JSONArray array = end.optJSONArray("after_summarize_choice");
        for (int i = 0; i < array.length(); i++) {
            JSONObject choiceObject = array.optJSONObject(i);
            String choiceText = choiceObject.optString("text");
            String key = choiceObject.optString("logic");
            Choice choice = new Choice();
            choice.setTextAndLogic(choiceText, key);
            choices.add(choice);
        }
        return choices;
    }

    /**
     * gold_limit, guide_bonus and the eval values all come from loop's rule object, which is
     * looked up again on each call; a missing number reads as 0.
     */
    public int getGoldLimit() {
        JSONObject ruleObject = loop.optJSONObject("rule");
        return ruleObject.optInt("gold_limit");
    }

    public int getGuideBonus() {
        JSONObject ruleObject = loop.optJSONObject("rule");
        return ruleObject.optInt("guide_bonus");
    }

    /**
     * A score at or above point_eval_bad earns eval_good_bonus, and a lower one earns
     * eval_bad_bonus; with point_eval_bad 60, a score of 60 gets the good bonus and 59 the bad
     * one.
     */
    public int getEvalScoreBonus(int points) {
        int bonus;
        JSONObject ruleObject = loop.optJSONObject("rule");
        int evalBadScore = ruleObject.optInt("point_eval_bad");
        int evalBadBonus = ruleObject.optInt("eval_bad_bonus");
        int evalGoodBonus = ruleObject.optInt("eval_good_bonus");
        if (points >= evalBadScore) {
            bonus = evalGoodBonus;
        } else {
            bonus = evalBadBonus;
        }
        return bonus;
    }

    public String getServerStatCheck() {
        return serverStatCheck;
    }


    /**
     * A blank title falls back to fixed Chinese default text.
     */
    public String getTitle() {
        if (AppUtils.isBlank(title))
            return "翻译游戏";
        return title;
    }
}
