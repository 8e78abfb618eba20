package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClassQuestManagerTest {
    private StubServer server;
    private ClassQuestManager manager;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        AppPreferences.setHostUrl(server.getBaseUrl());
        Map<String, String> form = new HashMap<String, String>();
        form.put("cmd", "app_register_sync_account");
        form.put("email", "u1@test.example");
        form.put("password", "pw1");
        form.put("username", "u1");
        NetHashUtil.postForm(form, new String[1]);
        manager = new ClassQuestManager();
        // what the login screen does before the sync starts
        manager.saveEmail("u1@test.example");
        manager.savePassword("pw1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsInAndSpendsPointsThroughTheServer() {
        assertTrue(manager.offlineLogin());
        assertEquals(100, manager.getCurrentPoint());

        boolean[] paid = new boolean[1];
        assertTrue(manager.directCostPoint(30, paid));
        assertTrue(paid[0]);
        assertEquals(70, manager.getCurrentPoint());

        assertTrue(manager.directCostPoint(1000, paid));
        assertFalse(paid[0]);
        assertEquals(70, manager.getCurrentPoint());
    }

    @Test
    public void logsInAgainWhenTheServerForgetsTheSession() {
        assertTrue(manager.offlineLogin());
        server.forgetSessions();
        boolean[] paid = new boolean[1];

        assertFalse(manager.directCostPoint(10, paid));
        assertTrue(manager.isNeedLogin());
        assertTrue(manager.directCostPoint(10, paid));
        assertEquals(90, manager.getCurrentPoint());
    }

    @Test
    public void ownsTheGoodsTheServerGrantsAtTheNextLogin() {
        assertFalse(manager.hasGoodId(9));
        server.grantGood("u1@test.example", 9);
        server.grantGood("u1@test.example", 100);
        server.grantGood("u1@test.example", 168);

        assertTrue(manager.offlineLogin());
        assertTrue(manager.hasGoodId(9));
        assertTrue(manager.hasGoodId(100));
        assertTrue(manager.hasGoodId(168));
        assertFalse(manager.hasGoodId(69));
    }

    @Test
    public void refusesAWrongPassword() {
        manager.savePassword("wrong");

        assertFalse(manager.offlineLogin());
        assertTrue(manager.isNeedLogin());
    }
}
