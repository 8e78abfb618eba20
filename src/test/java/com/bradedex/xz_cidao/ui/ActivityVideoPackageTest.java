/*
 * Walks the purchase of a video package against a stub server: the package screen for total good
 * 69 lists packages, and tapping the first opens a detail dialog with its info and buttons. Its
 * purchase button opens a second pay dialog, and that dialog's purchase button ends the flow with
 * no dialog left showing, the screen still open and the package's good not owned. Each test signs
 * in to a fresh server and stops it afterwards.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoPackageTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Drops the held sync manager first, so the sign-in below starts from a new account state
        // and not from an earlier test's.
        SyncManagerHolder.release();
        server = AccountScreens.startServer();
        AccountScreens.signIn(AccountScreens.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyingAPackageStartsThePaymentButLeavesItUnpaid() {
        Intent intent = new Intent().setClassName("com.bradedex.xz_cidao", ActivityVideoPackage.class.getName())
                .putExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", 69);
        ActivityVideoPackage screen = Robolectric.buildActivity(ActivityVideoPackage.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.videoPackage_listView);
        assertTrue(list.getAdapter().getCount() > 0);
        // Reads the first package's good id before any tap, so the end of the test can check that
        // this good was not granted.
        int goodId = ((com.bradedex.xz_cidao.module.LessonGoodManager.VideoPackage) list.getAdapter().getItem(0)).goodId;
        AppStart.tap(list.getChildAt(0).findViewById(R.id.background_SimpleDraweeView));
        // the detail dialog, once drawn
        AccountScreens.idle();
        // getLatestDialog returns the dialog created most recently, here the one the package tap
        // opened.
        Dialog detail = ShadowDialog.getLatestDialog();
        AppStart.assertShown(detail.findViewById(R.id.goodIncludeInfo_TextView), detail.findViewById(R.id.goodDescription_TextView),
                detail.findViewById(R.id.contactButton), detail.findViewById(R.id.cancelButton), detail.findViewById(R.id.purchaseButton));
        AppStart.tap(detail.findViewById(R.id.purchaseButton));
        AccountScreens.idle();
        Dialog pay = ShadowDialog.getLatestDialog();
        // A different object that is showing proves the purchase button opened a new pay dialog
        // rather than reusing the detail one.
        assertTrue(pay != detail && pay.isShowing());
        AppStart.tap(pay.findViewById(R.id.purchaseButton));
        AccountScreens.idle();
        // no error message: the server allowed the purchase and the pay stand-in answered unpaid
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        // The good stays unowned because the payment answered unpaid.
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(goodId));
    }
}
