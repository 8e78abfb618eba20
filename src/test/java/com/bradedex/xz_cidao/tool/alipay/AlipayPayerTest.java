package com.bradedex.xz_cidao.tool.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.ui.AccountScreens;
import com.bradedex.xz_cidao.ui.ActivityApplyClassTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlipayPayerTest {
    private StubServer server;
    private ClassQuestManager user;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        user = AccountScreens.signIn(AccountScreens.PASSWORD);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CiDaoApplication.setCurrentActivity(activity);
    }

    @After
    public void tearDown() {
        PayTask.setResultStatus("4000");
        server.stop();
    }

    private static String payAndWait(int goodId) throws Exception {
        assertTrue(AlipayPayer.payForGold(goodId, SyncManagerHolder.getInstance().getUserId(), "五十音视频课", "30.00"));
        ActivityApplyClassTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unpaidAnswerShowsFailureAndLeavesTheGoodLocked() throws Exception {
        assertEquals("支付失败", payAndWait(9));
        assertFalse(user.hasGoodId(9));
    }

    private int paidGoodId;

    public void onEvent(AppEvents.PurchaseSuccessEvent event) {
        paidGoodId = event.goodId;
    }

    @Test
    public void onlyAPaidAnswerReportsThePurchase() throws Exception {
        EventBus.getDefault().register(this);
        assertEquals("支付失败", payAndWait(9));
        assertEquals(0, paidGoodId);
        ShadowToast.reset();
        PayTask.setResultStatus("9000");
        assertEquals("支付成功", payAndWait(9));
        assertEquals(9, paidGoodId);
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void badPriceOrNameStartsNoOrder() {
        assertFalse(AlipayPayer.payForGold(9, 1, "五十音 视频课", "30.00"));
        assertFalse(AlipayPayer.payForGold(9, 1, "五十音视频课", "0"));
        assertFalse(AlipayPayer.payForGold(9, 1, "五十音视频课", "free"));
    }
}
