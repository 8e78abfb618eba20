/*
 * Feeds a RecyclerView with one header row followed by one card per day of the current quest in
 * QuestManager, newest day first; each card shows up to fifteen step rows with icons chosen from
 * each step's type code. buildDays turns the quest's steps into DayItem and StepItem values and
 * publishes them as the volatile days list. It runs either in the background through reload and
 * LoadItemsTask, which then calls notifyDataSetChanged, or on the calling thread through refresh.
 * onBindViewHolder reads that list at position minus one, and both the item count and the list
 * length come from the same review-mode or current-step count. Taps only post EventBus events,
 * carrying either the card and step row indexes with the quest id, or the card's adapter position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.QuestData;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.List;

public class MissionBacktrackAdapter extends RecyclerView.Adapter {
    /**
     * View type ids returned by getItemViewType and tested in onCreateViewHolder; position 0 is
     * always the header and every other position is a card.
     */
    public  final static int            TYPE_HEADER = 0x7;
    public  final static int            TYPE_CARD = 0x1;


    private Context context = null;
    private QuestManager course = null;
    private boolean reviewMode = false;
    /**
     * Replaced as a whole by buildDays, possibly from the LoadItemsTask background thread, and
     * read on the main thread in bindDay; volatile makes the new list reference visible to the
     * reader without locking.
     */
    private volatile ArrayList<DayItem> days = new ArrayList<>();
    private int themeRes;
    /**
     * Custom cards from CustomCardHelper, reassigned on every buildTaskList call.
     */
    private ArrayList<QuestData> fetchedTasks = new ArrayList<>();
    /**
     * Result of the last reload; it stays null until reload runs.
     */
    private ArrayList<QuestData> tasks = null;

    /**
     * The step-row click handler resets this to false, and it posts its event whether or not the
     * flag was set.
     */
    private boolean suppressClick = false;


    /**
     * Display model for one card, built by buildDays; title is the 1-based day number and steps
     * holds one entry per quest step, in the quest's order.
     */
    private class DayItem
    {
        String title;
        ArrayList<StepItem> steps;
        /**
         * View.VISIBLE when the day has no steps, View.GONE once any step is added; bindDay
         * applies it to both the submit button and the hint container.
         */
        int titleVisibility;
        String subtitle = "";


        // UI related options
        int state;
        int badgeVisibility;
        boolean selected;
        boolean isGray;
        int iconRes;
    }

    /**
     * Display model for one step row; bindStep copies its visibility, text, colour and icon onto
     * the row at the same index.
     */
    private class StepItem
    {
        boolean done;
        int visibility;
        String text = "";
        /**
         * Colour resource id, resolved through getColor when the row is bound.
         */
        int textColorRes = R.color.quest_text_color;
        int iconRes;
    }

    public MissionBacktrackAdapter(Context context, RecyclerView recyclerView, QuestManager course, int themeRes, boolean reviewMode) {
        super();

        this.context = context;
        this.themeRes = themeRes;
        this.course = course;
        this.reviewMode = reviewMode;
    }


    /**
     * Applies the same category test isLocked uses: true when the category of the current quest id
     * passes hasGoodId.
     */
    private boolean isMissionEnabled() {
        int catid = SyncManagerHolder.getInstance().categoryForId(course.getCurrentQuestId());
        return SyncManagerHolder.getInstance().hasGoodId(catid);
    }


    /**
     * Holds a card layout with fifteen fixed step rows; rows beyond the bound day's step count
     * stay hidden, so a card can show at most fifteen steps.
     */
    private class MissionCardViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Set to the adapter position on every bind.
         */
        int position;
        ViewGroup hintContainer;
        TextView submitButton;
        RelativeLayout arrowGroup;
        ViewGroup timeLimitGroup;
        TextView dayText;
        LinearLayout oneQuestGroup;


        CardView cardGroup;
        ViewGroup contentGroup;

        /**
         * Index i in each of these four lists refers to step row i+1 of the layout, which lets
         * bindStep reach a row, its title and its icon through a single index.
         */
        ArrayList<ViewGroup> stepItems;
        ArrayList<TextView> stepTitles;
        ArrayList<ImageView> stepIcons;
        ArrayList<ImageView> stepRightIcons;

        View topSpace, bottomSpace;


        public MissionCardViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);
        }


        /**
         * Looks up each child view once per holder and wires the listeners; the step rows start
         * GONE, so a freshly inflated card shows no steps until bindDay sets their visibility.
         */
        private void bindViews(View view)
        {
            hintContainer = view.findViewById(R.id.hintContainer);
            hintContainer.setOnClickListener(stepClickListener);

            submitButton = view.findViewById(R.id.submitButton);
            arrowGroup = view.findViewById(R.id.rightArrowViewGroup);
            timeLimitGroup = view.findViewById(R.id.timeLimitGroup2);
            dayText = view.findViewById(R.id.mission_day);
            oneQuestGroup = view.findViewById(R.id.oneQuestGroup);

            contentGroup = view.findViewById(R.id.dailyMissionContentGroup);
            cardGroup = (CardView) view.findViewById(R.id.dailyMissionCardGroup);
            // Removing the layout transition makes the step rows' visibility changes apply at once
            // instead of animating when a recycled holder is rebound to another day.
            contentGroup.setLayoutTransition(null);


            stepItems = new ArrayList<>();

            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem1));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem2));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem3));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem4));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem5));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem6));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem7));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem8));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem9));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem10));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem11));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem12));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem13));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem14));
            stepItems.add((ViewGroup)view.findViewById(R.id.stepItem15));

            // All rows share one listener; the tapped row is identified by the tag
            // onBindViewHolder sets, not by the view itself.
            for (int i = 0; i < stepItems.size(); i++) {
                stepItems.get(i).setVisibility(View.GONE);
                stepItems.get(i).setOnClickListener(hintClickListener);
            }

            stepTitles = new ArrayList<>();

            stepTitles.add((TextView)(view.findViewById(R.id.stepItem1_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem2_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem3_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem4_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem5_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem6_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem7_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem8_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem9_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem10_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem11_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem12_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem13_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem14_title)));
            stepTitles.add((TextView)(view.findViewById(R.id.stepItem15_title)));


            stepIcons = new ArrayList<>();

            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem1_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem2_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem3_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem4_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem5_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem6_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem7_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem8_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem9_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem10_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem11_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem12_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem13_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem14_icon)));
            stepIcons.add((ImageView)(view.findViewById(R.id.stepItem15_icon)));

            topSpace = (View)(view.findViewById(R.id.topSpace_View));
            bottomSpace= (View)(view.findViewById(R.id.bottomSpace_View));

            stepRightIcons = new ArrayList<>();

            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_1_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_2_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_3_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_4_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_5_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_6_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_7_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_8_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_9_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_10_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_11_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_12_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_13_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_14_icon)));
            stepRightIcons.add((ImageView)(view.findViewById(R.id.stepItem_right_15_icon)));

        }


        /**
         * Handles a tap on a step row, whose tag is "<card index in days>-<row index>". For
         * example, the third row of the card at adapter position 2 carries "1-2" and posts
         * StepResultEvent(1, 2, questId). Because days runs from the highest day down, index 1
         * holds day count-2, titled count-1.
         */
        private View.OnClickListener hintClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (suppressClick) {
                    suppressClick = false;
                }

                // tag is "<day index>-<step index>"
                String key = (String) view.getTag();
                String[] arr = key.split("-");
                // A tag without exactly one dash is ignored; a part that is not a number makes
                // Integer.valueOf throw a NumberFormatException.
                if (arr.length != 2) {
                    return;
                }

                int dayIdx = Integer.valueOf(arr[0]);
                int stepIdx = Integer.valueOf(arr[1]);

                EventBus.getDefault().post(
                        new AppEvents.StepResultEvent(dayIdx, stepIdx, course.getCurrentQuestId()));
            }
        };

        /**
         * Attached to hintContainer. A tap there posts HintClickEvent with the holder's current
         * adapter position, which counts the header, so the first card reports 1. The value can be
         * RecyclerView.NO_POSITION if the item is no longer bound.
         */
        private View.OnClickListener stepClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                int pos = getAdapterPosition();
                EventBus.getDefault().post(new AppEvents.HintClickEvent(pos));
            }
        };

    }



    /**
     * Header row. Its text and listeners are set once in bindViews when the holder is created, and
     * onBindViewHolder does nothing for position 0, so the shown count is not updated on rebind.
     */
    private class
            MissionTopViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout backgroundView;
        RelativeLayout   topButton;
        TextView  countText;
        ImageView topIcon1, topIcon2;
        TextView titleText;



        public MissionTopViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);
        }


        private void bindViews(View view)
        {
            backgroundView = view.findViewById(R.id.missback_round_background);
            topButton = view.findViewById(R.id.missback_top_button);
            countText = view.findViewById(R.id.mission_top_text);

            topIcon1 = (ImageView)view.findViewById(R.id.stepItem_top_1_icon);
            topIcon2 = (ImageView)view.findViewById(R.id.stepItem_top_2_icon);

            titleText = view.findViewById(R.id.stepItem_top_text_title);

            // Step progress is read once, at holder creation.
            countText.setText("" + course.getStepProgress());



            topButton.setOnClickListener(topClickListener);

            // themeRes must be a drawable resource id; it is the value passed to the constructor.
            backgroundView.setBackground(context.getResources().getDrawable(themeRes));


            // In review mode the header hides the icons and the count, stops responding to taps,
            // and shows a prompt to tap the content below to start practising.
            if (reviewMode) {
                topIcon1.setVisibility(View.GONE);
                topIcon2.setVisibility(View.GONE);
                countText.setVisibility(View.GONE);
                topButton.setOnClickListener(null);
                titleText.setText("点击以下内容，开始练习");
            }
        }


        /**
         * Shows a long toast whose message inserts getStepProgress through %d as the coin amount.
         */
        private View.OnClickListener topClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                String msg = String.format("任务终点可以领取到：\n奖池中%d金币以及一枚勋章。", course.getStepProgress());
                AppUtils.showLongToast(msg);
            }
        };


    }



    /**
     * Runs buildDays off the main thread, then notifies the adapter from onPostExecute on the main
     * thread; doInBackground returns null.
     */
    private class LoadItemsTask extends AsyncTask<String, Object, Long> {
        @Override
        protected Long doInBackground(String... params)
        {
            Log.i("iSpring", "DownloadTask -> doInBackground, Thread name: " + Thread.currentThread().getName());
            buildDays();
            return null;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            super.onPostExecute(result);
            // A full refresh, because any card may have changed; onPostExecute runs on the main
            // thread, as adapter notifications require.
            notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute()
        {
            Log.i("iSpring", "DownloadTask -> onPreExecute, Thread name: " + Thread.currentThread().getName());
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            Log.i("iSpring", "DownloadTask -> onProgressUpdate, Thread name: " + Thread.currentThread().getName());
            super.onProgressUpdate(values);
        }
    }




    /**
     * Returns false for the type codes 0, 1, 2, 3, 8, 9, 17, 21, 23, 26 and 28 and true for every
     * other code, negatives included; canPractice treats false as not practicable.
     */
    private static boolean isSupportedType(int type)
    {
        if (type == 0) {
            return false;
        }
        if (type == 1) {
            return false;
        }
        if (type == 2) {
            return false;
        }
        if (type == 3) {
            return false;
        }
        if (type == 8) {
            return false;
        }
        if (type == 9) {
            return false;
        }
        if (type == 17) {
            return false;
        }
        if (type == 21) {
            return false;
        }
        if (type == 23) {
            return false;
        }
        if (type == 26) {
            return false;
        }
        if (type == 28) {
            return false;
        }

        return true;
    }

    /**
     * Word quests, quest ids from 40000 to 49999 and quests whose category passes hasGoodId are
     * never locked. Otherwise a day is open only when index > currentStep - 4. With currentStep
     * 10, indexes 7, 8 and 9 are open and 6 and below are locked; with currentStep 3 or less every
     * non-negative index is open.
     */
    public boolean isLocked(int index) {
        if (QuestManager.isWordQuest(course.getCurrentQuestId())) {
            return false;
        }

        if (course.getCurrentQuestId() >= 40000 && course.getCurrentQuestId() < 50000) {
            return false;
        }
        // 当前任务类别已开启，全部解锁
        ClassQuestManager pPlatform = SyncManagerHolder.getInstance();
        int catid = pPlatform.categoryForId(course.getCurrentQuestId());
        if (pPlatform.hasGoodId(catid)) {
            return false;
        }

        return !(index > course.getCurrentStep() - 4);
    }


    /**
     * A step is practicable only if its type passes isSupportedType and its day is not locked. The
     * type comes from the two-argument getMainTypeCode, separately from the type buildDays
     * computes, so the share and tap overrides there do not change this result.
     */
    public boolean canPractice(int index, int gindex)
    {
        int type = course.getMainTypeCode(index, gindex);
        if(!isSupportedType(type))
        {
            return false;
        }
        if(isLocked(index)){
            return false;
        }
        return true;
    }


    /**
     * idx must be below fifteen, the number of rows in the holder, which the loop bound in bindDay
     * ensures.
     */
    private void bindStep(int idx, StepItem stepItem, MissionCardViewHolder holder)
    {
        ImageView sicon = holder.stepIcons.get(idx);
        TextView stitle = holder.stepTitles.get(idx);

        ViewGroup stepItem2 = holder.stepItems.get(idx);
        stepItem2.setVisibility(stepItem.visibility);


        stitle.setText(stepItem.text);
        stitle.setTextColor(context.getResources().getColor(stepItem.textColorRes));
        sicon.setImageResource(stepItem.iconRes);
    }

    /**
     * dayIdx is the adapter position minus one.
     */
    private void bindDay(int dayIdx, MissionCardViewHolder holder)
    {
        // The volatile field is read once, so the size check and the get use the same list even if
        // buildDays swaps it in between.
        ArrayList<DayItem> current = days;
        // Before the first build, or when the count grew after the last build, the card keeps
        // whatever the holder showed before; a fresh holder shows no steps.
        if (dayIdx >= current.size()) {
            return;
        }

        DayItem day = current.get(dayIdx);
        holder.dayText.setText(day.title);
        holder.submitButton.setVisibility(day.titleVisibility);
        holder.hintContainer.setVisibility(day.titleVisibility);


        // Steps past index 14 have no row and are not shown.
        for (int i = 0; i < holder.stepTitles.size(); i++) {
            if (i < day.steps.size()) {
                bindStep(i, day.steps.get(i), holder);
            }
        }

        // Hides rows from the last slot down to the first unused one; with 4 steps, rows 14
        // through 4 go GONE, and with no steps every row is hidden.
        for (int i = holder.stepItems.size() - 1; i > day.steps.size() - 1; i--) {
            holder.stepItems.get(i).setVisibility(View.GONE);
        }

        holder.contentGroup.invalidate();
        holder.cardGroup.invalidate();
        holder.oneQuestGroup.setVisibility(View.VISIBLE);
    }


    /**
     * Set as a side effect of buildTaskList and read by callers afterwards.
     */
    public boolean hasCompleteTask = false;
    public boolean showOneTaskHint = false;


    /**
     * Starts with the custom cards. It adds a type 17 card when the session has a completed task
     * and the normalized note-book name matches the literal, or a type 11 card when it has one and
     * the name differs. A type 13 card follows when the scene was not checked today. A placeholder
     * whose count equals TYPE_HEADER goes to index 0 only if the list is non-empty, so an empty
     * result stays empty.
     */
    public ArrayList<QuestData> buildTaskList()
    {
        PracticeHolder.getNoteBook();

        ArrayList<QuestData> taskList = new ArrayList<>();

        fetchedTasks = CustomCardHelper.loadCustomCards();
        taskList.addAll(fetchedTasks);

        hasCompleteTask = PracticeHolder.session.hasCompletedTask();
        showOneTaskHint = !SyncManagerHolder.getInstance().isSceneCheckedToday();
        if (DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音") && hasCompleteTask) {

            QuestData cd = CustomCardHelper.buildCardForType(17);
            taskList.add(cd);

        } else if (hasCompleteTask) {

            QuestData cd = CustomCardHelper.buildCardForType(11);
            taskList.add(cd);

        }

        if (showOneTaskHint) {
            QuestData cd = CustomCardHelper.buildCardForType(13);
            taskList.add(cd);
        }


        // leading placeholder entry for the header row
        if (taskList.size() > 0) {
            QuestData cdata = new QuestData();
            cdata.count = TYPE_HEADER;

            taskList.add(0, cdata);
        }

        return taskList;
    }


    /**
     * Rebuilds the task list on the calling thread, then rebuilds days in the background; cards
     * are redrawn only when that task finishes.
     */
    public void reload()
    {
        tasks = buildTaskList();

        new LoadItemsTask().execute();
    }


    /**
     * Rebuilds days on the calling thread, then rebinds only the position given. highlight is an
     * adapter position, so it shows days[highlight-1]; other cards keep their old binding until
     * something else rebinds them.
     */
    public void refresh(int highlight)
    {
        buildDays();
        notifyItemChanged(highlight);
    }


    /**
     * Builds one DayItem per day, from the highest day index down to 0, so days[0] is the newest
     * day. The count uses the same expression as getItemCount: the daily list size in review mode,
     * else the current step.
     */
    public void buildDays() {
        ArrayList<DayItem> built = new ArrayList<>();
        int count = reviewMode ? course.getDailyListSize() : course.getCurrentStep();

        for (int i = count - 1; i >= 0 ; i--) {
            DayItem day = new DayItem();
            // 1-based title: day index 0 shows "1".
            day.title = String.format("%d", i + 1);

            day.steps = new ArrayList<>();
            // The remote flag from the quest id is passed along to select the steps; a null list
            // yields a day with no steps and a visible title.
            List<QuestManager.StepItem> gsList = course.getStepsList(i, QuestManager.isRemoteQuest(course.getCurrentQuestId()));

            day.titleVisibility = View.VISIBLE;

            if (gsList != null) {
                for (int j = 0; j < gsList.size(); j++) {
                    day.titleVisibility = View.GONE;

                    StepItem step = new StepItem();
                    int type = course.getMainTypeCode(i, j, QuestManager.isRemoteQuest(course.getCurrentQuestId()));
                    // Type 7 steps stay in the list but are hidden, so they still take one of the
                    // fifteen row slots.
                    if(type == 7){
                        step.visibility = View.GONE;
                    }
                    else{
                        step.visibility = View.VISIBLE;
                    }

                    // A name with exactly one '#' shows only the part before it, so "Listen#3"
                    // shows "Listen"; a name with none or with several, like "a#b#c", keeps its
                    // full text.
                    String[] parts = gsList.get(j).stepName.split("#");
                    if(parts.length == 2){
                        step.text = parts[0];
                    }
                    else{
                        step.text = gsList.get(j).stepName;
                    }

                    // share and tap steps are hidden and their type is forced to 2 or 1, which
                    // sends them to the default info icon in the switch below.
                    if(gsList.get(j).mainType.equals("share"))
                    {
                        step.visibility = View.GONE;
                        type = 2;
                    }
                    if(gsList.get(j).mainType.equals("tap"))
                    {
                        step.visibility = View.GONE;
                        type = 1;
                    }

                    // Steps that cannot be practised, because the day is locked or the type is
                    // unsupported, get the done icon whatever their type.
                    if(!canPractice(i, j)){
                        step.iconRes = R.drawable.ic_done_green_24dp;
                    }else{
                        switch(type){
                            case 3:
                            case 5:
                            case 8:
                            case 9:
                            case 17:
                            case 23:
                            case 27:
                            case 29:
                            case 30:
                            case 31:
                            case 33:
                                step.iconRes = R.drawable.mission_card_icon_win;
                                break;

                            case 4:
                            case 10:
                            case 12:
                            case 15:
                            case 16:
                            case 18:
                            case 32:
                                step.iconRes = R.drawable.mission_card_icon_video;
                                break;

                            case 6:
                            case 21:
                                step.iconRes = R.drawable.mission_card_icon_challenge;
                                break;
                            case 11:
                                step.iconRes = R.drawable.mission_card_icon_info;
                                break;
                            case 13:
                                step.iconRes = R.drawable.mission_card_icon_handwrite;
                                break;
                            case 14:
                                step.iconRes = R.drawable.mission_card_icon_listen;
                                break;
                            case 19:
                                step.iconRes = R.drawable.mission_card_icon_voice;
                                break;
                            case 20:
                            case 24:
                                step.iconRes = R.drawable.mission_card_icon_voice;
                                break;
                            case 25:
                            case 26:
                                step.iconRes = R.drawable.mission_card_icon_practice;
                                break;
                            case 34:
                                step.iconRes = R.drawable.mission_card_icon_translate_challenge;
                                break;

                            default:
                                step.iconRes = R.drawable.mission_card_icon_info;
                                break;
                        }
                    }

                    step.done = false;

                    day.steps.add(step);


                    // These day-level fields get the same values on every step, so only days with
                    // at least one step receive them; a day with no steps keeps the empty
                    // subtitle.
                    day.subtitle = String.valueOf(course.getStepProgress());
                    day.state = 0;
                    day.badgeVisibility = View.GONE;
                    day.selected = false;
                }
            }

            if (day.isGray) {
                day.iconRes = toGrayBookIcon(day.iconRes);
            }
            built.add(day);
        }
        // The finished list is published in one assignment, so readers never see a partly built
        // list.
        days = built;
    }


    /**
     * Maps a book icon to its gray variant; an unknown id falls back to the gray fifty icon.
     */
    private int toGrayBookIcon(int bookIcon)
    {
        switch (bookIcon) {
            case R.drawable.ic_task_center_fifty:
                return R.drawable.ic_task_center_fifty_gray;
            case R.drawable.ic_task_center_handwriting:
                return R.drawable.ic_task_center_handwriting_gray;
            case R.drawable.ic_task_center_primary_talk_a:
                return R.drawable.ic_task_center_primary_talk_a_gray;
            case R.drawable.ic_task_center_primary_talk_b:
                return R.drawable.ic_task_center_primary_talk_b_gray;
            case R.drawable.ic_task_center_primary_talk_c:
                return R.drawable.ic_task_center_primary_talk_c_gray;
            case R.drawable.ic_task_center_pronunciation:
                return R.drawable.ic_task_center_pronunciation_gray;
            case R.drawable.ic_task_center_word_a:
                return R.drawable.ic_task_center_word_a_gray;
            case R.drawable.ic_task_center_word_b:
                return R.drawable.ic_task_center_word_b_gray;
            case R.drawable.ic_task_center_word_c:
                return R.drawable.ic_task_center_word_c_gray;
            default:
                return R.drawable.ic_task_center_fifty_gray;
        }
    }


    /**
     * Maps a card icon to its gray variant; an unknown id falls back to the gray practice icon.
     */
    private int toGrayCardIcon(int cicon)
    {
        switch (cicon) {
            case R.drawable.mission_card_icon_practice:
                return R.drawable.mission_card_icon_practice_gray;
            case R.drawable.mission_card_icon_listen:
                return R.drawable.mission_card_icon_listen_gray;
            case R.drawable.mission_card_icon_voice:
                return R.drawable.mission_card_icon_voice_gray;
            case R.drawable.mission_card_icon_handwrite:
                return R.drawable.mission_card_icon_handwrite_gray;
            case R.drawable.mission_card_icon_signin:
                return R.drawable.mission_card_icon_signin_gray;
            case R.drawable.mission_card_icon_sub:
                return R.drawable.mission_card_icon_sub_gray;
            case R.drawable.mission_card_icon_share:
                return R.drawable.mission_card_icon_share_gray;
            case R.drawable.mission_card_icon_info:
                return R.drawable.mission_card_icon_info_gray;
            case R.drawable.mission_card_icon_learn:
                return R.drawable.mission_card_icon_learn_gray;
            case R.drawable.mission_card_icon_challenge:
                return R.drawable.mission_card_icon_challenge_gray;
            case R.drawable.mission_card_icon_win:
                return R.drawable.mission_card_icon_win_gray;
            case R.drawable.mission_card_icon_video:
                return R.drawable.mission_card_icon_video_gray;
            case R.drawable.mission_card_icon_translate_challenge:
                return R.drawable.mission_card_icon_translate_challenge_gray;

            default:
                return R.drawable.mission_card_icon_practice_gray;
        }
    }


    /**
     * One header plus one card per day; because the count matches buildDays, positions 1..count
     * line up with days indexes 0..count-1 once the list is built.
     */
    @Override
    public int getItemCount() {
        int count = reviewMode ? course.getDailyListSize() : course.getCurrentStep();

        return count + 1;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_CARD;
    }




    /**
     * Inflates the layout for the view type; only the two types from getItemViewType are handled.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_CARD) {
            View view = LayoutInflater.from(context).inflate(R.layout.mission_backtrack_list_item_mission_card, parent, false);

            holder = new MissionCardViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.mission_backtrack_list_item_top, parent, false);

            holder = new MissionTopViewHolder(view);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        if (position == 0) {
            MissionTopViewHolder vholder = (MissionTopViewHolder)holder;

        } else {
            MissionCardViewHolder vholder = (MissionCardViewHolder)holder;
            vholder.position = position;

            for (int idx = 0; idx < vholder.stepItems.size(); ++idx) {
                ViewGroup item = vholder.stepItems.get(idx);

                // Tags carry the card's days index (position - 1) and the row index for
                // hintClickListener to parse; all fifteen rows are tagged, hidden ones included.
                String tag = String.format("%d-%d", position - 1, idx);
                item.setTag(tag);
            }

            bindDay(position - 1, vholder);

            // Only the first card, right under the header, shows the top spacer; the other cards
            // must hide it explicitly because holders are recycled.
            if (position == 1) {
                vholder.topSpace.setVisibility(View.VISIBLE);
            } else {
                vholder.topSpace.setVisibility(View.GONE);
            }

        }
    }

}
