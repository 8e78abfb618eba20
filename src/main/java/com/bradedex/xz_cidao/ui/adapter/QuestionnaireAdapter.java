/*
 * Renders a questionnaire as RecyclerView rows: an optional class-info header at position 0, then
 * one row per question, with the question's type string choosing a choice, input or title-only
 * holder. The header shifts every question down by one row, so adapter positions pass through
 * toQuestionIndex before the question list is indexed. Choice and input holders extend the title
 * holder, so each question row binds its title and subtitle first and then its own controls. This
 * adapter does not write answers into the questions: edits are reported through
 * OnQuestionnaireListener. bind shows what getInput and getSelectedIndexes return, so answers
 * survive recycling only if the listener stores them back.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.Questionnaire2;
import com.bradedex.xz_cidao.ui.widget.ZZRadioButton;

import analytics.SyncManagerHolder;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireAdapter extends RecyclerView.Adapter {
    /**
     * TYPE_TEXT and TYPE_UNKNOWN both reach the default branch of onCreateViewHolder and get a
     * title-only TextViewHolder.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CHOICE = 0;
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_CLASS_INFO = 3;
    /**
     * When set, adds a header row at position 0 and shifts every question by one position.
     */
    private Context context;
    private ClassInfo classInfo;

    /**
     * Without class info there is no header, so adapter positions equal question indexes.
     */
    public QuestionnaireAdapter(Context context, List<Questionnaire2.Question> questions) {
        this.context = context;
        this.questions = questions;
    }

    private List<Questionnaire2.Question> questions;

    public QuestionnaireAdapter(Context context, ClassInfo classInfo, List<Questionnaire2.Question> questions) {
        this.context = context;
        this.classInfo = classInfo;
        this.questions = questions;
    }

    /**
     * Example: with a header, adapter position 3 maps to question 2. NO_POSITION (-1) maps to -2,
     * so callers range-check the result before indexing.
     */
    private int toQuestionIndex(int position) {
        return classInfo != null ? position - 1 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CHOICE) {
            return new ChoiceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_questionnaire_choice, parent, false));
        } else if (viewType == TYPE_INPUT) {
            return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_questionnaire_input, parent, false));
        } else if (viewType == TYPE_CLASS_INFO) {
            return new ClassInfoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_questionnaire_apply_class_info, parent, false));
        }
        // Text and unknown rows reuse the input layout, but only their title views are bound.
        return new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_questionnaire_input, parent, false));
    }

    public interface OnQuestionnaireListener {
        void onInputChanged(int position, Questionnaire2.Question question, String text);
        /**
         * index is the choice's position in the question's choice list. For single choice, the
         * button being unchecked also reports, with checked false.
         */
        void onChoiceChanged(int position, Questionnaire2.Question question, int index, boolean checked, boolean multiChoice);
        void onTitleClick();
    }

    private OnQuestionnaireListener listener;

    public void setListener(OnQuestionnaireListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The header adds one row only when classInfo is set. A null question list leaves just
        // that row, or zero rows.
        int additionalCount = 0;
        if (classInfo != null) {
            additionalCount = 1;
        }

        return questions != null ? additionalCount + questions.size() : additionalCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && classInfo != null) {
            return TYPE_CLASS_INFO;
        }

        int qPosition = toQuestionIndex(position);
        // Guards against positions past the list. Example: with no header and 3 questions,
        // position 3 maps to index 3, which equals the item count, so it reports TYPE_UNKNOWN.
        if (qPosition < 0 || qPosition >= getItemCount()) return TYPE_UNKNOWN;

        Questionnaire2.Question q = questions.get(qPosition);
        if (q == null) return TYPE_UNKNOWN;

        // The type string selects the holder. "none" gives a title-only row, and any unlisted
        // string falls to TYPE_UNKNOWN.
        switch (q.getType()) {
            case "multi_choice":
            case "single_choice":
                return TYPE_CHOICE;
            case "input":
                return TYPE_INPUT;
            case "none":
                return TYPE_TEXT;
            default:
                return TYPE_UNKNOWN;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder == null) return;
        // Choice and input holders subclass TextViewHolder, so this branch covers every question
        // row. Titles are bound first, then the subclass controls.
        if (holder instanceof TextViewHolder) {
            int qPosition = toQuestionIndex(position);
            Questionnaire2.Question q = questions.get(qPosition);
            if (q == null) return;

            final TextViewHolder vh = (TextViewHolder)holder;
            vh.bindText(q.getTitle(), q.getSubtitle());

            if (holder instanceof ChoiceViewHolder) {
                ((ChoiceViewHolder)holder).bind(q, "multi_choice".equals(q.type));
            } else if (holder instanceof InputViewHolder) {
                ((InputViewHolder)holder).bind(q);
            }
        } else if (holder instanceof ClassInfoViewHolder) {
            // The header row exists only when classInfo is non-null, so classInfo is set whenever
            // this branch runs.
            final ClassInfoViewHolder vh = (ClassInfoViewHolder)holder;
            vh.bindClassInfo(classInfo);
            // loadImage runs on every bind, so rebinding the header starts a new request with a
            // new controller.
            vh.loadImage(classInfo.imageUrl);
        }
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView subtitleView;

        public TextViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.mainTitle_TextView);
            subtitleView = itemView.findViewById(R.id.subtitle_TextView);
            titleView.setOnClickListener(this);
            subtitleView.setOnClickListener(this);
        }

        /**
         * Empty or null text hides its view, so a recycled row does not keep a previous question's
         * title.
         */
        public void bindText(String title, String subTitle) {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }

            if (TextUtils.isEmpty(subTitle)) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subTitle);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mainTitle_TextView:
                case R.id.subtitle_TextView:
                    // Title and subtitle both trigger onTitleClick. The fall-through into default
                    // only reaches a break.
                    if (listener != null) listener.onTitleClick();
                default:
                    break;
            }
        }
    }

    public class InputViewHolder extends TextViewHolder {
        public AppCompatEditText inputEditText;

        public InputViewHolder(View itemView) {
            super(itemView);
            inputEditText = itemView.findViewById(R.id.inputEditText);
            // bind's setText also runs this watcher, so binding a row reports its restored text
            // through onInputChanged, just as typing does.
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (listener != null) {
                        int position = toQuestionIndex(getAdapterPosition());
                        // The adapter position is mapped to the question index. Positions
                        // outside the question list, such as NO_POSITION, are dropped.
                        if (position < 0 || position >= questions.size()) return;
                        Questionnaire2.Question q = questions.get(position);
                        listener.onInputChanged(position, q, s.toString());
                    }
                }
            });
            // While a finger is down on the field, the parent is asked not to intercept touches,
            // so the field can scroll its own text. The request is released on up or cancel.
            // Returning false leaves the event to the field's normal handling.
            inputEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });
        }

        /**
         * A null question hides the field. The titles were already bound by onBindViewHolder.
         */
        private void bind(Questionnaire2.Question q) {
            if (q == null) {
                inputEditText.setVisibility(View.GONE);
                return;
            }
            inputEditText.setVisibility(View.VISIBLE);
            String input = q.getInput();
            // Empty saved input clears the field, so no earlier row's text stays visible.
            if (!TextUtils.isEmpty(input)) {
                inputEditText.setText(input);
            } else {
                inputEditText.setText("");
            }
        }
    }


    public class ChoiceViewHolder extends TextViewHolder {

        /**
         * Shared by every button in this holder. The question and choice are read from the
         * button's tag rather than from fields, because one holder is rebound to different
         * questions.
         */
        private CompoundButton.OnCheckedChangeListener choiceListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener == null) return;
                // Tags are set in bind as "choiceItem-<multi|single>-<question>-<choice>". For
                // example, "choiceItem-single-3-1" gives qIndex 3 and choiceIndex 1.
                String tag = (String)buttonView.getTag();
                if (TextUtils.isEmpty(tag)) return;
                String[] info = tag.split("-");
                // A tag built from a detached row carries a negative index such as -1, which adds
                // another "-". The split then yields five parts, and this check drops it.
                if (info.length != 4 || !"choiceItem".equals(info[0])) return;
                String choiceType = String.valueOf(info[1]);
                int qIndex = Integer.parseInt(info[2]);
                int choiceIndex = Integer.parseInt(info[3]);
                boolean multiChoice = "multi".equals(choiceType);

                // qIndex is range-checked here, while choiceIndex is passed on as parsed.
                if (qIndex < 0 || qIndex >= questions.size()) return;
                Questionnaire2.Question q = questions.get(qIndex);
                listener.onChoiceChanged(qIndex, q, choiceIndex, isChecked, multiChoice);
            }
        };
        LinearLayout multiChoiceGroup;
        RadioGroup singleChoiceGroup;
        /**
         * Buttons in display order. Four of each come from the layout, and createChoiceButton
         * appends more when a question has more choices. The lists keep added buttons, so a
         * recycled holder can hold more than four.
         */
        List<CheckBox> multiChoices;
        List<RadioButton> singleChoices;

        public ChoiceViewHolder(View itemView) {
            super(itemView);

            multiChoiceGroup = itemView.findViewById(R.id.multiChoiceGroup);
            singleChoiceGroup = itemView.findViewById(R.id.singleChoiceGroup);

            multiChoices = new ArrayList<>();
            multiChoices.add((CheckBox)itemView.findViewById(R.id.multiChoice1));
            multiChoices.add((CheckBox)itemView.findViewById(R.id.multiChoice2));
            multiChoices.add((CheckBox)itemView.findViewById(R.id.multiChoice3));
            multiChoices.add((CheckBox)itemView.findViewById(R.id.multiChoice4));
            singleChoices = new ArrayList<>();
            singleChoices.add((RadioButton)itemView.findViewById(R.id.singleChoice1));
            singleChoices.add((RadioButton)itemView.findViewById(R.id.singleChoice2));
            singleChoices.add((RadioButton)itemView.findViewById(R.id.singleChoice3));
            singleChoices.add((RadioButton)itemView.findViewById(R.id.singleChoice4));

            // Both groups and all buttons start hidden and unchecked. bind shows only the group
            // and the buttons that a question uses.
            multiChoiceGroup.setVisibility(View.GONE);
            singleChoiceGroup.setVisibility(View.GONE);

            for (CheckBox cb : multiChoices) {
                cb.setChecked(false);
                cb.setVisibility(View.GONE);
            }
            for (RadioButton rb: singleChoices) {
                rb.setChecked(false);
                rb.setVisibility(View.GONE);
            }
        }

        /**
         * Builds an extra button styled like the layout ones and adds it to the matching group. It
         * starts hidden and unchecked until bind shows it. getDimension returns pixels, hence the
         * COMPLEX_UNIT_PX text size.
         */
        private CompoundButton createChoiceButton(boolean multi) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            CompoundButton cb;
            if (multi) {
                cb = new CheckBox(context);
                cb.setButtonDrawable(context.getResources().getDrawable(R.drawable.selector_questionnaire_multi_choice));
            } else {
                cb = new ZZRadioButton(context);
                cb.setButtonDrawable(context.getResources().getDrawable(R.drawable.selector_questionnaire_single_choice));
            }
            cb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.question_page_choice_item_selector));
            cb.setTextColor(context.getResources().getColor(R.color.questionnaire_text_color));
            cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.questionnaire_sub_text_size));
            cb.setChecked(false);
            cb.setGravity(Gravity.TOP);
            int paddingLeft = (int) context.getResources().getDimension(R.dimen.questionnaire_choice_padding_left);
            int paddingTop = (int) context.getResources().getDimension(R.dimen.questionnaire_choice_padding_top);
            int paddingBottom = (int) context.getResources().getDimension(R.dimen.questionnaire_choice_padding_bottom);
            cb.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
            cb.setVisibility(View.GONE);
            if (multi) {
                multiChoiceGroup.addView(cb, param);
            } else {
                singleChoiceGroup.addView(cb, param);
            }
            return cb;
        }

        public void bind(Questionnaire2.Question q, boolean multi) {
            if (q == null) return;
            List<String> choices = q.getChoices();
            List<Integer> selects = q.getSelectedIndexes();
            if (choices == null || choices.isEmpty()) {
                return;
            }

            if (multi) {
                if (multiChoices == null || multiChoices.isEmpty()) return;

                singleChoiceGroup.setVisibility(View.GONE);
                multiChoiceGroup.setVisibility(View.VISIBLE);

                // Listeners are removed before unchecking, so these resets do not reach
                // onChoiceChanged.
                for (CheckBox cb : multiChoices) {
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(false);
                    cb.setVisibility(View.GONE);
                }
            } else {

                if (singleChoices == null || singleChoices.isEmpty()) return;

                multiChoiceGroup.setVisibility(View.GONE);
                singleChoiceGroup.setVisibility(View.VISIBLE);

                for (RadioButton rb: singleChoices) {
                    rb.setOnCheckedChangeListener(null);
                    rb.setVisibility(View.GONE);
                }
                // The group listener is detached first. clearCheck then unchecks every radio
                // button in the group.
                singleChoiceGroup.setOnCheckedChangeListener(null);
                singleChoiceGroup.clearCheck();
            }

            // Choice i reuses button i or creates a new one. Buttons past the choice count stay
            // hidden from the reset above. Example: 6 choices with the 4 layout buttons creates
            // two more, which stay in the lists for later binds.
            for (int i = 0; i < choices.size(); i++) {
                CompoundButton cb;
                if (multi) {
                    if (i < multiChoices.size()) {
                        cb = multiChoices.get(i);
                    } else {
                        cb = createChoiceButton(true);
                        multiChoices.add((CheckBox)cb);
                    }

                    // The tag encodes the question index from the current adapter position.
                    // Example: position 4 with a header gives "choiceItem-multi-3-0" for the first
                    // choice.
                    cb.setTag(String.format("choiceItem-multi-%d-%d", toQuestionIndex(getAdapterPosition()), i));
                } else {
                    if (i < singleChoices.size()) {
                        cb = singleChoices.get(i);
                    } else {
                        cb = createChoiceButton(false);
                        singleChoices.add((RadioButton)cb);
                    }

                    cb.setTag(String.format("choiceItem-single-%d-%d", toQuestionIndex(getAdapterPosition()), i));
                }

                cb.setVisibility(View.VISIBLE);
                cb.setText(choices.get(i));
                // Saved selections are restored before the listener is attached, so restoring them
                // does not report a change.
                if (selects.contains(i)) {
                    cb.setChecked(true);
                }
                cb.setOnCheckedChangeListener(choiceListener);
            }
        }
    }


    /**
     * Header row showing class name, student number and nickname, plus an image whose failed load
     * can be retried by tapping the image or the retry view.
     */
    public class ClassInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView applyStatusView;
        public TextView classNameView;
        public TextView applyNumberView;
        public TextView nicknameView;
        public SimpleDraweeView drawee;
        public CardView classInfoCard;
        public LinearLayout retryView;
        /**
         * True only between a load failure and the next submit or success. Only in that window
         * does a tap retry the load.
         */
        private boolean retryPending = false;
        /**
         * Controller from the last loadImage call. onClick sets it on the view again to retry.
         */
        private DraweeController controller;

        public ClassInfoViewHolder(View itemView) {
            super(itemView);
            applyStatusView = itemView.findViewById(R.id.applyStatTextView);
            classNameView = itemView.findViewById(R.id.classNameTextView);
            applyNumberView = itemView.findViewById(R.id.applyNumberTextView);
            nicknameView = itemView.findViewById(R.id.classNicknameTextView);
            drawee = itemView.findViewById(R.id.draweeView);
            classInfoCard = itemView.findViewById(R.id.classInfoCardView);
            retryView = itemView.findViewById(R.id.imageRetryView);
            retryView.setVisibility(View.GONE);

            drawee.setOnClickListener(this);
            retryView.setOnClickListener(this);
        }


        private void loadImage(String url) {
            // Each load starts with the retry view hidden and a new hierarchy: a gray loading
            // placeholder, with white failure and retry images behind the retry view.
            retryView.setVisibility(View.GONE);

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                    .setPlaceholderImage(context.getResources().getDrawable(R.drawable.ic_image_loading_gray), ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(context.getResources().getDrawable(R.color.white))
                    .setRetryImage(context.getResources().getDrawable(R.color.white))
                    .build();
            drawee.setHierarchy(hierarchy);

            final Uri uri = Uri.parse(url);
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable final ImageInfo imageInfo,
                        @Nullable Animatable anim) {

                    if (imageInfo == null) {
                        return;
                    }
                    retryPending = false;

                    // The view takes the image's own ratio. Example: 600 by 300 pixels gives 2.0,
                    // so the view is twice as wide as it is tall.
                    float imageRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
                    drawee.setAspectRatio(imageRatio);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // show the retry view in a square frame
                    retryPending = true;
                    retryView.setVisibility(View.VISIBLE);
                    // A square frame gives the retry view a fixed area while the image is missing.
                    drawee.setAspectRatio(1.0f);
                }

                @Override
                public void onSubmit(String id, Object callerContext) {
                    // A new submit clears the flag, so taps while a load is in flight do nothing.
                    retryPending = false;
                }
            };

            controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(controllerListener)
                    .setUri(uri)
                    .build();
            drawee.setController(controller);
        }


        private void bindClassInfo(ClassInfo classInfo) {
            // Null info puts only an error message in the status view. The other text views keep
            // their earlier contents.
            if (classInfo == null) {
                applyStatusView.setText("班级信息获取出错，请退出重试！");
                return;
            }
            applyStatusView.setText("保存二维码到相册，使用微信扫一扫即可加群");
            classNameView.setText(String.format("班级：%s班", classInfo.name));
            applyNumberView.setText(String.format("学号：%d", classInfo.studentNumber));
            // The nickname is SyncManagerHolder's local tag, cut to 8 characters plus "..." when
            // longer. Example: a 10-character tag shows its first 8 characters followed by "...".
            String nickname = SyncManagerHolder.getInstance().getLocalTag();
            String cutNickname = nickname;
            if (!TextUtils.isEmpty(nickname) && nickname.length() > 8) {
                cutNickname = nickname.substring(0, 8) + "...";
            }
            nicknameView.setText(String.format("班级昵称：%d-%s", classInfo.studentNumber, cutNickname));

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.draweeView:
                case R.id.imageRetryView:
                    // Outside a failure this click does nothing. After a failure, the retry view
                    // is hidden and the stored controller is set on the view again.
                    if (retryPending) {
                        retryView.setVisibility(View.GONE);
                        drawee.setController(controller);
                    }
                    break;
            }
        }
    }
}
