package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import analytics.SyncManagerHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityTeacherReviewTest {
    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * A voice sent in a group room gets a teacher review on the stand-in; the drawer's 老师消息 entry, which the
     * code keeps hidden, is clicked directly to open the reviews.
     */
    private static ActivityTeacherReview reviewsOfAGroupVoice() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "fifty_a", 0, "asr201022", 80f);
        main.findViewById(R.id.teacherReviewGroup).performClick();
        return AppStart.next(main, ActivityTeacherReview.class);
    }

    @Test
    public void listsTheTeacherReviewAndOffersTheUnpaidSubscription() throws Exception {
        ActivityTeacherReview screen = reviewsOfAGroupVoice();
        RecyclerView list = screen.findViewById(R.id.teacherReview_listView);
        AppStart.assertShown(list);
        // the reviews, then the subscription footer
        int footerPosition = list.getAdapter().getItemCount() - 1;
        assertEquals(TeacherReviewAdapter.VIEW_TYPE.SUBSCRIBE.ordinal(), list.getAdapter().getItemViewType(footerPosition));

        // the review's card: the room's picture, and a tap plays its reading (downloaded: the stand-in answered 200)
        ImageView card = ActivityClassServiceTest.row(list, 0).itemView.findViewById(R.id.read_content_imageView);
        ActivityApplyClassResultTest.assertShownColour(0xffff9800, card);
        AppStart.tap(ActivityClassServiceTest.row(list, 0).itemView.findViewById(R.id.read_content_imageView));
        String reading = AppPreferences.toHostUrl("http://download.example/zuizui/quest/fifty_a.mp3");
        ActivityApplyClassTest.idleUntil(() -> new File(AudioPlayer2.getCachePath(reading)).exists());
        assertTrue(new File(AudioPlayer2.getCachePath(reading)).exists());
        RecyclerView.ViewHolder footer = ActivityClassServiceTest.row(list, footerPosition);
        assertNotNull(footer);
        AppStart.tap(footer.itemView.findViewById(R.id.subscribe_button));
        AccountScreens.idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertNotNull(detail);
        // the subscription's page: its trial video and 订阅 show, and its exit closes it
        AppStart.assertShown(detail.findViewById(R.id.playVideo_linearLayout), detail.findViewById(R.id.subscribe_textView));
        AppStart.tap(detail.findViewById(R.id.exit_ImageView));
        assertFalse(detail.isShowing());
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(215));
    }

    /** The teacher's voice, fetched as it arrived and still unread: a tap plays it and marks it read, a second tap stops it. */
    @Test
    public void aTapPlaysTheTeachersVoiceAndMarksItReadAndASecondTapStopsIt() throws Exception {
        ActivityTeacherReview screen = reviewsOfAGroupVoice();
        RecyclerView list = screen.findViewById(R.id.teacherReview_listView);
        int row = 0;
        while (list.getAdapter().getItemViewType(row) != TeacherReviewAdapter.VIEW_TYPE.VOICE_RECEIVE.ordinal()) row++;
        String key = String.valueOf(screen.reviews.get(row).sortOrder);
        AppPreferences.markReviewHistory(key);
        AppPreferences.setContainReviewHistory(true);
        String voice = AppPreferences.toHostUrl("http://download.example/") + screen.reviews.get(row).tag;
        AudioPlayer2.getInstance().load(voice);
        ActivityApplyClassTest.idleUntil(() -> new File(AudioPlayer2.getCachePath(voice)).exists());

        AppStart.tap(ActivityClassServiceTest.row(list, row).itemView.findViewById(R.id.msgContentGroup));
        assertTrue(AudioPlayer2.getInstance().isPlaying());
        assertFalse(AppPreferences.hasReviewHistory(key));
        assertFalse(AppPreferences.isContainReviewHistory());

        AppStart.tap(ActivityClassServiceTest.row(list, row).itemView.findViewById(R.id.msgContentGroup));
        assertFalse(AudioPlayer2.getInstance().isPlaying());
    }
}
