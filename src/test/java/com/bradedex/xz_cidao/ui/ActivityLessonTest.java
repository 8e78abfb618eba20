package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

/** The shop (最最课堂) as the drawer's 视频课程 entry opens it after a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityLessonTest.ShadowRegionDecoder.class)
public class ActivityLessonTest {

    /** Robolectric's legacy graphics decodes a region as a blank bitmap; this one cuts it from the image, as a device does. */
    @Implements(BitmapRegionDecoder.class)
    public static class ShadowRegionDecoder {
        private Bitmap image;

        @Implementation
        protected static BitmapRegionDecoder newInstance(InputStream is, boolean isShareable) {
            BitmapRegionDecoder decoder = ReflectionHelpers.callConstructor(BitmapRegionDecoder.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 0L));
            ((ShadowRegionDecoder) Shadow.extract(decoder)).image = BitmapFactory.decodeStream(is);
            return decoder;
        }

        @Implementation
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            return Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        }
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static ActivityLesson openShop(int... goodsBought) throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(goodsBought);
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.videoGroup));
        return AppStart.next(main, ActivityLesson.class);
    }

    /** Taps a good in one of the shop's pages (its tab tapped first), in the page's list. */
    public static void tapShopItem(ActivityLesson shop, int page, int position) {
        ViewPager pager = shop.findViewById(R.id.viewPager);
        if (pager.getCurrentItem() != page) {
            AppStart.tap(((ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0)).getChildAt(page));
            AccountScreens.idle();
        }
        BaseAdapter goods = ((ActivityLesson.LessonPagerAdapter) pager.getAdapter()).adapterForPage(page);
        tapGood(listOf(pager, goods), position);
    }

    /** The list in v's tree that shows these rows. */
    private static ListView listOf(View v, BaseAdapter rows) {
        if (v instanceof ListView && ((ListView) v).getAdapter() == rows) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listOf(((ViewGroup) v).getChildAt(i), rows);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the good's row (item_good) in the list, scrolled to it: its darkerView, the overlay over the good's image
     * that takes the row's taps.
     */
    private static void tapGood(ListView list, int position) {
        list.setSelection(position);
        AccountScreens.idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        AppStart.assertShown(row);
        AppStart.tap(row.findViewById(R.id.darkerView));
    }

    private static String[] tabTitles(ActivityLesson shop) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0);
        String[] titles = new String[tabs.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) tabs.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    /** Each row of the plan's image list shows its colour (waited for, as each is drawn). */
    private static void assertShows(RecyclerView images, int... colours) throws Exception {
        assertEquals(colours.length, images.getAdapter().getItemCount());
        images.measure(0, 0);
        images.layout(0, 0, 1080, 8000);
        for (int i = 0; i < colours.length; i++) {
            ImageView image = images.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageView);
            int colour = colours[i];
            ActivityApplyClassResultTest.assertShownColour(colour, image);
        }
    }

    @Test
    public void aNewUsersShopRecommendsPackagesAndATrainingPlanShowsItsPageVoiceGuideAndPackagesUnpaid() throws Exception {
        ActivityLesson shop = openShop();
        assertArrayEquals(new String[]{"推荐购买", "精选单课"}, tabTitles(shop));

        // the first opens its package page (ActivityPackageDetailTest), the second its training plan
        tapShopItem(shop, 0, 1);
        ActivityTrainingPlan plan = AppStart.next(shop, ActivityTrainingPlan.class);
        assertEquals("日语五十音培养计划", ((Toolbar) plan.findViewById(R.id.toolBar)).getTitle().toString());
        // the package's image (training_plan_fifty_177, teal) above and below the plan's (training_plan_fifty_main, indigo)
        RecyclerView images = plan.findViewById(R.id.recyclerView);
        assertShows(images, 0xff009688, 0xff3f51b5, 0xff009688);

        // the 语音讲解 button has its word before any tap
        TextView voiceIntro = plan.findViewById(R.id.voiceIntroTextView);
        assertEquals("语音讲解", voiceIntro.getText().toString());
        AppStart.assertShown(voiceIntro);

        // the voice guide plays its list in order, then stops (its last voice at the bottom of
        // content shorter than the phone's screen)
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        AppStart.tap(plan.findViewById(R.id.voiceIntroViewGroup));
        AccountScreens.idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<DataSource> guide = new ArrayList<>();
        for (int voice : new int[]{R.raw.learn_alert, R.raw.point_get, R.raw.unlock}) {
            guide.add(DataSource.toDataSource("android.resource://" + plan.getPackageName() + "/" + voice));
        }
        assertEquals(guide, played);
        assertEquals("语音讲解", voiceIntro.getText().toString());

        // the price area chooses the other package; the plan stays
        AppStart.tap(plan.findViewById(R.id.priceViewGroup));
        AccountScreens.idle();
        ListView packages = ShadowDialog.getLatestDialog().findViewById(R.id.selectPackageListView);
        tapGood(packages, 0);
        assertEquals("培养模式不变，目标变为日语五十音套餐。", ShadowToast.getTextOfLatestToast());
        assertEquals("日语五十音套餐", ((Toolbar) plan.findViewById(R.id.toolBar)).getTitle().toString());
        // now package 170's image (training_plan_fifty_170, pink) at both ends
        assertShows(images, 0xffe91e63, 0xff3f51b5, 0xffe91e63);
        // 购买 pays by Alipay, whose stand-in answers unpaid
        AppStart.tap(plan.findViewById(R.id.buyViewGroup));
        AccountScreens.idle();
        ShadowToast.reset();
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.purchaseButton));
        ActivityApplyClassTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(170));
    }

    @Test
    public void theGoodsTheServerGrantedHaveTheirOwnTab() throws Exception {
        ActivityLesson shop = openShop(9);
        String[] titles = tabTitles(shop);
        assertEquals("已购课程", titles[0]);
        assertEquals("精选单课", titles[titles.length - 1]);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0);
        AppStart.tap(tabs.getChildAt(titles.length - 1));
        assertEquals(titles.length - 1, ((ViewPager) shop.findViewById(R.id.viewPager)).getCurrentItem());
    }

    /** A swipe to the next page moves the highlight (selected, in the indicator colour) to that page's tab. */
    @Test
    public void swipingToTheNextPageHighlightsItsTab() throws Exception {
        ActivityLesson shop = openShop();
        ViewPager pager = shop.findViewById(R.id.viewPager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.tab_menu)).getChildAt(0);
        TextView first = (TextView) tabs.getChildAt(0), second = (TextView) tabs.getChildAt(1);
        int orange = shop.getResources().getColor(R.color.lesson_text_color_orange);
        assertEquals(orange, first.getCurrentTextColor());

        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        AccountScreens.idle();

        assertEquals(1, pager.getCurrentItem());
        assertTrue(second.isSelected());
        assertEquals(orange, second.getCurrentTextColor());
        assertFalse(first.isSelected());
        assertNotEquals(orange, first.getCurrentTextColor());
    }
}
