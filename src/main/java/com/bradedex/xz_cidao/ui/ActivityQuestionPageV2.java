/*
 * Runs a question paper screen over the shared ExamAnswerManager session: a ViewPager shows one
 * fragment per paper page, followed in most modes by a SubmitStateFragment for submitting or
 * showing results. onCreate reads the launch extras, loadPaperData checks the session and may
 * switch the type to answered, bindViews looks up the views, and setupPager installs the adapter
 * and the setup for the chosen type. In page-submit mode each question is submitted on its own
 * through UploadRecordTask, sometimes with an MP3 answer recorded by holding the record button. In
 * exam mode an ExamController drives timed sections and limits the pager to the running section.
 * finishPaper grades and submits the whole paper, and results reach the fragments as EventBus
 * events.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerSheet;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.ExamController;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.Questionnaire;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.ui.widget.HorizontalLockViewPager;

import analytics.ConfigHolder;
import analytics.SyncManagerHolder;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Acts as click listener for the bottom bar and as page change listener, so swipes refresh the
 * submit area and notify the page fragments. The page-change hook is attached only in normal and
 * page-submit setups.
 */
public class ActivityQuestionPageV2 extends AppCompatActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Page type strings, compared with the intent extra in setupPager. Any other value, including
     * TYPE_ANSWERED, takes the answered setup. TYPE_OFFLINE_PAGE gets the normal setup but stays
     * in initialPageType, which is how finishPaper knows to write results to the local paper file.
     */
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_PAGE_SUBMIT = "page_submit";
    public static final String TYPE_EXAM = "exam";
    public static final String TYPE_OFFLINE_PAGE = "offline_page";
    public static final String TYPE_ANSWERED = "answered";

    /**
     * Submit requirement values. Only REQUIRE_READ_ANSWER changes behaviour: on "input" pages the
     * first submit only marks the page as submitted, and the answer is then recorded and uploaded
     * as audio.
     */
    public static final String REQUIRE_NONE = "none";
    public static final String REQUIRE_READ_ANSWER = "read_answer";


    /**
     * Kept from onCreateOptionsMenu so updateMenuItems can toggle the jump-to item. It is null
     * until the menu exists, and updateMenuItems returns early in that case.
     */
    private Menu optionsMenu;
    /**
     * Recording limit. The timer shows a countdown during the last ten seconds (590 to 600) and
     * stops the recording once the count reaches 600.
     */
    private static final int MAX_RECORD_SECONDS = 600;
    /**
     * Message code that longPressHandler receives after the long-press timeout; its delivery is
     * what actually starts a recording.
     */
    public static final int MSG_START_RECORD = 0;

    /**
     * Sets the defaults before onCreate. The defaults for initialPageType, the two recording
     * flags, needUpload and allowPageLoad survive onCreate. The others are overwritten from intent
     * extras, with an empty title or type falling back to the same values again.
     */
    public ActivityQuestionPageV2() {
        initialPageType = TYPE_NORMAL;
        pageType = TYPE_NORMAL;
        submitRequire = REQUIRE_NONE;
        longPressTriggered = false;
        recordCancelled = false;

        stepItemIndex = -1;
        ignoreDoneEvent = false;

        toolbarTitle = "本次作业";
        supportAgainAnswer = false;
        needUpload = true;
        allowPageLoad = true;
    }

    /**
     * Current mode. It changes during the activity's life: the setup methods assign it, and
     * submission switches it to answered. initialPageType keeps the type the paper was opened
     * with.
     */
    private String pageType;
    /**
     * Copied from pageType in loadPaperData before a finished paper is switched to answered.
     * beginExam restores pageType from it, and wasExamMode, showExamStartDialog and finishPaper
     * read it.
     */
    private String initialPageType;
    private String submitRequire;
    /**
     * Custom pager whose swiping can be turned off, limited to a page range or locked to one page.
     * Exam and page-submit modes depend on these limits.
     */
    private HorizontalLockViewPager questionViewPager;
    /**
     * Bottom bar. refreshSubmitArea shows it only in page-submit mode, while the paper is
     * unfinished and the current position holds a question page.
     */
    private LinearLayout optionsGroup;

    private LinearLayout recordGroup;
    private ActionButton recordButton;
    private ActionButton playVoiceButton;
    private ProgressWheel playProgressWheel;
    private ActionButton submitButton;
    private FrameLayout actionGroup;
    private TextView actionHint;

    /**
     * Hint overlay shown while recording, with voice and volume icons, a cancel icon, hint text, a
     * countdown and a timeout message. The record button's touch listener, the record timer and
     * showCancelHint switch its parts on and off.
     */
    private ViewGroup recordStateHintGroup;
    private ImageView recordVoiceHint;
    private ImageView volumeHint;
    private ImageView cancelSendVoiceHint;
    private TextView recordHint;
    private TextView recordTimerHint;
    private TextView recordTimeoutHint;

    /**
     * Set to true when the delayed MSG_START_RECORD arrives, meaning recording started.
     * onRecordRelease uses it to tell a short tap, which gets a toast, from a hold, which stops
     * the recording.
     */
    private boolean longPressTriggered;
    /**
     * Set when the time limit stops the recording, so the following release neither stops it again
     * nor shows the tap toast. onRecordPress clears it on each new press.
     */
    private boolean recordCancelled;

    /**
     * A new recorder is built for each recording in startRecording; the field is null until the
     * first one.
     */
    private Mp3Recorder recorder;

    /**
     * Screen cover shown only in exam mode while in multi-window. Its visibility also blocks the
     * jump-to menu item.
     */
    private ViewGroup overlayGroup;

    /**
     * Created only in setupExamMode and kept across beginExam restarts. In every other mode it is
     * null, so all the isExam* helpers return false.
     */
    private ExamController examController;

    /**
     * Launch extra passed unchanged to the paper submission call in SubmitPaperTask.
     */
    private String answerAuthKey;

    // quests and answers.
    private int pageId;
    /**
     * Index into the sync manager's quest list, used by SubmitPaperTask and by the lesson progress
     * event. It is -1 when the intent lacks it.
     */
    private int questionIndex;
    /**
     * Step index that goes with questionIndex. onCreate leaves the screen when it is negative.
     */
    private int stepItemIndex;
    private QuestionPagerAdapter pagerAdapter;
    /**
     * Shared ExamAnswerManager singleton holding the pages, answers, status and scores. Most
     * methods use it without a null check, so they rely on loadPaperData having run first.
     */
    private ExamAnswerManager paperSession;

    /**
     * When true, a successful paper submission with a positive score skips the LessonProgressEvent
     * but still posts the award event and toast.
     */
    private boolean ignoreDoneEvent;
    private String toolbarTitle;
    private boolean supportAgainAnswer;
    /**
     * False for papers that were already finished and after beginExam. In that state submissions
     * are graded locally and no upload or SubmitPaperTask runs.
     */
    private boolean needUpload;
    /**
     * Cleared by beginExam so that saveUserAnswer stores nothing during a restarted run.
     */
    private boolean allowPageLoad;

    /**
     * True only when a session exists and its submitted flag is set. It decides whether leaving
     * needs a confirmation and whether the state fragment shows results.
     */
    private boolean isPaperFinished() {
        return paperSession != null && paperSession.isSubmitted();
    }

    /**
     * When true, showGradeResult shows the "failed (abandoned)" verdict, which takes precedence
     * over every other verdict.
     */
    private boolean isDisqualified() {
        return paperSession != null && paperSession.isAnswerStatOne();
    }

    /**
     * When true, showGradeResult shows the "failed (timed out)" verdict, unless the paper is also
     * marked abandoned.
     */
    private boolean isTimedOut() {
        return paperSession != null && paperSession.isAnswerStatThree();
    }

    /**
     * Checks the per-question file from recordFilePath, which changes with the current pager
     * position. Returns false for an empty path.
     */
    private boolean hasRecordFile() {
        String filePath = recordFilePath();
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File vFile = new File(filePath);
        return vFile.exists();
    }

    private MaterialDialog navigationDialog;

    /**
     * Builds the jump-to list. Outside an exam it lists every page with its section title, plus a
     * submit or score entry when the adapter has the extra page. During an exam it lists the pages
     * already handed in, then the running section's pages, then one status entry. The "▶" prefix
     * marks the current entry; page numbers are shown one-based.
     */
    private void showNavigationDialog() {
        int curPageId = questionViewPager.getCurrentItem();
        int pages = paperSession.getPageCount();

        ArrayList<String> listItems = new ArrayList<>();
        // The normal prefix starts with a full-width space, so unmarked entries line up with the
        // marked "▶ " ones.
        String prefixNormal = "　 ";
        String prefixSelected = "▶ ";

        if (isExamOrOffline()) {
            for (Integer pid : examController.getSubmittedPages()) {
                String item = String.format("%s第%d页%s", prefixNormal, pid + 1, "　已交卷");
                listItems.add(item);
            }

            ExamAnswerManager.ExamSection section = getExamPhase();
            if (section != null) {
                for (int pid : section.pageIds) {
                    // After the running section is handed in (the controller is resting), its
                    // pages are labelled as handed in instead of with the section title.
                    if (isExamSubmitted()) {
                        String item = String.format("%s第%d页%s", prefixNormal, pid + 1, "　已交卷");
                        listItems.add(item);
                    } else {
                        String item = String.format("%s第%d页%s", pid == curPageId ? prefixSelected : prefixNormal, pid + 1, "　" + section.title);
                        listItems.add(item);
                    }
                }
            }

            // the status entry is marked when the current page lies outside the running section
            boolean current = true;
            // The status entry is left unmarked when no rest phase is active and the current page
            // is inside the section, or when there is no section. Example: section pages 3 to 5
            // and current page 4 leave it unmarked; current page 6 marks it.
            if (!isExamRestPhase() && (section == null
                    || curPageId >= section.getFirstPageId() && curPageId <= section.getLastPageId())) {
                current = false;
            }

            // The last section and the ended-but-unsubmitted phase offer "submit early"; earlier
            // sections show "current status" instead.
            if (examController.isLastSection() || isExamRestPhase()) {
                String item = String.format("%s提前交卷", current ? prefixSelected : prefixNormal);
                listItems.add(item);
            } else {
                String item = String.format("%s当前状态", current ? prefixSelected : prefixNormal);
                listItems.add(item);
            }
        } else {
            for (int pid = 0; pid < pages; pid++) {
                ExamAnswerManager.ExamSection section = paperSession.getSectionOfPage(pid);
                String item = String.format("%s第%d页%s", pid == curPageId ? prefixSelected : prefixNormal, pid + 1, section != null ? "　" + section.title : "");
                listItems.add(item);
            }

            // The adapter has one item more than the page count, unless the mode is page-submit
            // and the paper is unsubmitted. That extra item is labelled as the score page or the
            // submit page, depending on the submitted state.
            if (pagerAdapter.getCount() > pages) {
                if (paperSession.isSubmitted()) {
                    String item = String.format("%s得分页面", curPageId >= pages ? prefixSelected : prefixNormal);
                    listItems.add(item);
                } else {
                    String item = String.format("%s提交页面", curPageId >= pages ? prefixSelected : prefixNormal);
                    listItems.add(item);
                }
            }
        }

        navigationDialog = new MaterialDialog.Builder(ActivityQuestionPageV2.this)
                .title("跳转到")
                .items(listItems)
                .cancelable(true)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                        // The list position is used directly as a pager index. Outside an exam any
                        // in-range position jumps there. While an exam runs, only positions from
                        // the section's first page on are accepted, clamped to one past its last
                        // page. Example: section 3 to 5 and position 9 give min(9, 6) = 6. While
                        // resting or ended, nothing happens.
                        if (position >= 0 && position < pagerAdapter.getCount()) {
                            if (!isExamOrOffline()) {
                                questionViewPager.setCurrentItem(position, false);
                            } else if (isExamRunning()) {
                                ExamAnswerManager.ExamSection vSection = getExamPhase();
                                int firstId = vSection.getFirstPageId();
                                int endId = vSection.getLastPageId();
                                if (position >= firstId) {
                                    questionViewPager.setCurrentItem(Math.min(position, endId + 1), false);
                                }
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Does nothing unless the current type is exam, so multi-window covers the screen only during
     * an exam.
     */
    private void setOverlayVisible(boolean visible) {
        if (!pageType.equals(TYPE_EXAM)) {
            return;
        }
        overlayGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isPageSubmitMode() {
        return TYPE_PAGE_SUBMIT.equals(pageType);
    }

    /**
     * Has three outcomes. A finished paper closes at once. Outside a running or resting exam the
     * user confirms leaving, and for the exam type the text warns that the exam is forfeited and
     * cannot be resubmitted. During a running or resting exam, confirming submits early through
     * the controller instead of closing.
     */
    private void onExitRequested() {
        if (isPaperFinished()) {
            finish();
        } else if (!isExamRunning() && !isExamSubmitted()) {
            if (TYPE_EXAM.equals(pageType)) {
                new MaterialDialog.Builder(ActivityQuestionPageV2.this)
                        .title("放弃考试")
                        .content("退出答题意味着放弃考试！本考试的答题数据不可再次提交，确定要放弃考试吗？")
                        .positiveText(Html.fromHtml("放弃考试"))
                        .negativeText("取消")
                        .positiveColor(getResources().getColor(R.color.zz_main_color))
                        .negativeColor(getResources().getColor(R.color.negative_text_color))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                ActivityQuestionPageV2.this.finish();
                            }
                        })
                        .show();
            } else {
                (new MaterialDialog.Builder(this)).content(String.format("要退出答题吗？"))
                        .positiveText("退出")
                        .negativeText("取消").positiveColor(getResources().getColor(R.color.question_page_main_color))
                        .negativeColor(getResources().getColor(R.color.negative_text_color))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                ActivityQuestionPageV2.this.finish();
                            }
                        })
                        .show();
            }
        } else {
            (new MaterialDialog.Builder(this)).title("提前交卷")
                    .content("退出考试意味着提前交卷！本考试将会以此次交卷结果评分，确定要提前交卷吗？")
                    .positiveText("提前交卷")
                    .negativeText("取消")
                    .positiveColor(getResources().getColor(R.color.zz_main_color))
                    .negativeColor(getResources().getColor(R.color.negative_text_color))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Confirming hands over to the controller's submitEarly; this branch
                            // does not close the activity itself.
                            examController.submitEarly();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }

                    })
                    .show();
        }
    }

    /**
     * Overlay state at the start of a recording: the voice icon, the lowest volume level and the
     * "swipe up to cancel" text are shown, and the cancel icon, countdown and timeout text are
     * hidden.
     */
    private void showCancelHint() {
        recordVoiceHint.setVisibility(View.VISIBLE);
        volumeHint.setVisibility(View.VISIBLE);
        volumeHint.setImageLevel(1);
        recordHint.setVisibility(View.VISIBLE);
        recordHint.setText("上滑取消");
        cancelSendVoiceHint.setVisibility(View.GONE);
        recordTimerHint.setVisibility(View.GONE);
        recordTimeoutHint.setVisibility(View.GONE);
        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Bound to the looper of the thread that builds the activity, so the start message runs on the
     * UI thread. onRecordRelease removes the message, so it only arrives if the button was held
     * for the full long-press timeout.
     */
    private final Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_RECORD) {
                longPressTriggered = true;
                startRecordingFlow();
            }
        }
    };

    /**
     * Uses the message's what field to carry the volume reading from pollVolume and maps it to
     * icon levels 1 to 9. Example: 70 is below 72 and gives level 3, 85 gives 8, and 90 or more
     * gives 9. Readings from 53 to 65 give level 2.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 53) {
                volumeHint.setImageLevel(1);
            } else if (msg.what < 60) {
                volumeHint.setImageLevel(2);
            } else if (msg.what < 66) {
                volumeHint.setImageLevel(2);
            } else if (msg.what < 72) {
                volumeHint.setImageLevel(3);
            } else if (msg.what < 78) {
                volumeHint.setImageLevel(4);
            } else if (msg.what < 80) {
                volumeHint.setImageLevel(5);
            } else if (msg.what < 82) {
                volumeHint.setImageLevel(6);
            } else if (msg.what < 84) {
                volumeHint.setImageLevel(7);
            } else if (msg.what < 86) {
                volumeHint.setImageLevel(8);
            } else {
                volumeHint.setImageLevel(9);
            }
        }
    };
    /**
     * Re-entry point that pollVolume schedules on volumeHandler every 100 ms.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            pollVolume();
        }
    };

    /**
     * Removing with a null token clears both the pending runnable and any queued volume messages,
     * which ends the polling loop.
     */
    private void stopVolumeUpdates() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sends a reading only while the recorder is recording, but reschedules itself every 100 ms
     * regardless, until stopVolumeUpdates clears the handler.
     */
    private void pollVolume() {
        if (volumeHandler != null) {
            if (recorder != null && recorder.isRecording()) {
                int volume = recorder.getCurrentVolume();
                volumeHandler.sendEmptyMessage(volume);
            }
            volumeHandler.postDelayed(volumeRunnable, 100);
        }
    }

    /**
     * Stops both audio players and the playback spinner, then records to the current question's
     * file path.
     */
    public void startRecordingFlow() {
        AudioPlayer.getInstance().stop();
        AudioPlayer2.getInstance().stop();
        stopPlayback();
        startRecording(recordFilePath());
    }

    /**
     * An empty path does nothing. The recorder is tagged with recordEventId so the start and stop
     * events can be matched to this screen. An IOException prints the trace and leaves the volume
     * polling and timer unstarted.
     */
    public void startRecording(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        try {
            recorder = new Mp3Recorder(new File(fileName), recordEventId());
            recorder.startRecording();
            startVolumeUpdates();
            startRecordTimer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter on each call; beginExam calls it again. An offscreen limit of 2 keeps
     * two pages on each side of the current one alive. The offline type shares the normal setup.
     */
    private void setupPager() {
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        questionViewPager.setAdapter(pagerAdapter);
        questionViewPager.setOffscreenPageLimit(2);

        switch (pageType) {
            case TYPE_NORMAL:
                setupNormalMode();
                break;
            case TYPE_PAGE_SUBMIT:
                setupPageSubmitMode();
                break;
            case TYPE_EXAM:
                setupExamMode();
                break;
            case TYPE_OFFLINE_PAGE:
                setupNormalMode();
                break;
            case TYPE_ANSWERED:
            default:
                setupAnsweredMode();
                break;
        }
    }

    /**
     * Removing the listener before adding it keeps it from being registered twice when setupPager
     * runs again. Assigning normal here also turns the offline type into normal; initialPageType
     * still holds offline.
     */
    private void setupNormalMode() {
        questionViewPager.setScrollable(true);
        questionViewPager.removeOnPageChangeListener(this);
        questionViewPager.addOnPageChangeListener(this);
        optionsGroup.setVisibility(View.GONE);
        pageType = TYPE_NORMAL;
    }

    /**
     * Chooses the bottom bar from the current question's state. Not yet submitted: a "submit this
     * question" bar, coloured as enabled or disabled by completeness. Graded: "next question", or
     * "finish this assignment" on the last pager item. Submitted but ungraded read-answer input:
     * the record, play and submit buttons. A submitted, ungraded page of any other kind leaves the
     * bar unchanged.
     */
    public void refreshSubmitArea() {
        if (!isPageSubmitMode() || getQuestionPage(getCurrentQuestionId()) == null) {
            optionsGroup.setVisibility(View.GONE);
            return;
        }

        if (isPaperFinished()) {
            // no bottom group.
            optionsGroup.setVisibility(View.GONE);
            return;
        }

        optionsGroup.setVisibility(View.VISIBLE);
        // isCurrentSubmitted counts a page as submitted when it is locked or finished.
        // isCurrentGraded requires it to be finished.
        if (!isCurrentSubmitted()) {
            recordGroup.setVisibility(View.GONE);
            actionHint.setText("提交本题");
            if (canSubmitCurrent()) {
                actionGroup.setVisibility(View.VISIBLE);
                actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_enable_bg_color));
            } else {
                actionGroup.setVisibility(View.VISIBLE);
                actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_disable_bg_color));
            }
        } else if (isCurrentGraded()) {
            // In page-submit mode before submission, the adapter count equals the page count, so
            // the last question gets "finish" instead of "next".
            if (questionViewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                actionHint.setText("下一题");
            } else {
                actionHint.setText("完成本次作业");
            }
            actionGroup.setVisibility(View.VISIBLE);
            actionGroup.setBackgroundColor(getResources().getColor(R.color.question_page_submit_enable_bg_color));
            recordGroup.setVisibility(View.GONE);
        } else {
            // read answer.
            if (isReadAnswerInput()) {
                actionGroup.setVisibility(View.GONE);
                recordGroup.setVisibility(View.VISIBLE);
                playProgressWheel.setVisibility(View.GONE);

                updateRecordButtons();
                // Tells the page fragments, keyed by the current question id, that the recording
                // controls are now showing.
                EventBus.getDefault().post(new AppEvents.RecordAnswerShownEvent(getCurrentQuestionId()));
            }
        }
    }

    /**
     * Removes the page listener without adding it back, so in exam mode swipes neither refresh the
     * submit area nor post PageSelectedEvent from here. The controller is built once from the
     * session's sections, but start runs on every call, including the one after beginExam.
     */
    private void setupExamMode() {
        questionViewPager.setScrollable(true);
        questionViewPager.removeOnPageChangeListener(this);
        optionsGroup.setVisibility(View.GONE);
        pageType = TYPE_EXAM;

        if (examController == null) {
            examController = new ExamController(paperSession.getSections(), new ExamController.Callback() {
                @Override
                public void onExamTimeUp() {
                    dismissNavigationDialog();
                    paperSession.setPagesEnabled(false);

                    EventBus.getDefault().post(new AppEvents.ExamSectionEndEvent());
                    questionViewPager.lockToPage(pagerAdapter.getCount() - 1);
                    finishPaper(true);
                }

                @Override
                public void onExamAlreadySubmitted() {
                    paperSession.setStatus("submitted");
                    paperSession.setPagesEnabled(true);

                    questionViewPager.setCurrentItem(pagerAdapter.getCount() - 1);

                    EventBus.getDefault().post(new AppEvents.SubmitDoneEvent());

                    setupAnsweredMode();
                }

                @Override
                public void onSectionStart(int lastPageId, int newPageId) {
                    dismissNavigationDialog();

                    paperSession.setPageRange(lastPageId, newPageId);
                    questionViewPager.setScrollRange(lastPageId, newPageId + 1);

                    EventBus.getDefault().post(new AppEvents.ExamSectionStartEvent(lastPageId, newPageId));

                }

                @Override
                public void onSectionRest() {
                    dismissNavigationDialog();

                    paperSession.setPagesEnabled(false);
                    questionViewPager.setScrollRange(examController.getLastSubmittedPage() + 1, examController.getLastSubmittedPage() + 1);
                    EventBus.getDefault().post(new AppEvents.ExamSectionEndEvent());

                }
            });
        }
        examController.start();
    }

    /**
     * Swiping is off, so moving between questions goes through the action bar's "next". The
     * listener is removed before it is added so it is registered once. Click listeners are
     * attached here because only this mode shows the bottom bar.
     */
    private void setupPageSubmitMode() {
        questionViewPager.setScrollable(false);
        questionViewPager.removeOnPageChangeListener(this);
        questionViewPager.addOnPageChangeListener(this);

        // setup bottom bar actions.
        actionGroup.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        playVoiceButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // initialize.
        refreshSubmitArea();
        pageType = TYPE_PAGE_SUBMIT;

        // A press schedules the start of recording and a release stops it. Moves update the hints:
        // past the limit only the timeout text shows, in the last ten seconds a countdown shows,
        // and a finger above the button switches to "release to cancel". Returning true consumes
        // each event, so the view's own click handling does not run for this button.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    recordButton.setState(ActionButton.State.PRESSED);
                    onRecordPress();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onRecordRelease();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (recordSeconds > maxRecordSeconds()) {
                        //不显示计时
                        recordVoiceHint.setVisibility(View.GONE);
                        volumeHint.setVisibility(View.GONE);
                        recordHint.setVisibility(View.GONE);
                        recordTimerHint.setVisibility(View.GONE);
                        cancelSendVoiceHint.setVisibility(View.GONE);
                        recordTimeoutHint.setVisibility(View.VISIBLE);
                    } else if (recordSeconds >= maxRecordSeconds() - 10 && recordSeconds <= maxRecordSeconds()) {
                        //显示计时
                        int remaining = maxRecordSeconds() - recordSeconds;

                        // getY is relative to the button, so a negative value means the finger is
                        // above its top edge. The hint text set here is what the RecordStopEvent
                        // handler checks to decide whether to keep the file.
                        if (motionEvent.getY() < 0) {
                            //松开取消
                            recordHint.setText("松开取消");
                            recordVoiceHint.setVisibility(View.GONE);
                            volumeHint.setVisibility(View.GONE);
                            recordTimerHint.setVisibility(View.GONE);
                            cancelSendVoiceHint.setVisibility(View.VISIBLE);
                        } else {
                            //上滑取消
                            recordHint.setText("上滑取消");
                            recordVoiceHint.setVisibility(View.GONE);
                            volumeHint.setVisibility(View.GONE);
                            recordTimerHint.setVisibility(View.VISIBLE);
                            recordTimerHint.setText(String.valueOf(remaining));
                            cancelSendVoiceHint.setVisibility(View.GONE);
                        }
                    } else {
                        if (motionEvent.getY() < 0) {
                            //松开取消
                            recordHint.setText("松开取消");
                            recordVoiceHint.setVisibility(View.GONE);
                            volumeHint.setVisibility(View.GONE);
                            recordTimerHint.setVisibility(View.GONE);
                            cancelSendVoiceHint.setVisibility(View.VISIBLE);
                        } else {
                            //上滑取消
                            recordHint.setText("上滑取消");
                            recordVoiceHint.setVisibility(View.VISIBLE);
                            volumeHint.setVisibility(View.VISIBLE);
                            recordTimerHint.setVisibility(View.GONE);
                            cancelSendVoiceHint.setVisibility(View.GONE);
                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Clears the scroll range and removes every page change listener, so in answered mode swipes
     * are free and trigger neither PageSelectedEvent nor submit-area refreshes from this activity.
     */
    private void setupAnsweredMode() {
        questionViewPager.setScrollable(true);
        questionViewPager.clearScrollRange();
        questionViewPager.clearOnPageChangeListeners();
        // hide bottom bar.
        optionsGroup.setVisibility(View.GONE);
        pageType = TYPE_ANSWERED;
    }

    /**
     * Fragment-state adapter; the pages are built from the shared session on demand, and its count
     * follows the submitted state.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * One item per paper page, plus a trailing state page, except in page-submit mode before
         * submission. Example: 5 pages in page-submit mode give 5 items before submission and 6
         * after.
         */
        @Override
        public int getCount() {
            if (paperSession.isSubmitted()) {
                return paperSession.getPageCount() + 1;
            } else {
                return isPageSubmitMode() ? paperSession.getPageCount() : paperSession.getPageCount() + 1;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Positions below the page count get a question fragment built from that page; the
            // extra position gets the state fragment.
            return position < paperSession.getPageCount() ?
                    QuestionPageFragment.newInstance(getQuestionPage(position), pageId, position, isPageSubmitMode()) :
                    new SubmitStateFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every fragment, so pages
            // pick up the new submitted state and the added result page.
            return PagerAdapter.POSITION_NONE;
        }

    }

    /**
     * fragment for paper state.
     */
    public static class SubmitStateFragment extends Fragment implements View.OnClickListener {

        /**
         * The fragment has three panels: submit (submitGroup), exam state (stateGroup) and grade
         * results (gradeResultGroup). Each show method below picks which of them are visible.
         */
        private RelativeLayout submitGroup;
        private ImageView finishStateImage;
        private TextView hint1Text;
        private TextView hint2Text;
        private Button submitButton;
        private TextView examAgainButton1;

        private RelativeLayout stateGroup;
        private TextView stateText;
        private TextView timeText;
        private Button nextGroupButton;
        private TextView answerHintText;

        private View gradeResultGroup;
        private TextView pageTitleText;
        private TextView gradeResultText;
        private RecyclerView gradeResultList;
        private Button checkAnswerResultButton;

        private TextView examAgainButton2;

        /**
         * Checks the host's state in order: finished paper shows results; running exam shows the
         * exam state; resting shows the rest view; ended but unsubmitted shows the upload state;
         * anything else shows the unfinished view. It casts getActivity(), so the fragment must
         * live in this activity.
         */
        private void refreshState() {
            if (((ActivityQuestionPageV2) getActivity()).isPaperFinished()) {
                showGradeResult();
            } else {
                if (((ActivityQuestionPageV2) getActivity()).isExamRunning()) {
                    showExamRunning();
                } else if (((ActivityQuestionPageV2) getActivity()).isExamSubmitted()) {
                    showExamRest();
                } else if (((ActivityQuestionPageV2) getActivity()).isExamRestPhase()) {
                    showUploadState();
                } else {
                    showUnfinished();
                }
            }
        }

        /**
         * Set by SubmitFailedEvent and cleared by SubmitDoneEvent. It changes the upload texts and
         * makes nextGroupButton retry without asking for confirmation.
         */
        private boolean uploadFailed = false;

        /**
         * Shows the section title and hand-in time only for timed sections (answerMinutes > 0).
         * When a next section exists, the button text names its start time, the end time plus the
         * rest minutes, although the button is then hidden. Example: end 10:30 with 10 rest
         * minutes gives 10:40. Without a next section the button offers early submission.
         */
        private void showExamRunning() {
            submitGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.VISIBLE);
            nextGroupButton.setVisibility(View.VISIBLE);

            ExamAnswerManager.ExamSection curSection = ((ActivityQuestionPageV2) getActivity()).getExamPhase();
            ExamAnswerManager.ExamSection nextSection = ((ActivityQuestionPageV2) getActivity()).getNextExamPhase();

            stateText.setText("当前状态：考试中");
            if (curSection.answerMinutes > 0) {
                timeText.setVisibility(View.VISIBLE);
                // SimpleDateFormat without a locale formats in the device's default time zone.
                String time = new SimpleDateFormat("HH:mm").format(new Date(curSection.getAnswerEndTime()));
                timeText.setText(String.format("%s\n收卷时间: %s", curSection.title, time));
            } else {
                timeText.setVisibility(View.GONE);
            }

            if (nextSection != null) {
                nextGroupButton.setEnabled(false);

                String nextTime = new SimpleDateFormat("HH:mm").format(new Date(curSection.getAnswerEndTime() + curSection.restMinutes * 60 * 1000));
                nextGroupButton.setText(String.format("%s %s 开始答题", nextSection.title, nextTime));
                nextGroupButton.setVisibility(View.GONE);
                answerHintText.setVisibility(View.VISIBLE);
                answerHintText.setText("检查答案是一个好习惯哦~");
            } else {
                nextGroupButton.setEnabled(true);
                nextGroupButton.setText("提前交卷");
                answerHintText.setVisibility(View.GONE);
            }
        }

        /**
         * Shown while the controller rests between sections; the state text asks the user to keep
         * the app open. With a next section, its start time comes from the rest end time when the
         * rest is longer than zero. Without one, the rest end time is shown as the exam end, and
         * the button offers early submission.
         */
        private void showExamRest() {
            submitGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.VISIBLE);
            nextGroupButton.setVisibility(View.VISIBLE);

            ExamAnswerManager.ExamSection curSection = ((ActivityQuestionPageV2) getActivity()).getExamPhase();
            ExamAnswerManager.ExamSection nextSection = ((ActivityQuestionPageV2) getActivity()).getNextExamPhase();

            stateText.setText("请保持APP开启，否则可能0分。");
            if (nextSection != null) {
                if (curSection.restMinutes > 0) {
                    timeText.setVisibility(View.VISIBLE);
                    String nextTime = new SimpleDateFormat("HH:mm").format(new Date(curSection.getRestEndTime()));
                    timeText.setText(String.format("%s（休息中）\n开始时间: %s", nextSection.title, nextTime));
                } else {
                    timeText.setVisibility(View.GONE);
                }

                nextGroupButton.setEnabled(true);
                nextGroupButton.setText(String.format("立即开始%s部分", nextSection.title));
                nextGroupButton.setVisibility(View.GONE);

                answerHintText.setVisibility(View.VISIBLE);
                answerHintText.setText("休息时，也不能退出APP哦~");
            } else {
                String endTime = new SimpleDateFormat("HH:mm").format(new Date(curSection.getRestEndTime()));
                timeText.setText("考试结束时间: " + endTime);

                nextGroupButton.setEnabled(true);
                nextGroupButton.setText("提前交卷");
                answerHintText.setVisibility(View.GONE);
            }
        }

        /**
         * Shown after the exam ended but before the paper is submitted. The button stays enabled:
         * after a failure it retries directly, otherwise it asks for confirmation first.
         */
        private void showUploadState() {
            submitGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.VISIBLE);

            timeText.setVisibility(View.GONE);
            answerHintText.setVisibility(View.GONE);

            if (uploadFailed) {
                stateText.setText("当前状态：考试结束-数据上传失败！");
                nextGroupButton.setText("重新上传考试数据");
            } else {
                stateText.setText("当前状态：考试结束-数据上传中");
                nextGroupButton.setText("上传考试数据");
            }

            nextGroupButton.setEnabled(true);
        }

        /**
         * Has two layouts. When group results exist, it shows a verdict and a table of scores.
         * When they don't, it shows the submit panel with the total and earned score. The
         * exam-again buttons appear only when the paper was opened as an exam.
         */
        private void showGradeResult() {
            stateGroup.setVisibility(View.GONE);

            if (((ActivityQuestionPageV2) getActivity()).wasExamMode()) {
                examAgainButton1.setVisibility(View.VISIBLE);
                examAgainButton2.setVisibility(View.VISIBLE);
            } else {
                examAgainButton1.setVisibility(View.GONE);
                examAgainButton2.setVisibility(View.GONE);
            }

            List<ExamAnswerManager.GradeGroupResult> scoreItems = ((ActivityQuestionPageV2) getActivity()).getScoreItems();
            if (scoreItems != null && scoreItems.size() > 0) {
                submitGroup.setVisibility(View.GONE);
                gradeResultGroup.setVisibility(View.VISIBLE);
                pageTitleText.setText(((ActivityQuestionPageV2) getActivity()).getToolbarTitle());

                // Verdict precedence: abandoned, then timed out, then passed or failed.
                if (((ActivityQuestionPageV2) getActivity()).isDisqualified()) {
                    gradeResultText.setText("考试结果：不合格（弃考）");
                } else {
                    if (((ActivityQuestionPageV2) getActivity()).isTimedOut()) {
                        gradeResultText.setText("考试结果：不合格（超时）");
                    } else if (((ActivityQuestionPageV2) getActivity()).isExamPassed()) {
                        gradeResultText.setText("考试结果：合格");
                    } else {
                        gradeResultText.setText("考试结果：不合格");
                    }
                }

                List<String> leftTexts = new ArrayList<>();
                List<String> rightTexts = new ArrayList<>();
                leftTexts.add("总得分");

                // The total uses one decimal when the float score has a fraction and the rounded
                // integer otherwise. The maximum is the sum of each group's full score. Example:
                // 87.5 of 100 shows "87.5/100"; 88.0 shows "88/100".
                int totalScore = ((ActivityQuestionPageV2) getActivity()).getIntScore();
                float floatScore = ((ActivityQuestionPageV2) getActivity()).getFloatScore();

                int totalValue = 0;
                for (ExamAnswerManager.GradeGroupResult score : scoreItems) {
                    totalValue += score.group.score;
                }
                String totalText = (floatScore % 1 != 0) ? String.format("%.1f/%d", floatScore, totalValue) : String.format("%d/%d", totalScore, totalValue);
                rightTexts.add(totalText);

                int totalCount = 0;
                int rightCount = 0;
                for (ExamAnswerManager.GradeGroupResult score : scoreItems) {
                    leftTexts.add(String.format("%s单项分", score.group.title));
                    // Same formatting for each group. A failing group gets the " 不合格" suffix,
                    // which the adapter colours.
                    String text = (score.getScoreValue() % 1 != 0) ? String.format("%.1f/%d", score.getScoreValue(), score.group.score) : String.format("%d/%d", score.getRoundedScore(), score.group.score);
                    if (!score.isPassed()) {
                        text += " 不合格";
                    }
                    rightTexts.add(text);

                    // The overall ratio sums each group's totalScore and earnedScore. Row order:
                    // total score, each group's score, overall ratio, each group's ratio; with two
                    // groups that is 1 + 2 + 1 + 2 = 6 rows.
                    totalCount += score.totalScore;
                    rightCount += score.earnedScore;
                }
                leftTexts.add("总体题目正确率");
                rightTexts.add(String.format("%d/%d", rightCount, totalCount));

                for (ExamAnswerManager.GradeGroupResult score : scoreItems) {
                    leftTexts.add(String.format("%s题目正确率", score.group.title));
                    rightTexts.add(String.format("%d/%d", score.earnedScore, score.totalScore));
                }

                gradeResultList.setLayoutManager(new LinearLayoutManager(getActivity()));
                gradeResultList.setAdapter(new GradeResultAdapter(leftTexts, rightTexts));

            } else {
                submitGroup.setVisibility(View.VISIBLE);
                gradeResultGroup.setVisibility(View.GONE);

                finishStateImage.setImageResource(R.drawable.ic_question_page_graded);
                hint1Text.setVisibility(View.VISIBLE);
                hint2Text.setVisibility(View.VISIBLE);

                // Fallback with no group results: the question count is shown as the total and the
                // rounded score as earned. Example: "总分20分，得分15分" (total 20, earned 15).
                int totalScore = ((ActivityQuestionPageV2) getActivity()).getTotalScore();
                int getScore = ((ActivityQuestionPageV2) getActivity()).getIntScore();

                hint1Text.setText(String.format("总分%d分，得分%d分", totalScore, getScore));
                hint2Text.setText("继续加油努力哦~");

                submitButton.setVisibility(View.GONE);
            }
        }

        /**
         * When the paper can be submitted, shows the submit button and hides the hints. Otherwise
         * it shows the "please finish" text and names the first key of getPageStatusMap, plus one,
         * as the first unfinished page.
         */
        private void showUnfinished() {
            stateGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);
            submitGroup.setVisibility(View.VISIBLE);
            examAgainButton1.setVisibility(View.GONE);

            if (((ActivityQuestionPageV2) getActivity()).canSubmitCurrent()) {
                finishStateImage.setImageResource(R.drawable.ic_question_page_submit_answer);

                hint1Text.setVisibility(View.GONE);
                hint2Text.setText("");
                hint2Text.setVisibility(View.GONE);

                submitButton.setVisibility(View.VISIBLE);
                submitButton.setOnClickListener(this);
            } else {
                finishStateImage.setImageResource(R.drawable.ic_question_page_unfinished);
                hint1Text.setText("请完成作业后提交哦~");
                hint1Text.setVisibility(View.VISIBLE);

                TreeMap<Integer, List<Integer>> pageInfo = ((ActivityQuestionPageV2) getActivity()).getPageStatusMap();
                if (pageInfo != null && pageInfo.size() >= 1) {
                    hint2Text.setVisibility(View.VISIBLE);
                    String info = String.format("第%d页未完成", pageInfo.firstKey() + 1);
                    hint2Text.setText(info);
                }

                submitButton.setVisibility(View.GONE);
            }
        }

        /**
         * submitButton grades and submits the whole paper only when it is complete.
         * nextGroupButton retries at once after a failed upload and otherwise asks first. In both
         * cases the ended-but-unsubmitted phase resubmits through finishPaper, while any other
         * phase ends the exam early through the controller. The exam-again buttons reopen the
         * start dialog, and the check-answers button jumps to the first page.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.submitButton:
                    if (((ActivityQuestionPageV2) getActivity()).canSubmitCurrent()) {
                        ((ActivityQuestionPageV2) getActivity()).finishPaper(true);
                    } else {
                        AppUtils.showToast("请完成作业后提交哦~", Toast.LENGTH_SHORT);
                    }
                    break;
                case R.id.nextGroupButton:
                    if (uploadFailed) {
                        if (((ActivityQuestionPageV2) getActivity()).isExamRestPhase()) {
                            ((ActivityQuestionPageV2) getActivity()).finishPaper(true);
                        } else {
                            ((ActivityQuestionPageV2) getActivity()).endExamEarly();
                        }
                    } else {
                        (new MaterialDialog.Builder(getContext())).title("提前交卷")
                                .content(Html.fromHtml("本考试将会以此次交卷结果评分，且<b>不可再次提交</b>，确定要提前交卷吗？"))
                                .positiveText(Html.fromHtml("<font color='#ff5722'>提前交卷</font>"))
                                .negativeText("取消")
                                .positiveColor(getResources().getColor(R.color.question_page_main_color))
                                .negativeColor(getResources().getColor(R.color.negative_text_color))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        if (((ActivityQuestionPageV2) getActivity()).isExamRestPhase()) {
                                            ((ActivityQuestionPageV2) getActivity()).finishPaper(true);
                                        } else {
                                            ((ActivityQuestionPageV2) getActivity()).endExamEarly();
                                        }
                                    }
                                })
                                .show();
                    }
                    break;
                case R.id.examAgainButton1:
                case R.id.examAgainButton2:
                    ((ActivityQuestionPageV2) getActivity()).showExamStartDialog();
                    break;
                case R.id.checkAnswerResultButton:
                    ((ActivityQuestionPageV2) getActivity()).scrollToFirstPage();
                    break;
                default:
                    break;
            }
        }

        /**
         * Hides every panel before refreshState picks one. Registering with EventBus here and
         * unregistering in onDestroyView means only fragments that have a view receive state
         * events.
         */
        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_question_page_submit, container, false);

            submitGroup = (RelativeLayout) view.findViewById(R.id.submitGroup);
            finishStateImage = (ImageView) view.findViewById(R.id.finishStateImageView);
            hint1Text = (TextView) view.findViewById(R.id.hint1_TextView);
            hint2Text = (TextView) view.findViewById(R.id.hint2_TextView);
            submitButton = (Button) view.findViewById(R.id.submitButton);

            examAgainButton1 = (TextView) view.findViewById(R.id.examAgainButton1);
            stateGroup = (RelativeLayout) view.findViewById(R.id.stateGroup);
            stateText = (TextView) view.findViewById(R.id.state_TextView);
            timeText = (TextView) view.findViewById(R.id.time_TextView);
            nextGroupButton = (Button) view.findViewById(R.id.nextGroupButton);
            answerHintText = (TextView) view.findViewById(R.id.answerHint_TextView);

            gradeResultGroup = view.findViewById(R.id.groupGradeResultGroup);
            pageTitleText = (TextView) view.findViewById(R.id.questionPageTitleTextView);
            gradeResultText = (TextView) view.findViewById(R.id.gradeResultTextView);
            gradeResultList = (RecyclerView) view.findViewById(R.id.gradeResultRecyclerView);
            checkAnswerResultButton = (Button) view.findViewById(R.id.checkAnswerResultButton);
            examAgainButton2 = (TextView) view.findViewById(R.id.examAgainButton2);

            hint1Text.setVisibility(View.GONE);
            hint2Text.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);

            submitGroup.setVisibility(View.GONE);
            stateGroup.setVisibility(View.GONE);
            gradeResultGroup.setVisibility(View.GONE);

            nextGroupButton.setOnClickListener(this);
            checkAnswerResultButton.setOnClickListener(this);

            examAgainButton1.setOnClickListener(this);
            examAgainButton2.setOnClickListener(this);

            EventBus.getDefault().register(this);

            refreshState();

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            EventBus.getDefault().unregister(this);
        }

        /**
         * greenrobot's EventBus of this style delivers to public methods named onEvent, chosen by
         * parameter type. Each handler here just redraws the panel state.
         */
        public void onEvent(AppEvents.PageSelectedEvent msg) {
            refreshState();
        }

        /**
         * A successful submission clears the failure flag before redrawing, so the upload texts
         * revert.
         */
        public void onEvent(AppEvents.SubmitDoneEvent msg) {
            uploadFailed = false;
            refreshState();
        }

        public void onEvent(AppEvents.SubmitFailedEvent msg) {
            uploadFailed = true;
            refreshState();
        }

        public void onEvent(AppEvents.ExamSectionStartEvent msg) {
            refreshState();
        }

        public void onEvent(AppEvents.ExamSectionEndEvent msg) {
            refreshState();
        }

        class GradeResultViewHolder extends RecyclerView.ViewHolder {
            public View topBorderView;
            public TextView leftText;
            public TextView rightText;

            public GradeResultViewHolder(View view) {
                super(view);
                topBorderView = view.findViewById(R.id.topBorderView);
                leftText = (TextView) view.findViewById(R.id.leftTextView);
                rightText = (TextView) view.findViewById(R.id.rightTextView);
            }
        }

        /**
         * Takes two parallel lists of row labels and values. The row count follows the labels; a
         * row with no value shows empty text. Only row 0 shows the top border, and values
         * containing "不合格" get the main colour.
         */
        class GradeResultAdapter extends RecyclerView.Adapter<GradeResultViewHolder> {

            private List<String> leftTexts;
            private List<String> rightTexts;

            public GradeResultAdapter(List<String> leftTexts, List<String> rightTexts) {
                this.leftTexts = leftTexts;
                this.rightTexts = rightTexts;
            }

            @Override
            public void onBindViewHolder(GradeResultViewHolder holder, int position) {
                holder.topBorderView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                String leftText = leftTexts.get(position);
                String rightText = position < rightTexts.size() ? rightTexts.get(position) : "";

                holder.leftText.setText(leftText);
                holder.rightText.setText(rightText);

                if (rightText.contains("不合格")) {
                    holder.rightText.setTextColor(getContext().getResources().getColor(R.color.zz_main_color));
                }
            }

            @Override
            public GradeResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new GradeResultViewHolder(LayoutInflater.from(getContext())
                        .inflate(R.layout.item_question_page_grade_result, parent, false));
            }

            @Override
            public int getItemCount() {
                return leftTexts != null ? leftTexts.size() : 0;
            }
        }
    }

    /**
     * File name built from the user tag, pageId and the current question id. Example: tag "u1",
     * page 12 and id 3 give "u1-qp-sv-12-3.mp3.zz". The name is appended to the cache directory
     * with no separator added.
     */
    private String recordFilePath() {
        String name = String.format("%s-qp-sv-%d-%d.mp3.zz", AppPreferences.getUserTag(), pageId, getCurrentQuestionId());
        String filePath = AppUtils.getVcacheDir() + name;
        return filePath;
    }

    /**
     * Seconds elapsed in the current recording; startRecordTimer resets it and timerRunnable
     * counts it up.
     */
    int recordSeconds = 0;
    private boolean recordTimeUp = false;

    private Handler timerHandler = new Handler();
    /**
     * Ticks once a second. From 590 to 600 it shows the countdown, unless the cancel icon is up.
     * When the count reaches 600 it shows a "too long" toast, marks the recording as timed out and
     * cancelled, and stops it. The time-up flag stops it from scheduling the next tick. Example:
     * the tick at 600 shows 0 and then stops.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;
            if (recordSeconds >= maxRecordSeconds() - 10 && recordSeconds <= maxRecordSeconds()) {
                int remaining = maxRecordSeconds() - recordSeconds;
                recordVoiceHint.setVisibility(View.GONE);
                volumeHint.setVisibility(View.GONE);
                recordTimerHint.setText(String.valueOf(remaining));
                if (cancelSendVoiceHint.getVisibility() != View.VISIBLE) {
                    recordTimerHint.setVisibility(View.VISIBLE);
                } else {
                    recordTimerHint.setVisibility(View.GONE);
                }
            } else if (recordSeconds > maxRecordSeconds()) {
                recordVoiceHint.setVisibility(View.GONE);
                volumeHint.setVisibility(View.GONE);
                recordHint.setVisibility(View.GONE);
                recordTimerHint.setVisibility(View.GONE);
                cancelSendVoiceHint.setVisibility(View.GONE);
                recordTimeoutHint.setVisibility(View.VISIBLE);
            }
            if (recordSeconds >= maxRecordSeconds()) {
                AppUtils.showLongToast("录音时间过长");
                recordTimeUp = true;
                recordCancelled = true;
                stopRecording();
            }
            if (!recordTimeUp) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    private int maxRecordSeconds() {
        return MAX_RECORD_SECONDS;
    }

    /**
     * Once a recording file exists, play and submit are enabled and the record icon becomes
     * "record again". Without a file both are disabled and use the plain pressed colour.
     */
    private void updateRecordButtons() {
        if (hasRecordFile()) {
            playVoiceButton.setImageResource(R.drawable.ic_question_page_play_voice);
            recordButton.setImageResource(R.drawable.ic_question_page_rerecord);
            submitButton.setImageResource(R.drawable.ic_question_page_submit);
            playVoiceButton.setEnabled(true);
            submitButton.setEnabled(true);
            playVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
            submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
        } else {
            playVoiceButton.setImageResource(R.drawable.ic_question_page_play_voice_disable);
            recordButton.setImageResource(R.drawable.ic_question_page_record);
            submitButton.setImageResource(R.drawable.ic_question_page_submit_disable);
            playVoiceButton.setEnabled(false);
            submitButton.setEnabled(false);
            playVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
            submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
        }
    }

    private void stopRecording() {
        stopRecordingAndTimers();
    }

    /**
     * Stops the recorder only if it is recording; the timer and the volume polling are cleared
     * either way. onDestroy relies on this.
     */
    public void stopRecordingAndTimers() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }

        stopRecordTimer();
        stopVolumeUpdates();
    }

    /**
     * The caller sets the public flags before execute. submitFirst marks the current page
     * submitted and saves; without uploadFile it then waits a second and reports success without
     * grading. With uploadFile it uploads when both path and URL are set, or otherwise waits a
     * second and counts it as success. Success grades the page.
     */
    public class UploadRecordTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;
        public boolean submitFirst = false;
        public boolean uploadFile = false;
        public boolean notifyDone = true;
        public String filePath;
        public String remoteUrl;

        public UploadRecordTask() {
            progressDialog = new ProgressDialog(ActivityQuestionPageV2.this);
            progressDialog.setMessage("提交中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... uid) {

            if (submitFirst) {
                paperSession.markSubmitted(getCurrentQuestionId());

                if (!uploadFile) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                saveUserAnswer();
            }

            if (uploadFile) {
                boolean uploadSuccess = false;
                if (filePath != null && !filePath.isEmpty() && (remoteUrl != null && !remoteUrl.isEmpty())) {
                    // Up to three attempts, stopping at the first success or when the last error
                    // code is 404 or 403. Example: a 500 failure then a success makes two
                    // attempts.
                    for (int vTryCount = 3; vTryCount > 0; vTryCount--) {
                        uploadSuccess = FileDownloader.upload(remoteUrl, filePath);
                        if (NetworkUtils.getLastErrorCode() == 404 || NetworkUtils.getLastErrorCode() == 403) {
                            break;
                        }
                        if (uploadSuccess) {
                            break;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uploadSuccess = true;
                }

                if (uploadSuccess) {
                    paperSession.gradePage(getCurrentQuestionId());
                }

                return uploadSuccess;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                saveUserAnswer();

                if (notifyDone) {
                    EventBus.getDefault().post(new AppEvents.SubmitDoneEvent(getCurrentQuestionId()));
                }

                refreshSubmitArea();
                if (uploadFile && !TextUtils.isEmpty(filePath)) {
                    File vFile = new File(filePath);
                    if (vFile.exists()) {
                        vFile.delete();
                    }
                }

                Handler vHandler = new Handler(getMainLooper());
                vHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TYPE_PAGE_SUBMIT.equals(pageType)) {
                            if (isCurrentGraded() && questionViewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                                finishPaper(false);
                            }
                        }
                    }
                });
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int vStatCode = NetworkUtils.getLastErrorCode();
                if (vStatCode == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", true, ActivityQuestionPageV2.this);
                } else if (vStatCode == 403) {
                    DialogUtils.showMessage("答题时间过长，请重新进入", "", true, ActivityQuestionPageV2.this);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(vStatCode, msg), false, ActivityQuestionPageV2.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show the progress dialog only while this page is in front
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                progressDialog.show();
            }
        }
    }

    private void dismissNavigationDialog() {
        if (navigationDialog != null && navigationDialog.isShowing()) {
            navigationDialog.dismiss();
        }
    }

    /**
     * Id shared by the recorder, the audio player and their events: page count plus 6. Example: 10
     * pages give 16. Events carrying any other id are ignored here.
     */
    private int recordEventId() {
        return paperSession.getPageCount() + 6;
    }

    public boolean isExamRunning() {
        return examController != null && examController.isRunning();
    }

    public boolean isExamEnding() {
        return examController != null && examController.isEnded();
    }

    /**
     * True while the controller reports resting between sections.
     */
    public boolean isExamSubmitted() {
        return examController != null && examController.isResting();
    }

    /**
     * True when a controller exists and has started, or during the ended-but-unsubmitted phase.
     * onPause and onDestroy use it to keep exams apart from plain paper handling.
     */
    public boolean isExamOrOffline() {
        return examController != null && (examController.isStarted() || isExamRestPhase());
    }

    /**
     * The controller has ended but the paper is not yet submitted, for example after a failed
     * upload. The state fragment shows the upload view in this phase.
     */
    public boolean isExamRestPhase() {
        return isExamEnding() && !isPaperFinished();
    }

    public boolean isExamPassed() {
        return paperSession != null && paperSession.isPassed();
    }

    /**
     * Restarts the paper: turns off saving and uploading so the retry is graded locally, shows
     * page 0, restores the opening type, clears the answers and rebuilds the pager. pageType must
     * be restored before setupPager so its switch picks the opening mode.
     */
    public void beginExam() {
        allowPageLoad = false;
        needUpload = false;
        questionViewPager.setCurrentItem(0, false);
        pageType = initialPageType;
        paperSession.clearAnswers();

        setupPager();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only attached in normal and page-submit modes. The event carries the id of the newly current
     * page so the fragments can refresh.
     */
    @Override
    public void onPageSelected(int position) {
        EventBus.getDefault().post(new AppEvents.PageSelectedEvent(getCurrentQuestionId()));
        if (isPageSubmitMode()) {
            refreshSubmitArea();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Must run before setupPager, which uses the pager and bottom bar views. The toolbar title
     * comes from the launch extras.
     */
    private void bindViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(toolbarTitle);
        }

        {
            // shadow.
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            toolbarShadow.setVisibility(View.GONE);
        }

        questionViewPager = (HorizontalLockViewPager) findViewById(R.id.questionPage_ViewPager);
        optionsGroup = (LinearLayout) findViewById(R.id.questionPageOptionsGroup);
        actionGroup = (FrameLayout) findViewById(R.id.questionPageActionGroup);
        actionHint = (TextView) findViewById(R.id.questionPageActionHint);
        recordGroup = (LinearLayout) findViewById(R.id.recordGroup);
        recordButton = (ActionButton) findViewById(R.id.recordActionButton);
        playVoiceButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
        playProgressWheel = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
        submitButton = (ActionButton) findViewById(R.id.submitActionButton);

        recordStateHintGroup = (ViewGroup) findViewById(R.id.recordStateHintGroup);
        recordVoiceHint = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        volumeHint = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        cancelSendVoiceHint = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        recordHint = (TextView) findViewById(R.id.record_hint_TextView);
        recordTimerHint = (TextView) findViewById(R.id.record_timer_hint_TextView);
        recordTimeoutHint = (TextView) findViewById(R.id.record_timeout_hint_TextView);

        recordStateHintGroup.setVisibility(View.GONE);

        overlayGroup = (ViewGroup) findViewById(R.id.overlay);
    }


    /**
     * Rejects a session whose position differs from pageId or that has no pages; the exam type
     * also requires sections. Otherwise it records the opening type before a finished paper is
     * switched to answered, and turns off uploading for finished papers.
     */
    private void loadPaperData() {
        paperSession = ExamAnswerManager.getInstance();
        if (paperSession.getPosition() != pageId || paperSession.getPageCount() == 0) {
            AppUtils.showLongToast("答题数据解析错误");
            finish();
        } else if (TYPE_EXAM.equals(pageType) && !paperSession.hasSections()) {
            AppUtils.showLongToast("答题数据解析错误");
            finish();
        } else {
            initialPageType = pageType;
            if (isPaperFinished()) {
                pageType = ActivityQuestionPageV2.TYPE_ANSWERED;
            }
            needUpload = !isPaperFinished();
        }
    }

    /**
     * Hides the recording hint overlay.
     */
    private void hideRecordGroup() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * Setting the time-up flag first keeps a tick that is already running from scheduling another
     * one. Returns the elapsed seconds.
     */
    private int stopRecordTimer() {
        recordTimeUp = true;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return recordSeconds;
    }

    /**
     * On the start of this screen's recording, shows the cancel hint and disables play and submit
     * until the recording stops.
     */
    public void onEvent(AppEvents.RecordStartEvent vMsg) {
        if (vMsg.id == recordEventId()) {
            showCancelHint();
            playVoiceButton.setEnabled(false);
            submitButton.setEnabled(false);
            playVoiceButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
            submitButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
        }
    }

    public void onEvent(AppEvents.RecordStopEvent vMsg) {
        if (vMsg.id == recordEventId()) {
            // The recording is kept and played only when the hint still reads "上滑取消", that is,
            // not in the release-to-cancel state. Otherwise the recorded file is discarded.
            if (recordHint.getText().equals("上滑取消")) {
                updateRecordButtons();
                hideRecordGroup();
                playRecordVoice();
            } else {
                // Deleting the file makes hasRecordFile false, so updateRecordButtons then
                // disables play and submit.
                new File(recordFilePath()).delete();
                updateRecordButtons();
                hideRecordGroup();
            }
        }
    }

    /**
     * Playback progress of this screen's recording drives the progress wheel.
     */
    public void onEvent(AppEvents.VoicePlayedEvent vMsg) {
        if (vMsg.id == recordEventId()) {
            updateRecordProgress(vMsg.duration, vMsg.position);
        }
    }

    public void onEvent(AppEvents.RefreshEvent vMsg) {
        if (vMsg.id == recordEventId()) {
            stopPlayback();
        }
    }

    public void onEvent(AppEvents.PlayErrorEvent vMsg) {
        if (vMsg.id == recordEventId()) {
            stopPlayback();
            AppUtils.showLongToast("音频播放出错");
        }
    }

    /**
     * On success, the answer sheet's local image path is replaced by the upload URL without its
     * query. The key is unflagged whether or not the upload succeeded. Answer sheets that don't
     * exist are skipped.
     */
    public void onEvent(AppEvents.ImageUploadResultEvent vEvents) {

        AnswerSheet vAnswerView = getAnswerView2(vEvents.questionId);
        if (vAnswerView != null) {
            if (vEvents.success) {
                String vUrlName = AppUtils.stripQuery(vEvents.uploadUrl);
                vAnswerView.replaceImagePath(vEvents.answerIndex, vEvents.localPath, vUrlName, true);
            }
            vAnswerView.unflagKey(vEvents.uploadUrl);
        }
    }

    /**
     * Only a successful upload stores the URL without its query as voice answer 0 of the sheet.
     */
    public void onEvent(AppEvents.VoiceUploadResultEvent vEvents) {
        AnswerSheet vAnswerView = getAnswerView2(vEvents.questionId);
        if (vAnswerView != null) {
            if (vEvents.success) {
                String vUrlName = AppUtils.stripQuery(vEvents.uploadUrl);
                vAnswerView.recordVoicePath(0, vUrlName, true);
            }
        }
    }

    /**
     * Posts the runnable without a delay, so the first volume reading comes at once.
     */
    private void startVolumeUpdates() {
        if (volumeHandler != null && volumeRunnable != null) {
            volumeHandler.post(volumeRunnable);
        }
    }

    /**
     * Resets the count and the time-up flag; the first tick comes after one second.
     */
    private void startRecordTimer() {
        recordSeconds = 0;
        recordTimeUp = false;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    public AnswerSheet getAnswerView(int vIndex) {
        return paperSession.createUserAnswerPage(vIndex);
    }

    /**
     * Looks up an existing answer sheet; the upload event handlers use this and skip a null
     * result.
     */
    public AnswerSheet getAnswerView2(int vIndex) {
        return paperSession.getUserAnswerPage(vIndex);
    }

    /**
     * Only acts while the wheel is visible.
     */
    public void stopPlayback() {
        if (playProgressWheel != null && playProgressWheel.getVisibility() == View.VISIBLE) {
            playProgressWheel.stopSpinning();
            playProgressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * A maxValue of 0 or less is ignored, which also avoids dividing by zero. Example: maxValue
     * 3000 and progressValue 1500 give an instant progress of 0.5 and a spin speed of 1000/3000 ≈
     * 0.33; setProgress(1.0f) then animates the rest.
     */
    public void updateRecordProgress(int maxValue, int progressValue) {
        if (playProgressWheel != null && maxValue > 0) {
            playProgressWheel.setVisibility(View.VISIBLE);
            playProgressWheel.spin();

            playProgressWheel.setInstantProgress(progressValue * 1.0f / maxValue);
            playProgressWheel.setSpinSpeed(1000.0f / maxValue);
            playProgressWheel.setProgress(1.0f);
        }
    }

    /**
     * Submits the whole paper. The status is set to submitted before sending, and the send is
     * retried once when the last error code is 2. The first result string becomes the answer stat,
     * and the returned JSON holds the scores applied afterwards.
     */
    public class SubmitPaperTask extends AsyncTask<String, String, Boolean>
    {
        private QuestManager quest;

        // results.
        private String answerStat;
        private JSONObject scores;

        private ProgressDialog progressDialog;

        // quests and answers.
        public int questionIndex;
        /**
         * These shadow the activity's fields of the same name; finishPaper copies the activity's
         * values in before execute.
         */
        public int stepItemIndex;

        public SubmitPaperTask() {
            quest = null;
            questionIndex = 0;
            stepItemIndex = 0;
            progressDialog = new ProgressDialog(ActivityQuestionPageV2.this);
            progressDialog.setMessage("上传数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... uid) {
            paperSession.setStatus("submitted");
            quest = (QuestManager) SyncManagerHolder.getInstance().getQuests().get(questionIndex);

            List<String> results = new ArrayList<String>();
            AtomicReference<JSONObject> got_result = new AtomicReference<JSONObject>();

            boolean vSuccess = SyncManagerHolder.getInstance().submitAutoGradedAnswer(quest, stepItemIndex,
                    pageId, paperSession.toJson(), paperSession.getRoundedScore(),
                    pageType, answerAuthKey, paperSession.buildPhotoReviews(), results, got_result);
            if (!vSuccess && NetworkUtils.getLastErrorCode() == 2) {
                vSuccess = SyncManagerHolder.getInstance().submitAutoGradedAnswer(quest, stepItemIndex,
                        pageId, paperSession.toJson(), paperSession.getRoundedScore(),
                        pageType, answerAuthKey, paperSession.buildPhotoReviews(), results, got_result);
            }

            if (results.size() > 0) {
                answerStat = results.get(0);
            }
            if (got_result.get() != null) {
                scores = got_result.get();
            }
            return vSuccess;
        }

        /**
         * On success it applies the stat, enables the pages, saves, and either rebuilds the
         * adapter so the result page appears (page-submit mode) or posts SubmitDoneEvent. It then
         * switches to answered mode and updates the menu. On failure it returns the status to
         * answering, saves, posts SubmitFailedEvent and shows an error dialog.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                paperSession.setAnswerStat(answerStat);
                paperSession.setPagesEnabled(true);
                saveUserAnswer();

                if (isPageSubmitMode() && paperSession.isSubmitted()) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    EventBus.getDefault().post(new AppEvents.SubmitDoneEvent());
                }

                setupAnsweredMode();
                updateMenuItems();

                // The reward runs only when the rounded score and the sync level are both
                // positive. The level is used as the amount shown in the toast.
                if (paperSession.getRoundedScore() > 0 && SyncManagerHolder.getInstance().getLevel() > 0) {
                    if (!ignoreDoneEvent) {
                        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(ActivityQuestionPageV2.this.questionIndex, ActivityQuestionPageV2.this.stepItemIndex));
                    }
                    EventBus.getDefault().post(new AppEvents.AwardEvent());

                    int vAwards = SyncManagerHolder.getInstance().getLevel();
                    ConfigHolder.getInstance().playSound(5);
                    AppUtils.showLongToast(String.format("试卷完成奖励\n我的金币+%d，任务奖池+%d", vAwards, vAwards));
                }

                // Clears the preference copy of the answers for this pageId after the save above.
                AppPreferences.setQuestionPageUserAnswer("", pageId);

                if (scores != null) {
                    paperSession.applyJsonScores(scores);
                    String timeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                    Iterator<String> keys = scores.keys();
                    while (keys.hasNext()) {
                        // Each value in the scores object is read as a quest id and stamped with
                        // the current time. A value that is not a number gives 0, through optInt.
                        int questId = scores.optInt(keys.next());
                        AppPreferences.setLastCheckTeacherUpdateTime(questId, timeNow);
                    }
                }
            } else {
                paperSession.setStatus("answering");
                saveUserAnswer();

                EventBus.getDefault().post(new AppEvents.SubmitFailedEvent());
                NetworkUtils.getLastErrorMessage();
                if (NetworkUtils.getLastErrorCode() == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", true, ActivityQuestionPageV2.this);
                } else {
                    DialogUtils.showMessage("提交答题数据失败", "请不要在提交成功前退出考试，退出考试将视为弃考！检查网络环境后再试一次。", false, ActivityQuestionPageV2.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress dialog only while this page is in front
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionPageV2) {
                progressDialog.show();
            }
        }
    }

    public ExamAnswerManager.ExamSection getExamPhase() {
        return examController != null ? examController.getCurrentSection() : null;
    }

    /**
     * Returns what getScore() gives for the page at the current pager position, or -1 on the
     * trailing state page. This value keys submission, grading, the record file name and the
     * events.
     */
    public int getCurrentQuestionId() {
        Questionnaire vPage = getQuestionPage(questionViewPager.getCurrentItem());
        return vPage != null ? vPage.getScore() : -1;
    }

    public List<ExamAnswerManager.GradeGroupResult> getScoreItems() {
        return paperSession != null ? paperSession.getGradeGroupResults() : null;
    }

    public ExamAnswerManager.ExamSection getNextExamPhase() {
        return examController != null ? examController.getNextSection() : null;
    }

    /**
     * Page-submit mode checks only the current page's completeness; other modes require every
     * question to be answered.
     */
    public boolean canSubmitCurrent() {
        if (isPageSubmitMode()) {
            return paperSession.isPageComplete(getCurrentQuestionId());
        }
        else {
            return paperSession.isAllAnswered();
        }
    }

    public boolean isCurrentSubmitted() {
        int questionId = getCurrentQuestionId();
        return paperSession.isPageLocked(questionId) || paperSession.isPageFinished(questionId);

    }

    /**
     * True only for the read-answer requirement on a current page of type "input".
     */
    public boolean isReadAnswerInput() {
        if (!REQUIRE_READ_ANSWER.equals(submitRequire)) {
            return false;
        }

        Questionnaire questPage = getQuestionPage(questionViewPager.getCurrentItem());
        return questPage != null && "input".equals(questPage.getType());

    }

    public boolean isCurrentGraded() {
        int questionId = getCurrentQuestionId();
        return paperSession.isPageFinished(questionId);
    }

    public Questionnaire getQuestionPage(int vIndex) {
        return paperSession.getPage(vIndex);
    }

    /**
     * Page-submit mode returns the answer for one question; other modes return the summary of the
     * whole paper.
     */
    public String getAnswerText(int vIndex) {
        if (isPageSubmitMode()) {
            return paperSession.getQuestionAnswer(vIndex);
        } else {
            return paperSession.getAnswerSummary();
        }
    }

    /**
     * Returns the question count; the state fragment shows it as the total score when there are no
     * group results.
     */
    public int getTotalScore() {
        if (paperSession != null) {
            return paperSession.countQuestions();
        }
        return 0;
    }

    public String getToolbarTitle() {
        return toolbarTitle;
    }

    public String getInitialPageType() {
        return initialPageType;
    }

    public float getFloatScore() {
        if (paperSession != null) {
            return paperSession.getScore();
        }
        return 0;
    }

    public int getIntScore() {
        if (paperSession != null) {
            return paperSession.getRoundedScore();
        }
        return 0;
    }

    public void scrollToFirstPage() {
        questionViewPager.setCurrentItem(0, false);
    }

    public void endExamEarly() {
        if (examController != null) {
            examController.endEarly();
        }
    }

    /**
     * Without permission it only requests it. With permission it resets the flags, removes any
     * stale start message and schedules a new one after the system long-press timeout.
     */
    public void onRecordPress() {
        if (hasRecordPermission()) {
            longPressTriggered = false;
            recordCancelled = false;
            longPressHandler.removeMessages(MSG_START_RECORD);
            longPressHandler.sendEmptyMessageDelayed(MSG_START_RECORD, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    /**
     * A release before the timeout removes the pending start and shows the "hold to record" toast;
     * after the start it stops the recording. It does nothing once the time limit has cancelled
     * the recording.
     */
    public void onRecordRelease() {
        if (hasRecordPermission() && !recordCancelled) {
            longPressHandler.removeMessages(MSG_START_RECORD);
            if (!longPressTriggered) {
                AppUtils.showToast("按住开始录音", Toast.LENGTH_SHORT);
            } else {
                stopRecording();
            }
        }
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordAudioPermission(this);
    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordAudioPermission(this);
    }

    /**
     * The jump-to item is visible for the answered, normal and exam types and hidden for
     * page-submit and any other value.
     */
    private void updateMenuItems() {
        if (optionsMenu == null) {
            return;
        }

        if (TYPE_ANSWERED.equals(pageType) || TYPE_NORMAL.equals(pageType) || TYPE_EXAM.equals(pageType)) {
            optionsMenu.findItem(R.id.action_navigation_to).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.action_navigation_to).setVisible(false);
        }
    }

    /**
     * Toggles playback: if this screen's id is already playing, it stops; otherwise it plays the
     * current question's file. Only an empty path is rejected here.
     */
    public void playRecordVoice() {
        String filePath = recordFilePath();
        if (TextUtils.isEmpty(filePath)) {
            AppUtils.showLongToast("录音文件不存在");
            return;
        }
        if (AudioPlayer2.getInstance().isPlayingId(recordEventId())) {
            AudioPlayer2.getInstance().stop();
            stopPlayback();
        } else {
            AudioPlayer2.getInstance().playWithId(filePath, recordEventId());
        }
    }

    /**
     * Without uploading, the page is marked, graded and announced locally. Otherwise
     * UploadRecordTask marks it submitted. A non-read-answer page then passes through the no-path
     * upload branch, which is treated as success and grades it. A read-answer input page skips the
     * upload, so it stays ungraded and the recording controls appear.
     */
    public void submitCurrentItem() {
        if (!isPageSubmitMode()) {
            return;
        }

        if (!needUpload) {
            paperSession.markSubmitted(getCurrentQuestionId());
            paperSession.gradePage(getCurrentQuestionId());
            EventBus.getDefault().post(new AppEvents.SubmitDoneEvent(getCurrentQuestionId()));
            refreshSubmitArea();
        } else {
            EventBus.getDefault().post(new AppEvents.SubmittingEvent(getCurrentQuestionId()));

            UploadRecordTask task = new UploadRecordTask();
            task.submitFirst = true;
            task.uploadFile = !isReadAnswerInputCopy();
            task.notifyDone = true;
            task.execute();
        }
    }

    /**
     * Stops playback of this screen's recording first. Without uploading, it grades the page
     * locally. Otherwise it uploads the recorded file to the URL in the page's first choice, with
     * no SubmitDoneEvent; a successful upload grades the page and deletes the file. An empty URL
     * shows an error toast.
     */
    public void submitRecordedAnswer() {
        if (AudioPlayer2.getInstance().isPlayingId(recordEventId())) {
            AudioPlayer2.getInstance().stop();
            stopPlayback();
        }

        if (!needUpload) {
            paperSession.gradePage(getCurrentQuestionId());
            refreshSubmitArea();
        } else {
            Questionnaire vPagePage = getQuestionPage(questionViewPager.getCurrentItem());
            String uploadUrl = vPagePage != null && !vPagePage.getChoices().isEmpty() ? (String) vPagePage.getChoices().get(0) : "";
            if (!TextUtils.isEmpty(uploadUrl)) {
                EventBus.getDefault().post(new AppEvents.SubmittingEvent(getCurrentQuestionId()));

                UploadRecordTask task = new UploadRecordTask();
                task.submitFirst = false;
                task.uploadFile = true;
                task.notifyDone = false;
                task.filePath = recordFilePath();
                task.remoteUrl = uploadUrl;
                task.execute();
            } else {
                AppUtils.showLongToast("获取上传链接出错，请联系客服。");
            }
        }
    }

    /**
     * Page-submit mode keeps swiping off whatever the caller asks.
     */
    public void setPagerScrollable(boolean scrollable) {
        if (questionViewPager != null) {
            questionViewPager.setScrollable(isPageSubmitMode() ? false : scrollable);
        }
    }

    public boolean wasExamMode() {
        return TYPE_EXAM.equals(initialPageType);
    }

    /**
     * Papers opened as exams show the rules and keep "start" disabled until the typed text exactly
     * matches the confirmation string resource. Other types restart at once.
     */
    public void showExamStartDialog() {
        if (TYPE_EXAM.equals(initialPageType)) {
            String titleText = ExamAnswerManager.getInstance().buildInstructions(false);

            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_exam_notice, null, false);
            TextView hintText = (TextView) dialogView.findViewById(R.id.examHintTextView);
            AppCompatEditText inputText = (AppCompatEditText) dialogView.findViewById(R.id.examConfirmEditText);
            hintText.setText(Html.fromHtml(titleText));
            ((TextView) dialogView.findViewById(R.id.textView_got_it_hint)).setText(Html.fromHtml("请输入“<b>我遵守纪律并已排除干扰</b>”以确认开始模拟考试"));

            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .title("注意事项：")
                    .customView(dialogView, false)
                    .positiveText("开始作答")
                    .negativeText("取消")
                    .positiveColor(getResources().getColor(R.color.question_page_main_color))
                    .negativeColor(getResources().getColor(R.color.negative_text_color))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            beginExam();
                        }
                    })
                    .build();
            dialog.show();
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

            inputText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (getResources().getString(R.string.exam_notice_read_and_confirm_text).equals(editable.toString())) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                }
            });

        } else {
            beginExam();
        }
    }

    public boolean isReadAnswerInputCopy() {
        if (!REQUIRE_READ_ANSWER.equals(submitRequire)) {
            return false;
        }

        Questionnaire vPage = getQuestionPage(questionViewPager.getCurrentItem());
        return vPage != null && "input".equals(vPage.getType());
    }

    /**
     * Does nothing after beginExam. Page id 0 saves through the session; any other id is stored in
     * preferences under that id.
     */
    public void saveUserAnswer() {
        if (!allowPageLoad) {
            return;
        }
        String userAnswer = paperSession.toJson();
        int vPageId = pageId;
        if (vPageId == 0) {
            paperSession.saveAnswers(userAnswer);
        } else {
            AppPreferences.setQuestionPageUserAnswer(userAnswer, vPageId);
        }
    }

    public TreeMap<Integer, List<Integer>> getPageStatusMap() {
        return paperSession.getPageIdsBySection();
    }

    /**
     * confirm grades first. When no upload is needed, or the paper is offline, it marks the paper
     * submitted, enables the pages, refreshes and switches to answered mode. An offline paper also
     * rewrites its file, whose path comes from getExamId, and then clears the saved answers.
     * Otherwise SubmitPaperTask sends the paper with the quest indices.
     */
    public void finishPaper(boolean confirm) {
        if (confirm && paperSession != null) {
            paperSession.grade();
        }

        boolean offlinePage = initialPageType.equals(TYPE_OFFLINE_PAGE);
        if (!needUpload || offlinePage) {
            paperSession.setStatus("submitted");
            paperSession.setPagesEnabled(true);
            if (isPageSubmitMode() && paperSession.isSubmitted()) {
                pagerAdapter.notifyDataSetChanged();
            } else {
                EventBus.getDefault().post(new AppEvents.SubmitDoneEvent());
            }
            setupAnsweredMode();
            updateMenuItems();

            if (offlinePage) {
                String qPageFilePath = paperSession.getExamId();
                File qPageFile = new File(qPageFilePath);
                if (qPageFile.exists()) {
                    try {
                        JSONObject rootObj = new JSONObject();
                        rootObj.put("user_answer_stat", "2");
                        rootObj.put("user_answer", paperSession.toJson());
                        JSONObject dataObj = new JSONObject();
                        // The old file content is read into the wrapper before the stream opens,
                        // since opening with append false truncates the file.
                        dataObj.put("question_page_content", AppUtils.readTextFile(qPageFilePath));
                        rootObj.put("question_page_data", dataObj);
                        String qPageData = rootObj.toString();

                        FileOutputStream qPageWriter = new FileOutputStream(qPageFilePath, false);
                        try {
                            qPageWriter.write(qPageData.getBytes());
                        } finally {
                            qPageWriter.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A write error returns before the saved answers are cleared.
                        return;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                paperSession.saveAnswers("");
            }

            return;
        }

        SubmitPaperTask task = new SubmitPaperTask();
        task.questionIndex = questionIndex;
        task.stepItemIndex = stepItemIndex;
        task.execute();
    }

    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    /**
     * The action bar goes to the next item once the current one is graded, or finishes the paper
     * without grading again on the last item. It submits the current question when complete, and
     * otherwise shows a "please finish" toast.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playRecordVoice_ActionButton:
                playRecordVoice();
                break;
            case R.id.questionPageActionGroup:
                hideKeyboard();
                if (isCurrentGraded()) {
                    if (questionViewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                        questionViewPager.setCurrentItem(questionViewPager.getCurrentItem() + 1, true);
                    } else {
                        finishPaper(false);
                    }
                } else if (canSubmitCurrent()) {
                    submitCurrentItem();
                } else {
                    AppUtils.showToast("请完成作业后提交哦~", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.recordActionButton:
                if (recorder != null && recorder.isRecording()) {
                    stopRecording();
                } else {
                    startRecordingFlow();
                }
                break;
            case R.id.submitActionButton:
                submitRecordedAnswer();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the launch extras and fills in defaults, then validates. It registers with EventBus,
     * loads the session, binds the views and sets up the pager, in that order, since setup needs
     * both the session and the views. It keeps the screen on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_page_v2);

        questionIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        stepItemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
        ignoreDoneEvent = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", false);
        pageId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", -1);
        pageType = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE");
        submitRequire = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE");
        toolbarTitle = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");
        supportAgainAnswer = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUPPORT_AGAIN_ANSWER", false);
        answerAuthKey = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY");

        if (TextUtils.isEmpty(toolbarTitle)) {
            toolbarTitle = "本次作业";
        }
        if (TextUtils.isEmpty(pageType)) {
            pageType = TYPE_NORMAL;
        }
        if (TYPE_PAGE_SUBMIT.equals(pageType) && TextUtils.isEmpty(submitRequire)) {
            submitRequire = REQUIRE_NONE;
        }

        // Leaves when the step item index is missing, or when a positive page id comes without a
        // quest index.
        if (pageId > 0 && questionIndex < 0 || stepItemIndex < 0) {
            AppUtils.showLongToast("任务信息错误");
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        loadPaperData();
        bindViews();
        setupPager();

        // Multi-window mode exists from API 24; an exam started in it is covered at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            setOverlayVisible(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.question_page_v2_menu, menu);
        optionsMenu = menu;
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posts the closed event, unregisters, cancels any pending record start and stops recording.
     * It releases the controller only when it started or is in the ended phase.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().post(new AppEvents.QuestionPageClosedEvent());
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        longPressHandler.removeMessages(MSG_START_RECORD);
        stopRecordingAndTimers();
        if (isExamOrOffline()) {
            examController.release();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        setOverlayVisible(isInMultiWindowMode);
    }

    /**
     * Saves answers while the paper is unsubmitted. The closed event is posted only outside an
     * exam.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (paperSession != null && !paperSession.isSubmitted()) {
            saveUserAnswer();
        }
        if (!isExamOrOffline()) {
            EventBus.getDefault().post(new AppEvents.QuestionPageClosedEvent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 1; a denial or an empty result shows a hint to grant the
        // permission in the app settings.
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tasks' onPreExecute check this current activity before showing their progress
        // dialogs.
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Jumping is refused while the multi-window overlay covers the screen. Home goes through
        // onBackPressed, so it gets the same exit confirmation as the back key.
        if (id == R.id.action_navigation_to) {
            if (overlayGroup.getVisibility() == View.VISIBLE) {
                AppUtils.showLongToast("多窗口模式不允许跳转");
            } else {
                showNavigationDialog();
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
