package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassResultTest {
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

    /** The result page as ActivityApplyClass opens it after user_apply_class. */
    private ActivityApplyClassResult open(String deadline) {
        ClassInfo info = new ClassInfo("{\"success\":true,\"class_id\":1,\"name\":\"新版标准日本语初级上\","
                + "\"qr_code_url\":\"" + server.getBaseUrl() + "/push/class/qr.png\",\"deadline\":\"" + deadline + "\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityApplyClassResult.class)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", info)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", server.getBaseUrl() + "/push/class/apply_40002.json")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "live-apply");
        return Robolectric.buildActivity(ActivityApplyClassResult.class, intent).setup().get();
    }

    @Test
    public void openJoinCountsDownAndPlaysTheJoinTutorial() throws Exception {
        final ActivityApplyClassResult screen = open("20301231-235959");
        final TextView timer = (TextView) screen.findViewById(R.id.timerTextView);
        ActivityApplyClassTest.idleUntil(() -> timer.getText().toString().startsWith("距离加群截止还有"));
        assertTrue(timer.getText().toString().startsWith("距离加群截止还有"));

        // the tutorial link comes with the questionnaire, which loads on its own thread
        RecyclerView messages = screen.findViewById(R.id.messageRecyclerView);
        ActivityApplyClassTest.idleUntil(() -> messages.getAdapter().getItemCount() > 1);
        screen.findViewById(R.id.joinWechatGroupGuide).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void closedJoinOffersToClaimTheClassTask() {
        ActivityApplyClassResult screen = open("20200101-000000");
        assertEquals(View.GONE, screen.findViewById(R.id.timerTextView).getVisibility());
        assertEquals("领取班级任务", ((TextView) screen.findViewById(R.id.qrCodeTextView)).getText().toString());
    }
}
