/*
 * Robolectric tests for the package detail screen. One test reaches it from the drawer's
 * videoGroup entry through the shop in ActivityLesson and tries the wxpay payment option. The
 * other builds the screen directly from an Intent and checks the result that Back sends to its
 * caller; tearDown calls AppStart.finishAll after each test.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.SyncManagerHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityPackageDetailTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    @Test
    public void aRecommendedPackageOpensItsDetailAndWechatPayWithoutWechatLeavesItLocked() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.videoGroup));
        ActivityLesson shop = AppStart.next(main, ActivityLesson.class);
        // Shop item 0, 0 is expected to open the package whose name is checked below.
        ActivityLessonTest.tapShopItem(shop, 0, 0);
        ActivityPackageDetail detail = AppStart.next(shop, ActivityPackageDetail.class);
        String name = ((TextView) detail.findViewById(R.id.packageName_TextView)).getText().toString();
        assertEquals("日语五十音套餐", name);

        // The buy button opens the pay dialog, which is then read through
        // ShadowDialog.getLatestDialog after idling.
        AppStart.tap(detail.findViewById(R.id.buy_Button));
        AccountScreens.idle();
        Dialog payDialog = ShadowDialog.getLatestDialog();
        assertEquals(name, ((TextView) payDialog.findViewById(R.id.orderGoodName_TextView)).getText().toString());
        // The test picks the wxpay option and then purchases; as the test name says, without
        // WeChat this closes the dialog and leaves the package locked.
        AppStart.tap(payDialog.findViewById(R.id.wxpayButton_RelativeLayout));
        AppStart.tap(payDialog.findViewById(R.id.purchaseButton));
        // Idling the main looper runs what the purchase posted before the dialog state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(payDialog.isShowing());
        // Good 170 stays unowned, and the buy button keeps its unbought label.
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(170));
        assertEquals("购买", ((TextView) detail.findViewById(R.id.buy_Button)).getText().toString());
    }

    @Test
    public void backReportsTheSmallCardToTheCaller() {
        // The extras give the good id and the small card's tag and item type, as a caller would
        // pass them.
        Intent intent = new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 9)
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "card-1")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 3);
        ActivityPackageDetail detail = Robolectric.buildActivity(ActivityPackageDetail.class, intent).setup().get();
        detail.onBackPressed();
        // Back sets result code 6 and echoes the tag and item type; the default of 0 makes a
        // missing item type fail the check.
        assertEquals(6, shadowOf(detail).getResultCode());
        assertEquals("card-1", shadowOf(detail).getResultIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"));
        assertEquals(3, shadowOf(detail).getResultIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0));
    }
}
