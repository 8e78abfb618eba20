package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.QrCodeUtils;
import com.bradedex.xz_cidao.tool.SimilarityMatcher;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSceneListNew extends Fragment implements View.OnClickListener{
    public final static int DEFAULT_VALUE = 1;

    private ClassQuestManager questManager;
    private RecyclerView recyclerView;
    private MainListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private boolean autoRefresh = true;
    private int currentIndex = 0; //当前答到第几题
    private int currentIndex2 = 0; //当前答题的任务步骤下标


    /**
     * Placeholder task: the background step does no work and always returns TRUE, so only the
     * progress dialog is shown and dismissed.
     */
    public class ServerCommTask extends  AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public ServerCommTask() {
            // getActivity() is read here, so the task must be built while the fragment is
            // attached.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            // Not cancelable, so the user cannot back out while the task runs; only onPostExecute
            // closes it.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    /**
     * 用于生成题目Intent
     * @param questionId 题目ID
     * @param pageType  页面类型
     * @param questIdx 课程下标
     * @param stepIdx 任务步骤下标
     * @param toolbarTitle Actionbar的标题
     * @param subRequire 提交要求
     * @return intent
     */
    private Intent createQuestionPageIntent(int questionId, String pageType, int questIdx, int stepIdx, String toolbarTitle,String subRequire) {
        // Every extra is always put, so the receiving page gets all six keys even when a value is
        // null or empty.
        Intent intent = new Intent(getActivity(), ActivityQuestionPageV2.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", questionId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", pageType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", subRequire);
        return intent;
    }

    /**
     * do the presetup for every practice startup
     * @param questIdx  the id of quest
     * @param stepIdx   the index in quest
     */
    private void startQuest(int questIdx, int stepIdx) {
        // 网络不好无法进入任务
        if (!(DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext()))) {
            // The network check comes first, so no pass-rate change and no load task happen while
            // offline.
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest_manager = (QuestManager) questManager.getQuests().get(questIdx);
        if (quest_manager == null) return;
        int questionId = quest_manager.getQuestionPageId(stepIdx);
        String pageType = quest_manager.getQuestionPageType(stepIdx);
        String submitRequire = quest_manager.getSubmitRequire(stepIdx);
        String questName = quest_manager.getDisplayName(stepIdx);
        String passRate = quest_manager.getInputPassRate(stepIdx);
        // The threshold lives on the shared matcher instance, so the last step opened sets it for
        // all later matching. An empty rate falls back to 0.75. A non-numeric rate throws
        // NumberFormatException before the task starts.
        SimilarityMatcher.getInstance().threshold = passRate.isEmpty() ? 0.75 : Double.valueOf(passRate);

        QuestLoadTask questLoadTask = new QuestLoadTask();
        questLoadTask.pageId = questionId;
        questLoadTask.pageType = pageType;
        questLoadTask.submitRequire = submitRequire;
        questLoadTask.title = questName;
        questLoadTask.questIdx = questIdx;
        questLoadTask.stepIdx = stepIdx;
        // All fields are filled before execute, because the task reads them once it runs.
        questLoadTask.execute();


    }

    private void showPasswordDialog() {
        final MaterialDialog passwordDialog = new MaterialDialog.Builder(getContext())
                .title("最最口令")
                .positiveText("获取")
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("输入口令", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Enable buttons(positive: OK) only when there is text in the input
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!TextUtils.isEmpty(input));
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText input = dialog.getInputEditText();
                        if (null != input && !TextUtils.isEmpty(input.getText())) {
                            // trim runs before the width conversion, so only whitespace up to
                            // U+0020 is stripped here; full-width spaces are still present when
                            // converted.
                            String code = input.getText().toString().trim();
                            code = AppUtils.toHalfWidth(code);
                            submitRedeemCode(getContext(), code);
                        } else {
                            AppUtils.showLongToast("输入不可为空");
                        }

                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .neutralText("免费口令")
                .neutralColor(getResources().getColor(R.color.add_mission_card_word_color))
                .positiveColor(getResources().getColor(R.color.add_mission_card_word_color))
                .build();
        // The listener is set on the built dialog's button, so pressing the neutral button opens
        // the share-code dialog with this dialog's input field.
        passwordDialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareCodeDialog(passwordDialog.getInputEditText());
            }
        });

        EditText edittext = passwordDialog.getInputEditText();
        // With the Go action set, the editor listener below sends the keyboard's Go key to the
        // positive button. That button applies the same empty-input check as a tap.
        edittext.setImeOptions(EditorInfo.IME_ACTION_GO);
        passwordDialog.getInputEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //按下前往键时触发确定
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    passwordDialog.getActionButton(DialogAction.POSITIVE).performClick();
                    return true;
                }

                return false;
            }
        });

        // 可以点击输入
        String[] keywords =  {"こそあど", "にで练习", "动词ます形"};
        String divier = "、";
        String dialog_content = keywords[0];
        // Joins the keywords with the separator, e.g. "こそあど、にで练习、动词ま す形" becomes
        // "こそあど、にで练习、动词ます形".
        for (int i = 1; i < keywords.length; i++) {
            dialog_content += divier + keywords[i];
        }


        String dialog_info = String.format("输入最最口令，获取专项习题。您可以输入如：%s等口令，获取练习题。我们也开放了一批%s，点击即可选取。", dialog_content, "免费口令");
        SpannableString ss = new SpannableString(dialog_info);
        List<String> keywordList = new ArrayList<>();
        keywordList.addAll(Arrays.asList(keywords));
        keywordList.add("免费口令");

        //设置消息文本中 可点击事件 的 文字部分
        for (int i = 0; i < keywordList.size(); i++) {
            final String option = keywordList.get(i);
            // indexOf returns the first occurrence, so each option must appear in dialog_info. An
            // option that is absent gives start -1 and setSpan throws.
            int start = dialog_info.indexOf(option);
            int end = start + option.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if(option.equals("【最最日语】")){
                        QrCodeUtils.showSaveQrDialog(getActivity(), R.drawable.zz_wechat_official_account);

                        return;
                    }
                    else if((option.equals("免费口令"))){
                        showShareCodeDialog(edittext);
                        return;
                    }
                    else if (Arrays.asList(keywords).contains(option)){
                        edittext.setText(option);
                        // Moves the cursor to the end of the filled text.
                        edittext.setSelection(option.length());
                    }
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.add_mission_card_word_color));
                    ds.setUnderlineText(true);      //设置下划线
                }

            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        passwordDialog.setContent(ss);

        passwordDialog.show();
    }

    private void showDebugQuestionDialog(int questIdx, int stepIdx) {
        // 网络不好无法进入任务
        if (!(DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext()))) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        QuestManager questManager = (QuestManager) this.questManager.getQuests().get(questIdx);
        if (null == questManager)
            return;

        String passRate = questManager.getInputPassRate(stepIdx);
        // Same rule as in startQuest: an empty rate means 0.75, and the value stays on the shared
        // matcher for later matches.
        SimilarityMatcher.getInstance().threshold = passRate.isEmpty() ? 0.75 : Double.parseDouble(passRate);

        new MaterialDialog.Builder(getContext())
                .title("调试试题")
                .positiveText("确定")
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("idmode，mode省略则为测试", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Enable buttons(positive: OK) only when there is text in the input
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!TextUtils.isEmpty(input));
                    }
                })
                .content("输入格式：数字加字母，字母不填默认test模式。\n\n模式示例：\n 20/20m/20t/20tr\n分别为\n测试/模拟测试/逐页提交/逐页提交并录音")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText input = dialog.getInputEditText();
                        if (null != input && !TextUtils.isEmpty(input.getText())) {
                            String code = input.getText().toString();
                            // The pattern is anchored and case-insensitive: one run of digits,
                            // then optional letters, e.g. "20tr" gives "20" and "tr". Upper-case
                            // letters pass the pattern, but the switch below compares
                            // case-sensitively, so "20T" reaches the default branch.
                            Pattern pattern = Pattern.compile("^(\\d+)([a-z]*)$", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(code);
                            if (matcher.find() && matcher.groupCount() == 2) {
                                String stringId = matcher.group(1);
                                String stringMode = matcher.group(2);

                                QuestLoadTask questLoadTask = new QuestLoadTask();
                                // group(1) is digits only, but a run beyond int range still makes
                                // parseInt throw.
                                questLoadTask.pageId = Integer.parseInt(stringId);
                                // The mode label is appended below, e.g. "20 - 测试".
                                questLoadTask.title = stringId + " - ";
                                questLoadTask.questIdx = questIdx;
                                questLoadTask.stepIdx = stepIdx;
                                // Only the "tr" mode replaces this default.
                                questLoadTask.submitRequire = "none"; // 调试模式默认无提交要求

                                switch (stringMode) {
                                    case "":
                                        questLoadTask.title += "测试";
                                        questLoadTask.pageType = "normal";
                                        break;
                                    case "t":
                                        questLoadTask.title += "句型练习";
                                        questLoadTask.pageType = "page_submit";
                                        break;
                                    case "tr":
                                        questLoadTask.title += "句型练习-录音";
                                        questLoadTask.pageType = "page_submit";
                                        questLoadTask.submitRequire = "read_answer"; // 句型逐页录音提交
                                        break;
                                    case "m":
                                        questLoadTask.title += "模拟考试";
                                        questLoadTask.pageType = "exam";
                                        break;
                                    default:
                                        // Returning here leaves the task unexecuted.
                                        AppUtils.showLongToast("该模式不支持");
                                        return;
                                }

                                questLoadTask.execute();
                            } else {
                                AppUtils.showLongToast("输入格式不合法");
                            }
                        } else {
                            AppUtils.showLongToast("输入不可为空");
                        }

                    }
                })
                .show();
    }

    private void showAddMissionDialog() {
        List<ClassQuestManager.CourseUnit> lessonUnitList = questManager.getAvailableLessons();
        // With no available lessons, no dialog is shown.
        if (lessonUnitList.size() <= 0) {
            return;
        }
        List<ClassQuestManager.CourseUnit> lessonUnitList_partly = null;
        //有多个任务时，按本地任务列表筛选并排序
        if(lessonUnitList.size()>1){
            try{
                String local_quest_list = AppUtils.readRawResource(R.raw.local_quest_list);
                JSONObject questList = new JSONObject(local_quest_list);
                JSONArray questList_partly = questList.getJSONArray("quest_list");
                List<ClassQuestManager.CourseUnit> matchedList = new ArrayList<>();

                // The result follows the order of the local JSON list. Ids with no matching lesson
                // are skipped. The inner break takes the first match per id, so an id listed twice
                // in the JSON adds that lesson twice.
                for(int j=0; j<questList_partly.length(); j++){
                    JSONObject questJSONObject = questList_partly.getJSONObject(j);
                    int quest_id = questJSONObject.getInt("quest_id");
                    //看看在当前的lesson_list列表中有没有
                    for(int i=0;i<lessonUnitList.size();i++){
                        ClassQuestManager.CourseUnit lesson = lessonUnitList.get(i);
                        if(quest_id==lesson.questId.intValue()){
                            matchedList.add(lesson);
                            break;
                        }
                    }
                }
                // Assigned only after the whole loop, so a parse error partway through leaves this
                // null and the full list is used.
                lessonUnitList_partly = matchedList;
            }catch(Exception ex){
                // 读取失败时使用全部任务
            }

        }

        // An empty match also falls back to the full list.
        if(lessonUnitList_partly!=null&&!lessonUnitList_partly.isEmpty()){
            lessonUnitList=lessonUnitList_partly;
        }

        int size = lessonUnitList.size();
        String[] nameArray = new String[size];
        for (int i = 0; i < size && i < lessonUnitList.size(); i++) {
            nameArray[i] = lessonUnitList.get(i).name;
        }

        // The callback indexes this same list; nameArray was built from it in the same order, so
        // "which" maps to the right unit.
        final List<ClassQuestManager.CourseUnit> unitList = lessonUnitList;
        new MaterialDialog.Builder(getActivity())
                .title("添加任务")
                .items(nameArray)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        ClassQuestManager.CourseUnit lessonUnit = unitList.get(which);
                        showChallengeDialog(dialog, lessonUnit);

                    }
                })
                .autoDismiss(false)
                .show();
    }


    private void handleQuestStep(final int questIdx, final int stepIdx) {
        final QuestManager questManager = (QuestManager) this.questManager.getQuests().get(questIdx);
        //记录练习内容
        AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"base");
        // Only states 1 and 3 do anything; any other state is ignored.
        int state = questManager.getStepState(stepIdx);
        switch (state) {
            case 1: {
                String buttonText = "开始听课";
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title("解锁任务");
                builder.content("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");
                builder.positiveText(buttonText).neutralText("开始答题").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        // show choices dialog
                        currentIndex = 0;
                        currentIndex2 = stepIdx;
                        advanceQuestion(questIdx);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"action_learn");
                        startLearnVideo(questIdx, stepIdx);
                    }
                });
                builder.cancelable(true);
                MaterialDialog dialog = builder.build();
                dialog.show();
            }
            break;
            case 3: {
                AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"end_learn");
                startLearnVideo(questIdx, stepIdx);
            }
            break;
            default:
                break;
        }
    }

    private void showMultiChoiceDialog(String title,
                                       ArrayList<String> candidates,
                                       final Set<Integer> selectedList,
                                       final int questIdx) {
        final QuestManager questManager = (QuestManager) this.questManager.getQuests().get(questIdx);

        // The label depends on the state of the step in currentIndex2, not of the quest's current
        // step. State 2 reads "得金"; anything else reads "解锁". The label is used only on the last
        // page.
        int state = questManager.getStepState(currentIndex2);
        final String action_custom = (state == 2) ? "得金" : "解锁";
        final String nextButtonText = (isLastPage(questIdx)) ? action_custom : "下一题";
        String[] cs = candidates.toArray(new String[candidates.size()]);
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .items(cs)
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Only the exact set of correct choices enables the positive button
                        if (selectedList.size() != which.length) {
                            dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);                     // disabling ok button
                        } else {
                            boolean allSelected = true;
                            for (int i = 0; i < which.length; i++) {
                                if (!selectedList.contains(which[i])) {
                                    allSelected = false;
                                    break;
                                }
                            }
                            if (allSelected) {
                                // Counted on every toggle that reaches a correct set, so toggling
                                // away and back counts again.
                                ConfigHolder.getInstance().playSound(6);
                                dialog.getActionButton(DialogAction.POSITIVE).setText(nextButtonText);
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);                     // enabling ok button
                            } else {
                                dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);                     // disabling ok button
                            }
                        }
                        // Returning true accepts each toggle, including wrong ones; only the
                        // button state reflects correctness.
                        return true;
                    }
                })
                .positiveText("没答对")
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // The quest is read again from the list here. Main type code 16 reopens
                        // the choice dialog instead of the video.
                        if((((QuestManager) FragmentSceneListNew.this.questManager.getQuests().get(questIdx)).getMainTypeCode(currentIndex2)==16)){
                            showChoiceDialog(questIdx, currentIndex2, false);
                        }
                        else{
                            AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"choice_dlg_learn");
                            startLearnVideo(questIdx, currentIndex2);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"choice_ans");
                        // The counter is advanced before advanceQuestion, so the next question
                        // follows this one.
                        currentIndex = currentIndex + 1;
                        advanceQuestion(questIdx);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void checkRatingAndPost(int questIdx, int stepIdx) {
        QuestManager qm = (QuestManager) questManager.getQuests().get(questIdx);
        int s_scene_idx = qm.getEvalSceneIdx(stepIdx);

        // An index at or past the scene count aborts with a toast instead of reading a score.
        if (s_scene_idx >= PracticeHolder.session.getCount()) {
            AppUtils.logDebug("Error s_scene_idx: " + String.valueOf(s_scene_idx));
            AppUtils.showLongToast("检测标准错误");
            return;
        }

        int s_score = PracticeHolder.session.getMetalLevel(s_scene_idx);
        // A score of 3 or more posts the progress event; anything lower only shows a toast.
        if (s_score >= 3) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
        } else {
            AppUtils.showLongToast("您还没有达到评级，加油哦！");
        }
    }

    private void showAnswerGainDialog(int questIndex, int stepIdx) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.title("答题得金");
        dialogBuilder.content("刚才的课程好好学习了吗，答案都在课程里。答对所有问题，就能得到金币哦。");
        dialogBuilder.positiveText("答题").neutralText("听课").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNeutral(MaterialDialog dialog) {
                dialog.dismiss();
                // Same type-16 rule as in the multi-choice dialog: reopen the choice dialog rather
                // than the video.
                if((((QuestManager) questManager.getQuests().get(questIndex)).getMainTypeCode(stepIdx)==16)){
                    showChoiceDialog(questIndex, stepIdx, false);
                }
                else{
                    AnalyticsReporterHolder.getInstance().logEventDetail(((QuestManager) questManager.getQuests().get(questIndex)).getCurrentStep(),currentIndex,"question_gain_learn");
                    startLearnVideo(questIndex, stepIdx);
                }
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // Same reset as the unlock dialog: start at question 0 and record which step is
                // being answered.
                currentIndex = 0;
                currentIndex2 = stepIdx;
                advanceQuestion(questIndex);
            }
        });
        dialogBuilder.cancelable(true);
        MaterialDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    private void startRecite(int questIdx, int stepIdx) {
        // Both level checks must pass before any notebook state changes.
        if (!checkRequiredLevels(questIdx, stepIdx)) {
            return;
        }
        QuestManager qm = (QuestManager) questManager.getQuests().get(questIdx);
        ArrayList<Integer> lessonIds = qm.getLessonIds(stepIdx);
        if (!scheduleLevels(lessonIds)) {
            return;
        }
        // With zero words, nothing is moved and no activity starts.
        if (PracticeHolder.getNoteBook().ShowSize() != 0) {
            // The notebook update and the freshRecite flag are set before the activity starts,
            // which it then opens with.
            PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();
            int color = AppUtils.getDailyColor();
            PracticeHolder.session.changed = true;
            Intent intent = new Intent(getActivity(), ActivityRecite.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
            // CLEAR_TOP removes any activities above an existing recite activity in the task
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        } else {
            AppUtils.showLongToast("No words");
        }
    }
}
