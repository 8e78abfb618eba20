package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityClassIntroTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        AccountScreens.signIn(AccountScreens.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageIsBuiltFromItsLayoutAndItsButtonOpensTheQuestionnaire() throws Exception {
        // as ActivityClassService.handleClassItem opens a class_intro batch; from the register page
        // it opens without a word book open, which this tree cannot open yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClassIntro.class)
                .putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", server.getBaseUrl() + "/push/class/intro_40001.json")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "talk")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", "20301231")
                .putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", true);
        final ActivityClassIntro screen = Robolectric.buildActivity(ActivityClassIntro.class, intent).setup().get();
        final View bottom = screen.findViewById(R.id.bottomButtonGroup);
        ActivityApplyClassTest.idleUntil(() -> bottom.getVisibility() == View.VISIBLE);

        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.imageListView)).getAdapter().getItemCount());
        assertEquals("立即报名", ((TextView) screen.findViewById(R.id.bottomBtnTextView)).getText().toString());

        bottom.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityApplyClass.class.getName(), next.getComponent().getClassName());
        assertEquals("日语五十音", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME"));
        assertEquals(server.getBaseUrl() + "/push/class/apply_40002.json", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL"));
    }
}
