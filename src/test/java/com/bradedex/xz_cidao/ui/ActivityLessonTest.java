package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        SyncManagerHolder.release();
        server = StubServer.start(0);
        AppPreferences.setHostUrl(server.getBaseUrl());
        Map<String, String> form = new HashMap<String, String>();
        form.put("cmd", "app_register_sync_account");
        form.put("email", "shop@test.example");
        form.put("password", "pw1");
        form.put("username", "shop");
        NetHashUtil.postForm(form, new String[1]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String[] tabTitles(ActivityLesson shop) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0);
        String[] titles = new String[tabs.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) tabs.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    @Test
    public void shopListsTheGoodsTheServerGrantedInTheirOwnTab() {
        server.grantGood("shop@test.example", 9);
        ClassQuestManager user = SyncManagerHolder.getInstance();
        user.saveEmail("shop@test.example");
        user.savePassword("pw1");
        assertTrue(user.offlineLogin());
        WordBooks.open(WordBooks.BOOK);

        // the way PremiumDialog's open button starts it
        ActivityLesson shop = Robolectric.buildActivity(ActivityLesson.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] titles = tabTitles(shop);
        assertEquals("已购课程", titles[0]);
        assertEquals("精选单课", titles[titles.length - 1]);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0);
        tabs.getChildAt(titles.length - 1).performClick();
        assertEquals(titles.length - 1, ((ViewPager) shop.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void withoutAGrantNoGoodIsOwned() {
        WordBooks.open(WordBooks.BOOK);
        ActivityLesson shop = Robolectric.buildActivity(ActivityLesson.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LessonGoodManager.getOwnedGoodIds().size());
        assertEquals(1, tabTitles(shop).length);
    }
}
