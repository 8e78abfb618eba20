package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.ui.dialog.VoicePracticeDialogTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * The home list (FragmentSceneListNew in ActivityMainU1) against the server stand-in, with a user
 * registered and logged in as the login screen leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentSceneListNewTest {
    private ClassQuestManager user;
    private ActivityMainU1 main;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private void openMain() throws IOException {
        main = AppStart.loginToMain();
        user = SyncManagerHolder.getInstance();
    }

    /** The class quests and 五十音 quests show with their book, chosen from the drawer. */
    private void openMainWithTheKanaBook() throws IOException {
        openMain();
        main = ActivityChooseBookTest.changeBook(main, "日语五十音");
        assertEquals("日语五十音", PracticeHolder.getNoteBook().GetBookName());
    }

    /** The list after the next sync, as the app shows it. */
    private void syncAgain() {
        assertTrue(user.offlineLogin());
        EventBus.getDefault().post(new AppEvents.ReloadCardsEvent());
        idle();
    }

    /** The dialog now showing, once one shows. */
    static MaterialDialog dialog() throws Exception {
        ActivityApplyClassTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) throws Exception {
        MaterialDialog shown = dialog();
        // laid out as it shows
        idle();
        AppStart.tap(shown.getActionButton(action));
        idle();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.main_list_view);
    }

    private void tapStep(int quest, int step) {
        tapStep(main, quest, step);
    }

    /** Taps the step's row of the quest on the home list. */
    static void tapStep(ActivityMainU1 main, int quest, int step) {
        AppStart.tap(onList(main, list -> list.findViewWithTag(quest + "-" + step)));
        idle();
    }

    /** Taps the view of the home list's rows with this id (the quest card's buttons), once scrolled to. */
    static void tapOnList(ActivityMainU1 main, int id) {
        AppStart.tap(onList(main, list -> list.findViewById(id)));
    }

    /** The view that `find` picks from the home list's rows at phone size, once scrolled to as a user scrolls. */
    static View onList(ActivityMainU1 main, Function<RecyclerView, View> find) {
        RecyclerView list = main.findViewById(R.id.main_list_view);
        list.requestLayout();
        idle();
        View v = find.apply(list);
        for (int row = 0; (v == null || !v.getGlobalVisibleRect(new Rect())) && row < list.getAdapter().getItemCount(); row++) {
            list.scrollToPosition(row);
            idle();
            v = find.apply(list);
        }
        return v;
    }

    /** The first quest's step is done and the stand-in added the coins that its row shows. */
    static void assertEarned(ActivityMainU1 main, int step, int coins, int before) throws Exception {
        ActivityApplyClassTest.idleUntil(() -> SyncManagerHolder.getInstance().getQuests().get(0).getStepState(step) == 3);
        assertEquals(3, SyncManagerHolder.getInstance().getQuests().get(0).getStepState(step));
        assertEquals(before + coins, SyncManagerHolder.getInstance().getCurrentPoint());
        View row = ((RecyclerView) main.findViewById(R.id.main_list_view)).findViewWithTag("0-" + step);
        assertTrue(collectText(row).contains("+" + coins + "|"));
    }

    /** The main screen of the next start, after a session that chose 日语五十音 and took the quest (as the survey does). */
    private void openWithQuest(int quest) throws IOException {
        main = AppStart.loginToMain("日语五十音", quest);
        user = SyncManagerHolder.getInstance();
    }

    /**
     * Does today's steps of quest 5000 from their rows: reads each kana aloud, then runs the challenge out of
     * hearts (handwriting can't be judged here), which counts, as the step doesn't ask for a success.
     */
    private void doTheFiftyQuestsDay() throws Exception {
        int before = user.getCurrentPoint();
        tapStep(0, 0);
        Dialog read = ShadowDialog.getLatestDialog();
        VoicePracticeDialogTest.recordEveryKana(read);
        AppStart.tap(read.findViewById(R.id.closeButton_FrameLayout));
        idle();
        assertEarned(main, 0, 5, before);
        tapStep(0, 1);
        ActivityComplexChallengeTest.loseEveryHeart(AppStart.next(main, ActivityComplexChallenge.class));
        // on the first day the challenge's start already marked the step done, and a tap on its row earns it
        if (user.getQuests().get(0).getStepState(1) == 2) {
            tapStep(0, 1);
        }
        assertEarned(main, 1, 10, before + 5);
    }

    /** The texts of the dialog now showing, once one shows. */
    static String dialogText() throws Exception {
        ActivityApplyClassTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static String collectText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(collectText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    @Test
    public void homeListShowsTheTakenQuestWithItsSteps() throws Exception {
        openWithQuest(40001);
        assertEquals("入门会话班 1/4", ((TextView) list().findViewById(R.id.quest_title)).getText().toString());
        assertEquals("分享：打卡", ((TextView) list().findViewById(R.id.stepItem3_title)).getText().toString());
        assertEquals(View.VISIBLE, list().findViewWithTag("0-2").getVisibility());
    }

    @Test
    public void timeLimitShowsTheRemainingTime() throws Exception {
        openWithQuest(40001);
        tapOnList(main, R.id.timeLimitGroup);
        idle();
        assertTrue(dialogText().contains("剩余时间"));
    }

    @Test
    public void unlockingASceneNeedsALogin() throws Exception {
        openMain();
        AppPreferences.setUserTag("");
        EventBus.getDefault().post(new AppEvents.UnlockClassEvent(1));
        idle();
        assertTrue(dialogText().contains("登录后才能解锁新课"));
    }

    /** Today's first step of 40001: its row opens the video player (which can't load it: the blank user key format), then a tap on the row earns it. */
    private void watchTheVideoStep() {
        tapStep(0, 0);
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapStep(0, 0);
    }

    /** The first step done earns its reward; the day's last step, the share, then opens and ends at the WeChat stand-in. */
    @Test
    public void finishingAStepEarnsItsRewardFromTheServerAndTheShareStepEndsAtTheWeChatStandIn() throws Exception {
        openWithQuest(40001);
        QuestManager quest = user.getQuests().get(0);
        assertEquals(0, quest.getStepState(2));
        watchTheVideoStep();
        assertEquals(3, quest.getStepState(0));
        assertEquals(105, user.getCurrentPoint());
        tapStep(0, 2);
        assertTrue(dialogText().contains("微信分享"));
        press(DialogAction.POSITIVE);
        assertEquals("您还未安装微信", AccountScreens.dialogTitle());
        assertEquals(1, quest.getStepState(2));
    }

    @Test
    public void missionBackButtonOpensTheQuestsPastDays() throws Exception {
        openWithQuest(40001);
        // past days show once a day is handed in: the button stays hidden on the first
        watchTheVideoStep();
        tapOnList(main, R.id.submitButton);
        idle();
        press(DialogAction.POSITIVE);
        tapOnList(main, R.id.mission_back_button);
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMissionBack.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", -1));
    }

    @Test
    public void submittingTodayEarlyMovesTheQuestToItsNextDay() throws Exception {
        openWithQuest(40001);
        watchTheVideoStep();
        tapOnList(main, R.id.submitButton);
        idle();
        assertTrue(dialogText().contains("提前提交今日任务"));
        press(DialogAction.POSITIVE);
        assertEquals(1, user.getQuests().get(0).getCurrentStep());
        assertEquals(QuestManager.STATE_LOCKED_BY_TIME, user.getQuests().get(0).getQuestState());
        assertEquals("入门会话班 1/4", ((TextView) list().findViewById(R.id.quest_title)).getText().toString());
    }

    /** Does today's steps of quest 5000 from their rows and submits the day, which opens the next one tomorrow. */
    private void finishTheFiftyQuestsDay() throws Exception {
        doTheFiftyQuestsDay();
        // the day's steps all done, its card's button reads 提交
        tapOnList(main, R.id.actionButton);
        idle();
        assertTrue(dialogText().contains("所有任务已完成"));
        press(DialogAction.POSITIVE);
        assertEquals(QuestManager.STATE_LOCKED_BY_TIME, user.getQuests().get(0).getQuestState());
    }

    /** As the owner of good 9: days 1 and 2 done, each followed by 免金加速; day 3 done, then 加速 pays for day 4. */
    private void speedUpToTheLastDay() throws Exception {
        main = AppStart.loginToMainOwning(new int[]{9}, "日语五十音", 5000);
        user = SyncManagerHolder.getInstance();
        for (int free = 2; free > 0; free--) {
            finishTheFiftyQuestsDay();
            // the waiting day's hint (今日任务已全部完成, its arrow) takes the speed-up
            tapOnList(main, R.id.hintContainer);
            idle();
            assertTrue(dialogText().contains("今天还能免金加速" + free + "次"));
            press(DialogAction.POSITIVE);
        }
        finishTheFiftyQuestsDay();
        assertEquals(145, user.getCurrentPoint());
        tapOnList(main, R.id.hintContainer);
        idle();
        assertTrue(dialogText().contains("加速任务需要30金币"));
        press(DialogAction.POSITIVE);
    }

    @Test
    public void freeSpeedUpIsRefusedWithoutTheGood() throws Exception {
        openWithQuest(5000);
        finishTheFiftyQuestsDay();
        assertEquals(115, user.getCurrentPoint());
        tapOnList(main, R.id.hintContainer);
        idle();
        assertTrue(dialogText().contains("今天还能免金加速2次"));
        press(DialogAction.POSITIVE);
        assertTrue(dialogText().contains("加速失败"));
        assertEquals(1, user.getQuests().get(0).getCurrentStep());
        assertEquals(0, AppPreferences.getTodayFreeSpeedUpCount(5000));
    }

    @Test
    public void fetchingTodaysPendingListLoadsTheDayFromTheServer() throws Exception {
        openMainWithTheKanaBook();
        assertTrue(user.takeQuest(40001));
        AppPreferences.setPresetClassStep(40001, 0, 1, "");
        syncAgain();
        assertEquals(QuestManager.STATE_DAILY_PENDING, user.getQuests().get(0).getQuestState());
        tapOnList(main, R.id.actionButton);
        idle();
        assertEquals(QuestManager.STATE_NOT_STARTED, user.getQuests().get(0).getQuestState());
        assertEquals(View.VISIBLE, list().findViewWithTag("0-2").getVisibility());
    }

    @Test
    public void aPaidSpeedUpOpensTheLastDayWhoseSubmitGivesTheQuestsRewardAndBadge() throws Exception {
        speedUpToTheLastDay();
        // the waiting fourth day opens now, with its steps, for 30 coins
        QuestManager quest = user.getQuests().get(0);
        assertEquals(3, quest.getCurrentStep());
        assertEquals(QuestManager.STATE_IN_PROGRESS, quest.getQuestState());
        assertEquals(1, quest.getStepState(0));
        assertEquals(View.VISIBLE, list().findViewWithTag("0-0").getVisibility());
        assertEquals(115, user.getCurrentPoint());
        // the last day is done and submitted
        doTheFiftyQuestsDay();
        tapOnList(main, R.id.actionButton);
        idle();
        press(DialogAction.POSITIVE);
        assertEquals(QuestManager.STATE_REWARD_PENDING, user.getQuests().get(0).getQuestState());
        AppPreferences.setOfflinePoint(5);
        tapOnList(main, R.id.actionButton);
        idle();
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("+50", ((TextView) done.findViewById(R.id.coinTextView)).getText().toString());
        assertEquals("铜制日语入门", ((TextView) done.findViewById(R.id.metalTextView)).getText().toString());
        assertEquals("+5", ((TextView) done.findViewById(R.id.messageCountTextView)).getText().toString());
        assertEquals(180, user.getCurrentPoint());
        AppStart.tap(done.findViewById(R.id.okButtonFrame));
        idle();
        assertFalse(done.isShowing());
    }

    /** The home list laid out whole, its rows below the screen's height too. */
    static RecyclerView wholeList(ActivityMainU1 main) {
        RecyclerView list = main.findViewById(R.id.main_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** The home list's card rows whose title reads so. */
    static List<View> cards(ActivityMainU1 main, String title) {
        return cards(wholeList(main), title);
    }

    private static List<View> cards(RecyclerView list, String title) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.mainTitleTextView);
            if (name != null && name.getText().toString().equals(title)) found.add(list.getChildAt(i));
        }
        return found;
    }

    /**
     * Taps the home list's card titled so, once scrolled to: its darkerView, the overlay over the card's title and
     * background that takes the card's taps.
     */
    static void tapCard(ActivityMainU1 main, String title) {
        View card = onList(main, list -> cards(list, title).isEmpty() ? null : cards(list, title).get(0));
        AppStart.assertShown(card.findViewById(R.id.mainTitleTextView));
        AppStart.tap(card.findViewById(R.id.darkerView));
        idle();
    }

    /** Leaves a card's page by back; the main screen, its caller, gets the page's result. */
    private void back(Activity page) {
        page.onBackPressed();
        shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    /**
     * Quest 5004, taken in the add dialog as the owner of good 9: day 1 submitted, 免金加速, day 2 submitted, then 领取
     * ends it (its two days alike in the seed and the shipped file). Each day's finish carries the stand-in's infolist
     * (one card of each kind with a page): the first adds the cards to the home list, the second none again. Each card
     * opens its page, and back from a page that returns its card (request 6) takes the card off the list.
     */
    @Test
    public void theHandwritingQuestsTwoDaysPushTheirCardsOnceAndEndInItsReward() throws Exception {
        main = AppStart.loginToMainOwning(new int[]{9}, "日语五十音");
        user = SyncManagerHolder.getInstance();
        EventBus.getDefault().post(new AppEvents.NetworkCheckEvent());
        idle();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "五十音手写"));
        idle();
        press(DialogAction.POSITIVE);
        String[] titles = {"入门会话班", "问卷调查", "加客服微信", "五十音培养计划", "私房课服务", "直播课安排"};
        for (int day = 1; day <= 2; day++) {
            assertEquals("《日语五十音》手写任务 " + day + "/2", ((TextView) wholeList(main).findViewById(R.id.quest_title)).getText().toString());
            tapOnList(main, R.id.submitButton);
            idle();
            press(DialogAction.POSITIVE);
            ActivityApplyClassTest.idleUntil(() -> cards(main, "直播课安排").size() > 0);
            for (String title : titles) assertEquals(title, 1, cards(main, title).size());
            // the first day waits (its hint takes the free speed-up), the last one's 领取 ends the quest
            tapOnList(main, day == 1 ? R.id.hintContainer : R.id.actionButton);
            idle();
            if (day == 1) press(DialogAction.POSITIVE);
        }
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("+30", ((TextView) done.findViewById(R.id.coinTextView)).getText().toString());
        AppStart.tap(done.findViewById(R.id.okButtonFrame));
        idle();
        assertTrue(user.getQuests().isEmpty());
        assertTrue(wholeList(main).findViewById(R.id.quest_title) == null);

        tapCard(main, "加客服微信");
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals("联系客服", ((TextView) contact.findViewById(R.id.shareTitle)).getText().toString());
        assertTrue(((TextView) contact.findViewById(R.id.identifyMessageTextView)).getText().toString().endsWith("-9-push"));
        contact.dismiss();
        tapCard(main, "私房课服务");
        ActivityClassService service = AppStart.next(main, ActivityClassService.class);
        assertArrayEquals(new String[]{"B"}, service.getIntent().getStringArrayExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST"));
        tapCard(main, "直播课安排");
        AppStart.next(main, ActivityLiveCalendar.class);

        tapCard(main, "入门会话班");
        ActivityClassIntro intro = AppStart.next(main, ActivityClassIntro.class);
        // loaded from the card's msg_detail (intro_S20.json)
        ActivityApplyClassTest.idleUntil(() -> intro.findViewById(R.id.bottomButtonGroup).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.bottomButtonGroup).getVisibility());
        back(intro);
        tapCard(main, "问卷调查");
        ActivityWebPage page = AppStart.next(main, ActivityWebPage.class);
        assertTrue(page.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL").endsWith("/quest/survey.html"));
        back(page);
        tapCard(main, "五十音培养计划");
        // good 9's first package, which has no training plan
        back(AppStart.next(main, ActivityPackageDetail.class));
        for (String title : new String[]{"入门会话班", "问卷调查", "五十音培养计划"}) assertTrue(title, cards(main, title).isEmpty());
        assertEquals(1, cards(main, "私房课服务").size());
    }

    @Test
    public void redeemingAShareCodeAddsItsMissionCardOnce() throws Exception {
        openMain();
        for (int i = 0; i < 2; i++) {
            EventBus.getDefault().post(new AppEvents.CardLimitEvent());
            idle();
            dialog().getInputEditText().setText("FIFTY-2026");
            press(DialogAction.POSITIVE);
        }
        assertTrue(collectText(list()).contains("五十音体验卡"));
        assertTrue(CustomCardHelper.hasCard(28, "mission_card-五十音体验卡"));
        assertEquals("卡片已添加，请勿重复获取。", ShadowToast.getTextOfLatestToast());
    }

    private QuestManager takeClassQuestWithDeadlineMovedBy(int days) throws IOException {
        return takeClassQuestWithDeadlineMovedBy(days, 0);
    }

    /** As takeClassQuestWithDeadlineMovedBy(days), the move paid with these coins. */
    private QuestManager takeClassQuestWithDeadlineMovedBy(int days, int cost) throws IOException {
        openMainWithTheKanaBook();
        assertTrue(user.takeQuest(40001));
        assertTrue(user.offlineLogin());
        boolean[] moved = new boolean[1];
        assertTrue(user.postponeQuestDeadline(user.getQuests().get(0), days, cost, moved));
        assertTrue(moved[0]);
        syncAgain();
        return user.getQuests().get(0);
    }

    @Test
    public void postponingWithNoWholeDayLeftBuysADay() throws Exception {
        QuestManager quest = takeClassQuestWithDeadlineMovedBy(-6);
        Thread.sleep(1000);
        assertEquals(0, quest.getRemainingDays());
        tapOnList(main, R.id.timeLimitGroup);
        idle();
        press(DialogAction.NEGATIVE);
        assertTrue(dialogText().contains("延期一天需要100金币"));
        press(DialogAction.POSITIVE);
        assertEquals(1, quest.getRemainingDays());
        assertEquals(0, user.getCurrentPoint());
    }

    @Test
    public void revivingAnExpiredQuestCostsCoinsAndReopensIt() throws Exception {
        QuestManager quest = takeClassQuestWithDeadlineMovedBy(-8);
        assertEquals(QuestManager.STATE_EXPIRED, quest.getQuestState());
        tapOnList(main, R.id.actionButton);
        idle();
        assertTrue(dialogText().contains("复活"));
        press(DialogAction.POSITIVE);
        assertFalse(QuestManager.STATE_EXPIRED == user.getQuests().get(0).getQuestState());
        assertTrue(user.getCurrentPoint() < 100);
    }

    @Test
    public void buyingCoinsFromTheReviveDialogOffersTheCoinPackages() throws Exception {
        // 购买金币 shows to a user with at most 1.5 times the revive's cost (5): 5 coins left
        takeClassQuestWithDeadlineMovedBy(-8, 95);
        assertEquals(5, user.getCurrentPoint());
        tapOnList(main, R.id.actionButton);
        idle();
        press(DialogAction.NEUTRAL);
        assertTrue(dialogText().startsWith("购买金币|"));
        assertTrue(dialogText().contains("600金币 ￥9.90"));
    }

    /** The stand-in serves 5210 at version 0, older than the app's file (1): taken in an earlier session (as the survey takes it), its card offers 升级, which brings it to 1. */
    @Test
    public void upgradingAnOldQuestVersionBringsItToTheShippedVersion() throws Exception {
        main = AppStart.loginToMain(AppStart.BOOK, 5210);
        user = SyncManagerHolder.getInstance();
        assertEquals(QuestManager.STATE_NEW_VERSION, user.getQuests().get(0).getQuestState());
        assertEquals("升级", ((TextView) list().findViewById(R.id.actionButton)).getText().toString());
        tapOnList(main, R.id.actionButton);
        idle();
        assertTrue(dialogText().contains("任务整体升级"));
        press(DialogAction.POSITIVE);
        assertEquals(1, user.getQuests().get(0).getCompletedCount());
        assertEquals(QuestManager.STATE_NOT_STARTED, user.getQuests().get(0).getQuestState());
        assertEquals(View.VISIBLE, list().findViewWithTag("0-0").getVisibility());
        // the stand-in stored the new version: the next start's login lists it as current
        assertTrue(user.offlineLogin());
        assertEquals(QuestManager.STATE_NOT_STARTED, user.getQuests().get(0).getQuestState());
    }

    /**
     * The tutor class (40003), applied to from 报班学习 as C20, with today's steps; its first step's quiz answered from its
     * row before its video: the input question, then the choice question, which refuses a wrong choice.
     */
    private void openTheTutorClassAndAnswerItsQuiz() throws Exception {
        main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMain("日语五十音"), "C20");
        user = SyncManagerHolder.getInstance();
        // today's steps are fetched from the card first (领取)
        tapOnList(main, R.id.actionButton);
        idle();
        tapStep(0, 0);
        assertTrue(dialogText().contains("你是答题还是听课呢"));
        press(DialogAction.NEUTRAL);
        dialog().getInputEditText().setText("おはよう");
        idle();
        assertEquals("下一题", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        press(DialogAction.POSITIVE);
        assertTrue(dialogText().startsWith("「おはようございます」是|"));
        pickChoice(1);
        assertEquals("解锁", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        // a wrong choice ticked too is refused until it's unticked
        pickChoice(0);
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals("没答对", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        pickChoice(0);
        assertTrue(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        press(DialogAction.POSITIVE);
        assertEquals(2, user.getQuests().get(0).getStepState(0));
    }

    /** Ticks (or unticks) a choice of the choice question's dialog. */
    private static void pickChoice(int choice) throws Exception {
        android.widget.ListView items = ActivityCollectBookTest.findList(dialog().getWindow().getDecorView());
        items.performItemClick(items.getChildAt(choice), choice, choice);
        idle();
    }

    /** The tutor step asks for 5 points gained in the quest: refused before the quiz's reward, then it stores and shows the tutor's QR. */
    @Test
    public void applyingForATutorNeedsEnoughStepsDoneThenStoresAndShowsTheTutorsQrCode() throws Exception {
        openTheTutorClassAndAnswerItsQuiz();
        tapStep(0, 2);
        assertTrue(dialogText().contains("为你安排一位辅导老师"));
        press(DialogAction.POSITIVE);
        assertEquals("完成的任务太少啦，无法申请辅导老师，再做几个任务吧。（点击得金，才能完成任务）", AccountScreens.dialogTitle());
        // the quiz's 得金 from its row, then the step plays its video
        tapStep(0, 0);
        assertEquals(3, user.getQuests().get(0).getStepState(0));
        tapStep(0, 0);
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapStep(0, 2);
        press(DialogAction.POSITIVE);
        assertTrue(AppPreferences.getDoQuestDoneQRCodeUrl(40003, 0, 2).endsWith("/qr/TUTOR40003"));
        // the QR dialog shows the served code (green)
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.draweeView);
        ActivityApplyClassResultTest.assertShownColour(0xff20a040, qr);
        // 保存 saves it to the album
        File album = ActivityApplyClassResultTest.album(main);
        press(DialogAction.POSITIVE);
        ActivityApplyClassTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("二维码已保存到系统相册，打开微信选取图片扫描即可", ShadowToast.getTextOfLatestToast());
        assertTrue(album.length() > 0);
        // a tap on the step earns its reward; the next, with the stand-in stopped, shows the code again: the image
        // thread's failure toast shows
        tapStep(0, 2);
        AppStart.server().stop();
        tapStep(0, 2);
        press(DialogAction.POSITIVE);
        ActivityApplyClassTest.idleUntil(() -> "保存二维码失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("保存二维码失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingTheCoursePackageOpensItsUnpaidPage() throws Exception {
        openTheTutorClassAndAnswerItsQuiz();
        // the trial video, watched from the step's list, offers the course info on the next tap
        tapStep(0, 1);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "试听");
        idle();
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapStep(0, 1);
        assertTrue(dialogText().contains("课程情报：必读"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "课程情报：必读");
        idle();
        assertTrue(dialogText().contains("直播小班课，随时提问"));
        press(DialogAction.POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().startsWith(ActivityPackageDetail.class.getName())
                || next.getComponent().getClassName().equals(ActivityTrainingPlan.class.getName()));
        assertFalse(user.hasGoodId(9));
    }

    /**
     * After the login the add dialog (NetworkCheckEvent) offers the open book's quest from local_quest_list; 挑战 takes it
     * and the home list shows it, and a taken quest isn't offered again.
     */
    @Test
    public void addingAQuestTakesTheOpenBooksQuestFromTheShippedList() throws Exception {
        openMain();
        EventBus.getDefault().post(new AppEvents.NetworkCheckEvent());
        idle();
        assertTrue(dialogText().startsWith("添加任务"));
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "初级上单词"));
        idle();
        assertTrue(dialogText().contains("每天学一课单词并闯关。"));
        press(DialogAction.POSITIVE);
        assertEquals(5210, user.getQuests().get(0).getCurrentQuestId());
        assertEquals("《新版标准日本语初级上》单词任务 1/2", ((TextView) list().findViewById(R.id.quest_title)).getText().toString());
        Dialog last = ShadowDialog.getLatestDialog();
        EventBus.getDefault().post(new AppEvents.NetworkCheckEvent());
        idle();
        assertTrue(last == ShadowDialog.getLatestDialog());
        assertTrue(user.offlineLogin());
        assertEquals(1, user.getQuests().size());
    }

    /**
     * A locked scene circle asks 60 coins; the server stand-in takes them, but the app reads open_scene_list's XML
     * answer through the blank XPath strings of UserSyncManager.parseAnswerXml: the job ends at the error dialog.
     */
    @Test
    public void unlockingASceneWithCoinsEndsAtTheBlankAnswerPaths() throws Exception {
        openMain();
        assertFalse(PracticeHolder.session.isUnlocked(1));
        AppStart.tap(onList(main, list -> list.findViewWithTag(1)));
        idle();
        assertTrue(dialogText().contains("解锁需要60金币。您还有100金币。"));
        press(DialogAction.POSITIVE);
        assertTrue(dialogText().startsWith("通信错误，请稍候重试|Fail to decipher xml"));
        assertFalse(PracticeHolder.session.isUnlocked(1));
        assertTrue(user.offlineLogin());
        assertEquals(40, user.getCurrentPoint());
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            android.widget.ListView items = (android.widget.ListView) v.getParent();
            return items.performItemClick(v, items.getPositionForView(v), 0);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
