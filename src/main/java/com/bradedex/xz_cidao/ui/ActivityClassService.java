/*
 * Shows a screen of class-service groups and study plans and sends each tap on to applying,
 * paying, continuing or taking a class. onCreate reads the batch types and verify info from the
 * launching intent, then builds both lists from SyncManagerHolder in loadClassData before
 * initRecyclerView hands them to AdapterClassService. The adapter calls back into this activity
 * through its listener methods, which start other activities or post EventBus events. EventBus
 * events received here either refresh the adapter or close the screen. onPause and onResume, with
 * verifyInfo that onActivityResult can update, decide whether only the header or all items are
 * refreshed on return.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.BatchApplyInfo;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.StudyPlan;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.AdapterClassService;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.List;

public class ActivityClassService extends AppCompatActivity implements AdapterClassService.AdapterListener {
    /**
     * Teacher WeChat value read in loadClassData and given to the adapter through setWechatId.
     */
    private String userToken;
    private AdapterClassService adapter;
    private RecyclerView recyclerView;
    /**
     * Comes from the launching intent and is replaced by onActivityResult when a child screen
     * returns result code 10; onResume compares it with the adapter's copy.
     */
    private String verifyInfo;
    /**
     * One group per entry of batchTypes, each holding at most two batches picked by latestItems;
     * empty when no batch types were passed.
     */
    private List<AdapterClassService.ClassGroup> selectedGroups;
    /**
     * Study plans from getEvaluations, reordered so a plan that matches the current notebook comes
     * first.
     */
    private List<StudyPlan> classGroups;
    /**
     * Set in onPause and read in onResume, so the adapter is only refreshed on a return to the
     * screen when batch groups exist.
     */
    private boolean needsRefresh = false;
    /**
     * Null when the intent carries no batch type list, in which case no batch groups are built.
     */
    private String[] batchTypes;

    /**
     * A stored apply result for the batch decides the path: with one, the intro or the saved
     * result is shown and no eligibility checks run; without one, the checks below run in order
     * and the first that fails shows a toast or opens a screen and returns.
     */
    private void handleClassItem(BatchApplyInfo item) {
        // Determine state
        String applyTag = String.format("%s-apply", item.cardTag);
        
        // The cache is keyed by batchName, so the same batch shown in two groups shares one stored
        // result.
        String cachedInfo = AppPreferences.getClassApplyResultData(item.batchName);
        if (!TextUtils.isEmpty(cachedInfo)) {
            if ("class_intro".equals(item.channel)) {
                Intent intent = new Intent(this, ActivityClassIntro.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", item.infoData);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", item.cardTag);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", item.lastValidDay);
                startActivity(intent);
            } else {
            // Show the cached apply result
            ClassInfo classInfo = ClassInfo.fromJson(cachedInfo);
            // Fills a deadline missing from the stored result with the batch's deadline and writes
            // it back, so later opens already have it.
            if (classInfo != null && TextUtils.isEmpty(classInfo.deadline) && !TextUtils.isEmpty(item.getDeadline())) {
                classInfo.deadline = item.getDeadline();
                classInfo.save(item.batchName);
            }
            Intent intent = new Intent(this, ActivityApplyClassResult.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", classInfo);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", item.questionnaireUrl);
            // Result and apply screens get the card tag with "-apply" added, for example "spring"
            // becomes "spring-apply", while the intro screen gets the plain tag.
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", applyTag);
            startActivity(intent);
            }
        } else {
            // No local cache. Need user to fill in form
            if (!item.isInValidPeriod()) { // Out of apply-able period
                AppUtils.showLongToast("报名结束");
                adapter.refreshHeader();
                return;
            } else if (SyncManagerHolder.getInstance().containsQuestId(item.questId)
                    || SyncManagerHolder.getInstance().containsQuest(item.questId)) {
                // This user has applied for class event once
                AppUtils.showLongToast("已参加过，不能再次参与");
                return;
            } else if (item.goodId > 0 && !SyncManagerHolder.getInstance().hasGoodId(item.goodId)) {
                // User needs to pay first
                int dialogType = dialogTypeFor(item.goodId);
                // Unpaid goods open the purchase screen instead of applying; dialogTypeFor picks
                // the dialog style from the good id.
                AppUtils.openPackageActivity(this, item.goodId, dialogType);
                return;
            } else if (AppUtils.isLessonAvailable(item.questId) && !QuestManager.isSpecialQuest(item.questId)) {
                // Only quests that are available and not special need this check, and the first
                // high-id quest whose current quest is still available blocks the application by
                // its title.
                QuestManager questManager = findPrerequisiteClass();
                if (questManager != null) {
                    AppUtils.showShortCenteredToast(String.format("您需要完成“%s任务”才能报名", questManager.getTitle()));
                    return;
                }
            }

            // Runs only after every check above has passed; the channel value picks the screen,
            // and an unknown channel only shows an error toast.
            if ("class_intro".equals(item.channel)) {
                // Open ActivityClassIntro
                Intent intent = new Intent(this, ActivityClassIntro.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", item.infoData);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", item.cardTag);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", item.lastValidDay);
                startActivity(intent);
            } else if ("apply_question".equals(item.channel)) {
                // Fill in apply form
                Intent intent = new Intent(this, ActivityApplyClass.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME", item.batchName);
                intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", item.questionnaireUrl);
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", applyTag);
                // The apply form gets the delayed date text as its last valid day, unlike the
                // intro screen, which gets the raw lastValidDay.
                intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", item.getDelayedDateText());
                intent.putExtra("com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME", item.getDeadline());
                startActivity(intent);
            } else {
                AppUtils.showLongToast("报名数据出错");
            }
        }
    }

    /**
     * Picks count consecutive batches, working back from the end of the list. For example, with
     * five items and count 2, it starts at index 3 and returns items 3 and 4 if item 3 or item 2
     * is expired; otherwise it steps to index 2, and it falls back to the first two items at index
     * 0.
     */
    private List<BatchApplyInfo> latestItems(List<BatchApplyInfo> source, int count) {
        // Short lists are returned as the same list object, not a copy.
        if (source.size() <= count) {
            return source;
        }
        List<BatchApplyInfo> items = new ArrayList<>(count);
        int index = source.size() - count;
        while (index >= 0) {
            // The window stops where an expired item meets it, so it holds the oldest run of
            // batches that are not preceded by an expired one; the start never passes size -
            // count, so index + i stays in range.
            if (index == 0 || source.get(index).isExpired() || source.get(index - 1).isExpired()) {
                for (int i = 0; i < count; i++) {
                    items.add(source.get(index + i));
                }
                return items;
            }
            --index;
        }
        return items;
    }

    /**
     * Good id 185 gives 0, 228 gives 1 and every other id gives 0.
     */
    private int dialogTypeFor(int itemId) {
        return itemId == 185 ? 0 : (itemId == 228 ? 1 : 0);
    }

    /**
     * Returns the first high-id quest whose current quest is still available, or null when there
     * is none or the list is empty.
     */
    private QuestManager findPrerequisiteClass() {
        List<QuestManager> questManagers = SyncManagerHolder.getInstance().getHighIdQuests();
        if (questManagers.size() == 0) return null;
        for (QuestManager questManager : questManagers) {
            if (AppUtils.isLessonAvailable(questManager.getCurrentQuestId())) {
                return questManager;
            }
        }
        return null;
    }

    /**
     * On a failed notebook switch it only shows a toast and returns, so the screen stays open and
     * no events are posted.
     */
    private void switchWordbook(String bookName, boolean refresh) {
        // switch to new book
        if (!AppUtils.getBookDirName().equals(bookName)) {
            boolean ret = AppUtils.openNotebookByName(bookName);
            if (!ret) {
                AppUtils.showLongToast(String.format("词库切换失败，请手动切换到%s词库", bookName));
                return;
            }
        }

        // The refresh events are posted only when the class was just taken through ClassFetchTask;
        // an already-held class switches without them.
        if (refresh) {
            EventBus.getDefault().post(new AppEvents.ClassListRefreshEvent());
            EventBus.getDefault().post(new AppEvents.WordbookChangedEvent());
        }
        AppUtils.showLongToast("任务已领取");

        // Class joined. Need-to-refresh status
        EventBus.getDefault().post(new AppEvents.ClassJoinedEvent());
        // Closes this screen after every successful switch, whether or not the events above were
        // posted.
        finish();
    }

    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("私房课服务");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar shadow view is hidden on this screen.
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    /**
     * An empty questionnaire URL makes this return silently with no feedback.
     */
    private void openApplyClass(StudyPlan.PlanDetail planDetail) {
        String url = planDetail.questionnaireUrl;
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(this, ActivityApplyClass.class);
        // Unlike handleClassItem, this sends a quest id and the constant
        // AppConstants.dummyKeyString in the batch nickname extra instead of a batch name.
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME", AppConstants.dummyKeyString);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", url);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUEST_ID", planDetail.questId);
        startActivity(intent);
    }

    /**
     * Must run after loadClassData, because the adapter is built from selectedGroups and
     * classGroups and gets userToken and verifyInfo at construction time.
     */
    private void initRecyclerView() {
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.classServiceRecyclerView);
        // The adapter gets the activity's own list objects, so it sees the same lists this class
        // reads later in onOpenLessonPlan.
        adapter = new AdapterClassService(this, selectedGroups, classGroups);
        adapter.setListener(this);
        adapter.setWechatId(userToken);
        adapter.setVerifyCode(verifyInfo);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadClassData() {
        userToken = SyncManagerHolder.getInstance().getTeacherWechat();
        selectedGroups = new ArrayList<>();
        if (batchTypes != null) {
            for (String type : batchTypes) {
                AdapterClassService.ClassGroup group = new AdapterClassService.ClassGroup();
                group.title = type;
                group.type = type;
                // Only the two batches chosen by latestItems are shown per type.
                group.plans = latestItems(SyncManagerHolder.getInstance().getClassesByTag(type), 2);
                selectedGroups.add(group);
            }
        }

        List<StudyPlan> groups = SyncManagerHolder.getInstance().getEvaluations();
        classGroups = new ArrayList<>();
        String bookName = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
        // Each plan is first appended at index i, so remove(i) takes that just-added plan and
        // moves it to the front. For example, with plans A, B, C and a "综合日语" notebook where B and
        // C match, the order becomes B, A and then C, B, A, so the last match ends up first.
        for (int i = 0; i < groups.size(); i++) {
            classGroups.add(groups.get(i));
            if ((bookName.contains("大家日本语") || bookName.contains("大家的日语第二版")) && groups.get(i).name.contains("大家")) {
                // switch classQuest to the first position
                classGroups.add(0, classGroups.remove(i));
            }
            if ((bookName.contains("综合日语")) && groups.get(i).name.contains("综合日语")) {
                // switch classQuest to the first position
                classGroups.add(0, classGroups.remove(i));
            }
            if ((bookName.contains("大地日语")) && groups.get(i).name.contains("大地日语")) {
                // switch classQuest to the first position
                classGroups.add(0, classGroups.remove(i));
            }
        }
    }

    @Override
    public void onGroupClick(int groupPosition, AdapterClassService.ClassGroup group) {
        // Only the group's first batch is checked, and only an unpaid good triggers anything;
        // every other case does nothing.
        if (group == null || group.plans == null || group.plans.size() == 0) {
            return;
        }

        BatchApplyInfo batchApplyInfo = group.plans.get(0);
        if (batchApplyInfo.goodId > 0 && !SyncManagerHolder.getInstance().hasGoodId(batchApplyInfo.goodId)) {
            int dialogType = dialogTypeFor(batchApplyInfo.goodId);
            AppUtils.openPackageActivity(this, batchApplyInfo.goodId, dialogType);
            return;
        }
    }

    @Override
    public void onContactService() {
        AppUtils.showContactDialog(this, "");
    }

    @Override
    public void onCopyText(String text) {
        AppUtils.copyToClipboard(text);
        AppUtils.showLongToast("已复制");
    }

    @Override
    public void onApplyClass(int position, BatchApplyInfo item) {
        handleClassItem(item);
    }

    @Override
    public void onContinueLesson(int lessonId) {
        // Switches to the unit's notebook and closes the screen; unlike switchWordbook it shows no
        // success toast and posts no list refresh.
        ClassQuestManager.CourseUnit unit = SyncManagerHolder.getInstance().findUnitById(lessonId);
        String bookName = unit.lessonName;
        // switch to new book
        if (!AppUtils.getBookDirName().equals(bookName)) {
            boolean ret = AppUtils.openNotebookByName(bookName);
            if (!ret) {
                AppUtils.showLongToast(String.format("词库切换失败，请手动切换到%s词库", bookName));
                return;
            }
        }
        EventBus.getDefault().post(new AppEvents.WordbookChangedEvent());
        EventBus.getDefault().post(new AppEvents.ClassJoinedEvent());
        finish();
    }

    @Override
    public void onOpenLessonPlan(final int groupPosition, final List<StudyPlan.PlanDetail> planDetails) {
        // Counts how many plan details in all study plans the user already holds, not only in the
        // tapped group.
        int enrolledLessons = 0;
        for (StudyPlan plan : classGroups) {
            for (StudyPlan.PlanDetail planDetail : plan.planDetails) {
                int questId = planDetail.questId;
                // Classes enrolled check
                if (SyncManagerHolder.getInstance().hasQuest(questId)) {
                    enrolledLessons++;
                }
            }
        }

        // With zero or one enrolled lesson the apply form opens at once; with two or more a
        // confirmation dialog asks first, and only its positive button opens the form.
        if (enrolledLessons == 0) {
            openApplyClass(planDetails.get(groupPosition));
        } else if (enrolledLessons == 1) {
            openApplyClass(planDetails.get(groupPosition));
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("课程太多了")
                    .content("您有多个在学习的课程，建议您学完已参加的课程，再学习新的课程。")
                    .positiveText("坚持学新课")
                    .negativeText("不学了")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            openApplyClass(planDetails.get(groupPosition));
                        }
                    });
            builder.cancelable(true);
            MaterialDialog dialog = builder.build();
            dialog.show();
        }
    }

    @Override
    public void onBuyLessonPlan(int groupPosition, int goodId) {
        if (goodId == 0)
            return;
        int dialogType = dialogTypeFor(goodId);
        AppUtils.openPackageActivity(this, goodId, dialogType);
    }

    /**
     * A class already held locally switches the notebook at once without refresh events; otherwise
     * ClassFetchTask first takes the quest in the background and then switches with refresh.
     */
    public void showStudyDialog(final int classId, String className) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(className)
                .positiveText("学习")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        if (SyncManagerHolder.getInstance().containsQuest(classId)) {
                            ClassQuestManager.CourseUnit unit = SyncManagerHolder.getInstance().findUnitById(classId);
                            switchWordbook(unit.lessonName, false);
                        } else {
                            (new ClassFetchTask("获取数据中...")).execute(String.valueOf(classId));
                        }
                    }
                });
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 10 with data updates verifyInfo; onResume, which runs after this, then
        // decides what to refresh.
        if (resultCode == 10 && data != null) {
            verifyInfo = data.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_service);

        Intent intent = getIntent();

        // init
        batchTypes = intent.getStringArrayExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST");
        verifyInfo = intent.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO");

        // Data has to be loaded before the views, since initRecyclerView passes these lists to the
        // adapter.
        loadClassData();

        initRecyclerView();

        // Registered after the adapter exists, so the onEvent handlers that call adapter methods
        // never see it null; unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Any posted FinishEvent closes this screen.
     */
    public void onEvent(AppEvents.FinishEvent event) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Checked again on every pause, so the screen is refreshed on return only while batch
        // groups are shown.
        needsRefresh = (selectedGroups != null && selectedGroups.size() > 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh && adapter != null) {
            // A missing verify code, or a visible header whose code already matches, needs only a
            // header refresh; a new or changed code is pushed to the adapter and all items are
            // reloaded.
            if (TextUtils.isEmpty(verifyInfo) || (adapter.shouldShowHeader() && verifyInfo.equals(adapter.getVerifyCode()))) {
                adapter.refreshHeader();
            } else {
                adapter.setVerifyCode(verifyInfo);
                adapter.refreshItems();
            }
        }
    }

    //  监听事件
    public void onEvent(AppEvents.ClassDataChangedEvent event) {
        // Data changes, class status changes and purchases all reload every item, not just the
        // header.
        adapter.refreshItems();
    }

    public void onEvent(AppEvents.ClassStatusEvent event) {
        adapter.refreshItems();
    }

    public void onEvent(AppEvents.PurchaseSuccessEvent event) {
        adapter.refreshItems();
    }

    // helpers
    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        /**
         * The dialog cannot be cancelled by the user, so it stays until onPostExecute dismisses
         * it.
         */
        private ProgressDialog dialog;

        public ProgressTask(String dialogMessage) {
            dialog = new ProgressDialog(ActivityClassService.this);
            dialog.setMessage(dialogMessage);
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Subclasses call this first, so the dialog is dismissed before they show any
            // follow-up UI.
            AppUtils.dismissDialogSafely(dialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null)
                dialog.show();
        }
    }

    /**
     * Takes the quest for a class id in the background and, on success, switches to the unit's
     * notebook with refresh events.
     */
    public class ClassFetchTask extends ProgressTask {
        public int classId;

        public ClassFetchTask(String dialogMessage) {
            super(dialogMessage);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The first parameter must be the class id as a decimal string, as showStudyDialog
            // passes it.
            classId = Integer.parseInt(params[0]);
            return SyncManagerHolder.getInstance().takeQuest(classId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A failed take shows a retry message; on success with no matching unit nothing more
            // happens, and the screen stays open.
            if (result) {
                ClassQuestManager.CourseUnit unit = SyncManagerHolder.getInstance().findUnitById(classId);
                if (unit != null)
                    switchWordbook(unit.lessonName, true);
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityClassService.this);
            }
        }
    }
}
