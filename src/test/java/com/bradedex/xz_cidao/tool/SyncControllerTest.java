/*
 * Runs the whole sync against a StubServer on a free port, with an account registered and its
 * credentials saved. Each test then checks what the sync leaves in the shared ClassQuestManager:
 * login state, points, quests, the class plan and notebook files. tearDown releases the manager
 * holder and stops the server, so no state carries between tests.
 */
package com.bradedex.xz_cidao.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {
    /**
     * One tab-separated notebook word row; the same text is looked for after the file is restored.
     */
    private static final String ROW = "1\t1\tねこ|猫\tcat\t0\t0\t0\t0\t0\t0\t\t\t";
    private StubServer server;
    private ClassQuestManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port.
        server = StubServer.start(0);
        AppPreferences.setHostUrl(server.getBaseUrl());
        assertTrue(ServerApi.registerAccount("ann@test.example", "secret1", "Ann"));
        manager = SyncManagerHolder.getInstance();
        // what the login screen does before it starts the sync
        manager.saveEmail("ann@test.example");
        manager.savePassword("secret1");
    }

    @After
    public void tearDown() {
        SyncManagerHolder.release();
        server.stop();
    }

    /**
     * Waits by polling isRunning, idling the main looper on each turn so work posted to it can run
     * and the sync can finish.
     */
    private void sync() throws InterruptedException {
        SyncController controller = new SyncController();
        controller.startSync(false, null);
        while (controller.isRunning()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void logsInEarnsPointsAndDownloadsFromTheServer() throws Exception {
        sync();
        assertFalse(manager.isNeedLogin());
        assertEquals(100, manager.getCurrentPoint());

        assertTrue(manager.takeQuest(40001));
        QuestManager quest = manager.findQuestById(40001);
        assertTrue(manager.gainQuestStepReward(quest, 0, "res_video"));
        // Step 0 of quest 40001 adds 5 points: 100 after the sync, 105 after the reward.
        assertEquals(105, manager.getCurrentPoint());

        // the sync loaded the class plan that the login reply names
        assertEquals(6, manager.getEvaluations().size());
    }

    @Test
    public void syncBringsBackAWordOfADeletedNotebook() throws Exception {
        sync();
        File book = new File(AppUtils.getNotebookDir(), "collect.cbk");
        Files.write(book.toPath(), ("#cbk\t1\n#lesson\t1\tL1\t0\n" + ROW + "\n").getBytes(StandardCharsets.UTF_8));
        // The second sync sends the new notebook, so after the file is deleted the third sync can
        // bring the row back.
        sync();

        assertTrue(book.delete());
        sync();
        assertTrue(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).contains(ROW));
    }

    @Test
    public void aQuestOfAGoodNeedsThePurchase() throws Exception {
        sync();

        assertFalse(manager.takeQuest(40002));
        server.grantGood("ann@test.example", 500);
        assertTrue(manager.takeQuest(40002));
    }
}
