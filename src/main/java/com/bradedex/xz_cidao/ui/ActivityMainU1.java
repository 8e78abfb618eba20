/*
 * Opens the last used notebook, shows the home list beside the navigation drawer, and serves as a
 * hub for EventBus events while it exists. It registers with the bus in onCreate and unregisters
 * in onDestroy. Its onEvent methods turn card, share, sync, clock-in and quest events into
 * screens, dialogs or further events. The public show methods open other screens, mostly as plain
 * activity starts. Card pages opened for request 6 hand their card back through onActivityResult
 * so it leaves the list.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.BatchApplyInfo;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.LoadStatusTask;
import com.bradedex.xz_cidao.module.social.ShareManager;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.ui.dialog.PremiumDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import analytics.ConfigHolder;
import analytics.PracticeHolder;
import analytics.SettingsHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * The main screen: the home list with the navigation drawer beside it.
 */
public class ActivityMainU1 extends AppCompatActivity {
    /**
     * Created here on a first start and found again in the fragment manager after a recreation;
     * onPostCreate needs it either way for the drawer setup.
     */
    protected NavigationDrawerFragment navigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book chosen at the survey, the book list or an earlier start, unless it is open already
        String lastBook = AppPreferences.getLastNotebookName();
        // Skips reopening when the current book directory already matches, as after a recreation.
        if (!AppUtils.getBookDirName().equals(lastBook)) {
            AppUtils.openNotebookByName(lastBook);
        }
        setContentView(R.layout.activity_main_u1);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Null only on a fresh start; after a recreation the restored fragments are reused, so
        // both fragments are added together just once.
        if (navigationDrawerFragment == null) {
            navigationDrawerFragment = new NavigationDrawerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.navigation_drawer, navigationDrawerFragment)
                    .add(R.id.container, FragmentSceneListNew.newInstance())
                    .commitNowAllowingStateLoss();
        }
        // Paired with the unregister in onDestroy; while registered, the bus calls the onEvent
        // methods below.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragments' views exist from onStart on.
        navigationDrawerFragment.setup(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), (Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the application points at this screen again after another screen
        // was in front.
        CiDaoApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 6: a small card's page reports its card back, which then leaves the list.
        if (requestCode == 6 && resultCode == 6 && data != null) {
            // The card kind defaults to 0 when the page sent none.
            EventBus.getDefault().post(new AppEvents.RemoveCardEvent(
                    data.getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0),
                    data.getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"), -1));
        }
    }

    public void onEvent(AppEvents.SyncEvent event) {
        // A sync request is ignored while one is already running, so rapid events start only one
        // sync.
        if (!SettingsHolder.getInstance().isRunning()) {
            SettingsHolder.getInstance().startSync(true, null);
        }
    }

    public void onEvent(AppEvents.ShowPageEvent event) {
        // Each item type opens its own page or action; a type not listed does nothing.
        if (event.itemType == 10) {
            showFiftyYin();
        } else if (event.itemType == 11) {
            // Type 11 opens the review basement.
            open(ActivityBasement.class);
        } else if (event.itemType == 20) {
            // An application's progress card: its batch's result page, kept per batch as the class service page reopens it
            Intent intent = new Intent(this, ActivityApplyClassResult.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", ClassInfo.fromJson(AppPreferences.getClassApplyResultData(event.extra.optString("batch_nickname"))));
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", event.extra.optString("questionnaire_url"));
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", event.key);
            intent.putExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", event.extra.optBoolean("app_reach_statics_enable"));
            startActivity(intent);
        } else if (event.itemType == 13) {
            // 每日打卡: the clock-in a quest's 打卡 step starts; the card then leaves today's list
            EventBus.getDefault().post(new AppEvents.ClockInEvent());
            // This card is removed by its kind alone, unlike page cards, which are removed by
            // their tag when their page returns.
            EventBus.getDefault().post(new AppEvents.RemoveCardEvent(13));
        } else if (event.itemType == 15) {
            // A class intro, as the survey opens its pushed one
            Intent intent = new Intent(this, ActivityClassIntro.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", event.extra.optString("msg_detail"));
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", event.extra.optString("last_valid_day"));
            openCardPage(intent, event);
        } else if (event.itemType == 19) {
            // A web page, as a quest's web step opens it
            Intent intent = new Intent(this, ActivityWebPage.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", event.title);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", event.extra.optString("url"));
            intent.putExtra("com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE", event.extra.optString("jsbridge"));
            openCardPage(intent, event);
        } else if (event.itemType == 22) {
            // As a class intro's contact button: the good's verification code with the card's tail
            AppUtils.showGroupDialog(event.extra.optInt("purchase_good_id"), event.extra.optString("tail_verify_info"), event.extra.optString("keyword"));
        } else if (event.itemType == 24) {
            // Type 24 passes the purchase good id and the whole event to the package screen.
            AppUtils.openPackageActivity(this, event.extra.optInt("purchase_good_id"), 0, event);
        } else if (event.itemType == 25) {
            // Type 25 copies the JSON list of batch types into a String array for the class
            // service page, so ["A","B"] becomes {"A","B"}.
            JSONArray batchTypes = event.extra.optJSONArray("batch_type_list");
            String[] types = new String[batchTypes.length()];
            for (int i = 0; i < types.length; i++) {
                types[i] = batchTypes.optString(i);
            }
            openClassService(types);
        } else if (event.itemType == 26) {
            // Type 26 opens the live calendar.
            showLiveCalendar();
        }
    }

    /** A card's page, opened for request 6 with the card's tag and kind, which it returns to leave the list. */
    private void openCardPage(Intent intent, AppEvents.ShowPageEvent event) {
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", event.key);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", event.itemType);
        // Request 6 is the code onActivityResult checks before removing the card.
        startActivityForResult(intent, 6);
    }

    public void onEvent(AppEvents.SceneOpenEvent event) {
        Intent intent = new Intent(this, ActivityStage.class);
        // sceneIndex picks the scene ActivityStage opens; the location travels along for its share
        // view.
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", event.sceneIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SHARE_VIEW_LOCATION", event.location);
        startActivity(intent);
    }

    // A quest's share step; only its result finishes the step.
    public void onEvent(final AppEvents.ShareEvent event) {
        // Both share targets are WeChat, so the check comes before building the share.
        if (!ShareManager.isInstalled(this, Platform.WECHAT)) {
            DialogUtils.showMessage("您还未安装微信", "", false, this);
            return;
        }
        // toGroup chooses WEIXIN, otherwise WEIXIN_CIRCLE.
        new Utils.UMAdapt.ShareBuilder(this)
                .setShareMedia(event.toGroup ? Utils.UMAdapt.SHARE_MEDIA.WEIXIN : Utils.UMAdapt.SHARE_MEDIA.WEIXIN_CIRCLE)
                .setMediaObject((Utils.UMAdapt.UMediaObject) event.media)
                .setListener(new Utils.UMAdapt.ShareListener() {
                    @Override
                    public void onMediaStart(Utils.UMAdapt.SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onMediaResult(Utils.UMAdapt.SHARE_MEDIA platform) {
                        // A negative quest index means the share is not part of a quest, so no
                        // step is finished.
                        if (event.questIndex >= 0) {
                            EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(event.questIndex, event.stepIndex));
                        }
                    }

                    @Override
                    public void onMediaError(Utils.UMAdapt.SHARE_MEDIA platform, Throwable t) {
                        // An error only toasts; no quest step is finished.
                        AppUtils.showLongToast("分享失败: " + t.getMessage());
                    }

                    @Override
                    public void onMediaCancel(Utils.UMAdapt.SHARE_MEDIA platform) {
                    }
                })
                .share();
    }

    public void onEvent(AppEvents.ClockInEvent event) {
        // The current date is stored before LoadStatusTask reloads the status with argument 0.
        SyncManagerHolder.getInstance().saveCurrentDate();
        new LoadStatusTask().execute(0);
    }

    // A redeemed code's card, kept once per alias
    public void onEvent(AppEvents.MissionCardEvent event) {
        // An alias "spring" gives the tag "mission_card-spring".
        String tag = String.format("mission_card-%s", event.params.get("card_alias"));
        // The tag is marked pushed before the card data is parsed, so this happens even when the
        // toast later reports bad data.
        AppPreferences.setSmallCardPushed(true, tag);
        try {
            JSONObject extra = new JSONObject(event.params.get("card_data"));
            // last_valid_day is today shifted by valid_days in yyyyMMdd form, so a valid_days of 7
            // ends the card a week from today.
            extra.put("last_valid_day", AppUtils.shiftDate("yyyyMMdd", AppUtils.getTodayString(), Integer.parseInt(event.params.get("valid_days"))));
            EventBus.getDefault().post(new AppEvents.CustomCardEvent(new JSONObject().put("card_type", "mission_card")
                    .put("card_tag", tag).put("main_title", event.params.get("card_alias")).put("extraData", extra)));
        } catch (JSONException | NumberFormatException e) {
            // Bad JSON or a non-numeric valid_days ends in this one toast and no card.
            AppUtils.showLongToast("口令数据存在错误。");
        }
    }

    public void onEvent(AppEvents.QuestChangedEvent event) {
        // A quest change refreshes everything rather than a single card.
        EventBus.getDefault().post(new AppEvents.RefreshAllEvent());
    }

    public void onEvent(AppEvents.ContinueEvent event) {
        ActivityAnswerQuestion.showBuyCoinDialog(this);
    }

    public void onEvent(AppEvents.JsonMessageEvent event) {
        showInfoList(event.data, true);
    }

    public void onEvent(AppEvents.UnlockedIdsEvent event) {
        PracticeHolder.session.unlockLessons(event.ids);
    }

    public void onEvent(AppEvents.UnlockCompleteEvent event) {
        ConfigHolder.getInstance().playSound(6);
    }

    public int getPendingCoins() {
        return SyncManagerHolder.getInstance().getOfflinePoint();
    }

    public void claimPendingCoins() {
        // The point sync runs off the main thread on AsyncTask's shared executor, and nothing here
        // waits for it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SyncManagerHolder.getInstance().syncPoint();
            }
        });
    }

    public void showInfoList(JSONObject response, boolean autoPop) {
        JSONArray infoList = response.optJSONArray("infolist");
        // Nothing is shown unless autoPop is set and the response has an infolist array.
        if (!autoPop || infoList == null) {
            return;
        }
        // Each pushed card that passes the survey's checks joins the home list, marked pushed so it comes once
        for (int i = 0; i < infoList.length(); i++) {
            JSONObject info = infoList.optJSONObject(i);
            if (info != null && ActivitySurvey.isNoticeValid(info)) {
                AppPreferences.setSmallCardPushed(true, info.optString("card_tag"));
                EventBus.getDefault().post(new AppEvents.CustomCardEvent(info));
            }
        }
    }

    public boolean shouldShowScheduleCard() {
        return AppPreferences.isRemindLearn();
    }

    public String getNextScheduleText() {
        NoteBook nb = PracticeHolder.getNoteBook();
        int turns = 0;
        // Counts the schedule entries with a turn above zero; turns of 0, 2 and 1 give "2 组待复习".
        for (int i = 0; i < nb.ScheduleSize(); ++i) {
            if (nb.ScheduleTurn(i) > 0) {
                turns++;
            }
        }
        return String.format("%d 组待复习", turns);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    public void showUserInfo() {
        open(ActivityUserInfo.class);
    }

    public void showVideo() {
        open(ActivityLesson.class);
    }

    public void showFiftyYin() {
        open(ActivityFiftyYin.class);
    }

    public void showTranslateQuiz() {
        open(ActivityTranslateQuiz.class);
    }

    public void showClassService() {
        open(ActivityClassService.class);
    }

    public void showLiveCalendar() {
        open(ActivityLiveCalendar.class);
    }

    /** The class service page with the batches of the classes open to this book, as a training plan opens it. */
    public void showClass() {
        // A LinkedHashSet drops repeated batch titles while keeping first-seen order, so classes
        // titled A, B, A give {A, B}.
        Set<String> types = new LinkedHashSet<>();
        for (BatchApplyInfo c : SyncManagerHolder.getInstance().getAvailableClasses()) {
            types.add(c.getBatchTitle());
        }
        openClassService(types.toArray(new String[0]));
    }

    private void openClassService(String[] batchTypes) {
        Intent intent = new Intent(this, ActivityClassService.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", batchTypes);
        // Both ways of opening the class service page pass the same verify info from the sync
        // manager along with the batch types.
        intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO",
                SyncManagerHolder.getInstance().getClassServiceVerifyInfo());
        startActivity(intent);
    }

    public void showChangeBook() {
        Intent intent = new Intent(this, ActivityChooseBook.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2);
        startActivity(intent);
    }

    public void showEverydayTheater() {
        // Launches the installed app when it is present, otherwise its store page.
        if (AppUtils.isPackageInstalled(this, AppConstants.zzPlayPackageName)) {
            AppUtils.launchApp(this, AppConstants.zzPlayPackageName);
        } else {
            AppUtils.openAppStorePage(this, AppConstants.zzPlayPackageName);
        }
    }

    public void showQA() {
        // Only users who reached stage four get the question screen; the others see the premium
        // popup.
        if (SyncManagerHolder.getInstance().isStageFourReached()) {
            showAnswerQuestion();
        } else {
            PremiumDialog.showPremiumPopup(this, "一对一答疑");
        }
    }

    public void showCollectBook() {
        open(ActivityCollectBook.class);
    }

    public void showComment() {
        open(ActivityComment.class);
    }

    public void showSetting() {
        open(ActivityAbout.class);
    }

    public void showTeacherReview() {
        open(ActivityTeacherReview.class);
    }

    public void showAnswerQuestion() {
        open(ActivityAnswerQuestion.class);
    }
}
