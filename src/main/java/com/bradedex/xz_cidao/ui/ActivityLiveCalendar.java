/*
 * Loads and shows a live-class schedule. On create it takes a data URL from the intent, or from
 * the sync manager if the intent has none, checks the network and starts a background task that
 * reuses a cached file or downloads it. The task then parses the JSON on the UI thread. A schedule
 * with days gets one tab and one fragment per day, with the tab strip and pager kept in step both
 * ways. A schedule without days shows all its events in a single fragment. The empty view serves
 * as the loading hint and as the error or empty hint, and event clicks open the room-info screen.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.livecalendar.LiveCalendarDay;
import com.bradedex.xz_cidao.module.livecalendar.LiveCalendarSchedule;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.flyco.tablayout.CommonTabLayout;
import analytics.SyncManagerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragments' click listener, because each content fragment is created with this
 * activity as its listener.
 */
public class ActivityLiveCalendar extends AppCompatActivity implements LiveCalendarContentFragment.OnEventClickListener {

    private ActionBar actionBar;

    private LinearLayout headerLayout;
    private FrameLayout fragmentContainer;
    private HorizontalScrollView tabScrollView;
    private CommonTabLayout tabLayout;
    private ViewPager viewPager;
    private ViewGroup emptyView;

    private LiveCalendarSchedule scheduleData;

    private String dataUrl;

    /**
     * These two lists run in parallel: tab i and fragment i belong to the same day. showSchedule
     * fills both, and the pager adapter reads fragments.
     */
    private final ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * A tab entity that holds a title. The one-argument constructor sets both icons to the same
     * trans_pixel drawable.
     */
    private static class TabEntity implements CustomTabEntity {
        @DrawableRes
        private final int selectedIcon;
        @DrawableRes
        private final int unselectedIcon;

        private final String title;

        public TabEntity(String title) {
            this.title = title;
            selectedIcon = R.drawable.trans_pixel;
            unselectedIcon = R.drawable.trans_pixel;
        }

        public TabEntity(String title, int selectedIcon, int unselectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unselectedIcon = unselectedIcon;
        }

        @Override
        public String getTabTitle() {
            return this.title;
        }

        @Override
        public int getTabSelectedIcon() {
            return this.selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return this.unselectedIcon;
        }
    }

    /**
     * The constructor runs on the calling thread and shows the loading hint at once. So it needs
     * bindViews to have run first, and it has to be built on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadScheduleTask extends AsyncTask<String, String, Boolean> {

        String cachePath = "";
        String url;

        public LoadScheduleTask(String url) {
            this.url = url;
            showLoadingHint("加载中...");
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean result = Boolean.FALSE;
            // The cache name comes from the URL alone. The same URL therefore maps to the same
            // file, and an existing file is never downloaded again here.
            cachePath = AppUtils.getVcacheDir() + DialogUtils.getFileName(this.url);
            try {
                File fCache = new File(cachePath);
                // An existing cache file counts as success even when no download happens.
                if (fCache.exists()) {
                    result = Boolean.TRUE;
                } else {
                    result = com.bradedex.voltmemomobile.tool.FileDownloader.download(this.url, cachePath);
                }

            } catch (Exception e) {
                // Any failure leaves result FALSE, so onPostExecute shows the communication error.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The loading hint is hidden before both outcomes. showSchedule may show the view
            // again through showEmptyHint.
            hideEmptyView();
            if (result) {
                parseSchedule(cachePath);
            }
            else {
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityLiveCalendar.this);
            }
        }

        /**
         * Runs on the UI thread from onPostExecute, so the file is read and parsed on the main
         * thread.
         */
        private void parseSchedule(String cachePath) {
            String strData = AppUtils.readTextFile(cachePath);
            try {
                JSONObject rootObj = new JSONObject(strData);
                LiveCalendarSchedule schedule = new LiveCalendarSchedule();
                schedule.parse(rootObj);

                // A schedule that needs a newer app is not shown. For example, minVersion 120 with
                // an installed code of 118 shows only the upgrade message.
                if (schedule.minVersion > AppPreferences.getAppVersionCode()) {
                    DialogUtils.showMessage("当前版本不支持", "请升级到最新版本最最日语", true, ActivityLiveCalendar.this);
                }
                else {
                    showSchedule(schedule);
                }

            } catch (JSONException e) {
                e.printStackTrace();

                // The unparsable cache file is deleted. Otherwise the next load would find it and
                // fail the same way without downloading again.
                File cacheFile = new File(cachePath);
                AppUtils.deleteFileIfExists(cacheFile);
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityLiveCalendar.this);
            }
        }
    }

    /**
     * Links the tab strip and the pager both ways: tapping a tab moves the pager, and swiping the
     * pager selects the tab and scrolls the strip.
     */
    private void setupTabsAndPager() {

        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // false switches pages without the slide animation.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
                View tabView = tabLayout.getTabsContainer().getChildAt(position);
                // Example: a tab 200 px wide at left 900 on a 1080 px screen gives 100 + 900 - 540
                // = 460. That scrolls the strip so the tab's centre sits mid-screen, and a
                // negative offset simply clamps at the start.
                int currentWidth = tabView.getMeasuredWidth();
                int currentX = tabView.getLeft();

                // scroll so that the selected tab is centered on screen
                int offset = currentWidth / 2 + currentX - (AppUtils.getScreenWidth(ActivityLiveCalendar.this) / 2);
                tabScrollView.smoothScrollTo(offset, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setCurrentItem(0);
    }

    /**
     * The intent URL takes precedence over the sync manager's. The network check comes before the
     * URL check, so when offline the network message appears even if no URL exists.
     */
    private void loadSchedule() {

        String url = this.dataUrl;

        if (TextUtils.isEmpty(url)) {
            url = SyncManagerHolder.getInstance().getLiveCalendarUrl();
        }

        if (!DialogUtils.isNetworkAvailable(this)) {
            String msg = "检测到无网络，请检查网络设置";
            showEmptyHint(msg);
            return;
        }

        if (TextUtils.isEmpty(url)) {
            showEmptyHint("暂无直播课安排");
            return;
        }

        LoadScheduleTask loadTask = new LoadScheduleTask(url);
        loadTask.execute();
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Must run before loadSchedule, because the loading and empty hints use emptyView.
     * setupToolbar here only needs findViewById, so it can come before the fields are assigned.
     */
    private void bindViews() {
        setupToolbar("直播课安排");

        headerLayout = findViewById(R.id.headerView);
        fragmentContainer = findViewById(R.id.fragment_container);
        tabScrollView = findViewById(R.id.horizontalScrollView);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.containerView);
        emptyView = findViewById(R.id.emptyView);
    }

    /**
     * A schedule counts as empty when it or its event list is null or empty. The days list is
     * looked at only after that check.
     */
    private void showSchedule(LiveCalendarSchedule schedule) {

        if (schedule == null || schedule.events == null || schedule.events.isEmpty()){
            showEmptyHint("暂无直播课安排");
            return;
        }

        this.scheduleData = schedule;

        // An empty schedule title leaves the "直播课安排" title set in bindViews.
        setupToolbar(schedule.title);

        List<LiveCalendarDay> datesWithEvents = schedule.days;
        if (datesWithEvents.isEmpty()) { //只展示schedule中的所有活动
            // Without days, one fragment with every event replaces the container's content. The
            // header and pager keep their layout visibility.
            LiveCalendarContentFragment fragment = LiveCalendarContentFragment.newInstance(ActivityLiveCalendar.this, schedule.events);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        } else { //只按date分页签显示活动
            headerLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);

            // The lists are appended to, not cleared.
            for (int i = 0; i < datesWithEvents.size(); i++) {
                LiveCalendarDay date = datesWithEvents.get(i);
                // The tab title joins date and week label with a bar, so date "05-12" and label
                // "Mon" give "05-12|Mon".
                tabEntities.add(new TabEntity(String.format("%s|%s", date.date, date.weekLabel)));
                fragments.add(LiveCalendarContentFragment.newInstance(ActivityLiveCalendar.this, date.events));
            }

            // The tab data is set before the adapter and listeners are attached. The pager and the
            // strip therefore hold the same number of entries.
            tabLayout.setTabData(tabEntities);

            FragmentManager fm = getSupportFragmentManager();
            SchedulePagerAdapter pageAdapter = new SchedulePagerAdapter(fm);
            viewPager.setAdapter(pageAdapter);

            setupTabsAndPager();
        }
    }

    /**
     * An empty title returns early and leaves the action bar as it was. Otherwise the toolbar is
     * installed again on each call, and the up arrow is enabled.
     */
    private void setupToolbar(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        Toolbar actionbarToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionbarToolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the hint image together with the message, which tells empty and error states apart
     * from loading.
     */
    private void showEmptyHint(String msg) {
        emptyView.setVisibility(View.VISIBLE);
        ImageView emptyImageView = emptyView.findViewById(R.id.emptyHintImageView);
        emptyImageView.setVisibility(View.VISIBLE);

        TextView emptyHintTextView = emptyView.findViewById(R.id.emptyHintTextView);
        emptyHintTextView.setText(msg);
    }

    /**
     * Reuses the same view but hides the image, so only the text shows while loading.
     */
    private void showLoadingHint(String msg) {
        emptyView.setVisibility(View.VISIBLE);
        ImageView emptyImageView = emptyView.findViewById(R.id.emptyHintImageView);
        emptyImageView.setVisibility(View.GONE);

        TextView emptyHintTextView = emptyView.findViewById(R.id.emptyHintTextView);
        emptyHintTextView.setText(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_calendar);
        CiDaoApplication.setCurrentActivity(this);

        Intent intent = getIntent();
        // Returns null when the extra is absent, and loadSchedule then falls back to the sync
        // manager URL.
        this.dataUrl = intent.getStringExtra("com.bradedex.xz_cidao.VAL_LIVE_CALENDAR_DATA_URL");

        bindViews();

        loadSchedule();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handles the up arrow that setupToolbar enables, by closing this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEventClicked(LiveEventContentModel eventModel) {
        Intent intent = new Intent(ActivityLiveCalendar.this, ActivityLiveRoomInfo.class);
        // Sends a fixed tag extra together with the clicked event model to the room-info activity.
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "live-calendar-v1");
        intent.putExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL", eventModel);
        startActivity(intent);
    }

    // 按时间分页签显示
    private class SchedulePagerAdapter extends FragmentPagerAdapter {

        public SchedulePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count and pages come straight from the shared fragments list, so the adapter
         * hands out the same instances that showSchedule created.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
