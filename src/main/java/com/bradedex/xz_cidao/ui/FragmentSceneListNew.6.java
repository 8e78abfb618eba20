package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;

import analytics.AnalyticsReporterHolder;
import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main quest list screen. Each card click is routed by scene type, and practice screens are
 * started only after the shared notebook has been loaded and scheduled for that quest.
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {

    public static ProgressDialog progressDialog;

    public static final int MAX_DISPLAY_ITEMS = 4;

    private RecyclerView recyclerView;
    private MainListAdapter adapter;
    private LinearLayoutManager layoutManager;

    private ClassQuestManager questManager;
    /**
     * Cleared on the first resume, so the cards are reloaded once. Later resumes only refresh the
     * account state.
     */
    private boolean autoRefresh = true;
    private int currentIndex = 0;
    private int currentIndex2 = 0;

    private void checkNetworkBeforeRevive(){
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
        }
        else{
            showPasswordDialog();
        }
    }

    /**
     * Lesson ids take priority. The JSON lesson list is used only when there are no ids. If
     * neither exists, or preparation fails, a toast is shown and nothing starts.
     */
    public void startQuestWords(int pageId, int questIdx){
        QuestManager questManager1 = questManager.getQuests().get(pageId);
        if (questManager1 == null) return ;

        PracticeHolder.getNoteBook();
        ArrayList<Integer> lessonIdList = questManager1.getLessonIds(questIdx);
        if (null != lessonIdList) {
            if(!scheduleLevels(lessonIdList)) {
                AppUtils.showLongToast("单词准备失败");
                return ;
            }
        }
        else{
            if (questManager1.getLessonList(questIdx) != null) {
                if (!selectWordsFromJson(questManager1.getLessonList(questIdx))) {
                    AppUtils.showLongToast("单词准备失败");
                    return;
                }
            }
            else{
                AppUtils.showLongToast("获取任务失败");
                return;
            }
        }
        Intent intent = new Intent(getActivity(), ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Posted right after the practice screen is launched, not when practice ends.
        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(pageId, questIdx));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoRefresh) {
            autoRefresh = false;
            adapter.reloadCards();
        }
        if (adapter != null) {
            adapter.refreshAccountState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_new, container, false);
        initScheduleManager();
        recyclerView = (RecyclerView) view.findViewById(R.id.main_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MainListAdapter(getActivity(), recyclerView);
        recyclerView.setAdapter(adapter);

        checkQuestData();

        // Registration is tied to the view, so this call and the unregister in onDestroyView must
        // stay paired. EventBus refuses a second registration of the same subscriber.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Found by EventBus through the onEvent method name and parameter type. Renaming it stops
     * delivery.
     */
    public void onEvent(AppEvents.RefreshEvent event) {
        if (adapter != null) {
            adapter.refreshAccountState();
        }
    }

    /**
     * Indexes are 1-based and include start. A start below 1 gives an empty list.
     */
    public ArrayList<Integer> getLockedIndexes(int start){
        ArrayList<Integer> result = new ArrayList<>();
        for (int i=1; i<=start; i++){
            if (!PracticeHolder.session.isUnlocked(i)){
                result.add(i);
            }
        }
        return result;
    }

    /**
     * A quest with no record always counts as enabled. Only recorded quests defer to their own
     * flag.
     */
    public boolean isQuestEnabled(QuestManager quest) {
        if (questManager.hasQuest(quest.getCurrentQuestId())) {
            return quest.isEnabled();
        }
        return true;
    }

    public ActivityMainU1 getMainActivity() {
        return (ActivityMainU1) getActivity();
    }

    /**
     * Scene types 3 and 4 share one path. Unlisted types do nothing.
     */
    public void onQuestTypeClick(int page){
        switch (questManager.getQuests().get(page).getSceneType()){
            case 3:
            case 4:
                confirmSubmitQuest(page, false);
                break;
            case 5:
                confirmSubmitQuest(page, true);
                break;
            case 6:
                handleQuestClick(page);
                break;
            case 7:
                syncRemote(page);
                break;
            case 8:
                showReviveDialog(page);
                break;
            case 9:
                showUpgradeDialog(page);
                break;
            case 11:
                runUnlockTask(page);
                break;
            default:
                break;
        }
    }

    /**
     * The progress dialog cannot be cancelled, so it stays up until onPostExecute dismisses it. It
     * is built in the constructor, so the task must be created while the fragment has an activity.
     */
    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public ServerCommTask(){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            super.onPostExecute(succeed);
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
     * On failure the partial file is deleted, so the next openScene call finds no local file and
     * downloads again instead of reading broken data.
     */
    public class ReloadDataTask extends DownloadDataTask {
        @Override
        protected void onPostExecute(Boolean succeed) {
            AppUtils.dismissDialogSafely(loadingDialog);
            String filePath = AppUtils.getFilePath(datPath);
            if (succeed) {
                startPlayWords(pageId, questIdx, filePath);
            } else {
                AppUtils.deleteFileIfExists(new File(filePath));
                String errorDetail = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(),
                        errorDetail), false, getActivity());
            }
        }
    }

    /**
     * Loads the quest notebook and its voice data, then applies the require flags and lesson
     * schedule. The challenge screen starts only if words remain after that.
     */
    private void startChallenge(int pageId, int questIdx, String nbkLocalFilePath){
        QuestManager questManager1 = questManager.getQuests().get(pageId);
        final int challengeMode = questManager1.getChallengeMode(questIdx);
        final ArrayList<Integer> methods = questManager1.getChallengeMethods(questIdx);
        if (null == methods || methods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return ;
        }

        // The notebook is cleared before reading, so words from an earlier quest never mix in.
        NoteBook noteBook = NoteBookVoiceHolder.getNoteBook();
        noteBook.BookClear();
        if (!noteBook.BinaryRead(nbkLocalFilePath)) {
            AppUtils.showLongToast("数据读取失败");
            return ;
        }

        // Voice data sits next to the notebook file under the same path plus ".vfo". Both files
        // must open.
        boolean open = NoteBookVoiceHolder.getVoice().OpenVocData(nbkLocalFilePath + ".vfo");
        if (!open){
            AppUtils.showLongToast("数据读取失败");
            return ;
        }
        String require = questManager1.getRequire(questIdx);
        // The kanji filter runs before the empty check, so a notebook with no kanji words stops
        // here with its own message.
        if (require.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (noteBook.ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return ;
            }
        }
        if (require.contains("training_first")) {
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
       
        // The flag is appended at most once, e.g. "training_first" becomes
        // "training_first|custom_notebook", while "x|custom_notebook" stays unchanged.
        if (!require.contains("custom_notebook")) {
            require = require +"|custom_notebook";
        }

        ArrayList<Integer> lessonIdList = questManager1.getLessonIdList(questIdx);
        // Every lesson id must be positive. One bad id aborts the launch before anything is
        // scheduled.
        if (lessonIdList.size() > 0) {
            int[] lessonIdArray = new int[lessonIdList.size()];
            for (int i = 0; i < lessonIdList.size(); i++) {
                int lessonId = lessonIdList.get(i);
                if (lessonId <= 0) {
                    AppUtils.showLongToast(String.format("数据错误: %d", lessonId));
                    return ;
                }
                lessonIdArray[i] = lessonId;
            }
            noteBook.ScheduleAct(lessonIdArray, AppPreferences.getZeroInt());
        }
        else{
            noteBook.RestartShowEnd();
        }
        // Scheduling can leave nothing to show, so this is checked again after the lesson step.
        if (noteBook.ShowSize() == 0) {
            AppUtils.showLongToast("No words");
            return ;
        }

        noteBook.AllTmpToRockAndUpdateModifiedTime();
        int colorIndex = AppUtils.getDailyColor();

        // Set just before the intent, so only a launch that passed every check marks the session
        // as started.
        PracticeHolder.session.changed = true;
        Intent intent = new Intent(getActivity(), ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", colorIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", challengeMode);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", pageId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", require);
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methods);
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Before the exam starts, the user must type the confirmation text exactly. The positive
     * button stays disabled until they do.
     */
    private void showExamNoticeDialog(int pageId, String nbkLocalFilePath, int colorIndex, int challengeMode,
                                      String className, String text){
        String noteString = ExamAnswerManager.getInstance().buildInstructions(true);
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_exam_notice, null,false);
        final TextView textView = (TextView) customView.findViewById(R.id.examHintTextView);
        final AppCompatEditText editText = (AppCompatEditText) customView.findViewById(R.id.examConfirmEditText);
        textView.setText(Html.fromHtml(noteString));
        final TextView textView_got_it = (TextView) customView.findViewById(R.id.textView_got_it_hint);
        // This hint is a literal, but the check below compares against the string resource. Both
        // must keep the same wording, or the user is told to type something that never enables the
        // button.
        String textGotItHint = "请输入“<b>我遵守纪律并已排除干扰</b>”以确认开始模拟考试";
        textView_got_it.setText(Html.fromHtml(textGotItHint));

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .title("注意事项：")
                .customView(customView, false)
                .positiveText("准备好啦！开始答题")
                .negativeText("取消")
                .positiveColor(getResources().getColor(R.color.question_page_main_color))
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ExamLaunchTask task = new ExamLaunchTask();
                        // exam length is configured in minutes
                        task.examSeconds = ExamAnswerManager.getInstance().getExamMinutes() * 60;
                        task.pageId = pageId;
                        task.nbkLocalFilePath = nbkLocalFilePath;
                        task.className = className;
                        task.text = text;
                        task.colorIndex = colorIndex;
                        task.challengeMode = challengeMode;
                        // Takes no arguments; the task reads the fields set above.
                        task.execute(new String[0]);
                    }
                })
                .build();
        dialog.show();

        // Disabled after show(), so the dialog opens with the start button locked.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                String string = getResources().getString(R.string.exam_notice_read_and_confirm_text);
                // An exact match is required. Extra spaces or a partial entry keep the button
                // disabled.
                if (string.equals(editable.toString())){
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                }
                else{
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });
    }

    private void startSceneIntent(int pageId, String nbkLocalFilePath, int colorIndex, int challengeMode,
                                  String className, String text){
        Intent intent = createQuestionPageIntent(pageId, nbkLocalFilePath, colorIndex, challengeMode, className, text);
        startActivity(intent);
    }

    /**
     * Needs network. The cost comes from getStepLimit with the current balance passed in.
     */
    private void showReviveDialog(int pageId) {
        if (!DialogUtils.isNetworkAvailable(getActivity())){
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return ;
        }
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        final QuestManager questManager1 = questManager.getQuests().get(pageId);
        final int neededCoins = questManager1.getStepLimit(coins);
        final int pageIdx = pageId;
        // Shows the buy-coins button when the balance is at most 1.5 times the cost. With a cost
        // of 100, a balance of 150 shows it and 151 does not.
        boolean enoughToShowChargeMessage = coins > neededCoins *1.5?false: true;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(
                String.format("您未在规定期限内完成任务，任务失败！您一共拥有%d金币，要花费%d金币复活吗？", coins, neededCoins));
        builder.negativeText("取消");
        builder.positiveText("复活");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            // Only reachable when the neutral button was added, i.e. when
            // enoughToShowChargeMessage is true.
            @Override
            public void onNeutral(MaterialDialog dialog) {
                postContinueEvent();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                if (coins > 0 && coins < neededCoins) {
                    DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money),"", false, getActivity());
                } else {
                    // The revive is recorded before the task runs, using the step and id read
                    // again from the quest list.
                    AnalyticsReporterHolder.getInstance().logQuestEvent("revive_quest",
                            questManager.getQuests().get(pageIdx).getCurrentStep(), 999,
                            questManager.getQuests().get(pageIdx).getCurrentQuestId());
                    ReviveTask reviveTask = new ReviveTask();
                    reviveTask.execute(pageIdx, neededCoins);
                }
            }
        });
        if (enoughToShowChargeMessage)builder.neutralText("购买金币");
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Built on the application's current activity rather than this fragment's, so it can appear
     * over whatever screen is in front. If there is none, it returns without showing anything and
     * the listener is never called.
     */
    public void showQuestAchievedDialog(String title, String coinCount, String metalName, String packageName,
                                        int messageCount, DialogInterface.OnDismissListener listener) {

        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quest_achieved_new);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView metalTextView = (TextView)dialog.findViewById(R.id.metalTextView);
        final TextView coinTextView = (TextView)dialog.findViewById(R.id.coinTextView);
        final TextView packageTextView = (TextView)dialog.findViewById(R.id.packageTextView);
        final ViewGroup packageViewGroup = (ViewGroup) dialog.findViewById(R.id.packageViewGroup);
        final ViewGroup metalViewGroup = (ViewGroup) dialog.findViewById(R.id.metalViewGroup);
        final ViewGroup messageGroup = (ViewGroup) dialog.findViewById(R.id.messageGroup);
        final TextView messageCountTextView = (TextView) dialog.findViewById(R.id.messageCountTextView);

        coinTextView.setText(coinCount);

        // An empty package name hides the package row, and the same rule applies to the medal row
        // below.
        if (!TextUtils.isEmpty(packageName)){
            packageViewGroup.setVisibility(View.VISIBLE);
            packageTextView.setText(packageName);
        }
        else{
            packageViewGroup.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(metalName)){
            metalViewGroup.setVisibility(View.VISIBLE);
            // The literal suffix is stripped from the medal name before display.
            metalTextView.setText(metalName.replace("勋章",""));
        }
        else{
            metalViewGroup.setVisibility(View.GONE);
        }

        // Zero or negative counts hide the message row.
        if (messageCount > 0){
            messageGroup.setVisibility(View.VISIBLE);
            messageCountTextView.setText(String.format("+%d", messageCount));
        }
        else{
            messageGroup.setVisibility(View.GONE);
        }

        FrameLayout button = (FrameLayout) dialog.findViewById(R.id.okButtonFrame);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(listener);

        // Not cancelable, so the OK frame is the only way to close it, and that is when the
        // dismiss listener runs.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * If the quest notebook is not stored locally, it is downloaded first and ReloadDataTask
     * starts play when the download succeeds. Otherwise play starts at once.
     */
    public void openScene(final int pageId, final int questIndex) {
        QuestManager questManager1 = questManager.getQuests().get(pageId);
        if (questManager1 == null) return ;

        String nbkLocalPath = questManager1.getNbkBaseUrl(questIndex);
        if (!AppUtils.hasLocalFile(nbkLocalPath)) {
            final ReloadDataTask task = new ReloadDataTask();
            task.datPath = nbkLocalPath;
            task.pageId = pageId;
            task.questIdx = questIndex;
            task.execute();
        } else {
            final String nbkFilePath = AppUtils.getFilePath(nbkLocalPath);
            startPlayWords(pageId, questIndex, nbkFilePath);
        }
    }

    /**
     * Callers have already checked that the quest exists. Loading follows the same clear, read,
     * then voice-data order as startChallenge.
     */
    private void startPlayWords(int pageId, int questIndex, String nbkFilePath) {
        QuestManager questManager1 = questManager.getQuests().get(pageId);

        NoteBook noteBook = NoteBookVoiceHolder.getNoteBook();
        noteBook.BookClear();
        if (!noteBook.BinaryRead(nbkFilePath)) {
            AppUtils.showLongToast("数据读取失败");
            return ;
        }
        boolean open = NoteBookVoiceHolder.getVoice().OpenVocData(nbkFilePath + ".vfo");
        if (!open){
            AppUtils.showLongToast("数据读取失败");
            return ;
        }

        ArrayList<Integer> lessonIdList = questManager1.getLessonIdList(questIndex);
        if (lessonIdList.size() > 0) {
            int[] lessonIdArray = new int[lessonIdList.size()];
            for (int i = 0; i < lessonIdList.size(); i++) {
                int lessonId = lessonIdList.get(i);
                if (lessonId <= 0) {
                    AppUtils.showLongToast(String.format("数据错误: %d", lessonId));
                    return ;
                }
                lessonIdArray[i] = lessonId;
            }
            noteBook.ScheduleAct(lessonIdArray, AppPreferences.getZeroInt());
            // Both branches apply the same sort to the whole shown range once the show list is
            // set.
            noteBook.Sort(0, noteBook.ShowSize(), 6);
        }
        else{
            noteBook.RestartShowEnd();
            noteBook.Sort(0, noteBook.ShowSize(), 6);
        }
        Intent intent = new Intent(getActivity(), ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sent as false because the shared notebook holder was just filled for this quest.
        intent.putExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", false);
        startActivity(intent);

        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(pageId, questIndex));
    }

    /**
     * A two-step picker built from a raw JSON resource. The first list shows each entry's
     * "code_list_name", the second shows that entry's "list" strings, and the chosen code is
     * written into the given field. If the JSON is malformed, no dialog opens.
     */
    private void showShareCodeDialog(final EditText editTextAnswer0) {
        String jsonStr = AppUtils.readRawResource(R.raw.local_zuizui_share_code_list);
        final ArrayList<String> classList = new ArrayList<>();
        final ArrayList<JSONObject> jsonList = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonStr);
            JSONArray codeList = root.getJSONArray("code_list");
            for (int i = 0; i < codeList.length(); i++) {
                JSONObject classObj = codeList.getJSONObject(i);
                classList.add(classObj.getString("code_list_name"));
                // Names and objects are added together, so a list position indexes both.
                jsonList.add(classObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return ;
        }
        String[] classArray = classList.toArray(new String[classList.size()]);

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.items(classArray);
        builder.title("口令分类");
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                JSONObject classObj = jsonList.get(which);
                final ArrayList<String> teacherList = new ArrayList<>();
                try {
                    JSONArray tObjArray = classObj.getJSONArray("list");
                    for (int i = 0; i < tObjArray.length(); i++) {
                        teacherList.add(tObjArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ;
                }
                String[] teacherArray = teacherList.toArray(new String[teacherList.size()]);

                MaterialDialog.Builder builder2 = new MaterialDialog.Builder(getActivity());
                builder2.items(teacherArray);
                builder2.title("口令列表");
                builder2.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        editTextAnswer0.setText(teacherList.get(which));
                    }
                }).show();
            }
        }).show();
    }
}
