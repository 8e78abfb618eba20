/*
 * Robolectric tests log in through AppStart helpers, open the class-service screen and inspect its
 * nested RecyclerViews: an outer list of plan groups, where each group row holds an inner list of
 * plans with an apply button. The helpers row, text, button and batchButton scroll a list to a
 * position and have AppStart.assertShown lay it out before reading the view holder. The tests
 * follow a plan's button to the questionnaire, or to a package whose payment is left unfinished.
 * tearDown hands cleanup to AppStart.finishAll after each test.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.SyncManagerHolder;

/** The class service after a login: the sync loads the class plan that the login reply names. */
@RunWith(RobolectricTestRunner.class)
public class ActivityClassServiceTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** The list's row at position, scrolled to as a user scrolls, the window laid out at phone size. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // scrollToPosition only requests a scroll, and the holder exists only after the next
        // layout pass, which assertShown is relied on to run; without it
        // findViewHolderForAdapterPosition can return null for a row not yet bound.
        list.scrollToPosition(position);
        AppStart.assertShown(list);
        // Null here means the position is still not laid out, and callers that read itemView would
        // then throw a NullPointerException.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The text of the view of that id in the list's row at position. */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * plan is an adapter position in the group's inner plan list, not an id; the inner list is
     * scrolled and laid out like the outer one before its apply button is read.
     */
    static TextView button(RecyclerView.ViewHolder group, int plan) {
        return (TextView) row((RecyclerView) group.itemView.findViewById(R.id.classPlanRecyclerView), plan).itemView.findViewById(R.id.applyClassBtn);
    }

    /** The apply button of the batch of that nickname, among the service's groups. */
    static TextView batchButton(ActivityClassService service, String nickname) {
        RecyclerView groups = service.findViewById(R.id.classServiceRecyclerView);
        // Walks every group, and within it every plan, comparing the batch nickname text; the
        // first match wins, so a duplicate nickname resolves to the earliest group and then the
        // earliest plan.
        for (int g = 0; g < groups.getAdapter().getItemCount(); g++) {
            groups.scrollToPosition(g);
            RecyclerView plans = row(groups, g).itemView.findViewById(R.id.classPlanRecyclerView);
            // The null check skips a group row that has no inner plan list instead of failing on
            // it.
            for (int p = 0; plans != null && p < plans.getAdapter().getItemCount(); p++) {
                // The group row is looked up again by position, through row, before its button is
                // taken.
                if (nickname.equals(((TextView) row(plans, p).itemView.findViewById(R.id.batchNickname_TextView)).getText().toString())) return button(row(groups, g), p);
            }
        }
        // Reached only when no plan in any group carries the nickname, so the failure names it.
        throw new AssertionError("no batch " + nickname);
    }

    @Test
    public void theDrawerEntryListsTheStudyPlansAndAnOwnedLessonOpensItsPlanQuestionnaire() throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(69);
        main.findViewById(R.id.classServiceGroup).performClick();
        ActivityClassService service = AppStart.next(main, ActivityClassService.class);

        RecyclerView groups = service.findViewById(R.id.classServiceRecyclerView);
        // Six groups are expected, and the first must be the "标日学习计划" group.
        assertEquals(6, groups.getAdapter().getItemCount());
        RecyclerView.ViewHolder plan = row(groups, 0);
        assertEquals("标日学习计划", ((TextView) plan.itemView.findViewById(R.id.classPlanGroupTitle_TextView)).getText().toString());
        // Within the first group, plan 1 shows "尚未购买" while plan 0, the owned one, shows "开始学习".
        assertEquals("尚未购买", button(plan, 1).getText().toString());
        TextView start = button(plan, 0);
        assertEquals("开始学习", start.getText().toString());

        AppStart.tap(start);
        ActivityApplyClass questionnaire = AppStart.next(service, ActivityApplyClass.class);
        RecyclerView questions = questionnaire.findViewById(R.id.questionnaireRecyclerView);
        // The questionnaire fills in later, so the test idles until the adapter reports two rows;
        // the assert after it fails if the wait ended short of that.
        ActivityApplyClassTest.idleUntil(() -> questions.getAdapter().getItemCount() == 2);
        assertEquals(2, questions.getAdapter().getItemCount());
    }

    /** Scrolled down as a user scrolls, the rows of the plans above are reused for the plan with no lessons: none show there. */
    @Test
    public void aPlanWithNoLessonsShowsNoLessonsAfterScrolling() throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(69);
        main.findViewById(R.id.classServiceGroup).performClick();
        RecyclerView groups = AppStart.next(main, ActivityClassService.class).findViewById(R.id.classServiceRecyclerView);
        int last = groups.getAdapter().getItemCount() - 1;
        AppStart.assertShown(groups);
        // At most 20 scrolls of 200 pixels each (4000 pixels in all), stopping as soon as the last
        // group has a holder; scrolling by pixels makes the rows above get reused, which is the
        // case under test.
        for (int i = 0; i < 20 && groups.findViewHolderForAdapterPosition(last) == null; i++) {
            groups.scrollBy(0, 200);
            AppStart.assertShown(groups);
        }
        RecyclerView.ViewHolder empty = row(groups, last);
        assertEquals("其他学习计划", ((TextView) empty.itemView.findViewById(R.id.classPlanGroupTitle_TextView)).getText().toString());
        RecyclerView lessons = empty.itemView.findViewById(R.id.classPlanRecyclerView);
        // isShown is false when the inner list or any ancestor is not visible.
        assertFalse(lessons.isShown());
    }

    /** The batches of the training plan the user owns: shop, plan, then its 私房课服务 button. */
    static RecyclerView.ViewHolder batchesOfAnOwnedPlan() throws Exception {
        // Path: drawer videoGroup, then the lesson shop, then shop item (0, 1), then the training
        // plan's buyViewGroup, then the class service; the holder of group 0 is returned.
        ActivityMainU1 main = AppStart.loginToMainOwning(177);
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.videoGroup));
        ActivityLesson shop = AppStart.next(main, ActivityLesson.class);
        ActivityLessonTest.tapShopItem(shop, 0, 1);
        ActivityTrainingPlan plan = AppStart.next(shop, ActivityTrainingPlan.class);
        AppStart.tap(plan.findViewById(R.id.buyViewGroup));
        ActivityClassService service = AppStart.next(plan, ActivityClassService.class);
        return row((RecyclerView) service.findViewById(R.id.classServiceRecyclerView), 0);
    }

    /** B21's 立即购买 opens the package of good 500, whose pay stays unpaid: no questionnaire opens. */
    @Test
    public void aBatchThatNeedsAGoodOpensItsPackageAndNoQuestionnaireUnpaid() throws Exception {
        RecyclerView.ViewHolder batches = batchesOfAnOwnedPlan();
        TextView paid = button(batches, 1);
        assertEquals("立即购买", paid.getText().toString());
        AppStart.tap(paid);
        // The button's context is the class-service activity, so the package screen is looked up
        // as started from it.
        ActivityPackageDetail detail = AppStart.next((Activity) paid.getContext(), ActivityPackageDetail.class);
        assertEquals("直播小班", ((TextView) detail.findViewById(R.id.packageName_TextView)).getText().toString());
        AppStart.tap(detail.findViewById(R.id.buy_Button));
        AccountScreens.idle();
        // The pay dialog is the latest dialog shown; the test picks the WeChat option and then
        // purchase.
        Dialog payDialog = ShadowDialog.getLatestDialog();
        AppStart.tap(payDialog.findViewById(R.id.wxpayButton_RelativeLayout));
        AppStart.tap(payDialog.findViewById(R.id.purchaseButton));
        AccountScreens.idle();
        assertEquals("您还未安装微信", AccountScreens.dialogTitle());
        // With the "您还未安装微信" dialog shown, good 500 must not be recorded as owned.
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(500));
        // Finishing the package screen returns to the batches so the same button can be tapped
        // again.
        detail.finish();
        AccountScreens.idle();
        AppStart.tap(paid);
        assertNotEquals(ActivityApplyClass.class.getName(),
                shadowOf((Activity) paid.getContext()).getNextStartedActivity().getComponent().getClassName());
    }
}
