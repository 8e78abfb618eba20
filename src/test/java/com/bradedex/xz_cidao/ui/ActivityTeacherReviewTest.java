package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;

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
public class ActivityTeacherReviewTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheTeacherReviewAndOffersTheUnpaidSubscription() {
        // a voice sent in a group room gets a teacher review on the stand-in
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "fifty_a", 0, "asr201022", 80f);

        // the way ActivityMainU1.showTeacherReview opens it
        ActivityTeacherReview screen = Robolectric.buildActivity(ActivityTeacherReview.class, new Intent()).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.teacherReview_listView);
        // the reviews, then the subscription footer
        int footerPosition = list.getAdapter().getItemCount() - 1;
        assertEquals(TeacherReviewAdapter.VIEW_TYPE.SUBSCRIBE.ordinal(), list.getAdapter().getItemViewType(footerPosition));

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(footerPosition);
        assertNotNull(footer);
        footer.itemView.findViewById(R.id.subscribe_button).performClick();
        idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertNotNull(detail);
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(215));
    }
}
