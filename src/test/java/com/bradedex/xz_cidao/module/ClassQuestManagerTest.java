/*
 * Runs ClassQuestManager against a StubServer from AccountScreens.startServer, with the account
 * email and password saved before each test and the server stopped after it. The tests cover
 * logging in and spending points, recovering after the server drops the session, owning goods the
 * server granted once the next login happens, and refusing a wrong password.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.xz_cidao.ui.AccountScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClassQuestManagerTest {
    private StubServer server;
    private ClassQuestManager manager;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        manager = new ClassQuestManager();
        // what the login screen does before the sync starts
        manager.saveEmail(AccountScreens.EMAIL);
        manager.savePassword(AccountScreens.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsInAndSpendsPointsThroughTheServer() {
        assertTrue(manager.offlineLogin());
        // The login is expected to load a balance of 100 from the server.
        assertEquals(100, manager.getCurrentPoint());

        // paid is a one-element out-parameter: the return value says whether the request went
        // through, and paid[0] says whether points were actually charged.
        boolean[] paid = new boolean[1];
        assertTrue(manager.directCostPoint(30, paid));
        assertTrue(paid[0]);
        assertEquals(70, manager.getCurrentPoint());

        // A cost of 1000 is more than the 70 left, so the call succeeds but nothing is charged and
        // the balance stays at 70.
        assertTrue(manager.directCostPoint(1000, paid));
        assertFalse(paid[0]);
        assertEquals(70, manager.getCurrentPoint());
    }

    @Test
    public void logsInAgainWhenTheServerForgetsTheSession() {
        assertTrue(manager.offlineLogin());
        server.forgetSessions();
        boolean[] paid = new boolean[1];

        // The first spend after the session is lost fails and sets the need-login flag, and
        // nothing is charged.
        assertFalse(manager.directCostPoint(10, paid));
        assertTrue(manager.isNeedLogin());
        // The next call succeeds without an explicit login in between, and the balance drops from
        // 100 to 90, so only this second call took points.
        assertTrue(manager.directCostPoint(10, paid));
        assertEquals(90, manager.getCurrentPoint());
    }

    @Test
    public void ownsTheGoodsTheServerGrantsAtTheNextLogin() {
        assertFalse(manager.hasGoodId(9));
        // The goods are granted before the login, and ownership is only read afterwards; id 69 was
        // never granted.
        server.grantGood(AccountScreens.EMAIL, 9);
        server.grantGood(AccountScreens.EMAIL, 100);
        server.grantGood(AccountScreens.EMAIL, 168);

        assertTrue(manager.offlineLogin());
        assertTrue(manager.hasGoodId(9));
        assertTrue(manager.hasGoodId(100));
        assertTrue(manager.hasGoodId(168));
        assertFalse(manager.hasGoodId(69));
    }

    @Test
    public void refusesAWrongPassword() {
        // Replaces the correct password saved in setUp.
        manager.savePassword("wrong");

        assertFalse(manager.offlineLogin());
        assertTrue(manager.isNeedLogin());
    }
}
