package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityClassServiceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        ClassQuestManager manager = AccountScreens.signIn(AccountScreens.PASSWORD);
        // what the sync does with the class plan named in the login reply
        String path = AppUtils.getCacheDir() + "class_plan.json";
        assertTrue(FileDownloader.download(manager.getClassPlanUrl(), path));
        manager.parseClassData(path);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen as ActivityTrainingPlan.openClassService opens it. */
    static ActivityClassService open(String batchType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClassService.class)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", new String[]{batchType})
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO", "");
        ActivityClassService screen = Robolectric.buildActivity(ActivityClassService.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static TextView applyButton(ActivityClassService screen) {
        RecyclerView groups = (RecyclerView) screen.findViewById(R.id.classServiceRecyclerView);
        RecyclerView plans = (RecyclerView) groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.classPlanRecyclerView);
        return (TextView) plans.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.applyClassBtn);
    }

    @Test
    public void freeBatchOpensItsIntroPage() {
        ActivityClassService screen = open("日语五十音");
        applyButton(screen).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityClassIntro.class.getName(), next.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/push/class/intro_40001.json", next.getStringExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL"));
    }

    @Test
    public void paidBatchOpensTheQuestionnaireOnlyOnceTheGoodIsOwned() {
        ActivityClassService screen = open("新版标准日本语初级上");
        TextView apply = applyButton(screen);
        assertEquals("立即购买", apply.getText().toString());
        apply.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(next == null || !ActivityApplyClass.class.getName().equals(next.getComponent().getClassName()));

        server.grantGood(AccountScreens.EMAIL, 500);
        AccountScreens.signIn(AccountScreens.PASSWORD);
        screen = open("新版标准日本语初级上");
        applyButton(screen).performClick();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityApplyClass.class.getName(), next.getComponent().getClassName());
        assertEquals("新版标准日本语初级上", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME"));
        assertEquals(server.getBaseUrl() + "/push/class/apply_40002.json", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL"));
    }
}
