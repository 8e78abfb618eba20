/*
 * Drives a purchase through the UI: log in, open the shop from the drawer, open the first shop
 * item's package page, tap buy, confirm in the pay dialog, then read the toast. The PayTask result
 * status decides the outcome, and a success also posts a PurchaseSuccessEvent, which the test
 * records while registered on EventBus. Tear-down resets the status to 4000 and finishes every
 * activity.
 */
package com.bradedex.xz_cidao.tool.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alipay.sdk.app.PayTask;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.AccountScreens;
import com.bradedex.xz_cidao.ui.ActivityApplyClassTest;
import com.bradedex.xz_cidao.ui.ActivityLesson;
import com.bradedex.xz_cidao.ui.ActivityLessonTest;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.ActivityPackageDetail;
import com.bradedex.xz_cidao.ui.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/** Alipay from the shop: the first recommended package's page, its buy button and the pay dialog's default (Alipay). */
@RunWith(RobolectricTestRunner.class)
public class AlipayPayerTest {
    private ActivityPackageDetail detail;

    @After
    public void tearDown() {
        // Restores the status that makes payAndWait report failure, because one test switches it
        // to 9000.
        PayTask.setResultStatus("4000");
        AppStart.finishAll();
    }

    private void openPackage() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.videoGroup));
        ActivityLesson shop = AppStart.next(main, ActivityLesson.class);
        ActivityLessonTest.tapShopItem(shop, 0, 0);
        detail = AppStart.next(shop, ActivityPackageDetail.class);
    }

    /**
     * Resets toasts first, so the wait below sees only the toast from this payment.
     */
    private String payAndWait() throws Exception {
        ShadowToast.reset();
        AppStart.tap(detail.findViewById(R.id.buy_Button));
        AccountScreens.idle();
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton));
        // The result toast does not appear at once, so this idles until one shows.
        ActivityApplyClassTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unpaidAnswerShowsFailureAndLeavesTheGoodLocked() throws Exception {
        openPackage();
        assertEquals("支付失败", payAndWait());
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(170));
    }

    /**
     * Stays zero until an event arrives, so it also shows that a failed payment posted none.
     */
    private int paidGoodId;

    public void onEvent(AppEvents.PurchaseSuccessEvent event) {
        paidGoodId = event.goodId;
    }

    @Test
    public void onlyAPaidAnswerReportsThePurchase() throws Exception {
        openPackage();
        EventBus.getDefault().register(this);
        assertEquals("支付失败", payAndWait());
        assertEquals(0, paidGoodId);
        PayTask.setResultStatus("9000");
        assertEquals("支付成功", payAndWait());
        assertEquals(170, paidGoodId);
        EventBus.getDefault().unregister(this);
    }

    /** Stays direct: every package that the app sells has a valid name and price. */
    @Test
    public void badPriceOrNameStartsNoOrder() {
        assertFalse(AlipayPayer.payForGold(9, 1, "五十音 视频课", "30.00"));
        assertFalse(AlipayPayer.payForGold(9, 1, "五十音视频课", "0"));
        assertFalse(AlipayPayer.payForGold(9, 1, "五十音视频课", "free"));
    }
}
