/*
 * Tests the lesson list and lesson view screens, each built directly with Robolectric against a
 * fresh process and a newly started stub server. The list loads one partner lesson from the
 * server. Tapping that lesson yields an intent for the lesson view carrying the lesson's index,
 * and the test builds that screen from the intent. The view shows the price, caches its preview
 * video, and begins a purchase with a phone form that does not grant the good.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import analytics.CacheHolder;
import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonListTest {
    /**
     * Started for each test and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The process reset comes before the server starts, so each test begins with fresh app
        // state.
        AppStart.newProcess();
        server = AccountScreens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void partnerLessonsFromTheServerOpenTheirViewWhosePurchaseStaysGated() throws Exception {
        // setup() runs the activity to resumed, and idle lets the server's lesson list arrive.
        ActivityLessonList list = Robolectric.buildActivity(ActivityLessonList.class).setup().get();
        idle();
        ListView lessons = list.findViewById(R.id.lessonList);
        assertEquals(1, lessons.getAdapter().getCount());
        // Passes a row the adapter builds as the clicked view, not a null view.
        lessons.performItemClick(lessons.getAdapter().getView(0, null, lessons), 0, 0);
        // The intent is only recorded, not launched, so the test builds the lesson view from it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityLessonView.class.getName(), intent.getComponent().getClassName());
        // The -1 default tells a missing extra apart from index 0.
        assertEquals(0, intent.getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_LESSON_IDX", -1));

        ActivityLessonView view = Robolectric.buildActivity(ActivityLessonView.class, intent).setup().get();
        idle();
        Button purchase = view.findViewById(R.id.purchaseButton);
        assertEquals("购买￥30.00", purchase.getText().toString());
        // its 试听 item plays the served video through the cache, which keeps only a 200 answer
        AppStart.tap(view.findViewById(R.id.displayImageView));
        String url = server.getBaseUrl() + "/video/fifty_intro.mp4";
        // Waits until the cache file for the video URL exists; this needs the server's 200 answer.
        ActivityApplyClassTest.idleUntil(() -> CacheHolder.getArchiveFile(url).exists());
        assertTrue(CacheHolder.getArchiveFile(url).exists());

        // the seed lesson is an offline video: buying starts with the phone form
        AppStart.tap(purchase);
        idle();
        // The latest dialog is the phone form opened by the purchase tap.
        Dialog phoneDialog = ShadowDialog.getLatestDialog();
        ((TextView) phoneDialog.findViewById(R.id.phoneEditText)).setText("13800000000");
        AppStart.tap(phoneDialog.findViewById(R.id.submitButton));
        idle();
        assertFalse(phoneDialog.isShowing());
        // Good 9 is still not owned after the form, so submitting the phone number alone grants
        // nothing.
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(9));
    }

    @Test
    public void aLessonRowShowsTheLessonsIntroduction() throws Exception {
        ActivityLessonList list = Robolectric.buildActivity(ActivityLessonList.class).setup().get();
        idle();
        ListView lessons = list.findViewById(R.id.lessonList);
        // A null convertView makes the adapter inflate a fresh row for position 0.
        View row = lessons.getAdapter().getView(0, null, lessons);
        assertEquals("10 天学会五十音", ((TextView) row.findViewById(R.id.lessonIntroTextView)).getText().toString());
    }
}
