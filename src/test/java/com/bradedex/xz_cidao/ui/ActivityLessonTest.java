package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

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
    public void aNewUsersShopRecommendsPackagesAndATrainingPlanShowsItsPageVoiceGuideAndPackagesUnpaid() throws Exception {
        ActivityLesson shop = openShop();
        assertArrayEquals(new String[]{"推荐购买", "精选单课"}, tabTitles(shop));

        // the first opens its package page (ActivityPackageDetailTest), the second its training plan
        tapShopItem(shop, 0, 1);
        ActivityTrainingPlan plan = AppStart.next(shop, ActivityTrainingPlan.class);
        assertEquals("日语五十音培养计划", ((Toolbar) plan.findViewById(R.id.toolBar)).getTitle().toString());
        // the package's image above and below the plan's
        assertEquals(3, ((RecyclerView) plan.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // the voice guide plays its list in order, then stops
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        plan.findViewById(R.id.voiceIntroViewGroup).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<DataSource> guide = new ArrayList<>();
        for (int voice : new int[]{R.raw.learn_alert, R.raw.point_get, R.raw.unlock}) {
            guide.add(DataSource.toDataSource("android.resource://" + plan.getPackageName() + "/" + voice));
        }
        assertEquals(guide, played);
        assertEquals("语音讲解", ((TextView) plan.findViewById(R.id.voiceIntroTextView)).getText().toString());

        // the price area chooses the other package; the plan stays
        plan.findViewById(R.id.priceViewGroup).performClick();
        ListView packages = ShadowDialog.getLatestDialog().findViewById(R.id.selectPackageListView);
        packages.getAdapter().getView(0, null, packages).findViewById(R.id.darkerView).performClick();
        assertEquals("培养模式不变，目标变为日语五十音套餐。", ShadowToast.getTextOfLatestToast());
        assertEquals("日语五十音套餐", ((Toolbar) plan.findViewById(R.id.toolBar)).getTitle().toString());
        plan.findViewById(R.id.buyViewGroup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(170));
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
