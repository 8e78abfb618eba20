/*
 * Feeds a RecyclerView one flat list: an optional contact row, then one row per class group, then
 * one row per study plan. Each group or plan row hosts a nested list of enrollment batches or
 * lessons. Whether the contact row exists is recomputed on every call from the verify code and
 * SyncManagerHolder's private-class flag, so item count, view type and position mapping all shift
 * together when it changes. Button labels and enabled states come from purchase and quest lookups
 * on SyncManagerHolder. Each tap is forwarded to an AdapterListener the host supplies; the host
 * sets the WeChat id and verify code, then calls refreshHeader or refreshItems to redraw.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.module.BatchApplyInfo;
import com.bradedex.xz_cidao.module.StudyPlan;

import java.util.List;

import analytics.SyncManagerHolder;

public class AdapterClassService extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; they only need
     * to be distinct from each other.
     */
    private static final int TYPE_CONTACT = 1;
    private static final int TYPE_CLASS_PLAN = 2;
    private static final int TYPE_LESSON_PLAN = 3;

    private Context context;
    /**
     * Shown in the contact row and handed to onCopyText when its copy button is tapped; read at
     * bind or click time, so the latest setter value wins.
     */
    private String wechatId;
    /**
     * Besides being displayed and copied, an empty or null value hides the contact row entirely
     * through shouldShowHeader.
     */
    private String verifyCode;
    /**
     * Set through setListener; the view holder click handlers check it for null before forwarding
     * a tap.
     */
    private AdapterListener listener;
    /**
     * Rows for these follow the contact row in list order; a null list is treated as empty by
     * counting and view typing.
     */
    private List<ClassGroup> classGroups;
    /**
     * Rows for these come after every class group row; stays null with the two-argument
     * constructor.
     */
    private List<StudyPlan> lessonPlans;

    /**
     * With this constructor lessonPlans stays null, so the list holds only the contact row and
     * class group rows.
     */
    public AdapterClassService(Context context, List<ClassGroup> classGroups) {
        this.context = context;
        this.classGroups = classGroups;
    }

    public AdapterClassService(Context context, List<ClassGroup> classGroups, List<StudyPlan> lessonPlans) {
        this.context = context;
        this.classGroups = classGroups;
        this.lessonPlans = lessonPlans;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if(viewType == TYPE_CONTACT){
            holder = new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_class_service_contact, parent, false));

        }else if(viewType == TYPE_CLASS_PLAN) {
            holder = new ClassGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_class_service_class_plan_group, parent, false));

        }else if(viewType == TYPE_LESSON_PLAN){
            holder = new LessonGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_class_service_lesson_plan_group, parent, false));
        }
        return holder;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    /**
     * Requires both a non-empty verify code and that SyncManagerHolder reports the user as a
     * private-class student. Because it is evaluated live, changing either one without notifying
     * the adapter shifts every later position by one.
     */
    public boolean shouldShowHeader(){
        return TextUtils.isEmpty(verifyCode)
                || !SyncManagerHolder.getInstance().isPrivateClassStudent()
                ? false : true;
    }

    /**
     * Does nothing while there are no class groups. Otherwise rebinds classGroups.size() rows
     * starting at the first class group row, which is 1 with the header and 0 without; e.g. header
     * shown and 3 groups rebinds positions 1 to 3.
     */
    public void refreshHeader(){
        if(classGroups == null || classGroups.isEmpty()){
            return;
        }
        notifyItemRangeChanged(shouldShowHeader() ? 1 : 0, classGroups.size());
    }


    /**
     * Full rebind; needed when the header appears or disappears or when list sizes change, since
     * those move every position.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    @Override
    public int getItemCount() {
        int count = (shouldShowHeader() ? 1 : 0);
        if (classGroups != null ){
            count = count + classGroups.size();
        }
        if(lessonPlans != null){
            count = count + lessonPlans.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with the header shown and 2 class groups: position 0 is the contact row, 1 and 2
        // are class groups, and 3 onward are lesson plans. A null group list counts as empty.
        int groupCount = classGroups != null ? classGroups.size() : 0;
        if(shouldShowHeader()){
            if(position == 0){
                return TYPE_CONTACT;
            }else if(position < (groupCount + 1)){
                return TYPE_CLASS_PLAN;
            }else {
                return TYPE_LESSON_PLAN;
            }
        }else {
            // Without the header, class groups start at position 0 and lesson plans at groupCount.
            if(position < groupCount){
                return TYPE_CLASS_PLAN;
            }else {
                return TYPE_LESSON_PLAN;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof  ContactViewHolder){
            ContactViewHolder contactViewHolder = (ContactViewHolder)holder;
            contactViewHolder.wechatView.setText(String.format("老师微信：%s", wechatId));
            contactViewHolder.verifyView.setText(String.format("验证码：%s", verifyCode));

        }else if(holder instanceof ClassGroupViewHolder){
            ClassGroupViewHolder groupViewHolder = (ClassGroupViewHolder)holder;
            // Index into classGroups. Only the first group shows the section title, so all group
            // rows read as one titled section.
            int groupPosition = toGroupPosition(position);
            if(groupPosition == 0){
                groupViewHolder.titleView.setVisibility(View.VISIBLE);
                groupViewHolder.titleView.setText("近期招生安排");
            }else {
                groupViewHolder.titleView.setVisibility(View.GONE);
            }

            ClassGroup classGroup = classGroups.get(groupPosition);
            List<BatchApplyInfo> classPlans = classGroup.plans;

            groupViewHolder.groupTitleView.setText(classGroup.title);

            // The message text depends on the first batch's purchase state, computed by
            // buildGroupHint.
            groupViewHolder.groupMessageView.setText(buildGroupHint(classGroup));


            // With batches, a new ClassPlanAdapter is attached on each bind; with none, the nested
            // list is hidden and the group's emptyHint text is shown instead.
            if(classPlans != null && classPlans.size() > 0){
                groupViewHolder.planRecyclerView.setVisibility(View.VISIBLE);
                groupViewHolder.emptyHintGroup.setVisibility(View.GONE);

                ClassPlanAdapter planAdapter = new ClassPlanAdapter(classPlans);
                groupViewHolder.planRecyclerView.setAdapter(planAdapter);

            }else {
                groupViewHolder.planRecyclerView.setVisibility(View.GONE);
                groupViewHolder.emptyHintGroup.setVisibility(View.VISIBLE);
                groupViewHolder.emptyHintView.setText(classGroup.emptyHint);
            }

        }else if(holder instanceof LessonGroupViewHolder){
            LessonGroupViewHolder groupViewHolder = (LessonGroupViewHolder)holder;

            // Removes the header offset, then the group count; e.g. header shown, 2 groups,
            // position 3 maps to lesson plan 0.
            final int lessonPlanPosition;
            if(this.classGroups != null){
                lessonPlanPosition = toGroupPosition(position) - classGroups.size();
            }else {
                lessonPlanPosition = toGroupPosition(position);
            }

            final StudyPlan studyPlan = lessonPlans.get(lessonPlanPosition);

            // Only the first plan row shows the section title; which title depends on whether the
            // first plan's total good is already owned.
            if(lessonPlanPosition == 0){
                if(SyncManagerHolder.getInstance().hasGoodId(studyPlan.totalGoodId)){
                    groupViewHolder.titleView.setText("培养计划");
                }else {
                    groupViewHolder.titleView.setText("学习路线");
                }
                groupViewHolder.titleView.setVisibility(View.VISIBLE);
            }else {
                groupViewHolder.titleView.setVisibility(View.GONE);
            }

            List<StudyPlan.PlanDetail> lessonPlans = studyPlan.planDetails;

            groupViewHolder.groupTitleView.setText(studyPlan.name);
            // Cleared first because holders are recycled and a previous plan's purchase or contact
            // handlers would otherwise stay attached.
            groupViewHolder.groupTitleView.setOnClickListener(null);
            groupViewHolder.groupMessageView.setOnClickListener(null);


            // Becomes true as soon as any lesson's good is not owned; the loop does not stop
            // early, but the result is the same.
            boolean hasNonCompletedLesson = false;

            for(StudyPlan.PlanDetail lessonPlan: studyPlan.planDetails){
                if(!SyncManagerHolder.getInstance().hasGoodId(lessonPlan.goodId)){
                    hasNonCompletedLesson = true;
                }
            }


            // Offer the purchase only when some lesson is still unbought and the plan has a total good
            if(hasNonCompletedLesson && studyPlan.totalGoodId != 0){
                // Both the title and the message open the purchase of the whole plan, reporting
                // this plan's index in lessonPlans and its totalGoodId.
                groupViewHolder.groupTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBuyLessonPlan(lessonPlanPosition, studyPlan.totalGoodId);
                    }
                });
                groupViewHolder.groupMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBuyLessonPlan(lessonPlanPosition, studyPlan.totalGoodId);
                    }
                });


                // The message is the description plus a paid-content note, followed by a link
                // phrase; only the link phrase is colored.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                String hint = studyPlan.description + "付费学习内容，";


                String linkText = "点击购买";

                // If any single lesson is already owned, both click handlers are replaced with
                // contact-service ones and the link phrase changes, so a partly bought plan leads
                // to customer service instead of the full purchase; one owned lesson is enough,
                // hence the break.
                for (StudyPlan.PlanDetail dayPlan : studyPlan.planDetails) {
                    if (SyncManagerHolder.getInstance().hasGoodId(dayPlan.goodId)) {
                        groupViewHolder.groupTitleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onContactService();
                            }
                        });
                        groupViewHolder.groupMessageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onContactService();
                            }
                        });

                        linkText = "个性化购课，点击联系客服。";
                        break;
                    }
                }

                String sentence = hint + linkText;
                builder.append(sentence);
                // Span runs from hint.length() to the end of the sentence, so only linkText is
                // orange; e.g. a 10-character hint and a 4-character link colors characters 10 to
                // 13.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5722")), hint.length(), sentence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                groupViewHolder.groupMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                groupViewHolder.groupMessageView.setText(builder);


            }else {
                // No purchase offered: the plain description is shown and both views keep the null
                // listeners set above.
                groupViewHolder.groupMessageView.setText(studyPlan.description);
            }


            // The nested list receives totalGoodId as purchaseState, which LessonPlanAdapter uses
            // to decide whether a single lesson may be bought on its own.
            if(lessonPlans != null && lessonPlans.size() > 0){
                groupViewHolder.lessonRecyclerView.setVisibility(View.VISIBLE);
                LessonPlanAdapter lessonPlanAdapter = new LessonPlanAdapter(studyPlan.planDetails, studyPlan.totalGoodId);
                groupViewHolder.lessonRecyclerView.setAdapter(lessonPlanAdapter);

            }else {
                groupViewHolder.lessonRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the group's intro text from the first batch only. With no batches, or a paid first
     * batch whose good is owned, it returns the standard schedule note. With a paid, unowned first
     * batch it returns HTML with an underlined orange purchase prompt. With a free first batch,
     * only type "C" groups for users who are not private-class students get the free-participation
     * note.
     */
    private CharSequence buildGroupHint(ClassGroup classGroup){
        if(classGroup == null || classGroup.plans == null || classGroup.plans.size() <= 0){
            return "私房课服务定期招生，节假日顺延，以下为最近阶段的招生安排";
        }

        // A goodId above zero marks the first batch as paid; zero or less counts as free.
        if(classGroup.plans.get(0).goodId > 0){
            boolean purchased = SyncManagerHolder.getInstance().hasGoodId(classGroup.plans.get(0).goodId);
            if(purchased){
                return  "私房课服务定期招生，节假日顺延，以下为最近阶段的招生安排";
            }else {
                String msg = "本阶段的私房课服务，需要您付费才能参与学习。<u><font color='#ff5722'>立即购买《培养计划》</font></u>，即可参与私房课。";
                return Html.fromHtml(msg);
            }
        }else {

            if("C".equals(classGroup.type) && !SyncManagerHolder.getInstance().isPrivateClassStudent()) {
                return "五十音私房课是《培养计划》的服务之一，学习内容系统完整，能够体验大部分的付费服务。五十音阶段，全程免费，欢迎参与。";
            }else {
                return  "私房课服务定期招生，节假日顺延，以下为最近阶段的招生安排";
            }
        }
    }

    /**
     * Strips only the header offset; the result indexes classGroups directly, and lesson rows
     * subtract classGroups.size() on top. With the header shown, position 0 would map to -1.
     */
    private int toGroupPosition(int position){
        if(shouldShowHeader()){
            return (position - 1);
        }else {
            return position;
        }
    }


    /**
     * Both copy buttons share this holder as their listener and are told apart by view id; the
     * copied values are read from the adapter fields at click time.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView wechatView;
        public TextView verifyView;
        public TextView copyWechatView;
        public TextView copyCodeView;


        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);

            wechatView = (TextView)itemView.findViewById(R.id.wechat_TextView);
            verifyView = (TextView)itemView.findViewById(R.id.verifyInfo_TextView);
            copyWechatView = (TextView)itemView.findViewById(R.id.copyWechat_TextView);
            copyCodeView = (TextView)itemView.findViewById(R.id.copyIdentifyCode_TextView);

            copyWechatView.setOnClickListener(this);
            copyCodeView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.copyWechat_TextView:
                    if(listener != null) {
                        listener.onCopyText(wechatId);
                    }
                    break;
                case R.id.copyIdentifyCode_TextView:
                    if(listener != null) {
                        listener.onCopyText(verifyCode);
                    }
                    break;
            }
        }
    }


    /**
     * Looks up the same view ids as ClassGroupViewHolder, so the lesson group layout must contain
     * them; the empty-hint views are found here but never changed by binding.
     */
    class LessonGroupViewHolder extends RecyclerView.ViewHolder{
        public TextView groupTitleView;
        public TextView groupMessageView;
        public TextView titleView;
        public RecyclerView lessonRecyclerView;
        public ViewGroup emptyHintGroup;
        public TextView emptyHintView;

        public LessonGroupViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.classPlanTitle_TextView);
            groupTitleView = (TextView)itemView.findViewById(R.id.classPlanGroupTitle_TextView);
            groupMessageView = (TextView)itemView.findViewById(R.id.classPlanGroupMessage_TextView);
            lessonRecyclerView = (RecyclerView)itemView.findViewById(R.id.classPlanRecyclerView);
            // Each holder gets its layout manager once at creation; binding only swaps the
            // adapter.
            lessonRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            emptyHintGroup = (ViewGroup)itemView.findViewById(R.id.classPlanEmptyHintGroup);
            emptyHintView = (TextView)itemView.findViewById(R.id.classPlanEmptyHint_TextView);
        }
    }

    /**
     * Only the message view is wired to this listener; the title has no click handling for class
     * groups.
     */
    class ClassGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleView;
        public TextView groupTitleView;
        public TextView groupMessageView;
        public RecyclerView planRecyclerView;
        public ViewGroup emptyHintGroup;
        public TextView emptyHintView;

        public ClassGroupViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.classPlanTitle_TextView);
            groupTitleView = (TextView)itemView.findViewById(R.id.classPlanGroupTitle_TextView);
            groupMessageView = (TextView)itemView.findViewById(R.id.classPlanGroupMessage_TextView);
            planRecyclerView = (RecyclerView)itemView.findViewById(R.id.classPlanRecyclerView);
            planRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            emptyHintGroup = (ViewGroup)itemView.findViewById(R.id.classPlanEmptyHintGroup);
            emptyHintView = (TextView)itemView.findViewById(R.id.classPlanEmptyHint_TextView);

            groupMessageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.classPlanGroupMessage_TextView:
                    if(listener != null) {
                        // getAdapterPosition returns -1 (NO_POSITION) while the row is being laid
                        // out or removed, and the header offset can push the result out of range;
                        // the bounds check drops such clicks instead of indexing classGroups.
                        int groupAdapterPosition = toGroupPosition(getAdapterPosition());
                        if (groupAdapterPosition < 0 || groupAdapterPosition >= classGroups.size()) {
                            break;
                        }
                        listener.onGroupClick(groupAdapterPosition, classGroups.get(groupAdapterPosition));
                    }
                    break;
            }
        }
    }

    /**
     * Lists the lessons of one study plan. purchaseState holds the plan's totalGoodId, or 0 with
     * the one-argument constructor, which makes every unowned lesson individually buyable.
     */
    class LessonPlanAdapter extends RecyclerView.Adapter<LessonPlanAdapter.LessonPlanViewHolder>{
        private List<StudyPlan.PlanDetail> lessons;
        private int purchaseState;

        public LessonPlanAdapter(List<StudyPlan.PlanDetail> lessons){
            this.lessons = lessons;
        }

        public LessonPlanAdapter(List<StudyPlan.PlanDetail> lessons, int purchaseState){
            this.lessons = lessons;
            this.purchaseState = purchaseState;
        }

        @Override
        public void onBindViewHolder(@NonNull LessonPlanViewHolder holder, int position) {
            StudyPlan.PlanDetail lesson = lessons.get(position);

            holder.nameView.setText(lesson.name);
            holder.dateView.setText(lesson.description);

            if(lesson.questId == 0){
                holder.actionButton.setText("暂未招生");
                holder.actionButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.actionButton.setEnabled(false);
            }else if(SyncManagerHolder.getInstance().containsQuestId(lesson.questId)){
                holder.actionButton.setText("学习结束");
                holder.actionButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.actionButton.setEnabled(false);
            }else if((SyncManagerHolder.getInstance().findQuestById(lesson.questId) != null)){
                holder.actionButton.setText("前去学习");
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                holder.actionButton.setEnabled(true);

            }else if(SyncManagerHolder.getInstance().hasGoodId(lesson.goodId)){
                holder.actionButton.setText("开始学习");
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                holder.actionButton.setEnabled(true);

            }else if(purchaseState == 0){
                holder.actionButton.setText("点击购买");
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                holder.actionButton.setEnabled(true);

            }else {
                holder.actionButton.setText("尚未购买");
                holder.actionButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.actionButton.setEnabled(false);
            }
        }

        @NonNull
        @Override
        public LessonPlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LessonPlanViewHolder holder = new LessonPlanViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.item_lesson_plan, parent, false));
            return holder;
        }

        @Override
        public int getItemCount() {
            return lessons != null ? lessons.size() : 0;
        }

        class LessonPlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView nameView;
            public TextView dateView;

            public TextView actionButton;


            public LessonPlanViewHolder(@NonNull View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.batchNickname_TextView);
                dateView = (TextView) itemView.findViewById(R.id.classApplyStart_TextView);

                actionButton = (TextView) itemView.findViewById(R.id.applyClassBtn);

                actionButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.applyClassBtn:
                        if (listener == null) {
                            break;
                        }

                        int position = getAdapterPosition();
                        // Guards against NO_POSITION (-1) and a list that shrank since binding.
                        if (position < 0 || position >= lessons.size()) {
                            break;
                        }

                        if ((SyncManagerHolder.getInstance().findQuestById(lessons.get(position).questId) != null)) {
                            listener.onContinueLesson(lessons.get(position).questId);

                        }else if (SyncManagerHolder.getInstance().hasGoodId(lessons.get(position).goodId)){
                            listener.onOpenLessonPlan(position, lessons);

                        } else {
                            listener.onBuyLessonPlan(position, lessons.get(position).goodId);
                        }
                        break;
                }
            }

        }
    }

    /**
     * Lists the enrollment batches of one class group; each bind of the group row creates a new
     * instance.
     */
    class ClassPlanAdapter extends RecyclerView.Adapter<ClassPlanAdapter.ClassPlanViewHolder>{
        private List<BatchApplyInfo> plans;

        public ClassPlanAdapter(List<BatchApplyInfo> plans){
            this.plans = plans;
        }

        @Override
        public void onBindViewHolder(@NonNull ClassPlanViewHolder holder, int position) {
            BatchApplyInfo plan = plans.get(position);

            holder.nameView.setText(plan.batchName);
            holder.startView.setText(plan.getValidRangeText());

            if(plan.isExpired()){
                holder.applyButton.setText("报名结束");
                holder.applyButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.applyButton.setEnabled(false);

            }else if(plan.isInValidPeriod()){

                // A previous apply result is looked up by batch name; any non-empty value counts
                // as already applied and takes priority over the purchase check.
                String lastApplyName = AppPreferences.getClassApplyResultData(plan.batchName);

                if(!TextUtils.isEmpty(lastApplyName)){
                    holder.applyButton.setText("已经报名");
                    holder.applyButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                    holder.applyButton.setEnabled(true);

                }else{
                    // Buy is offered only for a paid batch (goodId above zero) whose good is not
                    // yet owned; free or owned batches offer apply.
                    if(plan.goodId > 0 && !SyncManagerHolder.getInstance().hasGoodId(plan.goodId)){
                        holder.applyButton.setText("立即购买");

                    }else {
                        holder.applyButton.setText("立即报名");
                    }
                    holder.applyButton.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                    holder.applyButton.setEnabled(true);
                }

            }else {
                holder.applyButton.setText("还未开始");
                holder.applyButton.setTextColor(Color.parseColor("#D1D1D1"));
                holder.applyButton.setEnabled(false);
            }

        }

        @NonNull
        @Override
        public ClassPlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ClassPlanViewHolder holder = new ClassPlanViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.item_class_plan, parent, false));
            return holder;
        }

        @Override
        public int getItemCount() {
            return plans != null ? plans.size() : 0;
        }

        class ClassPlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView nameView;
            public TextView startView;
            public TextView applyButton;

            public ClassPlanViewHolder(@NonNull View itemView) {
                super(itemView);

                nameView = (TextView)itemView.findViewById(R.id.batchNickname_TextView);
                startView = (TextView)itemView.findViewById(R.id.classApplyStart_TextView);
                applyButton = (TextView)itemView.findViewById(R.id.applyClassBtn);

                applyButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.applyClassBtn:
                        if(listener == null){
                            break;
                        }

                        int position = getAdapterPosition();
                        if(position < 0 || position >= plans.size()){
                            break;
                        }else {
                            listener.onApplyClass(position, plans.get(position));
                        }
                        break;
                }
            }
        }
    }



    /**
     * Implemented by the host screen. Positions passed are indexes into the relevant data list,
     * not adapter positions. onBuyLessonPlan receives either a plan's totalGoodId from a plan row
     * or a single lesson's goodId from the nested list.
     */
    public interface AdapterListener {
        void onGroupClick(int groupPosition, ClassGroup classGroup);

        void onContactService();

        void onCopyText(String text);

        void onApplyClass(int classPosition, BatchApplyInfo classPlan);

        void onOpenLessonPlan(int lessonPosition, List<StudyPlan.PlanDetail> lessonPlans);

        void onContinueLesson(int questId);

        void onBuyLessonPlan(int lessonPosition, int goodId);

    }

    /**
     * Plain data filled by the caller. When plans is null or empty the row shows emptyHint instead
     * of a list, and type "C" selects the free-participation text in buildGroupHint.
     */
    public static class ClassGroup {
        public String title;
        public List<BatchApplyInfo> plans;
        public String emptyHint;
        public String type;
    }
}
