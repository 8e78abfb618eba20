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

    @Test
    public void listsTheTeacherReviewAndOffersTheUnpaidSubscription() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        // a voice sent in a group room gets a teacher review on the stand-in
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "fifty_a", 0, "asr201022", 80f);

        main.findViewById(R.id.teacherReviewGroup).performClick();
        ActivityTeacherReview screen = AppStart.next(main, ActivityTeacherReview.class);
        RecyclerView list = screen.findViewById(R.id.teacherReview_listView);
        AppStart.assertShown(list);
        // the reviews, then the subscription footer
        int footerPosition = list.getAdapter().getItemCount() - 1;
        assertEquals(TeacherReviewAdapter.VIEW_TYPE.SUBSCRIBE.ordinal(), list.getAdapter().getItemViewType(footerPosition));

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // the review's card: the room's picture, and a tap plays its reading (downloaded: the stand-in answered 200)
        ImageView card = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.read_content_imageView);
        ActivityApplyClassResultTest.assertShownColour(0xffff9800, card);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.read_content_imageView).performClick();
        String reading = AppPreferences.toHostUrl("http://download.example/zuizui/quest/fifty_a.mp3");
        ActivityApplyClassTest.idleUntil(() -> new File(AudioPlayer2.getCachePath(reading)).exists());
        assertTrue(new File(AudioPlayer2.getCachePath(reading)).exists());
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(footerPosition);
        assertNotNull(footer);
        footer.itemView.findViewById(R.id.subscribe_button).performClick();
        AccountScreens.idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertNotNull(detail);
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(215));
    }
}
