/*
 * Shows the lessons of one video good as a sticky-header list: a single header with the good's
 * title, then one row per lesson item, styled by access and selection. Taps post
 * LessonSelectedEvent or LessonLockedEvent depending on AppUtils.isAccessAllowed, which is told
 * whether SyncManagerHolder holds the good's id. itemIndex marks the current lesson; a
 * ListPositionEvent moves it and redraws, and an AdapterRefreshEvent only redraws. EventBus
 * registration lasts from onCreate to onDestroy, and onCreate reads the arguments that newInstance
 * sets.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.CourseBook;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.CourseBookHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoLearnListFragment extends Fragment implements AdapterView
        .OnItemClickListener {
    private ExpandableStickyListHeadersListView lessonList;

    private LessonHeaderAdapter lessonAdapter;

    public static final String GROUP_INDEX_ARG = "FragmentVideoLearnList.good_group_index";
    public static final String ITEM_INDEX_ARG = "FragmentVideoLearnList.good_item_index";

    /**
     * Index of the good in CourseBookHolder; the adapter reads that good again on every call.
     */
    protected int groupIndex = 0;
    /**
     * Position of the current lesson row: the row at this position is drawn as playing when it is
     * accessible, and setupList scrolls to it.
     */
    protected int itemIndex = 0;

    public VideoLearnListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both indices in the arguments Bundle for onCreate to read; a fragment built without
     * it has null arguments and onCreate would fail.
     */
    public static VideoLearnListFragment newInstance(int group_index, int item_index) {
        VideoLearnListFragment frag = new VideoLearnListFragment();
        final Bundle args = new Bundle();
        args.putInt(GROUP_INDEX_ARG, group_index);
        args.putInt(ITEM_INDEX_ARG, item_index);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The adapter is attached before the loop so the list has its rows. resetExpandedStates must
     * run before isExpanded, because the SparseBooleanArray it reads is null until then.
     */
    private void setupList(View v) {
        lessonAdapter = new LessonHeaderAdapter(getActivity());
        lessonList = (ExpandableStickyListHeadersListView) v.findViewById(R.id.headerList);
        lessonList.setAdapter(lessonAdapter);
        lessonList.setOnItemClickListener(this);
        lessonAdapter.resetExpandedStates();

        // Each group is expanded if marked expanded and collapsed otherwise. Right after the reset,
        // every index is unmarked.
        for (int i = 0; i < lessonAdapter.getGroupCount(); ++i) {
            if (lessonAdapter.isExpanded(i)) {
                lessonList.expand(i);
            } else {
                lessonList.collapse(i);
            }
        }

        // Scrolls to the current lesson taken from the arguments.
        lessonList.setSelection(itemIndex);
    }

    @Override
    public void onCreate(Bundle saveInstaceState) {
        super.onCreate(saveInstaceState);
        // Bundle.getInt gives 0 for a missing key, so both indices default to the first good and
        // the first lesson.
        groupIndex = getArguments().getInt(GROUP_INDEX_ARG);
        itemIndex = getArguments().getInt(ITEM_INDEX_ARG);

        // Registering here lets the onEvent handlers run even before onCreateView, which is why
        // each of them checks for a null adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_video_learn_list, container, false);
        setupList(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * itemIndex is updated first so that the redraw compares each row with the new position. An
     * event that arrives before onCreateView only updates itemIndex, which setupList then uses for
     * its scroll.
     */
    public void onEvent(AppEvents.ListPositionEvent event) {
        itemIndex = event.position;
        if (lessonAdapter == null) {
            return;
        }
        lessonAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Access is decided from the good's index, the tapped position, whether
          // SyncManagerHolder holds the good's id, and the good's type; getView runs the same
          // check for its lock styling, so taps and visuals agree.
          Chapter good = CourseBookHolder.getInstance().getVideoGood(groupIndex);

        int groupId =  good.goodId;

        int goodType = good.goodType;

        if (AppUtils.isAccessAllowed(groupIndex, position,
                SyncManagerHolder.getInstance().hasGoodId(groupId),
                goodType)) {
            EventBus.getDefault().post(new AppEvents.LessonSelectedEvent(position));
        } else {
            EventBus.getDefault().post(new AppEvents.LessonLockedEvent(position));
        }
    }

    /**
     * Redraws every row, so access, lock and cloud styling pick up any change in what
     * isAccessAllowed returns; ignored until the adapter exists.
     */
    public void onEvent(AppEvents.AdapterRefreshEvent e) {

        if (lessonAdapter==null){
            return;
        }
        lessonAdapter.notifyDataSetChanged();
    }

    public class LessonHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private LayoutInflater inflater;

        /**
         * The CourseBookHolder singleton, taken once at construction; every count and row reads
         * the good at groupIndex from it.
         */
        private CourseBook dataManager;
        private SparseBooleanArray expandedStates;

        public LessonHeaderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            initDataManager();
        }

        private boolean initDataManager() {
            dataManager = CourseBookHolder.getInstance();
            return true;
        }

        @Override
        public long getHeaderId(int position) {
            // every item shares a single header
            return 0;
        }

        /**
         * Number of goods in the book, not rows in this list; setupList uses it to size its expand
         * loop.
         */
        public int getGroupCount() {
            return dataManager.getVideoGoodCount();
        }

        /**
         * Builds a fresh map with one false entry for each good index; it must run before
         * isExpanded or toggleExpanded, which both dereference the map.
         */
        public void resetExpandedStates() {
            expandedStates = new SparseBooleanArray();
            for (int i = 0; i < dataManager.getVideoGoodCount(); ++i) {
                expandedStates.put(i, false);
            }
        }

        /**
         * Ignores position: since every row has header id 0, the single header always shows the
         * good at groupIndex. With a non-empty goodName the text is goodTitle and goodName joined
         * by a full-width colon; otherwise it is goodTitle alone.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View v;
            HeaderHolder headerHolder;
            if (convertView == null) {
                headerHolder = new HeaderHolder();
                v = inflater.inflate(R.layout.li_video_learn_list_lesson, parent, false);
                headerHolder.titleView = v.findViewById(R.id.sceneNameTextView);
                v.setTag(headerHolder);
            } else {
                v = convertView;
                headerHolder = (HeaderHolder) v.getTag();
            }

            Chapter good = dataManager.getVideoGood(groupIndex);

            String goodTitle = "";
            if (!TextUtils.isEmpty(good.goodName)) {
                goodTitle = String.format("%s：%s", good.goodTitle, good.goodName);
            } else {
                goodTitle = good.goodTitle;
            }

            headerHolder.titleView.setText(goodTitle);

            return v;
        }

        /**
         * An index never put into the map reads as false, the SparseBooleanArray default.
         */
        public boolean isExpanded(int position) {
            return expandedStates.get(position);
        }

        /**
         * Flips the stored flag for one index after narrowing the long to int.
         */
        public void toggleExpanded(long position) {
            expandedStates.put((int) position, !isExpanded((int) position));
        }

        /**
         * here we use a holder
         */
        class HeaderHolder {
            TextView titleView;
        }

        /**
         * here we use a holder
         */
        class ItemHolder {
            ImageView cloudDownloadView;
            ImageView lockView;
            ImageView playStatView;
            TextView nameView;
            TextView timeView;
            View bottomLine;
            View leftLine;
            View headerNextLine;
        }

        /**
         * One row per lesson item of the current good, or 0 when the good is missing, so getView
         * only runs while the good exists.
         */
        @Override
        public int getCount() {
            if (dataManager.getVideoGood(groupIndex) == null) {
                return 0;
            } else {
                return dataManager.getVideoGood(groupIndex).items.size();
            }

        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ItemHolder tag, so every visibility and color below is set
         * in both branches to overwrite what the previous row left behind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder;
            View v;
            if (convertView == null) {
                itemHolder = new ItemHolder();
                v = inflater.inflate(R.layout.li_video_learn_list_item, parent, false);
                itemHolder.nameView = v.findViewById(R.id.videoNameTextView);
                itemHolder.timeView = v.findViewById(R.id.videoTimeTextView);
                itemHolder.bottomLine = v.findViewById(R.id.bottomLine);
                itemHolder.leftLine = v.findViewById(R.id.leftLine);
                itemHolder.headerNextLine = v.findViewById(R.id.headerNextLine);
                itemHolder.cloudDownloadView = (ImageView) v.findViewById(R.id.cloudDownloadImageView);
                itemHolder.lockView = (ImageView) v.findViewById(R.id.videoLockImageView);
                itemHolder.playStatView = (ImageView) v.findViewById(R.id.playStatImageView);
                v.setTag(itemHolder);
            } else {
                v = convertView;
                itemHolder = (ItemHolder) v.getTag();
            }

            Chapter good = dataManager.getVideoGood(groupIndex);
            int goodId = good.goodId;
            int goodType = good.goodType;


            // With 5 items and itemIndex 2: row 0 is first, row 4 is last, and row 2 (5 / 2) is
            // both the middle row and the selected row.
            final boolean isSelected = position == itemIndex;
            final boolean isFirstInGroup = position == 0;
            final boolean isLastInGroup = (position == (good.items.size()-1));
            final boolean isMiddleItem = (position == (good.items.size()/2));
            // Checked for each row, so every row can be locked or open on its own.
            boolean isAccessAllowed = AppUtils.isAccessAllowed(groupIndex, position,
                    SyncManagerHolder.getInstance().hasGoodId(goodId),
                    goodType);

            boolean isEnabled = good.items.get(position).enabled;
            // only an accessible selected item is marked as playing
            boolean isPlaying = isAccessAllowed && isSelected;

            // The cloud icon replaces the duration only on rows that are disabled, locked and not
            // first; row 0 never shows it.
            boolean showCloudDownload = !isEnabled && (!isFirstInGroup) && !isAccessAllowed;

            //The first Item
            if (isFirstInGroup) {
                itemHolder.leftLine.setVisibility(View.INVISIBLE);
            } else {
                // Locked rows show the left line and open rows hide it; the first row always hides
                // it.
                if (!isAccessAllowed) {
                    itemHolder.leftLine.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.leftLine.setVisibility(View.INVISIBLE);
                }
            }

            // The lock icon appears at most once, on the middle row, and only when that row is
            // locked and is not row 0. With 1 item the middle row is row 0, so no lock shows; with
            // 2 items it sits on row 1.
            if ((!isAccessAllowed)&&(isMiddleItem)&&(!isFirstInGroup)) {
                itemHolder.lockView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.lockView.setVisibility(View.INVISIBLE);
            }

            if (showCloudDownload) {
                itemHolder.cloudDownloadView.setVisibility(View.VISIBLE);
                itemHolder.timeView.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.cloudDownloadView.setVisibility(View.INVISIBLE);
                itemHolder.timeView.setVisibility(View.VISIBLE);
            }

            //Line showing
            if (isLastInGroup) {
                itemHolder.bottomLine.setVisibility(View.INVISIBLE);
                itemHolder.headerNextLine.setVisibility(View.VISIBLE);
            } else {
                itemHolder.bottomLine.setVisibility(View.VISIBLE);
                itemHolder.headerNextLine.setVisibility(View.INVISIBLE);
            }

            itemHolder.timeView.setText(good.items.get(position).duration);

            itemHolder.nameView.setText(good.items.get(position).name);

            // Playing rows show the play icon and main-color text; every other row goes back to
            // the default list text color.
            if (isPlaying) {
                itemHolder.playStatView.setVisibility(View.VISIBLE);
                itemHolder.nameView.setTextColor(getActivity().getResources().getColor(R.color.zz_main_color));
                itemHolder.timeView.setTextColor(getActivity().getResources().getColor(R.color.zz_main_color));
            } else {
                itemHolder.playStatView.setVisibility(View.INVISIBLE);
                itemHolder.nameView.setTextColor(getActivity().getResources().getColor(R.color.video_list_text_color));
                itemHolder.timeView.setTextColor(getActivity().getResources().getColor(R.color.video_list_text_color));
            }

            return v;
        }

    }

}
