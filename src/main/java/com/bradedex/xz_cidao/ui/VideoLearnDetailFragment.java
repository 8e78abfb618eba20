/*
 * Shows the detail list for one video good, picked by group index from the CourseBookHolder
 * singleton, in one of two modes fixed in onCreate. Goods of type 1, or a missing good, get a text
 * list of lesson names and notes; any other type gets a list of slide images loaded with Fresco
 * from cached URLs. Both lists put a teacher row and an info row before the content rows. The
 * fragment is registered with EventBus from onCreate to onDestroy. An AdapterRefreshEvent redraws
 * the active list and may show a one-time hint, and a tap on the teacher row posts
 * TeacherClickEvent.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;

import analytics.CacheHolder;
import analytics.CourseBookHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class VideoLearnDetailFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String GROUP_INDEX_ARG = "FragmentVideoLearnDetail.good_group_index";
    public static final String ITEM_INDEX_ARG = "FragmentVideoLearnList.good_item_index";

    protected ListView listView;

    protected ImageDetailAdapter imageAdapter;

    protected KnowledgeDetailAdapter knowledgeAdapter;

    /**
     * Index of the good in CourseBookHolder whose details are shown; every adapter call looks the
     * good up again by this index instead of keeping a reference.
     */
    protected int groupIndex;
    protected int itemIndex = 0;

    /**
     * Set once in onCreate from the good's type; it decides which adapter setupList creates and
     * which one refreshWithHint notifies, so both must see the same value.
     */
    protected boolean imageMode = false;

    /**
     * Picks the background behind each slide in ImageDetailAdapter: the dark PPT color when true,
     * white when false.
     */
    protected boolean darkBackground = true;

    public VideoLearnDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both indices into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read them back; the empty constructor alone leaves getArguments
     * null and onCreate would fail.
     */
    public static VideoLearnDetailFragment newInstance(int group_index, int item_index) {
        VideoLearnDetailFragment frag = new VideoLearnDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(GROUP_INDEX_ARG, group_index);
        args.putInt(ITEM_INDEX_ARG, item_index);
        frag.setArguments(args);
        return frag;
    }

    private void resetDarkBackground() {
        switch (CourseBookHolder.getInstance().getGoodId()) {
            case 9:
            case 168:
            case 126:
            case 69:
            case 179:
            case 143:
            case 100:
                darkBackground = true;
                break;

            default:
                darkBackground = true;
                break;
        }
    }

    /**
     * Redraws whichever adapter matches imageMode and returns early if setupList has not created
     * it yet, for example when an AdapterRefreshEvent arrives before onCreateView. After a redraw,
     * for the six listed good ids it shows a long toast once and stores the hint flag so later
     * calls skip it; other ids never set the flag, so the check runs again on every refresh.
     */
    private void refreshWithHint() {
        //refresh the ui
        if (imageMode) {
            if (imageAdapter == null) {
                return;
            } else {
                imageAdapter.notifyDataSetChanged();
            }
        } else {
            if (knowledgeAdapter == null) {
                return;
            }
            knowledgeAdapter.notifyDataSetChanged();
        }
        if (!AppPreferences.hasHint("hint_imageview_double_tap")) {
            switch(CourseBookHolder.getInstance().getGoodId()) {
                case 69:
                case 100:
                case 126:
                case 143:
                case 179:
                case 168:
                    AppPreferences.setHint(true, "hint_imageview_double_tap");
                    AppUtils.showLongToast("双击幻灯片可以放大哦。");
                    break;
            }
        }
    }

    /**
     * Creates only the adapter that imageMode selects, so the other one stays null; both share
     * this fragment as their click listener. Must run after onCreate has set imageMode and
     * groupIndex.
     */
    private void setupList(View v) {
        listView = (ListView) v.findViewById(R.id.detailListView);
        if (imageMode) {
            imageAdapter = new ImageDetailAdapter(getActivity(), listView);
            listView.setAdapter(imageAdapter);
            listView.setOnItemClickListener(this);
        } else {
            knowledgeAdapter = new KnowledgeDetailAdapter(getActivity(), listView);
            listView.setAdapter(knowledgeAdapter);
            listView.setOnItemClickListener(this);
        }
        refreshWithHint();
    }

    @Override
    public void onCreate(Bundle saveInstaceState) {
        super.onCreate(saveInstaceState);

        // Bundle.getInt gives 0 for a missing key, so both indices default to the first good and
        // the first item.
        groupIndex = getArguments().getInt(GROUP_INDEX_ARG);
        itemIndex = getArguments().getInt(ITEM_INDEX_ARG);

        // With no good at this index the method returns before registering with EventBus and
        // before setting imageMode, so the view falls back to the text list, whose getCount is 0.
        if (CourseBookHolder.getInstance().getVideoGood(groupIndex) == null) {
            return;
        }

        LessonItem item = CourseBookHolder.getInstance().getVideoGood(groupIndex).items.get(0);
        // Only goodType 1 keeps the text list; goodType 2, for example, sets imageMode to true.
        // Image mode is therefore chosen only for a good that exists.
        imageMode = (CourseBookHolder.getInstance().getVideoGood(groupIndex).goodType != 1);

        darkBackground = true;
        resetDarkBackground();

        // EventBus 2 finds the public onEvent methods below by their parameter type once the
        // fragment is registered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_video_learn_detail, container, false);
        // setupList needs the freshly inflated root to find detailListView, and it also runs the
        // first refresh, which can show the hint.
        setupList(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    public void onEvent(AppEvents.VideoDetailEvent e) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the teacher row in both adapters; taps on any other row are ignored here.
        if (position == 0) {
            //default click handler
            EventBus.getDefault().post(new AppEvents.TeacherClickEvent());
        }
    }

    /**
     * Adapter of the detail list
     */
    private class KnowledgeDetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public KnowledgeDetailAdapter(Activity a, ListView lv) {
            inflater = LayoutInflater.from(a);
        }

        /**
         * One teacher row, one note row, then one row per lesson item, so 3 items give 5 rows. A
         * missing good gives 0 rows, so getView never runs for it.
         */
        public int getCount() {
            if (CourseBookHolder.getInstance().getVideoGood(groupIndex) == null) {
                return 0;
            } else {
                return CourseBookHolder.getInstance().getVideoGood(groupIndex).items.size() + 2;
            }
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and ignores convertView; the three row kinds come from
         * different layouts. Position 0 fills in the teacher name and avatar, position 1 is the
         * static note layout, and a position p of 2 or more shows item p - 2, so position 4 shows
         * item 2.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            if (position == 0) {
                v = inflater.inflate(R.layout.li_video_learn_detail_teacher_item, parent, false);
                ImageView teacherImage = (ImageView)v.findViewById(R.id.teacherAvatarImageView);
                TextView teacherName = (TextView) v.findViewById(R.id.teacherNameTextView);
                teacherName.setText(CourseBookHolder.getInstance().getTeacherName());
                teacherImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),CourseBookHolder.getInstance().getTeacherAvatarRes()));
            } else if (position == 1) {
                v = inflater.inflate(R.layout.li_video_learn_detail_note_item, parent, false);
            } else {
                v = inflater.inflate(R.layout.li_video_learn_detail_knowledge_item,
                        parent, false);
                int item_index = position - 2;
                // An index outside the item list leaves the inflated row unfilled and is only
                // logged.
                if (item_index >= 0 &&
                        item_index < CourseBookHolder.getInstance().getVideoGood(groupIndex).
                                items.size()) {
                    TextView itemName = (TextView)v.findViewById(R.id.itemNameTextView);
                    TextView itemDetail = (TextView)v.findViewById(R.id.itemDetailTextView);
                    LessonItem i =
                            CourseBookHolder.getInstance().getVideoGood(groupIndex).items
                                    .get(item_index);
                    itemName.setText(i.name);
                    itemDetail.setText(i.note);
                } else {
                    AppUtils.logDebug("Error knowledge item idx " + item_index);
                }
            }
            return v;
        }
    }

    /**
     * Adapter of the detail list
     */
    private class ImageDetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ImageDetailAdapter(Activity a, ListView lv) {
            inflater = LayoutInflater.from(a);
        }

        /**
         * Two fixed rows plus one per slide path in itemImageNotes; it reads the good without a
         * null check, which holds because onCreate selects image mode only for a good that exists.
         */
        public int getCount() {
            return CourseBookHolder.getInstance().getVideoGood(groupIndex).itemImageNotes.size() + 2;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * All rows share one layout that holds three groups, so recycled rows come back through
         * the ImageDetailHolder tag. Every branch below sets all three visibilities, because
         * leaving one out would keep the previous row's group showing.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageDetailHolder imageDetailHolder;
            View v;
            if (convertView==null) {
                imageDetailHolder = new ImageDetailHolder();
                v = inflater.inflate(R.layout.li_video_learn_detail_item, parent, false);
                imageDetailHolder.teacherItemGroup = (ViewGroup)v.findViewById(R.id.teacherItemGroup);
                imageDetailHolder.infoItemGroup = (ViewGroup)v.findViewById(R.id.infoItemGroup);
                imageDetailHolder.wideImageItemGroup = (ViewGroup)v.findViewById(R.id.wideImageItemGroup);
                imageDetailHolder.itemImage = (ZoomableDraweeView) v.findViewById(R.id.itemImage);
                imageDetailHolder.teacherAvatar
                        =(ImageView)v.findViewById(R.id.teacherAvatarImageView);
                imageDetailHolder.teacherName = (TextView)v.findViewById(R.id.teacherNameTextView);
                imageDetailHolder.pptFullscreenPreview = (TextView) v.findViewById(R.id.ppt_fullscreen_preview);
                // Sets the slide view's width-to-height ratio to about 1.78, once, when the row is
                // first inflated.
                imageDetailHolder.itemImage.setAspectRatio(1.777778f);
                v.setTag(imageDetailHolder);
            } else {
                v = convertView;
                imageDetailHolder = (ImageDetailHolder) v.getTag();
            }

            switch (position) {
                case 0:
                    imageDetailHolder.teacherItemGroup.setVisibility(View.VISIBLE);
                    imageDetailHolder.infoItemGroup.setVisibility(View.GONE);
                    imageDetailHolder.wideImageItemGroup.setVisibility(View.GONE);
                    imageDetailHolder.teacherName.setText(CourseBookHolder.getInstance().getTeacherName());
                    imageDetailHolder.teacherAvatar.setImageDrawable(ContextCompat.getDrawable(getActivity(),CourseBookHolder.getInstance().getTeacherAvatarRes()));
                    break;
                case 1:
                    imageDetailHolder.teacherItemGroup.setVisibility(View.GONE);
                    imageDetailHolder.infoItemGroup.setVisibility(View.VISIBLE);
                    imageDetailHolder.wideImageItemGroup.setVisibility(View.GONE);
                    // A new listener is attached each time row 1 is bound; it posts
                    // PptPreviewEvent to whichever subscriber handles the fullscreen preview.
                    imageDetailHolder.pptFullscreenPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new AppEvents.PptPreviewEvent());
                        }
                    });
                    break;
                default:
                    //new the url
                    imageDetailHolder.teacherItemGroup.setVisibility(View.GONE);
                    imageDetailHolder.infoItemGroup.setVisibility(View.GONE);
                    imageDetailHolder.wideImageItemGroup.setVisibility(View.VISIBLE);
                    // A position p of 2 or more maps to slide p - 2, so position 2 shows the first
                    // path.
                    int item_index = position - 2;
                    if (item_index >= 0 &&
                            item_index < CourseBookHolder.getInstance().getVideoGood(groupIndex).
                                    itemImageNotes.size()) {

                        int group = CourseBookHolder.getInstance().getVideoGood(groupIndex).goodId;
                        String path =
                                CourseBookHolder.getInstance().getVideoGood(groupIndex).itemImageNotes
                                        .get(item_index);

                        // The shared cache turns the stored path into a loadable URL before
                        // Uri.parse reads it.
                        String url = CacheHolder.getCache().getCachedUrl(path);

                        ZoomableDraweeView draweeView = imageDetailHolder.itemImage;
                        draweeView.setVisibility(View.VISIBLE);
                        //Load the interesting image
                        Uri uri = Uri.parse(url);
                        PipelineDraweeControllerBuilder controllerBuilder =
                                Fresco.newDraweeControllerBuilder();
                        // A fresh controller on every bind replaces any earlier request on a
                        // recycled view, and tap-to-retry lets the user reload a slide whose load
                        // failed.
                        DraweeController controller =
                                controllerBuilder.setUri(uri)
                                        .setTapToRetryEnabled(true)
                                        .build();
                        draweeView.setController(controller);

                        // FIT_CENTER scales the whole slide into the fixed-ratio view without
                        // cropping.
                        GenericDraweeHierarchyBuilder builder =
                                new GenericDraweeHierarchyBuilder(getResources());
                        GenericDraweeHierarchy hierarchy = builder
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .build();
                        draweeView.setHierarchy(hierarchy);
                        if (darkBackground) {
                            draweeView.setBackgroundColor(getResources().getColor(R.color.wide_ppt_dark_background));
                        } else {
                            draweeView.setBackgroundColor(getResources().getColor(R.color.white));
                        }

                    } else {
                        AppUtils.logDebug("Error knowledge item idx " + item_index);
                    }
                    break;
            }
            return v;
        }
    }


    /**
     * Adapter holder of the detail list
     */
    public class ImageDetailHolder {
         /**
          * Views found once for each inflated row and kept in the row's tag, so recycled rows skip
          * findViewById.
          */
         public ViewGroup teacherItemGroup;
         public ViewGroup infoItemGroup;
         public ViewGroup wideImageItemGroup;
         public ZoomableDraweeView itemImage;
         public ImageView teacherAvatar;
         public TextView teacherName;
         public TextView pptFullscreenPreview;
    }

    /**
     * Redraws the active list on each AdapterRefreshEvent, and may show the hint as described in
     * refreshWithHint.
     */
    public void onEvent(AppEvents.AdapterRefreshEvent e) {
        refreshWithHint();
    }

}
