package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        SyncManagerHolder.release();
        server = AccountScreens.startServer();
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
        server.grantGood(AccountScreens.EMAIL, 9);
        AccountScreens.signIn(AccountScreens.PASSWORD);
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
        org.junit.Assert.assertArrayEquals(new String[]{"推荐购买", "精选单课"}, tabTitles(shop));
    }
}
