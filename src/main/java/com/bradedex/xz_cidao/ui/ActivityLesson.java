/*
 * Shows the user's lesson goods on swipeable tabs: owned goods, recommended packages and unowned
 * single goods, each on a ListFragment page bound to one of three BaseAdapters. All three adapters
 * read lists that refreshData fills from LessonGoodManager. A RefreshLessonEvent from EventBus
 * reloads those lists and rebinds every existing page. Row clicks go through handleItemClick and
 * lead to a course video overview, a package screen, a good detail dialog or a class purchase. The
 * purchase runs GoodFetchTask, then either the class pay dialog or a class info dialog, and then
 * ClassPayTask, which hands the order to the WeChat or Alipay payer. onCreate must run initData
 * before initViews, because the pager adapter sizes its pages from the lists.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.software.shell.fab.ActionButton;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassSchedule;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;
import com.bradedex.xz_cidao.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import analytics.CourseBookHolder;
import analytics.PaymentHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/*
* “最最课堂”界面
*/
public class ActivityLesson extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ids of goods the user owns, indexed by list position in OwnedAdapter and handleItemClick.
     * refreshData clears and refills this list in place, so its reference never changes after
     * initData.
     */
    private ArrayList<Integer> ownedIds;
    /**
     * Recommended packages shown by RecommendAdapter; openRecommendItem reads goodId from the
     * entry at the clicked position.
     */
    private List<LessonGoodManager.VideoPackage> recommendPackages;
    /**
     * Ids of goods the user does not own, listed by SingleLessonAdapter and looked up by position
     * in the TYPE_SINGLE branch of handleItemClick.
     */
    private ArrayList<Integer> singleIds;
    private ViewPager viewPager;
    private ActionButton actionButton;

    /**
     * Item type codes sent from the adapters' click listeners to handleItemClick. TYPE_NONE marks
     * a position outside the adapter's range, and handleItemClick has no case for it, so such a
     * click does nothing.
     */
    public static final int TYPE_OWNED = 0;
    public static final int TYPE_RECOMMEND = 1;
    public static final int TYPE_SINGLE = 3;
    public static final int TYPE_NONE = -1;

    private OwnedAdapter ownedAdapter;
    private RecommendAdapter recommendAdapter;
    private SingleLessonAdapter singleAdapter;
    private LessonPagerAdapter pagerAdapter;

    /**
     * Child views of one item_good row, cached as the row view's tag so that a recycled row skips
     * findViewById. A row is rebound to other positions, so getView must reset every view state it
     * may have changed on an earlier bind.
     */
    class ItemViewHolder {
        SimpleDraweeView background;
        ImageView priceView;
        ImageView hotLabel;
        View topSpace;
        View darkerView;
        View bottomSpace;
    }

    /**
     * Clears and refills the three lists in place, so the adapters and click handlers keep reading
     * the same list objects. The lists must already exist, so initData has to run first.
     */
    private void refreshData() {
        ownedIds.clear();
        recommendPackages.clear();
        singleIds.clear();

        ownedIds.addAll(LessonGoodManager.getOwnedGoodIds());
        recommendPackages.addAll(LessonGoodManager.getInstance().loadRecommendPackages());
        singleIds.addAll(LessonGoodManager.getUnownedGoodIds());
    }

    /**
     * Creates the three lists once and loads them. This must run before initViews, because
     * LessonPagerAdapter sizes its pages from these lists.
     */
    private void initData() {
        ownedIds = new ArrayList<>();
        recommendPackages = new ArrayList<>();
        singleIds = new ArrayList<>();

        refreshData();
    }

    /*
    * 已购课程列表的适配器
    */
    class OwnedAdapter extends BaseAdapter {


        /**
         * Used only to inflate rows.
         */
        private Context context;
        private View.OnClickListener clickListener;


        /**
         * One listener serves every row. It reads the row position from the clicked view's tag,
         * which getView sets, and then forwards the item type and list index to handleItemClick.
         */
        public OwnedAdapter(Context ctx) {
            super();
            context = ctx;

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int listPosition = (Integer) v.getTag();

                    // A tag is set when the row is bound, so after a refresh has shrunk ownedIds a
                    // stale row could point past the end; such clicks are dropped.
                    if (listPosition < 0 || listPosition >= getCount()) return;

                    int itemType = itemType(listPosition);
                    int pagePosition = mapPosition(listPosition);

                    handleItemClick(itemType, pagePosition);
                }
            };
        }

        /**
         * Returns 0 when the list is not yet created, so the ListView sees an empty adapter
         * instead of a null list.
         */
        private int sourceCount() {
            if (ownedIds == null) return 0;

            return ownedIds.size();
        }

        /**
         * List positions map one to one onto indexes in ownedIds.
         */
        private int mapPosition(int position) {
            return position;
        }

        /**
         * Every in-range position is an owned item. Out-of-range positions give TYPE_NONE, which
         * no switch case handles.
         */
        private int itemType(int position) {
            if (position >= 0 && position < getCount()) return TYPE_OWNED;
            else return TYPE_NONE;
        }

        @Override
        public int getCount() {
            return sourceCount();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the good; callers look the data up in
            // ownedIds.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered and keeps its children in an
            // ItemViewHolder. Otherwise it reuses the holder from the view's tag.
            ItemViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_good, parent, false);

                viewHolder = new ItemViewHolder();
                viewHolder.background = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
                // Fixes width to height at 420:204, so the row height follows its width; a 840 px
                // wide row gets 408 px of height.
                viewHolder.background.setAspectRatio(420f / 204f);
                viewHolder.priceView = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
                viewHolder.hotLabel = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);
                viewHolder.bottomSpace = convertView.findViewById(R.id.bottomSpaceView);
                viewHolder.darkerView = convertView.findViewById(R.id.darkerView);
                viewHolder.topSpace = convertView.findViewById(R.id.topSpace_View);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            // Owned rows never show a hot or presale label, so it is hidden on each bind.
            viewHolder.hotLabel.setVisibility(View.GONE);

            // Only the last row shows the bottom spacer. With three items, positions 0 and 1 hide
            // it and position 2 shows it; both branches are needed because recycled rows move
            // between positions.
            if (position < (getCount() - 1)) {
                viewHolder.bottomSpace.setVisibility(View.GONE);
            } else {
                viewHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            switch (itemType(position)) {
                case TYPE_OWNED:
                    int pagePosition = mapPosition(position);

                    // Looks the icon up by the good id at this list index.
                    int goodIcon = LessonGoodManager.getGoodIcon(ownedIds.get(pagePosition));
                    // 0 is never a valid resource id, so the background is cleared when no
                    // icon is known.
                    if (goodIcon != 0) {
                        setBackgroundImage(viewHolder.background, goodIcon);
                    } else {
                        viewHolder.background.setImageDrawable(null);
                    }

                    // Owned goods show no price image.
                    viewHolder.priceView.setVisibility(View.GONE);

                    // The darker overlay is the touch target. Its tag is rewritten on every bind
                    // so that the shared listener sees the row's current position.
                    viewHolder.darkerView.setClickable(true);
                    viewHolder.darkerView.setOnClickListener(clickListener);
                    viewHolder.darkerView.setTag(position);
                    break;
            }

            return convertView;
        }



    }

    /*
    * 推荐购买课程列表的适配器
    */
    class RecommendAdapter extends BaseAdapter {
        /**
         * Used only to inflate rows.
         */
        private Context context;
        private View.OnClickListener clickListener;

        /**
         * Same click routing as OwnedAdapter: the tagged position is range-checked against the
         * current count and then forwarded as TYPE_RECOMMEND with its index into
         * recommendPackages.
         */
        public RecommendAdapter(Context ctx) {
            super();
            context = ctx;

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int listPosition = (Integer) v.getTag();

                    if (listPosition < 0 || listPosition >= getCount()) return;

                    int itemType = itemType(listPosition);
                    int pagePosition = mapPosition(listPosition);

                    handleItemClick(itemType, pagePosition);
                }
            };
        }

        /**
         * Returns 0 while recommendPackages is not yet created.
         */
        private int sourceCount() {
            if (recommendPackages == null) return 0;

            return recommendPackages.size();
        }

        private int mapPosition(int position) {
            return position;
        }

        /**
         * In-range positions are always TYPE_RECOMMEND; anything else is TYPE_NONE and is skipped.
         */
        private int itemType(int position) {
            if (position >= 0 && position < getCount()) return TYPE_RECOMMEND;
            else return TYPE_NONE;
        }

        @Override
        public int getCount() {
            return sourceCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_good, parent, false);
                viewHolder = new ItemViewHolder();

                viewHolder.background = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
                viewHolder.background.setAspectRatio(420f / 204f);
                viewHolder.hotLabel = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);
                viewHolder.bottomSpace = convertView.findViewById(R.id.bottomSpaceView);
                viewHolder.priceView = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
                viewHolder.darkerView = convertView.findViewById(R.id.darkerView);
                viewHolder.topSpace = convertView.findViewById(R.id.topSpace_View);


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            // The label is hidden first and shown again below only for tagged packages, so a
            // recycled row never keeps a stale label.
            viewHolder.hotLabel.setVisibility(View.GONE);
            if (position < (getCount() - 1)) {
                viewHolder.bottomSpace.setVisibility(View.GONE);
            } else {
                viewHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            switch (itemType(position)) {
                case TYPE_RECOMMEND:
                    int pagePosition = mapPosition(position);
                    // Index into recommendPackages; mapPosition is the identity.
                    LessonGoodManager.VideoPackage package_ = recommendPackages.get(pagePosition);

                    // A presale tag takes precedence over a hot tag. A package with neither tag
                    // keeps the label hidden from the reset above.
                    if (LessonGoodManager.hasPresaleTag(package_.tag)) {
                        viewHolder.hotLabel.setImageResource(R.drawable.ic_presale);
                        viewHolder.hotLabel.setVisibility(View.VISIBLE);
                    } else if (LessonGoodManager.hasHotTag(package_.tag)) {
                        viewHolder.hotLabel.setImageResource(R.drawable.ic_hot);
                        viewHolder.hotLabel.setVisibility(View.VISIBLE);
                    }

                    // Recommended goods always show a price image, chosen by the package's goodId.
                    viewHolder.priceView.setVisibility(View.VISIBLE);
                    viewHolder.priceView.setImageResource(LessonGoodManager.getPriceImage(recommendPackages.get(pagePosition).goodId));
                    // Resource id 0 means no icon, as in OwnedAdapter, and the background is then
                    // cleared.
                    int goodIcon = LessonGoodManager.getGoodIcon(package_.goodId);
                    if (goodIcon != 0) {
                        setBackgroundImage(viewHolder.background, goodIcon);
                    } else {
                        viewHolder.background.setImageDrawable(null);
                    }

                    // Same overlay click target and position tag as the other adapters.
                    viewHolder.darkerView.setClickable(true);
                    viewHolder.darkerView.setOnClickListener(clickListener);
                    viewHolder.darkerView.setTag(position);
                    break;
            }

            return convertView;
        }



    }

    /*
    * 精选单课列表的适配器
    */
    class SingleLessonAdapter extends BaseAdapter {
        /**
         * Used only to inflate rows.
         */
        private Context context;
        private View.OnClickListener clickListener;

        /**
         * This adapter has no itemType method, so its listener always sends TYPE_SINGLE after the
         * range check, together with the index into singleIds.
         */
        public SingleLessonAdapter(Context ctx) {
            super();
            context = ctx;

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int listPosition = (Integer) v.getTag();

                    if (listPosition < 0 || listPosition >= getCount()) return;

                    int itemType = TYPE_SINGLE;
                    int pagePosition = mapPosition(listPosition);

                    handleItemClick(itemType, pagePosition);
                }
            };
        }

        /**
         * Returns 0 while singleIds is not yet created.
         */
        private int sourceCount() {
            if (singleIds == null) return 0;

            return singleIds.size();
        }

        private int mapPosition(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return sourceCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_good, parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.background = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
                viewHolder.background.setAspectRatio(420f / 204f);

                viewHolder.priceView = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
                viewHolder.hotLabel = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);
                viewHolder.bottomSpace = convertView.findViewById(R.id.bottomSpaceView);
                viewHolder.darkerView = convertView.findViewById(R.id.darkerView);
                viewHolder.topSpace = convertView.findViewById(R.id.topSpace_View);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            // Single goods never show a label, so it is hidden on each bind.
            viewHolder.hotLabel.setVisibility(View.GONE);

            if (position < (getCount() - 1)) {
                viewHolder.bottomSpace.setVisibility(View.GONE);
            } else {
                viewHolder.bottomSpace.setVisibility(View.VISIBLE);
            }

            // The switch is on a constant, so every row takes the TYPE_SINGLE branch.
            switch (TYPE_SINGLE) {
                case TYPE_SINGLE:
                    // Index into singleIds; mapPosition is the identity.
                    int twoPageKindsPosition = mapPosition(position);

                    // Single goods always show a price image.
                    viewHolder.priceView.setVisibility(View.VISIBLE);
                    viewHolder.priceView.setImageResource(LessonGoodManager.getPriceImage(singleIds.get(twoPageKindsPosition)));
                    int goodIcon = LessonGoodManager.getGoodIcon(singleIds.get(twoPageKindsPosition));
                    if (goodIcon != 0) {
                        setBackgroundImage(viewHolder.background, goodIcon);
                    } else {
                        viewHolder.background.setImageDrawable(null);
                    }

                    // Same overlay click target and position tag as the other adapters.
                    viewHolder.darkerView.setClickable(true);
                    viewHolder.darkerView.setOnClickListener(clickListener);
                    viewHolder.darkerView.setTag(position);
                    break;

            }

            return convertView;
        }



    }

    /*
    * 填充viewpager页面的适配器
    */
    public class LessonPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pages are chosen from the activity's current lists each time the pager asks, so the page
         * set changes after refreshData and notifyDataSetChanged.
         */
        public LessonPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /*
        * 四种页面组合
        */
        private int computePageKindCount() {
            // Returns a layout code from which lists are empty. 0 means no owned goods but both
            // other lists filled; 1 means owned and single goods but no recommendations; 2 means
            // all three filled. Every other combination gives 3, including any case with no single
            // goods. For example, owned=2, recommend=0, single=5 gives 1.
            if (ownedIds.size() == 0 && recommendPackages.size() != 0 && singleIds.size() != 0)
                return 0;
            else if (ownedIds.size() != 0 && recommendPackages.size() == 0 && singleIds.size() != 0)
                return 1;
            else if (ownedIds.size() != 0 && recommendPackages.size() != 0 && singleIds.size() != 0)
                return 2;
            return 3;
        }

        /**
         * Maps a pager position to a page kind under the current layout. With layout 0, position 0
         * is recommendations and position 1 is single lessons. Layouts 2 and 3 share the default
         * branch, and layout 3 only has position 0, which is the owned page.
         */
        private int pageKind(int position) {
            switch (computePageKindCount()) {
                case 0:
                    if (position == 0)
                        return PAGE_RECOMMEND_LESSON;
                    else return PAGE_SINGLE_LESSON;
                case 1:
                    if (position == 0)
                        return PAGE_MY_LESSON;
                    else return PAGE_SINGLE_LESSON;
                default:
                    if (position == 0)
                        return PAGE_MY_LESSON;
                    else if (position == 1)
                        return PAGE_RECOMMEND_LESSON;
                    return PAGE_SINGLE_LESSON;

            }
        }


        /**
         * Picks the activity adapter that matches the page kind at this position; the
         * single-lesson adapter is the fallback.
         */
        public BaseAdapter adapterForPage(int position) {
            switch (pageKind(position)) {
                case PAGE_MY_LESSON:
                    return ownedAdapter;
                case PAGE_RECOMMEND_LESSON:
                    return recommendAdapter;
            }

            return singleAdapter;
        }

        /**
         * Layouts 0 and 1 have two pages, layout 2 has three, and layout 3 has one.
         */
        @Override
        public int getCount() {
            switch (computePageKindCount()) {
                case 0:
                case 1:
                    return 2;
                case 2:
                    return 3;
                default:
                    return 1;

            }
        }

        /**
         * Builds a new page fragment for the kind at this position. The layout id goes into its
         * arguments and the adapter is bound directly.
         */
        @Override
        public Fragment getItem(int position) {
            LessonFragment ret = null;

            switch (pageKind(position)) {
                case PAGE_MY_LESSON:
                    ret = LessonFragment.newInstance(R.layout.fragment_lesson_my_lesson);
                    break;
                case PAGE_RECOMMEND_LESSON:
                    ret = LessonFragment.newInstance(R.layout.fragment_lesson_recommend_lesson);
                    break;
                default:
                    ret = LessonFragment.newInstance(R.layout.fragment_lesson_single_lesson);
                    break;
            }

            // The adapter is stored only in the fragment field; see LessonFragment for how a
            // recreated fragment finds it again.
            ret.bindAdapter(adapterForPage(position));

            return ret;
        }

        /**
         * Tab titles follow the page kind, so they change together with the layout code.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (pageKind(position)) {
                case PAGE_MY_LESSON:
                    return "已购课程";
                case PAGE_RECOMMEND_LESSON:
                    return "推荐购买";
            }

            return "精选单课";
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged drop and rebuild all
         * pages. This matters when a refresh changes the page count or which kind sits at a
         * position.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Called by EventBus for each posted RefreshLessonEvent while this activity is registered,
     * between onCreate and onDestroy.
     */
    public void onEvent(AppEvents.RefreshLessonEvent event) {
        refreshTabs();
    }

    /**
     * The position is an index into the list that matches the type. A hidden single good opens its
     * detail dialog, and a hidden owned good starts the class purchase fetch. Other goods open the
     * video overview; recommended items open the package screen, and TYPE_NONE is ignored.
     */
    private void handleItemClick(int type, int position) {
        switch (type) {
            case TYPE_SINGLE:
                int goodId = singleIds.get(position);
                if (LessonGoodManager.isHiddenGood(goodId))
                    showGoodDetailDialog(goodId);
                else {
                    openCourseVideo(goodId);
                }
                break;
            case TYPE_RECOMMEND:
                openRecommendItem(type, position);
                break;
            case TYPE_OWNED:
                // Reuses the goodId local declared in the TYPE_SINGLE case, which is in scope
                // across the whole switch.
                goodId = ownedIds.get(position);
                if (LessonGoodManager.isHiddenGood(goodId))
                    buyGoodFromList(goodId);
                else {
                    openCourseVideo(goodId);
                }
                break;
        }
    }

    /**
     * An empty title, or a null one (TextUtils.isEmpty covers both), gives a toast instead of
     * opening the overview.
     */
    private void openCourseVideo(int goodId) {
        String courseName = LessonGoodManager.getGoodTitle(goodId);
        if (!TextUtils.isEmpty(courseName))
            showVideoOverview(courseName, goodId);
        else
            AppUtils.showLongToast("课程精心制作中，敬请期待！");
    }

    /**
     * Returns early before initViews has created the pager. After reloading the lists it notifies
     * the pager and jumps to the first page. It then rebinds each fragment that already exists,
     * because a fragment kept at a position may now stand for a different page kind.
     */
    private void refreshTabs() {
        if (viewPager == null) return;

        refreshData();

        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<item id>,
            // and the item id defaults to the position; this rebuilds that tag to find page i.
            LessonFragment lessonFragment = (LessonFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);
            if (lessonFragment != null) {
                lessonFragment.bindAdapter(pagerAdapter.adapterForPage(i));
            }
        }

        // Rebuilds the tab strip so that it shows the new page count and titles.
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Assigned in initViews; refreshTabs relies on viewPager being set first to know that this is
     * not null.
     */
    SlidingTabLayout tabLayout = null;

    /**
     * A page that inflates the layout given in its arguments and shows one of the activity's
     * adapters. The class is public and static so that the system can recreate it without an
     * activity instance.
     */
    public static class LessonFragment extends ListFragment {
        /**
         * The adapter lives only in this field, not in the arguments. A fragment the system
         * recreates picks the activity's adapter for its layout in onActivityCreated.
         */
        public ListAdapter listAdapter;

        /**
         * Read from the arguments in onCreate; it stays 0 until then.
         */
        int layoutId = 0;

        /**
         * Only the layout id is stored in the arguments, so it survives recreation while the
         * adapter does not.
         */
        static LessonFragment newInstance(int layoutId) {
            LessonFragment f = new LessonFragment();
            Bundle args = new Bundle();
            args.putInt("id", layoutId);
            f.setArguments(args);
            return f;
        }

        /**
         * Stores the adapter and hands it to the ListFragment. This can be called from refreshTabs
         * at any time after creation.
         */
        public void bindAdapter(ListAdapter adapter) {
            listAdapter = adapter;
            setListAdapter(listAdapter);
        }

        /**
         * A fragment the system recreated has a null adapter field, so it looks the adapter up on
         * the hosting ActivityLesson by layout id. A fragment bound through bindAdapter keeps its
         * own adapter.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (listAdapter == null && getActivity() instanceof ActivityLesson) {
                listAdapter = adapterForLayout((ActivityLesson) getActivity(), layoutId);
            }
            setListAdapter(listAdapter);
        }

        /**
         * Returns null for any layout id other than the three page layouts, which leaves the list
         * empty.
         */
        private static ListAdapter adapterForLayout(ActivityLesson activity, int layoutId) {
            if (layoutId == R.layout.fragment_lesson_my_lesson) return activity.ownedAdapter;
            if (layoutId == R.layout.fragment_lesson_recommend_lesson) return activity.recommendAdapter;
            if (layoutId == R.layout.fragment_lesson_single_lesson) return activity.singleAdapter;
            return null;
        }

        /**
         * Missing arguments give layout id 0.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layoutId = getArguments() != null ? getArguments().getInt("id") : 0;
        }

        /**
         * ListFragment needs the inflated layout to hold a ListView with the id android.R.id.list.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(layoutId, container, false);

            return view;
        }

    }

    /**
     * Only the floating action button is routed here; it opens the Alipay page through
     * LessonGoodManager.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.conversationActionButton) {
            LessonGoodManager.openAlipayPage();
        }
    }

    /**
     * When PracticeHolder is empty the activity finishes at once and skips data loading, view
     * setup and EventBus registration. Otherwise the data is loaded before the views that read it,
     * and registration comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson);

        if (PracticeHolder.isEmpty()) {
            finish();
        } else {
            initData();

            initViews();

            EventBus.getDefault().register(this);
        }
    }

    /**
     * The three list adapters are created before the pager adapter is attached, because building a
     * page calls adapterForPage and binds one of them.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("最最课堂");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        // The toolbar shadow is hidden on this screen.
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);


        actionButton = (ActionButton) findViewById(R.id.conversationActionButton);
        actionButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        ownedAdapter = new OwnedAdapter(this);
        recommendAdapter = new RecommendAdapter(this);
        singleAdapter = new SingleLessonAdapter(this);

        // Uses the support FragmentManager, whose fragment tags refreshTabs later looks up.
        pagerAdapter = new LessonPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_menu);

        // Tab styling must be set before setViewPager, which builds the tab views with the custom
        // layout.
        tabLayout.setCustomTabView(R.layout.tab_indicator2, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lesson_text_color_orange));
        tabLayout.setDistributeEvenly(true);

        tabLayout.setViewPager(viewPager);
    }

    /**
     * Opens the package screen with the package's good id and its list position.
     */
    private void openRecommendItem(int type, int position) {
        AppUtils.openPackageActivity(this, recommendPackages.get(position).goodId, position);
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable dialog with a title, a detail text and a verification string. The
     * string is built from AppUtils.buildIdentifyMessage(goodId), a hyphen and classKey. The
     * dialog uses CiDaoApplication.getCurrentActivity() as its context, which onResume sets, and
     * only the OK button closes it.
     */
    public void showClassInfoDialog(final int goodId, String classKey, String message, String detail) {
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_class_info);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView textViewMessage = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        View btnWeChat = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        View btnIdentifyMessage = (TextView) dialog.findViewById(R.id.copyMessageTextView);
        TextView textIdentifyMessage = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        textViewTitle.setText(message);
        textViewMessage.setText(detail);
        final String identifyMessage = AppUtils.buildIdentifyMessage(goodId) + "-" + classKey;
        textIdentifyMessage.setText(identifyMessage);

        // Copies the contact WeChat account string resource to the clipboard and confirms with a
        // toast.
        btnWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                AppUtils.showLongToast("微信号已复制");
            }
        });

        // Copies the verification string shown in the dialog.
        btnIdentifyMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(identifyMessage);
                AppUtils.showLongToast("验证信息已复制");
            }
        });

        TextView btnOk = (TextView) dialog.findViewById(R.id.okButton);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs in this class take their context from getCurrentActivity, so this must be set
        // before any of them is shown.
        CiDaoApplication.setCurrentActivity(this);

        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    /**
     * Only hidden goods go on to the class fetch; any other id returns without action.
     */
    private void buyGood(int goodId) {
        if (!LessonGoodManager.isHiddenGood(goodId)) return;

        new GoodFetchTask().execute(goodId);
    }

    /**
     * Loads the icon as a local drawable resource rather than through an image request.
     */
    private void setBackgroundImage(SimpleDraweeView draweeView, int iconId) {
        draweeView.setImageDrawable(ContextCompat.getDrawable(this, iconId));
    }

    // 0: 微信支付，1: 支付宝
    int payMethod = 1;
    public final int TAB_MY_LESSON = 0;
    public final int TAB_RECOMMEND_LESSON = 1;
    public final int TAB_PAY_PAGE = 2;
    public final int TAB_SINGLE_LESSON = 3;
    /**
     * Page kinds returned by pageKind. They are final and set to constants, so they work as switch
     * case labels.
     */
    public final int PAGE_MY_LESSON = 0;
    public final int PAGE_RECOMMEND_LESSON = 1;
    public final int PAGE_SINGLE_LESSON = 2;
    /**
     * Key of the class chosen in the pay dialog's spinner; only the spinner callbacks set it. The
     * Buy button and ClassPayTask read it.
     */
    String selectedClassKey = "";

    /**
     * Map from class key to schedule, rebuilt by every GoodFetchTask run. The pay dialog and
     * ClassPayTask both look classes up here.
     */
    Map<String, ClassSchedule> classByKey;

    /**
     * With no classes it shows a message and returns. Otherwise it lists every class in a spinner,
     * preselects the first one that can be bought, shows its open date and price, and lets the
     * user choose a pay method before Buy starts ClassPayTask.
     */
    private void showClassPayDialog(final int goodId, final String expectedPrice, final String goodName, final ArrayList<ClassSchedule> classList) {
        if (classList.size() == 0) {
            DialogUtils.showMessage("最近一周内暂无开班计划。如有需求请联系最最君。", "", false, this);
            return;
        }

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_class_pay_order);

        final TextView openTimeView = (TextView) dialog.findViewById(R.id.openTimeTextView);

        TextView goodNameView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        final TextView priceView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);

        RelativeLayout alipayButton = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);

        final ImageView aliCheckedIcon = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);

        View btnCancel = (TextView) dialog.findViewById(R.id.cancelButton);
        View btnBuy = (TextView) dialog.findViewById(R.id.purchaseButton);

        View contactBtn = (TextView) dialog.findViewById(R.id.contactButton);

        goodNameView.setText(goodName);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.classTimeSpinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.class_time_spinner_item) {
        };
        adapter.setDropDownViewResource(R.layout.spinner_item);

        // Labels each class: a full class is suffixed 已招满, and a class whose open date is today or
        // earlier is suffixed 已开课. For classes [full, opened, future], the labels are name-已招满,
        // name-已开课, name, and indexCanBuy becomes 2.
        int indexCanBuy = -1;
        for (int i = 0; i < classList.size(); ++i) {
            ClassSchedule aClass = classList.get(i);
            // The yyyyMMdd format gives an eight-digit number, so a later day always compares
            // larger as an int.
            String today = (String) DateFormat.format("yyyyMMdd", new Date());
            if (aClass.isFull()) {
                adapter.add(aClass.className + "-已招满");
            } else if (Integer.parseInt(today) >= Integer.parseInt(aClass.openDate)) {
                adapter.add(aClass.className + "-已开课");
            } else {
                adapter.add(aClass.className);
                if (indexCanBuy == -1)
                    indexCanBuy = i;
            }
        }
        // When no class can be bought, the first entry is still selected so that the dialog shows
        // a date and price.
        if (indexCanBuy == -1) indexCanBuy = 0;

        spinner.setAdapter(adapter); // set the adapter to provide layout of rows and content
        spinner.setSelection(indexCanBuy);

        ClassSchedule aClass = classList.get(indexCanBuy);

        openTimeView.setText(aClass.openDate);
        priceView.setText(String.format("¥%s", aClass.price));

        // Keeps the price, the open date and selectedClassKey in step with the spinner. The Buy
        // button relies on this callback having run for the current selection.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                // Ignores positions beyond classList, which has the same order as the spinner
                // entries.
                if (arg2 < classList.size()) {
                    ClassSchedule selectedClass = classList.get(arg2);
                    priceView.setText(String.format("¥%s", selectedClass.price));
                    openTimeView.setText(selectedClass.openDate);

                    selectedClassKey = selectedClass.classKey;
                    openTimeView.setText(selectedClass.openDate);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedClassKey = "";
            }
        });

        // Shows the check mark for the current payMethod, which starts as 1 and is reset to 1
        // whenever the dialog is dismissed or cancelled.
        if (payMethod == 1) {
            wxCheckedIcon.setVisibility(View.GONE);
            aliCheckedIcon.setVisibility(View.VISIBLE);
        } else if (payMethod == 0) {
            aliCheckedIcon.setVisibility(View.GONE);
            wxCheckedIcon.setVisibility(View.VISIBLE);
        }

        // Selecting a method only updates the shared payMethod field and the check icons; nothing
        // is charged until Buy.
        alipayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payMethod = 1;
                wxCheckedIcon.setVisibility(View.GONE);

                aliCheckedIcon.setVisibility(View.VISIBLE);
            }
        });

        wxpayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payMethod = 0;
                aliCheckedIcon.setVisibility(View.GONE);

                wxCheckedIcon.setVisibility(View.VISIBLE);
            }
        });

        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showContactDialog(ActivityLesson.this, "AL");
            }
        });

        // Resets the method, closes the dialog and stops the ConfigHolder instance.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payMethod = 1;
                dialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });

        // Checks the chosen class again against its stored schedule, since it may be full or
        // already open. The WeChat method is refused when the WeChat app is not installed. The
        // task then starts with the selected key, a snapshot of payMethod and the schedule's
        // price.
        btnBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClassSchedule processingClass = classByKey.get(selectedClassKey);
                if (processingClass.isFull()) {
                    DialogUtils.showMessage("该班级已报满。", "", false, ActivityLesson.this);
                    return;
                }

                // Same eight-digit day comparison as the labels above: a class opening today
                // counts as started.
                String today = (String) DateFormat.format("yyyyMMdd", new Date());
                if (Integer.parseInt(today) >= Integer.parseInt(processingClass.openDate)) {
                    DialogUtils.showMessage("该班级已开课。", "", false, ActivityLesson.this);
                    return;
                }

                dialog.dismiss();
                AppUtils.logInfo(String.format("CLASS pop pay choice"));

                // 没有安装微信，不准使用
                if (payMethod == 0) {
                    boolean isInstalled = WXAPIFactory.createWXAPI(ActivityLesson.this, null).isWXAppInstalled();
                    if (!isInstalled) {
                        DialogUtils.showMessage("您还未安装微信", "", false, ActivityLesson.this);
                        return;
                    }
                }

                if (payMethod == 0)
                    AppUtils.logInfo(String.format("CLASS try wxpay %d", goodId));
                else if (payMethod == 1)
                    AppUtils.logInfo(String.format("CLASS try alipay %d", goodId));

                // Any payMethod other than 0 or 1 starts no task.
                if (payMethod == 0 || payMethod == 1) {
                    ClassPayTask task = new ClassPayTask(selectedClassKey, payMethod);
                    task.price = processingClass.price;
                    task.goodName = goodName;
                    task.execute(goodId);
                }
            }
        });

        dialog.setCancelable(false);
        // Every dismissal, including from Buy and Cancel, puts the method back to 1 for the next
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                payMethod = 1;
            }
        });

        dialog.show();
    }

    /**
     * Loads the good as a package list and returns silently when it is empty; otherwise it shows
     * the first package. A hidden good gets the 选班 label on its buy button. A recommendable good
     * also gets a trial video on its image and a class detail on its description.
     */
    private void showGoodDetailDialog(int goodId) {
        List<LessonGoodManager.VideoPackage> packages = LessonGoodManager.getInstance().loadSingleGood(goodId);
        if (packages.size() == 0) return;

        final LessonGoodManager.VideoPackage aPackage = packages.get(0);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_good_detail);

        ImageView goodBackgroundImageView = (ImageView) dialog.findViewById(R.id.goodBackground_ImageView);

        final ImageView goodPriceImageView = (ImageView) dialog.findViewById(R.id.goodPrice_ImageView);
        ImageView hotLabelImageView = (ImageView) dialog.findViewById(R.id.goodHotLabel_ImageView);
        ImageView playAudioImageView = (ImageView) dialog.findViewById(R.id.playAudio_ImageView);
        final LinearLayout layoutDescription = (LinearLayout) dialog.findViewById(R.id.goodDescriptionArea);

        TextView textViewInclude = (TextView) dialog.findViewById(R.id.goodIncludeInfo_TextView);
        TextView textViewDescription = (TextView) dialog.findViewById(R.id.goodDescription_TextView);

        View btnOk = (TextView) dialog.findViewById(R.id.contactButton);
        View btnCancel = (TextView) dialog.findViewById(R.id.cancelButton);
        View btnBuy = (TextView) dialog.findViewById(R.id.purchaseButton);

        // goodId is replaced by the loaded package's id, so everything below uses that id.
        goodId = aPackage.goodId;
        // The parameter is reassigned above and so is not effectively final; the listeners need
        // this final copy.
        final int goodIdAlias = goodId;
        if (LessonGoodManager.isHiddenGood(goodId))
            ((TextView) btnBuy).setText("选班");

        int goodIcon = LessonGoodManager.getGoodIcon(goodId);
        goodBackgroundImageView.setImageResource(goodIcon);

        goodPriceImageView.setImageResource(LessonGoodManager.getPriceImage(goodId));

        // Changes the layout params object in place. The dialog is not shown yet, so the new
        // height applies at its first layout.
        ViewGroup.LayoutParams params = goodPriceImageView.getLayoutParams();

        params.height = LessonGoodManager.getPlayerHeight(goodId, true, getBaseContext());

        if (LessonGoodManager.hasPresaleTag(aPackage.tag)) {
            hotLabelImageView.setVisibility(View.VISIBLE);
            hotLabelImageView.setImageResource(R.drawable.ic_presale);
        } else if (LessonGoodManager.hasHotTag(aPackage.tag)) {
            hotLabelImageView.setVisibility(View.VISIBLE);
            hotLabelImageView.setImageResource(R.drawable.ic_hot);
        } else {
            hotLabelImageView.setVisibility(View.GONE);
        }

        if (LessonGoodManager.isRecommendableGood(goodId)) {
            playAudioImageView.setVisibility(View.VISIBLE);
            textViewInclude.setVisibility(View.GONE);

            goodBackgroundImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LessonGoodManager.playTrialVideo(goodIdAlias, ActivityLesson.this);
                }
            });

            layoutDescription.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.showClassDetailDialog(aPackage.goodId, ActivityLesson.this);
                }
            });

            // Wraps the icon in a ripple that uses the pressed color, because only this branch
            // makes the image clickable.
            goodBackgroundImageView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
                    ContextCompat.getDrawable(this, goodIcon), null));
        } else {
            if (LessonGoodManager.hasPackageGoodTag(aPackage.tag)) {
                playAudioImageView.setVisibility(View.GONE);
                textViewInclude.setVisibility(View.VISIBLE);

                goodBackgroundImageView.setOnClickListener(null);
                layoutDescription.setOnClickListener(null);

                goodBackgroundImageView.setImageResource(goodIcon);
            } else {
                playAudioImageView.setVisibility(View.GONE);
                textViewInclude.setVisibility(View.VISIBLE);

                goodBackgroundImageView.setOnClickListener(null);
                layoutDescription.setOnClickListener(null);

                goodBackgroundImageView.setImageResource(goodIcon);
            }
        }

        // Runs after the branches above and decides the include text alone: it is shown, with the
        // package's include text, only for package-tagged goods.
        if (LessonGoodManager.hasPackageGoodTag(aPackage.tag)) {
            textViewInclude.setVisibility(View.VISIBLE);
            textViewInclude.setText(String.format("%s", aPackage.include));
        } else {
            textViewInclude.setVisibility(View.GONE);
        }

        textViewDescription.setText(aPackage.description);

        // Cancel also stops the ConfigHolder instance, as the pay dialog's cancel does.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showContactDialog(ActivityLesson.this, "AL");
            }
        });

        // The dialog is closed before buyGood, which only continues for hidden goods.
        btnBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                buyGood(goodIdAlias);

                AppUtils.logInfo(String.format("AL pop pay choice"));
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same guard and fetch as buyGood; it is reached from owned-list clicks on hidden goods.
     */
    private void buyGoodFromList(int goodId) {
        if (!LessonGoodManager.isHiddenGood(goodId)) return;

        new GoodFetchTask().execute(goodId);
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog. doInBackground loads the class
     * schedules and values for one good and rebuilds the activity's classByKey. onPostExecute
     * closes the progress dialog and shows either the pay dialog, a class info dialog or an error
     * message.
     */
    public class GoodFetchTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;
        boolean firstAttempt = true;
        int goodId = 0;
        ArrayList<ClassSchedule> classList = new ArrayList<>();
        Map<String, String> valueByKey = new HashMap<>();

        public GoodFetchTask() {
            progressDialog = new ProgressDialog(ActivityLesson.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Fresh collections on every run, because the loader fills them as out-parameters.
            goodId = params[0];
            classList = new ArrayList<>();
            valueByKey = new HashMap<>();

            // The loader fills classList and valueByKey and reports success as a boolean.
            boolean success = SyncManagerHolder.getInstance().loadClassGoodInfo(goodId, classList, valueByKey);
            // 失败且错误码为 2 时再试一次
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().loadClassGoodInfo(goodId, classList, valueByKey);
            }

            // A new map replaces the activity's classByKey on every run. If two schedules share a
            // key, the later one wins.
            classByKey = new HashMap<>();
            for (int i = 0; i < classList.size(); ++i) {
                classByKey.put(classList.get(i).classKey, classList.get(i));
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppUtils.dismissDialogSafely(progressDialog);

            if (success) {
                String expectedPrice = valueByKey.get("good_price");
                String goodName = valueByKey.get("good_name");
                // A map of exactly two values, such as good_price and good_name, leads to the pay
                // dialog. Any other size is read as a class already linked to the user, with
                // class_key and user_class_open_time present.
                if (valueByKey.size() == 2) {
                    showClassPayDialog(goodId, expectedPrice, goodName, classList);
                } else {
                    String unpaidClassKey = valueByKey.get("class_key");
                    String entireOpenTime = valueByKey.get("user_class_open_time");
                    String today = (String) DateFormat.format("yyyyMMdd", new Date());
                    // The comparison is strict, so on the opening day itself opened is false and
                    // the "will open" text is shown.
                    boolean opened = Integer.parseInt(today) > Integer.parseInt(entireOpenTime);

                    ClassSchedule currentClass = classByKey.get(unpaidClassKey);
                    // A class key missing from the current schedule list gives the no-longer-sold
                    // dialog with only the open time.
                    if (currentClass == null) {
                        showClassInfoDialog(goodId, unpaidClassKey,
                                "课程已下架",
                                String.format("该的课程已经不再销售。课程于%s开课。",
                                        entireOpenTime));
                    } else {
                        String className = currentClass.className;

                        if (opened) {
                            showClassInfoDialog(goodId, unpaidClassKey,
                                    "微信课堂",
                                    String.format("%s%s已于%s开课。要在微信中好好学习哦。",
                                            goodName, className, entireOpenTime));
                        } else {
                            showClassInfoDialog(goodId, unpaidClassKey,
                                    "微信课堂",
                                    String.format("%s%s将于%s开课。请尽快加以上微信上课。",
                                            goodName, className, entireOpenTime));
                        }
                    }
                }
            } else {
                // Error code 100 gets its own message; any other failure shows a generic message
                // with the formatted code and text.
                String exceptionString = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();

                if (errorCode == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买",
                            "", false, ActivityLesson.this);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试",
                            AppUtils.formatErrorMessage(errorCode, exceptionString),
                            false, ActivityLesson.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null)
                progressDialog.show();
        }
    }

    /**
     * Loads the course book into CourseBookHolder before starting the overview activity, whose
     * intent carries no extras. A failed load gives a toast and starts nothing.
     */
    private void showVideoOverview(String packageFullName, int goodId) {
        if (CourseBookHolder.getInstance().loadBook(packageFullName)) {
            AppUtils.logInfo(String.format("AL C VO %s", packageFullName));
            Intent intent = new Intent(this, ActivityVideoOverview.class);
            startActivity(intent);
        } else {
            AppUtils.showLongToast("读取数据失败！");
        }
    }

    /**
     * Checks in the background whether the chosen class can still be bought. On success it hands
     * the class, the name, the open date, the good, the user index and the price to the payer for
     * the chosen method.
     */
    public class ClassPayTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Starts true and is overwritten from the sold-out flag once the check runs.
         */
        boolean classFull = true;
        int goodId = 0;

        /**
         * A per-task copy of the method, so later resets of the activity's payMethod field do not
         * affect this order.
         */
        int payMethod;
        public String classKey;
        String goodName;
        /**
         * A placeholder; the pay dialog sets the schedule's price before execute.
         */
        String price = "999999.99";
        private ProgressDialog progressDialog = null;


        public ClassPayTask(String classKey, int payMethod) {
            this.payMethod = payMethod;
            this.classKey = classKey;

            progressDialog = new ProgressDialog(ActivityLesson.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            // A one-element array serves as an out-parameter for the sold-out flag.
            boolean[] isSoldOut = new boolean[1];
            boolean success = SyncManagerHolder.getInstance().checkClassPurchaseRequired(goodId, classKey, isSoldOut);
            // Retries once under the same rule as GoodFetchTask.
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().checkClassPurchaseRequired(goodId, classKey, isSoldOut);
            }
            classFull = isSoldOut[0];
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppUtils.dismissDialogSafely(progressDialog);
            if (success) {
                if (!classFull) {
                    // The class is looked up again in classByKey, which holds the schedules from
                    // the latest GoodFetchTask.
                    ClassSchedule classBuy = classByKey.get(classKey);
                    // Method 0 pays through PaymentHolder with this activity; method 1 pays
                    // through AlipayPayer. No other value reaches this task.
                    switch (payMethod) {
                        case 0:
                            PaymentHolder.getInstance().payForClass(
                                    classBuy.classKey,
                                    goodName,
                                    classBuy.openDate,
                                    goodId,
                                    SyncManagerHolder.getInstance().getUserIndex(),
                                    price,
                                    ActivityLesson.this);
                            break;
                        case 1:
                            AlipayPayer.payForClass(
                                    classBuy.classKey,
                                    goodName,
                                    classBuy.openDate,
                                    goodId,
                                    SyncManagerHolder.getInstance().getUserIndex(),
                                    price);
                            break;
                    }
                } else
                    DialogUtils.showMessage("班级刚刚报满，请选择其他班级吧。", "", false, ActivityLesson.this);
            } else {
                String exceptionString = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();

                // The same error handling as GoodFetchTask.
                if (errorCode == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买",
                            "", false, ActivityLesson.this);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试",
                            AppUtils.formatErrorMessage(errorCode, exceptionString), false, ActivityLesson.this);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Expects the first value to be a decimal integer progress amount.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before the background check starts.
            if (progressDialog != null)
                progressDialog.show();
        }
    }
}
