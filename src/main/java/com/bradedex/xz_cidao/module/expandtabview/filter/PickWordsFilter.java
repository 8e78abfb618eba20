/*
 * Builds a two-column word-filter picker for an expandable tab bar and turns the user's picks into
 * query settings. The lesson list is read from the practice session once, at construction. Each
 * getView call goes through buildView, which rebuilds the left groups and resets the selection. It
 * then installs two callbacks on the DoubleListView: choosing a left group supplies that group's
 * children to the right column, and choosing a right item writes the shared ExpandTabSettings and
 * WordQueryParams singletons before notifying the listener and callback. Picking a lesson swaps
 * the left list for one whose third group lists that lesson's stages, so the second pick lands in
 * the stage branch.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bradedex.xz_cidao.module.expandtabview.ExpandStateListener;
import com.bradedex.xz_cidao.module.expandtabview.ExpandTabGroup;
import com.bradedex.xz_cidao.module.expandtabview.ExpandTabSettings;
import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.CheckedListAdapter;
import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.FilterAdapter;
import com.bradedex.xz_cidao.module.expandtabview.filter.typeview.DoubleListView;
import com.bradedex.xz_cidao.module.expandtabview.filter.view.FilterCheckedTextView;
import pickwords.FilterGroup;
import pickwords.WordQueryParams;
import com.bradedex.xz_cidao.ui.PickListListener;
import analytics.PracticeHolder;
import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PickWordsFilter implements FilterAdapter {

    private final Context context;

    private CheckedListAdapter<FilterGroup> groupAdapter;
    private CheckedListAdapter<String> itemAdapter;
    private PickListListener callback;
    /**
     * Created on the first initLists call and reused afterwards, so every getView returns this
     * same view, refilled.
     */
    DoubleListView<FilterGroup, Integer, String> listView;

    private ExpandStateListener listener;
    /**
     * Tab texts backing getItem and getCount.
     */
    private String[] options;
    /**
     * Lessons loaded in the constructor; onRightItemSelected indexes them by the picked lesson's
     * position minus one.
     */
    private List<ExpandTabGroup> items = new ArrayList<>();

    //filter state
    public ExpandTabSettings state = ExpandTabSettings.getInstance();
    /**
     * When false, both list callbacks do nothing, so picks change neither state nor query params
     * and no notification is sent.
     */
    private boolean enabled = true;


    public PickWordsFilter(Context context, String[] viewTexts, PickListListener callback) {
        this.context = context;
        this.options = viewTexts;
        this.callback = callback;
        // Must be filled before any buildView call, because initLists reads it to list the lesson
        // titles under 按课选择.
        this.items = loadItems();
    }
    private List<ExpandTabGroup> loadItems() {
        List<ExpandTabGroup> items = new ArrayList<>();
        // Lessons are read once, at construction, from the scenes the session loaded.
        int lessonCount = PracticeHolder.session.getCount();
        // A session count of 0 leaves the 按课选择 group holding only its 选择多个 entry.
        for(int i=0; i < lessonCount;++i) {
            ExpandTabGroup tabGroup = new ExpandTabGroup();
            tabGroup.setTitle(PracticeHolder.session.getTitle(i));
            tabGroup.setIndexes(PracticeHolder.session.getLessons(i));
            items.add(tabGroup);
        }


        return items;
    }

    /**
     * The listener is dereferenced whenever isChanged is true, so setListener must be called
     * before a right-item pick reaches here. The callback is optional and is told only whether the
     * filter changed, with fixed placeholder arguments.
     */
    private void notifyFilterChanged(boolean isChanged) {
        if (isChanged) {
            listener.onStateChanged(state);
        }
        if (callback != null) {
            callback.onPickListChanged(0, "", "", isChanged);
        }
    }

    /**
     * Writes all five fields of the shared settings singleton at once, so each caller replaces the
     * previous selection completely rather than patching it.
     */
    private void setState(String leftText, String rightText, int subPosition, int leftPosition, int rightPosition) {
        state.setLeftText(leftText);
        state.setRightText(rightText);
        state.setSubPosition(subPosition);
        state.setLeftPosition(leftPosition);
        state.setRightPosition(rightPosition);
    }

    @Override
    public View getView(int position, FrameLayout parentContainer) {
        return buildView();
    }

    @Override
    public String getItem(int position) {
        return options[position];
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public int getChildCount(int position) {
        return 0;
    }

    public View buildView() {
        initLists();
        // A one-element array lets the anonymous provider replace the list reference it returns.
        final List<String>[] dataList = new List[]{new ArrayList<String>()};
        listView.setRightListProvider(new DoubleListView.RightListProvider<FilterGroup, Integer, String>() {
            @Override
            public List<String> provideRightList(FilterGroup leftItem, int position) {
                dataList[0] = leftItem.children;

                if (enabled) {
                    // Only switching to a different left group resets the selection; clicking the
                    // current group again keeps the right text and positions.
                    if (state.getSubPosition() != position) {
                        setState(leftItem.title, "", position, 0, 0);
                    }

                    // A group with no children is queried by its title alone with groupType 1;
                    // groups with children get groupType 0 once a right item is picked.
                    if (ListUtils.isEmpty(dataList[0])) {
                        WordQueryParams.getInstance().leftName = leftItem.title;
                        WordQueryParams.getInstance().rightName = "";
                        WordQueryParams.getInstance().groupType = 1;
                        WordQueryParams.getInstance().displayText = leftItem.title;
                    }
                }

                return dataList[0];
            }
        }).setRightItemSelectedListener(new DoubleListView.RightItemSelectedListener<FilterGroup, Integer, String>() {
            @Override
            public void onRightItemSelected(FilterGroup leftItem, int leftPosition, String rightItem) {
                if (enabled) {
                    //点击按课选择
                    if (leftItem.title.equals("按课选择") && !rightItem.equals("选择多个")) {

                        // A lesson title was picked under 按课选择, meaning anything but 选择多个. The
                        // left list is rebuilt with the third group replaced by that lesson's
                        // stages, so the next right pick goes to the stage branch below.
                        List<FilterGroup> dataList = new ArrayList<>();

                        FilterGroup filterGroup1 = new FilterGroup();
                        filterGroup1.title = "推荐复习";
                        List<String> items = new ArrayList<>();
                        items.add("推荐复习");
                        // Same eleven review entries as initLists: 推荐复习, then 已复习1轮 through 已复习9轮,
                        // then 已复习10轮以上.
                        for (int i = 1; i < 10; i++) {
                            items.add(String.format("已复习%s轮", i));
                        }
                        items.add("已复习10轮以上");
                        filterGroup1.children = items;
                        dataList.add(filterGroup1);

                        FilterGroup filterGroup2 = new FilterGroup();
                        filterGroup2.title = "单词历史";
                        List<String> items2 = new ArrayList<>();
                        items2.add("答错的单词");
                        items2.add("疑难单词");
                        items2.add("学过的单词");
                        items2.add("未学单词");
                        filterGroup2.children = items2;
                        dataList.add(filterGroup2);

                        FilterGroup filterGroup3 = new FilterGroup();
                        // Embeds the lesson name in the title. The stage branch recognises this
                        // group by the prefix "按课选择 - 第", which matches only when the lesson title
                        // begins with 第.
                        filterGroup3.title = "按课选择 - " + rightItem;

                        List<String> items3 = new ArrayList<>();
                        items3.add("全部选择");
                        // Undoes the offset set in initLists, where 选择多个 precedes the lesson
                        // titles: position 1 maps to lesson 0, position 3 to lesson 2.
                        int theLeftPosition = leftPosition - 1;
                        // Each stage index n becomes "第n关", after a leading 全部选择 entry.
                        for (int i = 0; i < PickWordsFilter.this.items.get(theLeftPosition).getIndexes().size(); i++) {
                            items3.add("第" + PickWordsFilter.this.items.get(theLeftPosition).getIndexes().get(i) + "关");
                        }
                        filterGroup3.children = items3;
                        dataList.add(filterGroup3);

                        FilterGroup filterGroup4 = new FilterGroup();
                        filterGroup4.title = "生词本收录";
                        List<String> items4 = new ArrayList<>();
                        items4.add("全部选择");

                        filterGroup4.children = items4;
                        dataList.add(filterGroup4);

                        FilterGroup filterGroup5 = new FilterGroup();
                        filterGroup5.title = "被删除单词";
                        List<String> items5 = new ArrayList<>();
                        items5.add("全部选择");

                        filterGroup5.children = items5;
                        dataList.add(filterGroup5);

                        // State's leftPosition now holds the lesson index. subPosition 2 is passed
                        // to setLeftList so the rebuilt third group shows as checked while its
                        // stages fill the right column. No query params are written and no
                        // notification is sent until a stage is picked.
                        setState("按课选择", rightItem, 2, theLeftPosition, 0);
                        listView.setLeftList(dataList, state.subPosition);
                        listView.setRightList(dataList.get(2).children, 0);
                    } else {
                        //二级列表选项
                        if (leftItem.title.trim().contains("按课选择 - 第")) {
                            // rightText still holds the lesson title stored at the lesson pick. It
                            // forms the display text: lesson L with 第12关 gives "L - 第12关".
                            String rightString = state.getRightText();
                            String leftString = rightString + " - " + rightItem;
                            // Strips every non-digit and parses the rest, so 第12关 gives 12. For
                            // 全部选择 the string left over is empty, the parse fails and stageNumber
                            // stays 0.
                            Pattern p = Pattern.compile("[^0-9]");
                            Matcher m = p.matcher(rightItem);
                            int stageNumber = 0;
                            try {
                                stageNumber = Integer.parseInt(m.replaceAll("").trim());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            Log.i("pickwords", "stageNumber = " + stageNumber);
                            // Keeps the lesson index from the earlier pick and stores the stage
                            // number as rightPosition.
                            setState("按课选择", rightString, 2, PickWordsFilter.this.state.getLeftPosition(), stageNumber);

                            WordQueryParams.getInstance().leftName = leftItem.title;
                            WordQueryParams.getInstance().rightName = rightItem;
                            WordQueryParams.getInstance().groupType = 0;
                            WordQueryParams.getInstance().displayText = leftString;

                            notifyFilterChanged(true);
                        } else {
                            // subPosition follows the order of the five left groups, 0 to 4. A
                            // title matching none of them, such as a "按课选择 - " group whose lesson
                            // doesn't begin with 第, leaves state unchanged, while the query params
                            // below are still written.
                            switch (leftItem.title.trim()) {
                                case "推荐复习":
                                    PickWordsFilter.this.setState("推荐复习", rightItem, 0, leftPosition, 0);
                                    break;
                                case "单词历史":
                                    PickWordsFilter.this.setState("单词历史", rightItem, 1, leftPosition, 0);
                                    break;
                                case "按课选择":
                                    PickWordsFilter.this.setState("按课选择", rightItem, 2, leftPosition, 0);
                                    break;
                                case "生词本收录":
                                    PickWordsFilter.this.setState("生词本收录", rightItem, 3, leftPosition, 0);
                                    break;
                                case "被删除单词":
                                    PickWordsFilter.this.setState("被删除单词", rightItem, 4, leftPosition, 0);
                                    break;
                                default:
                                    break;
                            }
                            // groupType 0 with both names; displayText joins them, e.g. "单词历史 -
                            // 疑难单词".
                            WordQueryParams.getInstance().leftName = leftItem.title;
                            WordQueryParams.getInstance().rightName = rightItem;
                            WordQueryParams.getInstance().groupType = 0;
                            WordQueryParams.getInstance().displayText = leftItem.title + " - " + rightItem;

                            notifyFilterChanged(true);
                        }
                    }
                }
            }
        });
        return listView;
    }

    public void initLists() {

        // Both adapters are created on the first call only and reused by later rebuilds.
        if (groupAdapter == null) {
            groupAdapter = new CheckedListAdapter<FilterGroup>(null, context) {

                @Override
                public String itemText(FilterGroup item) {
                    return item.title;
                }

                @Override
                protected void initCheckedView(FilterCheckedTextView r) {
                }
            };
        }
        if (itemAdapter == null) {
            itemAdapter = new CheckedListAdapter<String>(null, context) {

                @Override
                public String itemText(String item) {
                    return item;
                }

                @Override
                protected void initCheckedView(FilterCheckedTextView r) {
                   r.setBackgroundResource(android.R.color.white);
                }
            };
        }

        // Every rebuild resets the selection to the first group and its first item, matching the
        // checked positions passed to the list view below.
        setState("推荐复习", "", 0, 0, 0);

        List<FilterGroup> dataList = new ArrayList<>();

        FilterGroup filterGroup1 = new FilterGroup();
        filterGroup1.title = "推荐复习";
        List<String> items = new ArrayList<>();
        items.add("推荐复习");
        for (int i = 1; i < 10; i++) {
            items.add(String.format("已复习%s轮", i));
        }
        items.add("已复习10轮以上");
        filterGroup1.children = items;
        dataList.add(filterGroup1);

        FilterGroup filterGroup2 = new FilterGroup();
        filterGroup2.title = "单词历史";
        List<String> items2 = new ArrayList<>();
        items2.add("答错的单词");
        items2.add("疑难单词");
        items2.add("学过的单词");
        items2.add("未学单词");
        filterGroup2.children = items2;
        dataList.add(filterGroup2);

        FilterGroup filterGroup3 = new FilterGroup();
        filterGroup3.title = "按课选择";

        List<String> items3 = new ArrayList<>();
        items3.add("选择多个");
        // Lesson titles follow 选择多个, so lesson i sits at right position i + 1; onRightItemSelected
        // subtracts that one.
        for (int i = 0; i< this.items.size(); i++) {
            items3.add(this.items.get(i).getTitle());
        }

        filterGroup3.children = items3;
        dataList.add(filterGroup3);

        FilterGroup filterGroup4 = new FilterGroup();
        filterGroup4.title = "生词本收录";
        List<String> items4 = new ArrayList<>();
        items4.add("全部选择");

        filterGroup4.children = items4;
        dataList.add(filterGroup4);

        FilterGroup filterGroup5 = new FilterGroup();
        filterGroup5.title = "被删除单词";
        List<String> items5 = new ArrayList<>();
        items5.add("全部选择");

        filterGroup5.children = items5;
        dataList.add(filterGroup5);

        if (listView == null) {
            listView = new DoubleListView<FilterGroup, Integer, String>(context);
        }

        listView.prepare();
        listView.setLeftAdapter(groupAdapter);
        listView.setRightAdapter(itemAdapter);
        // Left group 0 is checked and its children are shown, consistent with the state reset
        // above.
        listView.setLeftList(dataList, 0);
        listView.setRightList(dataList.get(0).children, 0);

        // Query params start on 按课选择 with no item, while the settings state starts on 推荐复习; the
        // two are written independently.
        WordQueryParams.getInstance().leftName = "按课选择";
        WordQueryParams.getInstance().rightName = "";
        WordQueryParams.getInstance().groupType = 0;
        WordQueryParams.getInstance().displayText = "按课选择";
    }

    public void setEnabled(boolean b) {
        // Applies to later callbacks only; state and query params already written are kept.
        this.enabled = b;
    }


    public void setListener(ExpandStateListener listener) {
        // Required before any right-item pick, since notifyFilterChanged calls it unconditionally
        // on a change.
        this.listener = listener;
    }

}
