package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        // the reviews, then the subscription footer
        int footerPosition = list.getAdapter().getItemCount() - 1;
        assertEquals(TeacherReviewAdapter.VIEW_TYPE.SUBSCRIBE.ordinal(), list.getAdapter().getItemViewType(footerPosition));

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(footerPosition);
        assertNotNull(footer);
        footer.itemView.findViewById(R.id.subscribe_button).performClick();
        AccountScreens.idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertNotNull(detail);
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(215));
    }
}
