package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ActivityClassIntroTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** The drawer's 报班学习 lists the batches of the classes open to the book; the free one opens its intro page, built from its layout. */
    static ActivityClassIntro introOfTheFreeBatch() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        main.findViewById(R.id.classGroup).performClick();
        ActivityClassService service = AppStart.next(main, ActivityClassService.class);
        TextView free = ActivityClassServiceTest.button(ActivityClassServiceTest.row((RecyclerView) service.findViewById(R.id.classServiceRecyclerView), 0), 0);
        free.performClick();
        final ActivityClassIntro intro = AppStart.next((Activity) free.getContext(), ActivityClassIntro.class);
        ActivityApplyClassTest.idleUntil(() -> intro.findViewById(R.id.bottomButtonGroup).getVisibility() == View.VISIBLE);
        return intro;
    }

    @Test
    public void theFreeBatchsIntroPageShowsItsImagesAndItsButtonOpensTheQuestionnaire() throws Exception {
        ActivityClassIntro intro = introOfTheFreeBatch();
        RecyclerView images = intro.findViewById(R.id.imageListView);
        assertEquals(2, images.getAdapter().getItemCount());
        images.measure(0, 0);
        images.layout(0, 0, 1080, 4000);
        // each poster as served: intro_1.png orange, intro_2.png purple
        ImageView first = images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.draweeView);
        ImageView second = images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.draweeView);
        // each loads on its own image thread
        ActivityApplyClassTest.idleUntil(() -> ActivityApplyClassResultTest.shownColour(first) == 0xffe08020
                && ActivityApplyClassResultTest.shownColour(second) == 0xff8020c0);
        assertEquals(0xffe08020, ActivityApplyClassResultTest.shownColour(first));
        assertEquals(0xff8020c0, ActivityApplyClassResultTest.shownColour(second));
        assertEquals("立即报名", ((TextView) intro.findViewById(R.id.bottomBtnTextView)).getText().toString());

        intro.findViewById(R.id.bottomButtonGroup).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActivityApplyClass.class.getName(), next.getComponent().getClassName());
        assertEquals("B20", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME"));
        assertEquals(AppStart.server().getBaseUrl() + "/push/class/apply_40002.json", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL"));
    }
}
