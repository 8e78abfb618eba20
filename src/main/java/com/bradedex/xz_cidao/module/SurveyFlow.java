/*
 * Loads a survey from a raw JSON resource and answers queries about one current question and its
 * options. loadSurvey maps a survey id to a resource, checks the embedded survey_id, records
 * start_id and parses every question and its selection list into SurveyQuestion and SurveyOption
 * objects. Callers then set a current index and query options by position: text, action type,
 * target page, book name, quest id or next question id, each read from the option's config object.
 * The shared state is the parsed list, the start id and the current index.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFlow {
    public static final int NEW_USER_SURVEY_ID = 6000;

    /**
     * Both stay at 1 until loadSurvey or setCurrentIndex changes them.
     */
    private int startId = 1;
    private int currentIndex = 1;

    //动作类型
    public static final int ACTION_NONE = 0;
    public static final int ACTION_NEXT = 1;
    public static final int ACTION_OPEN = 2;

    //目的地
    public static final int TARGET_MAIN = 1;
    /**
     * The TARGET values are what getTargetPage returns for known page names, and 0 means no match.
     */
    public static final int TARGET_MISSION_CENTER = 2;
    public static final int TARGET_CHOOSE_BOOK = 3;
    public static final int TARGET_COLLECT_INFOS = 4;
    
    /**
     * This is null until a load reaches parseQuestions. While it is null, getQuestionCount reports
     * 0 and question lookups return null.
     */
    private ArrayList<SurveyQuestion> questions;

    /**
     * The list is replaced before parsing starts. A JSONException from a missing key therefore
     * leaves only the questions parsed so far, and loadSurvey then returns false.
     */
    private void parseQuestions(JSONObject result) throws JSONException {
        questions = new ArrayList<SurveyQuestion>();
        JSONArray question_list = result.getJSONArray("question_list");
        for(int i = 0;i<question_list.length();i++){
            JSONObject question_json = question_list.getJSONObject(i);
            SurveyQuestion question = new SurveyQuestion();
            question.id = question_json.getInt("question_id");
            question.text = question_json.getString("question");
            question.selections = new ArrayList<SurveyOption>();
            JSONArray quest_list = question_json.getJSONArray("selection_list");
            for(int j = 0;j<quest_list.length();j++){
                JSONObject quest_json = quest_list.getJSONObject(j);
                SurveyOption quest = new SurveyOption();
                quest.text =  quest_json.getString("selection");
                quest.actionType =  quest_json.getString("action_type");
                // config holds the per-option parameters that are read later by key:
                // next_question_id, what, book_name and quest_id.
                quest.config =  quest_json.getJSONObject("config");
                question.selections.add(quest);
            }
            questions.add(question);
        }
    };

    public String getQuestionText() {
        String text = "";

        if (getCurrentQuestion() != null) {
            text = getCurrentQuestion().text;
        }

        return text;
    }

 
    /**
     * Precondition: currentIndex must be a valid position in the list, because getCurrentQuestion
     * returns null otherwise.
     */
    public ArrayList<SurveyOption> getSelections() {
        return getCurrentQuestion().selections;
    }

    public int getStartId(){
        return startId;
    }

    /**
     * Returns 0 when the option's config lacks an integer next_question_id; the exception is only
     * printed.
     */
    public int getNextQuestionId(int index) {
        int next_question_id = 0;

        try {
            next_question_id = getSelection(index).config.getInt("next_question_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return next_question_id;
    }

    
    protected SurveyQuestion getCurrentQuestion() {
        return getQuestion(currentIndex);
    }

    /**
     * index is a position in the parsed list, not a question_id value from the JSON.
     */
    protected SurveyQuestion getQuestion(int index) {
        if (isValidIndex(questions,index)) {
            return questions.get(index);
        } else return null;
    }

    public int getQuestionCount() {
        if (questions != null) {
            return questions.size();
        } else return 0;
    }

    protected SurveyOption getSelection(int optionIndex) {
        if (isValidIndex(getSelections(),optionIndex)) {
            return getSelections().get(optionIndex);
        } else return null;
    }

    /**
     * "next" maps to ACTION_NEXT and "open" to ACTION_OPEN. Any other string, including null,
     * gives ACTION_NONE.
     */
    public int getActionType(int optionIndex) {
        String action = getSelection(optionIndex).actionType;
        int action_int = 0;

        if ("next".equals(action)) {
            action_int = ACTION_NEXT;
        } else if ("open".equals(action)) {
            action_int = ACTION_OPEN;
        }

        return action_int;
    }

    public String getBookName(int optionIndex) {
        String book_name = "";
        try {
            book_name = getSelection(optionIndex).config.getString("book_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return book_name;
    }

    public String getSelectionText(int optionIndex) {
        String text ="";

        if (getSelection(optionIndex) != null) {
            text = getSelection(optionIndex).text;
        }

        return text;
    }

    /**
     * The page name comes from the config key "what", so "mission_center" gives 2. A missing key
     * yields "" and therefore 0, as does any unlisted name.
     */
    public int getTargetPage(int optionIndex) {
        int result = 0;
        String page = getPageName(optionIndex);

        if ("main".equals(page)) {
            result = TARGET_MAIN;
        } else if ("mission_center".equals(page)) {
            result = TARGET_MISSION_CENTER;
        } else if ("choose_book".equals(page)) {
            result = 3;
        } else if ("collect_infos".equals(page)) {
            result = 4;
        }

        return result;
    }

    protected String getPageName(int optionIndex) {
        String pageName = "";

        try {
            pageName  = getSelection(optionIndex).config.getString("what");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pageName;
    }

    public int getQuestId(int optionIndex) {
        int quest_id= 0;

        try {
            quest_id  = getSelection(optionIndex).config.getInt("quest_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return quest_id;
    }

    /**
     * Only NEW_USER_SURVEY_ID has a resource; every other id returns 0.
     */
    public int getSurveyRawRes(int survey_id) {
        int raw_res = 0;

        switch (survey_id) {
            case NEW_USER_SURVEY_ID:
                raw_res = R.raw.v1_new_user_survey;
                break;
            default:break;
        }

        return raw_res;
    }

    /**
     * This is an inner, non-static class, so each instance belongs to the SurveyFlow that parsed
     * it.
     */
    public class SurveyQuestion {
        public int id;
        public String text;
        public ArrayList<SurveyOption> selections;
    }

    public class SurveyOption {
        public String text;
        public String actionType;
        public JSONObject config;
    }

    /**
     * Accepts 0 through size minus 1, and a null list is never valid.
     */
    protected boolean isValidIndex(List list, int index) {
        if (list == null) {
            return false;
        } else {
            return index < list.size() && index >= 0;
        }
    }
    
    /**
     * Returns true only when the resource parses and its survey_info.survey_id equals the
     * requested id. On a mismatch neither startId nor the question list changes, and any
     * JSONException yields false.
     */
    public boolean loadSurvey(int survey_id) {
        boolean result = false;
        int source_res = getSurveyRawRes(survey_id);
        String surveyString = AppUtils.readRawResource(source_res);
        
        try {
            JSONObject json = new JSONObject(surveyString);
            JSONObject survey_info = json.getJSONObject("survey_info");
            
            if (survey_info.getInt("survey_id") != survey_id) {
                result = false;
            } else {
                startId = survey_info.getInt("start_id");

                parseQuestions(json);

                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The value is stored as given and used as a list position by getCurrentQuestion; it is never
     * matched against question ids.
     */
    public void setCurrentIndex(int question_id) {
        currentIndex = question_id;
    }
}
