package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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
public class ActivityApplyClassTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        // the batch asks for its good (require_purchase_good_id 500)
        server.grantGood(AccountScreens.EMAIL, 500);
        AccountScreens.signIn(AccountScreens.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void triggerOptionAddsItsSubQuestionAndTheAnswersAreSubmitted() throws Exception {
        // as ActivityClassService.handleClassItem opens an apply_question batch
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityApplyClass.class)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME", "新版标准日本语初级上")
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", server.getBaseUrl() + "/push/class/apply_40002.json")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "live-apply");
        final ActivityApplyClass screen = Robolectric.buildActivity(ActivityApplyClass.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.questionnaireRecyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).itemView.findViewById(R.id.singleChoice1).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) row(list, 1).itemView.findViewById(R.id.inputEditText)).setText("半年");
        ((EditText) row(list, 2).itemView.findViewById(R.id.inputEditText)).setText("wx-123");

        screen.findViewById(R.id.questionnaireSubmitGroup).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityApplyClassResult.class.getName(), result.getComponent().getClassName());
        ClassInfo info = result.getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
        assertTrue(info.success);
        assertEquals("直播小班课", info.name);
        assertTrue(info.questionnaireResult.contains("wx-123"));
    }
}
