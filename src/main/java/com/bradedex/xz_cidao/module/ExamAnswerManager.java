/*
 * Keeps the state of one exam for the whole app in a single shared instance: the question pages
 * parsed from a paper's JSON, the user's answer sheets per page, timed sections, optional grade
 * groups, and the resulting score and status. load resets everything and parses the paper and its
 * optional page_config. It then hands queued answer strings to each page in page order, and
 * finally restores saved answer sheets and per-question scores. grade walks the pages, or the
 * grade groups when they are configured, through gradeItem, which tallies correctCount and
 * wrongCount for the caller to turn into a score. toJson writes status, score and sheets under the
 * same keys restoreUserAnswers reads, and saveAnswers and loadAnswers keep that text in a cache
 * file named from the paper key and the user tag.
 */
package com.bradedex.xz_cidao.module;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.SimilarityMatcher;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamAnswerManager {

    /**
     * Holds the same text as STATUS_CODE_1, so comparisons against either behave alike.
     */
    public static final String DEFAULT_STATUS_CODE = "1";

    /**
     * Values of status, next to the literals graded and submitted that grade and load assign;
     * getPageStatus falls back to STAT_ANSWERING for a page that has no sheet.
     */
    public static final String STAT_GRADING = "grading";
    public static final String STAT_ANSWERING = "answering";

    /**
     * Codes of answerStat as read from user_answer_stat in load; codes 2 and 3 make load mark the
     * whole exam submitted.
     */
    public static final String STATUS_CODE_1 = "1";
    public static final String STATUS_CODE_2 = "2";
    public static final String STATUS_CODE_3 = "3";

    /**
     * One timed part of the exam, built by parsePageConfig from one page_config group entry.
     * startTime and restStartTime stay 0 there, and the end-time getters simply add the durations
     * to whatever the caller stores in them.
     */
    public static class ExamSection {
        public long startTime;
        public long restStartTime;
        public int index;
        public String title;
        public int answerMinutes;
        public int restMinutes;
        public List<Integer> pageIds;

        public long getAnswerEndTime() {
            // Converts minutes to milliseconds: with answerMinutes 45 the end is startTime plus
            // 2,700,000 ms.
            return startTime + answerMinutes *60000;
        }

        public long getRestEndTime() {
            // Same conversion for the break after this section, counted from restStartTime instead
            // of startTime.
            return restStartTime + restMinutes *60000;
        }

        public int getFirstPageId() {
            // -1 marks a section without page ids; getLastPageId uses the same sentinel.
            return pageIds != null && pageIds.size() > 0 ? pageIds.get(0): -1;
        }

        public int getLastPageId() {
            return pageIds != null && pageIds.size() > 0 ? pageIds.get(pageIds.size()-1): -1;
        }

    }

    /**
     * Parsed from page_config.grade. The exam passes only when every group passes and the summed
     * group values also reach passScore (see isPassed).
     */
    public class GradeConfig {
        public int passScore;
        public List<GradeGroup> groups;
    }

    /**
     * score is the weight this group contributes when all of its items are correct; pageIds name
     * the question pages it covers.
     */
    public class GradeGroup {
        public String title;
        public int score;
        public int passScore;
        public List<Integer> pageIds;

    }

    /**
     * Outcome of gradeGroup: earnedScore correct items out of totalScore countable items across
     * the group's pages.
     */
    public class GradeGroupResult {
        public GradeGroup group;
        public int earnedScore;
        public int totalScore;

        public float getScoreValue() {
            // Scales the correct fraction by the group's weight: with score 60, earnedScore 15 and
            // totalScore 20 the value is 60 × 15 / 20 = 45.0. The 1.0f turns the int product into
            // a float before the division.
            return group.score * earnedScore * 1.0f / totalScore;
        }

        public int getRoundedScore() {
            // Same formula rounded half up, so 44.5 becomes 45; grade adds the unrounded value to
            // score, not this one.
            return Math.round(group.score * earnedScore * 1.0f / totalScore);
        }

        public boolean isPassed() {
            // Compares the unrounded value, so 39.9 fails a passScore of 40 even though
            // getRoundedScore shows 40.
            return getScoreValue() >= group.passScore;
        }
    }

    /**
     * Created lazily by getInstance; the constructor is private.
     */
    private static ExamAnswerManager instance;
    /**
     * Exam-wide state: answering, graded or submitted, or any non-empty text passed to setStatus
     * or found in saved answers.
     */
    private String status = STAT_ANSWERING;
    /**
     * Raw user_answer_stat code from the server payload, compared against STATUS_CODE_1 to
     * STATUS_CODE_3; empty after reset.
     */
    private String answerStat;

    /**
     * Forms the answer cache file name together with the user tag; reset keeps it.
     */
    private String paperKey;
    private String examId;
    /**
     * Question pages keyed by the value each Questionnaire returns from getScore, which load sets
     * to the page's position in the question_page array just before inserting it.
     */
    private Map<Integer, Questionnaire> questionPages = new HashMap<>();
    /**
     * Answer sheets keyed by AnswerSheet.pageIndex, so a sheet pairs with the question page under
     * the same key; a page may have no sheet at all.
     */
    private Map<Integer, AnswerSheet> userAnswerPages = new HashMap<>();
    /**
     * Resource root computed in load and handed to every Questionnaire built there.
     */
    private String baseUrl;
    /**
     * Either the grade point restored from saved data or the result of grade: a count of correct
     * items without grade groups, or a sum of weighted group values with them.
     */
    private float score = 0;

    /**
     * Scratch tallies filled by gradeItem; gradePage and applyGrading zero them before each page,
     * so they only ever describe the last page graded.
     */
    private int correctCount = 0;
    private int wrongCount = 0;
    private int minVersionCode = 0;
    /**
     * Answer strings queued by load and consumed from the front by fillPendingAnswers, one page
     * after another.
     */
    private List<String> pendingFirstAnswers = new ArrayList<>();
    private List<String> pendingSecondAnswers = new ArrayList<>();

    private boolean pagesEnabled = true;
    /**
     * Sum of the answer minutes of all sections plus the rest minutes of every section except the
     * last.
     */
    private int totalMinutes = 0;
    private List<ExamSection> sections = new ArrayList<>();
    private List<GradeGroupResult> gradeGroupResults = new ArrayList<>();
    /**
     * Index passed to load; it appears in the photo review text.
     */
    private int position;

    private GradeConfig gradeConfig;

    /**
     * Private so that getInstance hands out the only instance.
     */
    private ExamAnswerManager() {

    }

    /**
     * Created on the first call, without locking; every caller then shares the same exam state, so
     * a load or reset from one screen changes what all others see.
     */
    public static ExamAnswerManager getInstance() {
        if (instance == null)
            instance = new ExamAnswerManager();
        return instance;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Status of one page's answer sheet; a page without a sheet reports answering.
     */
    public String getPageStatus(int pageIndex) {
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);
        return answerPage != null ? answerPage.getAnswerStat() : STAT_ANSWERING;
    }


    /**
     * Builds a JSON array of strings, each string a serialized object for one answer on a
     * photo_review page that has images, and returns null when there are none. Only pages that
     * have a sheet are visited, in HashMap key order. Example: position 3, page 0 and question
     * index 2 give text PhotoReview-3-1-3 and quiz_key 0-2, the page-question form that
     * applyJsonScores splits.
     */
    @SuppressLint("DefaultLocale")
    public String buildPhotoReviews() {
        JSONArray photoReviewJson = new JSONArray();
        if (userAnswerPages != null && !userAnswerPages.isEmpty()) {
            for (Integer pageIndex : userAnswerPages.keySet()) {
                Questionnaire questionnaire = questionPages.get(pageIndex);
                if (!"photo_review".equals(questionnaire.getType()))
                    continue;
                AnswerSheet answerPage = userAnswerPages.get(pageIndex);
                for (Integer questionIndex : answerPage.answers.keySet()) {
                    Question.PhotoQuestion answer = (Question.PhotoQuestion) answerPage.answers.get(questionIndex);

                    if (answer.getImagePaths() != null && answer.getImagePaths().size() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Page and question are shown 1-based in the text, while quiz_key
                            // below keeps them 0-based.
                            jsonObject.put("text", String.format("PhotoReview-%d-%d-%d", getPosition(), questionnaire.getScore()+1, answer.getQuestionIdx() + 1));
                            jsonObject.put("photo_review_image_urls", new JSONArray(answer.getImagePaths()));
                            jsonObject.put("quiz_key", String.format("%d-%d", questionnaire.getScore(), answer.getQuestionIdx()));
                            if (!TextUtils.isEmpty(jsonObject.toString()))
                                photoReviewJson.put(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (photoReviewJson.length() > 0)
            return photoReviewJson.toString();
        return null;
    }

    /**
     * Counts answerable items the way gradeItem scores them: one per choice question, one per
     * correct answer of a blank question, and one per other question on a photo_review or
     * record_speak page; any other question adds nothing. Example: a page with two choice
     * questions and one blank question with three correct answers counts 5. Returns 0 when no
     * pages are loaded.
     */
    public int countQuestions() {
        if (questionPages != null && !questionPages.isEmpty()) {
            int count = 0;
            for (Integer pageIndex : questionPages.keySet()) {
                Questionnaire questionPage = getPage(pageIndex);
                if (questionPage == null)
                    continue;
                for (int i = 0; i < questionPage.getQuestionCount(); ++i) {
                    Question2 question = questionPage.getQuestion(i);
                    if (question == null)
                        continue;
                    if (question instanceof Question2.ChoiceQuestion) {
                        count++;

                    } else if (question instanceof Question2.BlankQuestion) {
                        Question2.BlankQuestion blankQuestion = (Question2.BlankQuestion) question;
                        count += blankQuestion.getCorrectAnswers().size();
                    } else if (getSpecialQuizTypes().contains(questionPage.getType())) {
                        count++;
                    }
                }
            }
            return count;
        }
        return 0;
    }

    public float getScore() {
        return score;
    }

    /**
     * Rounds half up, so a summed group value of 72.5 reports 73.
     */
    public int getRoundedScore() {
        return Math.round(score);
    }

    /**
     * Recomputes score from zero. With grade groups the weighted group values are summed;
     * otherwise each page's correct-item count is added, so page 0 with 3 right choices plus page
     * 1 with 2 of 3 blanks right gives 5. A submitted exam keeps its status and any other becomes
     * graded, but without groups and with no pages the method returns before status is touched.
     */
    public void grade() {
        score = 0;
        if (hasGradeGroups()) {
            gradeGroups();
        } else {
            if (questionPages == null || questionPages.isEmpty())
                return;

            for (Integer pageIndex : questionPages.keySet()) {
                gradePage(pageIndex);
            }
        }

        if (!"submitted".equals(status)) {
            status = "graded";
        }
    }

    /**
     * Rebuilds gradeGroupResults in config order; groups without page ids yield no result and add
     * nothing to score.
     */
    private void gradeGroups() {
        gradeGroupResults.clear();
        for (GradeGroup group: gradeConfig.groups) {
            GradeGroupResult result = gradeGroup(group);
            if (result != null) {
                score += result.getScoreValue();
                gradeGroupResults.add(result);
            }
        }
    }

    /**
     * Grades only a page that has both questions and a sheet, then marks the sheet graded. Answers
     * are looked up by question.getIndex(), not by loop position. The page's correct count is
     * added to score without resetting it, which is why grade zeroes score before looping.
     */
    public void gradePage(int pageIndex) {
        Questionnaire questionnaire = getPage(pageIndex);
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);
        if (questionnaire != null && answerPage != null) {
            correctCount = 0;
            wrongCount = 0;

            for (int i = 0; i < questionnaire.getQuestionCount(); i++) {
                Question2 question = questionnaire.getQuestion(i);
                gradeItem(question, answerPage.getAnswer(question.getIndex()), questionnaire);
            }
            score += (float) correctCount;
            answerPage.setAnswerStat("graded");
        }
    }

    /**
     * True when nothing is loaded; otherwise stops at the first page that isPageComplete rejects,
     * including any page still lacking a sheet.
     */
    public boolean isAllAnswered() {

        if (questionPages == null || questionPages.isEmpty())
            return true;

        for (Integer pageIndex : questionPages.keySet()) {
            if (!isPageComplete(pageIndex))
                return false;
        }

        return true;
    }

    public boolean hasUserAnswers() {
        return userAnswerPages != null && !userAnswerPages.isEmpty();
    }

    public boolean isSubmitted() {
        return "submitted".equals(status);
    }

    /**
     * answerStat comes from load or setAnswerStat and is empty after reset or clearAnswers.
     */
    public boolean isAnswerStatOne() {
        return STATUS_CODE_1.equals(answerStat);
    }
    public boolean isAnswerStatThree() {
        return STATUS_CODE_3.equals(answerStat);
    }

    public boolean isPagesEnabled() {
        return pagesEnabled;
    }

    /**
     * Without grade groups every exam passes. Otherwise each group must reach its own passScore
     * and the summed score must reach the config's passScore. getGradeGroupResults grades on
     * demand when no results exist yet, which also rewrites score and may change status.
     */
    public boolean isPassed() {
        if (!hasGradeGroups())
            return true;
        for (GradeGroupResult result : getGradeGroupResults()) {
            if (!result.isPassed()) {
                return false;
            }
        }
        return score >= gradeConfig.passScore;
    }

    public boolean hasSections() {
        return sections != null && sections.size() > 0;
    }

    public boolean hasGradeGroups() {
        return gradeConfig != null && gradeConfig.groups != null && gradeConfig.groups.size() > 0;
    }

    /**
     * Replaces all state with a paper parsed from content. Returns 0 on success, -1 when the
     * paper's minimum_version_code is above the app's version code, and 1 on a JSONException;
     * after -1 or 1 the manager is left partly filled by this call. keepFirstQuestion gives each
     * input page one more string from firstAnswers.
     */
    public int load(int position, String content, List<String> firstAnswers, List<String> secondAnswers, String urlPrefix, boolean keepFirstQuestion) {

        // Resetting first keeps pending lists, pages, sheets and grade config of an earlier paper
        // from mixing into this one.
        reset();
        if (firstAnswers != null && !firstAnswers.isEmpty()) {
            pendingFirstAnswers.addAll(firstAnswers);
        }
        if (secondAnswers != null && !secondAnswers.isEmpty()) {
            pendingSecondAnswers.addAll(secondAnswers);
        }
        try {
            JSONObject json = new JSONObject(content);
            // content is either the paper itself, recognized by its question_page key, or a
            // wrapper whose question_page_data.question_page_content holds the paper as a JSON
            // string that must be parsed a second time.
            JSONObject examObj = json.has("question_page") ? json : new JSONObject(json.getJSONObject("question_page_data").optString("question_page_content"));

            minVersionCode = examObj.optInt("minimum_version_code");

            if (minVersionCode > AppPreferences.getAppVersionCode())
                return -1;

            // The local shadows the field. A base_url starting with http is used as it is;
            // otherwise urlPrefix is put in front, and an absent base_url leaves just urlPrefix.
            String  baseUrl = examObj.optString("base_url");
            if (baseUrl.startsWith("http")) {
                this.baseUrl = baseUrl;
            } else {
                 this.baseUrl = urlPrefix + baseUrl;
            }

            // Sections and gradeConfig come only from page_config; without it the exam has no
            // timetable and grade works page by page.
            sections.clear();
            if (examObj.has("page_config")) {
                parsePageConfig(examObj);
            }

            JSONArray pagesJson = examObj.getJSONArray("question_page");
            // Pages must be built in array order because fillPendingAnswers takes strings from the
            // front of the pending lists; each page's getScore is set to its array index before it
            // serves as the map key.
            for (int i = 0; i < pagesJson.length(); i++) {
                JSONObject pageObj = pagesJson.getJSONObject(i);
                Questionnaire questionnaire = new Questionnaire(this.baseUrl, pageObj);
                questionnaire.setScore(i);
                fillPendingAnswers(questionnaire, keepFirstQuestion);
                questionPages.put(questionnaire.getScore(), questionnaire);
            }

            // These fields come from the outer JSON, next to the paper, not from the paper object.
            answerStat = json.optString("user_answer_stat");
            if (STATUS_CODE_2.equals(answerStat) || STATUS_CODE_3.equals(answerStat)) {
                status = "submitted";
            }
            String gradePoint = json.optString("user_answer_grade_point");
            if (!TextUtils.isEmpty(gradePoint)) {
                score = Float.valueOf(gradePoint);
            }
            // user_answer is itself a JSON string in the toJson format; its sheets are read here
            // and then read again by restoreUserAnswers.
            String userAnswer = json.optString("user_answer");
            if (!TextUtils.isEmpty(userAnswer)) {
                JSONObject userAnswerJson = new JSONObject(userAnswer);
                if (userAnswerJson.has("user_answer_array")) {
                    JSONArray answersJson = userAnswerJson.getJSONArray("user_answer_array");
                    for (int i = 0; i < answersJson.length(); i++) {
                        JSONObject answerJson = answersJson.getJSONObject(i);
                        AnswerSheet answerPage = new AnswerSheet(answerJson);
                        userAnswerPages.put(answerPage.pageIndex, answerPage);
                    }
                }
            }

            if (!TextUtils.isEmpty(userAnswer)) {
                // restoreUserAnswers parses the same text again. It replaces the sheets just built
                // with fresh ones for the same pages and sets status and score from the inner
                // object, so its user_answer_stat, or answering when that key is absent, overrides
                // the submitted status chosen above.
                JSONObject quizIdList = restoreUserAnswers(userAnswer);
                if (quizIdList != null) {
                    // quiz_id_list maps page-question keys to per-question scores and relies on
                    // the pages built above.
                    applyJsonScores(quizIdList);
                }
            }

            // position is stored only after everything parsed, so a failed load leaves it at 0
            // from reset.
            this.position = position;

        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * Both parts of page_config are optional. In group, every entry needs title and page_id, and a
     * missing one throws JSONException, which makes load return 1; durations default to 0 minutes.
     * In grade, the pass scores, weights, titles and page ids are all required.
     */
    private void parsePageConfig(JSONObject examObj) throws JSONException {
        JSONObject config = examObj.getJSONObject("page_config");

        if (config.has("group")) {
            totalMinutes = 0;
            JSONArray jsonArray = config.getJSONArray("group");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ExamSection section = new ExamSection();
                section.index = i;
                section.title = jsonObject.getString("title");
                section.answerMinutes = jsonObject.optInt("answer_duration", 0);
                section.restMinutes = jsonObject.optInt("rest_duration", 0);

                JSONArray pageIds = jsonObject.getJSONArray("page_id");
                section.pageIds = new ArrayList<>();
                for (int j = 0; j < pageIds.length(); j++) {
                    section.pageIds.add(pageIds.getInt(j));
                }
                sections.add(section);
                // Rest after the last section is not counted as exam time: sections (40 min, rest
                // 10) and (50 min, rest 10) give 40 + 10 + 50 = 100.
                totalMinutes += section.answerMinutes;
                if (i < jsonArray.length() -1)
                    totalMinutes += section.restMinutes;

            }
        }

        if (config.has("grade")) {
            JSONObject grade = config.getJSONObject("grade");
            gradeConfig = new GradeConfig();
            gradeConfig.passScore = grade.getInt("pass_score");

            List<GradeGroup> groups = new ArrayList<>();
            JSONArray jsonArray = grade.getJSONArray("grade_group");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GradeGroup group = new GradeGroup();
                group.title = jsonObject.getString("title");
                group.score = jsonObject.getInt("score");
                group.passScore = jsonObject.getInt("pass_score");
                JSONArray pageIds = jsonObject.getJSONArray("page_id");
                group.pageIds = new ArrayList<>();
                for (int j = 0; j < pageIds.length(); j++) {
                    group.pageIds.add(pageIds.getInt(j));
                }
                groups.add(group);

            }
            gradeConfig.groups = groups;
        }
    }

    /**
     * Parses text in the toJson format. It sets status, to answering when the key is absent, sets
     * score when a grade point is present, and adds or replaces one sheet per user_answer_array
     * entry. Returns the quiz_id_list object, or null for empty text, a missing list or a
     * JSONException; fields already set before such an error stay changed.
     */
    public JSONObject restoreUserAnswers(String content) {
        //获取quiz_id_list
        if (TextUtils.isEmpty(content))
            return null;

        try {
            JSONObject jsonObject = new JSONObject(content);
            status = jsonObject.optString("user_answer_stat", STAT_ANSWERING);
            String gradePoint = jsonObject.optString("user_answer_grade_point");
            if (!TextUtils.isEmpty(gradePoint)) {
                score = Float.valueOf(gradePoint);
            }
            if (jsonObject.has("user_answer_array")) {
                JSONArray arrayJson = jsonObject.getJSONArray("user_answer_array");
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject pageJson = arrayJson.getJSONObject(i);
                    AnswerSheet answerPage = new AnswerSheet(pageJson);
                    userAnswerPages.put(answerPage.pageIndex, answerPage);
                }
            }

            return jsonObject.optJSONObject("quiz_id_list");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null answer means the sheet has nothing for the question, so it counts as unanswered.
     */
    public boolean isAnswered(Question question) {
        return question != null && question.isAnswered();
    }

    /**
     * Serializes status, score and every sheet under the keys restoreUserAnswers reads back; score
     * always has one decimal in US format, so 12 becomes 12.0. Sheets whose JSON is empty are left
     * out, and a JSONException yields empty text, which saveAnswers treats as a request to delete
     * the file.
     */
    public String toJson() {
        try {
            JSONObject result = new JSONObject();
            result.put("user_answer_stat", status);
            result.put("user_answer_grade_point", String.format(Locale.US, "%.1f", score));
            JSONArray answerJson = new JSONArray();
            if (userAnswerPages.size() > 0) {

                for (Integer pageIndex : userAnswerPages.keySet()) {
                    AnswerSheet answerPage = userAnswerPages.get(pageIndex);
                    JSONObject answerPageJson = answerPage.toJson();
                    if (answerPageJson.length() > 0)
                        answerJson.put(answerPageJson);
                }
            }
            result.put("user_answer_array", answerJson);

            return result.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Marks only that page's sheet; the exam-wide status stays as it is, and a page without a
     * sheet is left untouched.
     */
    public void markSubmitted(int page) {
        setPageStatus(page, "submitted");
    }

    /**
     * Clears everything tied to a loaded paper while keeping paperKey and examId; load calls it
     * first.
     */
    public void reset() {
        pendingFirstAnswers.clear();
        pendingSecondAnswers.clear();
        questionPages.clear();
        userAnswerPages.clear();


        status = STAT_ANSWERING;
        answerStat = "";
        score = 0;
        minVersionCode = 0;
        correctCount = 0;
        wrongCount = 0;
        position = 0;
        baseUrl = "";
        pagesEnabled = true;
        sections.clear();
        gradeGroupResults.clear();
        gradeConfig = null;
    }

    /**
     * Empty text is ignored, so status cannot be cleared through this setter.
     */
    public void setStatus(String status) {

        if (TextUtils.isEmpty(status))
            return;

        this.status = status;
    }

    /**
     * Applies the flag to the pages loaded now; pages created by a later load are not updated by
     * this call.
     */
    public void setPagesEnabled(boolean pagesEnabled) {
        this.pagesEnabled = pagesEnabled;
        for (Questionnaire questionnaire: questionPages.values()) {
            questionnaire.setEnabled(pagesEnabled);
        }
    }

    /**
     * Drops answers and grading results but keeps pages, sections, grade config and position, so
     * afterwards the loaded paper reads as unanswered.
     */
    public void clearAnswers() {
        userAnswerPages.clear();
        score = 0;
        gradeGroupResults.clear();
        correctCount = 0;
        wrongCount = 0;
        status = STAT_ANSWERING;
        answerStat = "";
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    /**
     * Overwrites the cache file named paperKey-userAnswer-userTag; empty content deletes the file
     * instead. setPaperKey must come first, otherwise the name starts with null. I/O errors are
     * only printed.
     */
    public void saveAnswers(String content) {
        String answerFileName = String.format("%s-userAnswer-%s",paperKey, AppPreferences.getUserTag());
        String userAnswerFile = AppUtils.getVcacheDir() + answerFileName;
        if (content.equals("")) {
            File file = new File(userAnswerFile);
            AppUtils.deleteFileIfExists(file);
        } else {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(userAnswerFile, false);
                out.write(content.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Starts an empty sheet for the page, replacing any earlier sheet under the same index
     * together with its answers.
     */
    public AnswerSheet createUserAnswerPage(int pageNo) {
        if (userAnswerPages == null)
            userAnswerPages = new HashMap<>();

        AnswerSheet answerPage = new AnswerSheet(pageNo);
        userAnswerPages.put(pageNo, answerPage);
        return answerPage;
    }


    public void setPaperKey(String paperKey) {
        this.paperKey = paperKey;
    }

    /**
     * Enables exactly the pages whose index lies in the inclusive range: 2 to 4 enables pages 2, 3
     * and 4 and disables the rest. pagesEnabled itself is not changed.
     */
    public void setPageRange(int start, int end) {
        for (Questionnaire questionnaire : questionPages.values()) {
            questionnaire.setEnabled(start <= questionnaire.getScore() && questionnaire.getScore() <= end);
        }
    }

    /**
     * Empty status is ignored, and so is a page that has no sheet.
     */
    public void setPageStatus(int pageIndex, String status) {
        if (TextUtils.isEmpty(status))
            return;

        AnswerSheet answerPage = getUserAnswerPage(pageIndex);
        if (answerPage != null) {
            answerPage.setAnswerStat(status);
        }
    }

    /**
     * Maps each page index, ascending, to the positions of its unanswered questions, leaving out
     * pages with nothing open. An empty map therefore means all answered, while null means no
     * pages are loaded. Example: page 0 fully answered and page 1 missing questions 0 and 2 gives
     * {1=[0, 2]}.
     */
    public TreeMap<Integer, List<Integer>> getPageIdsBySection() {
        if (questionPages != null && !questionPages.isEmpty()) {
            TreeMap<Integer, List<Integer>> ids = new TreeMap<>();
            List<Questionnaire> pages = new ArrayList<>(questionPages.values());
            Collections.sort(pages, new Comparator<Questionnaire>() {
                @Override
                public int compare(Questionnaire page1, Questionnaire page2) {
                    return page1.getScore() - page2.getScore();
                }
            });
            for (int i = 0; i < pages.size(); i++) {
                List<Integer> indices = getUnansweredIndices(pages.get(i).getScore());
                if (indices == null || indices.isEmpty())
                    continue;
                ids.put(pages.get(i).getScore(), indices);
            }
            return ids;
        }
        return null;
    }

    public void setAnswerStat(String answerStat) {
        this.answerStat = answerStat;
    }

    /**
     * Collects every page's resource URLs in HashMap order; duplicates across pages are kept.
     */
    public List<String> getAllPageTexts() {
        List<String> result = new ArrayList<>();
        for (Questionnaire page : questionPages.values()) {
            result.addAll(page.getResourceUrls());
        }
        return result;
    }

    /**
     * Gives each page its share of the queued strings: recordCount strings from
     * pendingFirstAnswers, plus one for an input page when hasEvaluation is set, through
     * setChoices, and totalPhotoCount strings from pendingSecondAnswers through setCorrectAnswers.
     * Taking from the front means page order decides the split: with a, b, c queued and record
     * counts 2 then 2, page 0 gets a, b and page 1 only c. A short queue yields a shorter list,
     * not an error.
     */
    private void fillPendingAnswers(Questionnaire questionnaire, boolean hasEvaluation) {
        if (questionnaire == null)
            return;

        int blankCount = questionnaire.getRecordCount();
        if (hasEvaluation && "input".equals(questionnaire.getType())) {
            blankCount++;
        }
        int photoCount = questionnaire.getTotalPhotoCount();

        if (blankCount > 0) {
            List<String> answers = new ArrayList<>();
            for (int i = 0; i < blankCount; i++) {
                if (pendingFirstAnswers.size() > 0) {
                    String answer = pendingFirstAnswers.get(0);
                    answers.add(answer);
                    pendingFirstAnswers.remove(0);
                } else {
                    break;
                }
            }
            questionnaire.setChoices(answers);
        }
        if (photoCount > 0) {
            List<String> answers = new ArrayList<>();
            for (int i = 0; i < photoCount; i++) {
                if (pendingSecondAnswers.size() > 0) {
                    String answer = pendingSecondAnswers.get(0);
                    answers.add(answer);
                    pendingSecondAnswers.remove(0);
                } else {
                    break;
                }
            }

            questionnaire.setCorrectAnswers(answers);
        }
    }

    /**
     * Grades one page like gradePage but returns its correct-item count instead of adding it to
     * score; gradeGroup sums these. A missing page or sheet returns 0 and leaves the counters
     * untouched.
     */
    private int applyGrading(Questionnaire questionnaire, AnswerSheet answerPage) {

        if (questionnaire == null || answerPage == null)
            return 0;

        correctCount = 0;
        wrongCount = 0;

        for (int i = 0; i < questionnaire.getQuestionCount(); i++) {
            Question2 question = questionnaire.getQuestion(i);
            Question userAnswer = answerPage.getAnswer(question.getIndex());
            gradeItem(question, userAnswer, questionnaire);
        }
        answerPage.setAnswerStat("graded");
        return correctCount;
    }

    /**
     * total adds each page's question count, counting a blank question once per blank, while earned
     * adds applyGrading's correct count, where a blank question adds one per correct blank. Pages
     * missing from questionPages are skipped.
     * Returns null for a group without page ids.
     */
    private GradeGroupResult gradeGroup(GradeGroup group) {
        if (group == null || group.pageIds == null || group.pageIds.isEmpty())
            return null;

        int earned = 0;
        int total = 0;
        // total is counted even for a page without a sheet, for which applyGrading returns 0, so
        // unanswered pages lower the group's fraction.
        for (int pageIndex : group.pageIds) {
            Questionnaire questionnaire = getPage(pageIndex);
            if (questionnaire == null)
                continue;
            for (int i = 0; i < questionnaire.getQuestionCount(); i++) {
                Question2 question = questionnaire.getQuestion(i);
                if (question instanceof Question2.BlankQuestion && ((Question2.BlankQuestion) question).getCorrectAnswers() != null)
                    total += ((Question2.BlankQuestion) question).getCorrectAnswers().size();
                else
                    total++;
            }
            earned += applyGrading(questionnaire, getUserAnswerPage(pageIndex));
        }
        GradeGroupResult result = new GradeGroupResult();
        result.group = group;
        result.earnedScore = earned;
        result.totalScore = total;
        return result;
    }

    /**
     * Grades one question against its answer by bumping correctCount or wrongCount and marking the
     * answer; score is never touched here. A null question or answer counts as neither right nor
     * wrong. Choice, blank and special page types are tried in that order, and a pair matching
     * none of them is ignored.
     */
    private void gradeItem(Question2 answerItem, Question userAnswer, Questionnaire questionPage) {
        if (answerItem == null) {
            return;
        }

        if (userAnswer == null)
            return;

        if (answerItem instanceof Question2.ChoiceQuestion && userAnswer instanceof Question.ChoiceQuestion) {
            Question2.ChoiceQuestion choiceItem = (Question2.ChoiceQuestion) answerItem;
            Question.ChoiceQuestion choiceAnswer = (Question.ChoiceQuestion) userAnswer;
            boolean isRight = true;
            List<Integer> correctIndexes = choiceItem.getCorrectIndexes();
            List<Integer> userChoices = choiceAnswer.getChoices();
            // A choice answer can only be right when it picks exactly as many options as there are
            // correct ones.
            isRight = isRight && correctIndexes != null && userChoices != null
                    && correctIndexes.size() == userChoices.size();

            if (isRight) {
                // For select_choice the option texts at the correct and at the picked indexes are
                // compared pair by pair in list order, so picking a different option with
                // identical text still counts as right.
                if ("select_choice".equals(answerItem.getQuestionType())) {
                    List<String> choices = ((Question2.ChoiceQuestion) answerItem).getChoices();
                    if (choices != null && choices.size() >= userChoices.size()) {
                        for (int i = 0; i < correctIndexes.size(); i++) {
                            String correctString = choices.get(correctIndexes.get(i));
                            if (correctString == null)
                                correctString ="";
                            String userChoiceString = choices.get(userChoices.get(i));
                            if (userChoiceString == null)
                                userChoiceString = "";

                            if (!correctString.equals(userChoiceString)) {
                                isRight = false;
                                break;
                            }
                        }
                    }
                } else {
                    // With the equal size check, correct [1, 3] and picks [3, 1] pass, while picks
                    // [1, 2] fail because 2 is not among the correct indexes.
                    isRight = isRight && correctIndexes.containsAll(userChoices);
                }
            }

            if (isRight) {
                choiceAnswer.setRight(true);
                correctCount++;
            } else {
                choiceAnswer.setRight(false);
                wrongCount++;
            }
        } else if (answerItem instanceof Question2.BlankQuestion && userAnswer instanceof Question.FillBlankQuestion) {
            Question2.BlankQuestion answerBlank = (Question2.BlankQuestion) answerItem;
            Question.FillBlankQuestion userBlank = (Question.FillBlankQuestion) userAnswer;
            List<String> correctAnswers = answerBlank.getCorrectAnswers();
            Map<Integer, String> userAnswers = userBlank.getUserAnswers();
            // A blank question without correct answers counts nothing; one whose answer holds no
            // entries counts every blank wrong.
            if (correctAnswers == null) {
                return;
            }
            if (userAnswers == null) {
                wrongCount += correctAnswers.size();
                return;
            }

            // Blanks are matched by position: correct answer i against the user's entry under key
            // i, and a missing key counts as wrong.
            for (int i = 0; i < correctAnswers.size(); i++) {
                if (userAnswers.containsKey(i)) {
                    String userAnswerString = AppUtils.unescapeUnicode(userAnswers.get(i));
                    String passRateString = questionPage.getSinglePassRate();
                    SimilarityMatcher matcher = SimilarityMatcher.getInstance();
                    // The page's single pass rate, when set, replaces the matcher's default
                    // threshold for every blank on the page.
                    double passRate = TextUtils.isEmpty(passRateString) ? matcher.threshold : Double.valueOf(passRateString);
                    // A correct answer may list alternatives separated by a slash, so cat/kitty
                    // becomes cat and kitty, and findBestMatch gets all of them together with the
                    // user's text.
                    String[] similars = correctAnswers.get(i).split("/");
                    if (matcher.findBestMatch(userAnswerString, similars, passRate)) {
                        userBlank.setRight(i, true);
                        correctCount++;
                    } else {
                        userBlank.setRight(i, false);
                        wrongCount++;
                    }
                } else {
                    wrongCount++;
                }
            }
        } else if (getSpecialQuizTypes().contains(questionPage.getType())) {
            correctCount++;
        }
    }

    /**
     * True when both texts are non-empty and equal, either as they are or after furigana
     * characters are removed from both; empty input is never a match.
     */
    private boolean isSameText(String correctString, String userChoiceString) {
        if (TextUtils.isEmpty(correctString)
                || TextUtils.isEmpty(userChoiceString))
            return false;

        if (correctString.equals(userChoiceString))
            return true;

        return stripFurigana(correctString).equals(stripFurigana(userChoiceString));
    }

    /**
     * Keeps, in order, the characters FuriganaUtils does not flag as furigana; null or empty input
     * gives empty text.
     */
    private String stripFurigana(String text) {
        if (TextUtils.isEmpty(text))
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< text.length(); i++) {
            if (!FuriganaUtils.isFuriganaChar(text.charAt(i)))
                sb.append(text.charAt(i));
        }
        return sb.toString();
    }


    /**
     * Page types whose answers are counted without content checks; a new list is built on each
     * call.
     */
    public List<String> getSpecialQuizTypes() {
        List<String> types = new ArrayList<>();
        types.add("photo_review");
        types.add("record_speak");
        return types;
    }

    /**
     * Sets per-question scores restored from saved data. Example: key 2-5 with value 4 sets
     * question 5 of page 2 to 4, and in 2-1-5 the middle part is ignored. Keys with fewer than two
     * parts are skipped, and optInt turns a value that is not a number into 0.
     */
    public void applyJsonScores(JSONObject quizIdList) {
        if (quizIdList == null)
            return;
        for (Iterator<String> it = quizIdList.keys(); it.hasNext(); ) {
            String key = it.next();
            if (TextUtils.isEmpty(key))
                continue;
            // key: first part is the page index, last part the question index
            String[] indexes = key.split("-");
            if (indexes == null || indexes.length < 2)
                continue;
            int pageIndex = Integer.parseInt(indexes[0]);
            int questionIndex = Integer.parseInt(indexes[indexes.length-1]);
            int score = quizIdList.optInt(key);

            questionPages.get(pageIndex).getQuestion(questionIndex).setScore(score);
        }
    }

    /**
     * Builds the HTML notice shown before the exam: a fixed warning, a first-try or retake line,
     * and, when sections exist, the total minutes, the section titles and a timetable of hand-in
     * clock times counted from now. Example at 09:00 with sections (40 min, rest 10) and (50 min):
     * part 1 hands in at 09:40 followed by a 10 minute rest, and part 2 hands in at 10:40, when
     * the exam ends.
     */
    public String buildInstructions(boolean firstTry) {
        long now = System.currentTimeMillis();
        // Clock times use the device's default time zone in 24-hour form.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        StringBuilder result = new StringBuilder("模拟考试严格按照正规考试流程进行，" +
                "<font color='#ff5722'>考试中严禁退出APP，否则将按弃考处理，</font>" +
                "评分为零！<br>");

        if (firstTry) {
            result.append("<strong>正式开始前，请保证不受其他应用及事情干扰，" +
                    "在安静舒适的环境下并且预留足够的时间考试！</strong><br>");
        } else {
            result.append("<strong>" +
                    "重新考试的得分不会记为最终得分，" +
                    "只让用户感受正规考试的整体流程及体验，" +
                    "请以第一次模拟考试分数为准。</font></strong><br>");
        }

        if (sections != null && sections.size() > 0) {
            result.append("<br>");
            result.append(String.format("本次考试时间为%d分钟，", totalMinutes));
            StringBuilder paperSubmitTime = new StringBuilder();
            for (int i = 0; i  < sections.size(); i++) {
                ExamSection section = sections.get(i);
                result.append(String.format("第%d部分：%s", i+1, section.title));
                // A section with no answer minutes gets no hand-in time and moves the clock only
                // by its rest, if any.
                if (section.answerMinutes > 0) {
                    if (i < sections.size()-1)
                        paperSubmitTime.append(String.format("第%d部分%s交卷", i+1, sdf.format(new Date(now + section.answerMinutes*60000))));
                    else
                        paperSubmitTime.append(String.format("第%d部分%s交卷，考试结束", i+1, sdf.format(new Date(now + section.answerMinutes*60000))));
                    now += section.answerMinutes*60000;
                }
                // Rest after the last section is neither shown nor added, matching how
                // totalMinutes is summed.
                if (section.restMinutes > 0 && i < sections.size()-1) {
                    paperSubmitTime.append(String.format("，休息%d分钟", section.restMinutes));
                    now += section.restMinutes * 60000;
                }
                if (i < sections.size()-1) {
                    result.append("；");
                    paperSubmitTime.append("<br>");
                } else {
                    result.append("。<br>");
                }
            }

            if (!TextUtils.isEmpty(paperSubmitTime.toString())) {
                result.append(String.format("<br>%s", paperSubmitTime.toString()));
            }
        }
        return result.toString();
    }


    /**
     * Grades lazily: with groups configured and no results yet, the call runs grade(), which also
     * recomputes score and may change status. Without groups the list stays empty.
     */
    public List<GradeGroupResult> getGradeGroupResults() {
        if (gradeGroupResults.isEmpty() && hasGradeGroups()) {
            grade();
        }
        return gradeGroupResults;
    }

    public int getPosition() {
        return position;
    }

    public String getExamId() {
        return examId;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    /**
     * Reads the file saveAnswers writes for the current paperKey and user tag; a missing file
     * gives empty text.
     */
    public String loadAnswers() {
        String answerFileName = String.format("%s-userAnswer-%s",paperKey, AppPreferences.getUserTag());
        String userAnswerFile = AppUtils.getVcacheDir() + answerFileName;
        File file = new File(userAnswerFile);
        if (file.exists()) {
            String content = AppUtils.readTextFile(userAnswerFile);
            return content;
        }
        return "";
    }

    public int getTotalMinutes() {
        return totalMinutes;
    }

    /**
     * Returns null both for an unknown index and when no pages are loaded.
     */
    public Questionnaire getPage(int pageIndex) {
        if (questionPages == null || !questionPages.containsKey(pageIndex))
            return null;
        return questionPages.get(pageIndex);
    }

    public int getPageCount() {
        return questionPages != null ? questionPages.size() : 0;
    }

    public String getPaperKey() {
        return paperKey;
    }

    /**
     * First section whose page ids include the page, or null when no section lists it.
     */
    public ExamSection getSectionOfPage(int pageIndex) {
        for (ExamSection section : sections) {
            if (section.pageIds != null && section.pageIds.contains(pageIndex))
                return section;
        }
        return null;
    }

    public List<ExamSection> getSections() {
        return sections;
    }

    /**
     * Returns the loop positions of unanswered questions, not their getIndex values; without a
     * sheet every position is returned, and an unknown page gives null. Each fill-blank answer is
     * first given the number of correct answers of its question as its blank count, before
     * isAnswered is asked.
     */
    public List<Integer> getUnansweredIndices(int pageIndex) {
        Questionnaire questionPage = getPage(pageIndex);
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);

        if (questionPage == null)
            return null;

        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < questionPage.getQuestionCount(); i++) {
            if (answerPage != null) {
                Question2 questionItem = questionPage.getQuestion(i);
                Question answerItem = answerPage.getAnswer(questionItem.getIndex());
                if (answerItem instanceof Question.FillBlankQuestion && questionItem instanceof Question2.BlankQuestion) {
                    Question.FillBlankQuestion answerBlankItem = (Question.FillBlankQuestion) answerItem;
                    Question2.BlankQuestion blankItem = (Question2.BlankQuestion) questionItem;
                    answerBlankItem.setBlankCount(blankItem.getCorrectAnswers().size());
                }
                if (!isAnswered(answerItem)) {
                    indices.add(i);
                }
            } else {
                indices.add(i);
            }
        }
        return indices;
    }

    /** The answer sheet of one page as JSON text, "" when the page has none. */
    public String getQuestionAnswer(int pageIndex) {
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);
        return answerPage != null ? answerPage.toJson().toString() : "";
    }

    /** The answers of every page that has a sheet, in page order, one line each. */
    public String getAnswerSummary() {
        // TreeSet sorts the page indexes; trim drops the final newline, and an exam with no sheets
        // gives empty text.
        StringBuilder summary = new StringBuilder();
        for (Integer pageIndex : new TreeSet<>(userAnswerPages.keySet())) {
            summary.append(getQuestionAnswer(pageIndex)).append('\n');
        }
        return summary.toString().trim();
    }

    public AnswerSheet getUserAnswerPage(int pageIndex) {
        return userAnswerPages != null && userAnswerPages.containsKey(pageIndex) ? userAnswerPages.get(pageIndex) : null;
    }

    /**
     * An unknown page counts as complete and a known page without a sheet as incomplete. Otherwise
     * every question needs an answer that isAnswered accepts, with fill-blank answers given their
     * blank count first, as in getUnansweredIndices.
     */
    public boolean isPageComplete(int pageIndex) {
        Questionnaire questionPage = getPage(pageIndex);
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);

        if (questionPage == null)
            return true;

        if (answerPage == null)
            return false;

        for (int i = 0; i < questionPage.getQuestionCount(); i++) {
            Question2 questionItem = questionPage.getQuestion(i);
            Question answerItem = answerPage.getAnswer(questionItem.getIndex());
            if (answerItem instanceof Question.FillBlankQuestion && questionItem instanceof Question2.BlankQuestion) {
                Question.FillBlankQuestion answerBlankItem = (Question.FillBlankQuestion) answerItem;
                Question2.BlankQuestion blankItem = (Question2.BlankQuestion) questionItem;
                answerBlankItem.setBlankCount(blankItem.getCorrectAnswers().size());
            }
            if (!isAnswered(answerItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finished means the sheet reports graded, which gradePage and applyGrading set; a page
     * without a sheet is never finished.
     */
    public boolean isPageFinished(int pageIndex) {
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);
        return (answerPage != null && answerPage.isGraded());
    }

    /**
     * Locked means the sheet reports submitted, as set by markSubmitted or setPageStatus; a page
     * without a sheet is never locked.
     */
    public boolean isPageLocked(int pageIndex) {
        AnswerSheet answerPage = getUserAnswerPage(pageIndex);
        return (answerPage != null && answerPage.isSubmitted());
    }
}
