package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop (最最课堂) as the drawer's 视频课程 entry opens it after a login. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLessonTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static ActivityLesson openShop(int... goodsBought) throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(goodsBought);
        main.findViewById(R.id.videoGroup).performClick();
        return AppStart.next(main, ActivityLesson.class);
    }

    /** Taps a good in one of the shop's pages (its adapter as the pager binds it). */
    static void tapShopItem(ActivityLesson shop, int page, int position) {
        ViewPager pager = shop.findViewById(R.id.viewPager);
        BaseAdapter goods = ((ActivityLesson.LessonPagerAdapter) pager.getAdapter()).adapterForPage(page);
        goods.getView(position, null, new FrameLayout(shop)).findViewById(R.id.darkerView).performClick();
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
    public void aNewUsersShopRecommendsPackagesAndATrainingPlanOpensItsPage() throws Exception {
        ActivityLesson shop = openShop();
        assertArrayEquals(new String[]{"推荐购买", "精选单课"}, tabTitles(shop));

        // the first opens its package page (ActivityPackageDetailTest), the second its training plan
        tapShopItem(shop, 0, 1);
        ActivityTrainingPlan plan = AppStart.next(shop, ActivityTrainingPlan.class);
        assertEquals("日语五十音培养计划", ((Toolbar) plan.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void theGoodsTheServerGrantedHaveTheirOwnTab() throws Exception {
        ActivityLesson shop = openShop(9);
        String[] titles = tabTitles(shop);
        assertEquals("已购课程", titles[0]);
        assertEquals("精选单课", titles[titles.length - 1]);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0);
        tabs.getChildAt(titles.length - 1).performClick();
        assertEquals(titles.length - 1, ((ViewPager) shop.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
