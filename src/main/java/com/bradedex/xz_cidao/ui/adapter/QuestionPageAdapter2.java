/*
 * Drives a RecyclerView that shows one page of questions from an AnswerListHolder: one row per
 * question, plus a submit row at the end, or in review mode ("2") a score header at the top
 * instead. getItemViewType maps each position to a layout by the question's input type,
 * onCreateViewHolder inflates that layout, and onBindViewHolder fills in the question's text,
 * image, voice button, input slots, stored answers and grade icons. In review mode it also shows
 * the correct answers and explanations. The adapter does not change screens itself: taps become
 * EventBus events decoded from view tags, and typed text is written straight into the page's
 * answer list. setPage must be called before rows are laid out, because only getItemCount checks
 * for a missing page.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.MyEditText;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.Locale;

public class QuestionPageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    public QuestionPageAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Maps a grade status to its icon. Only "right" and "wrong" have icons; any other value
     * returns 0. A null argument would throw, because switch on a String dereferences it.
     */
    private int getResultIcon(String gradeStat) {
        int iconId = 0;
        switch (gradeStat) {
            case "right":
                iconId = R.drawable.question_page_right_icon;
                break;
            case "wrong":
                iconId = R.drawable.question_page_wrong_icon;
                break;
        }
        return iconId;
    }

    /**
     * Maps a question's icon type to its drawable. Any type other than camera, write or listen
     * returns 0.
     */
    private int getTypeIcon(String iconType) {
        int iconId = 0;
        switch (iconType) {
            case "camera":
                iconId = R.drawable.question_page_carema_icon;
                break;
            case "write":
                iconId = R.drawable.question_page_write_icon;
                break;
            case "listen":
                iconId = R.drawable.question_page_listen_icon;
                break;
        }
        return iconId;
    }

    private final static int VIEW_TYPE_SHORT_INPUT = 1;
    private final static int VIEW_TYPE_LONG_INPUT = 2;
    private final static int VIEW_TYPE_PHOTO_INPUT = 3;
    private final static int VIEW_TYPE_SUBMIT = 4;
    private final static int VIEW_TYPE_SCORE = 5;

    /**
     * Attached once in SubmitViewHolder's constructor. Whether a tap reaches it is controlled per
     * bind through setClickable on the submit background.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new AppEvents.SubmitEvent());
        }
    };

    // Tags have the form "type-index[-subIndex]"
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view this listener is attached to must carry a String tag; a null tag would
            // fail at split. A part that should be a number but is not makes Integer.valueOf throw
            // NumberFormatException out of onClick.
            String tag = (String) v.getTag();
            String[] datas = tag.split("-");
            if (datas.length > 0) {
                String type = datas[0];
                // Input rows and their mask views both send an InputClickEvent. Example: tag
                // "maskView-5-2" gives index 5 (question idx) and subIndex 2 (input field id).
                // Other prefixes set by the binder, such as inputBackground or inputTextLine,
                // match no branch here and are ignored.
                if (type.equals("inputItem") || type.equals("maskView")) {
                    if (datas.length == 3) {
                        int itemIdx = Integer.valueOf(datas[1]);
                        int blockIdx = Integer.valueOf(datas[2]);
                        AppEvents.InputClickEvent event = new AppEvents.InputClickEvent();
                        event.index = itemIdx;
                        event.subIndex = blockIdx;
                        EventBus.getDefault().post(event);
                    }
                } else if (type.equals("addPhotoButton")) {
                    // The add-photo button carries only the question idx, so it must split into
                    // exactly two parts.
                    if (datas.length == 2) {
                        int itemIdx = Integer.valueOf(datas[1]);
                        AppEvents.ItemClickEvent event = new AppEvents.ItemClickEvent();
                        event.index = itemIdx;
                        event.type = type;
                        EventBus.getDefault().post(event);
                    }
                } else if (type.equals("seePhoto")) {
                    // seePhoto and removePhoto tags carry a photo position as the third part. That
                    // position is forwarded as subIndex together with the prefix as the event
                    // type, so one event class serves both actions.
                    if (datas.length == 3) {
                        int itemIdx = Integer.valueOf(datas[1]);
                        int photoIdx = Integer.valueOf(datas[2]);
                        AppEvents.ItemClickEvent event = new AppEvents.ItemClickEvent();
                        event.index = itemIdx;
                        event.subIndex = photoIdx;
                        event.type = type;
                        EventBus.getDefault().post(event);
                    }
                } else if (type.equals("removePhoto")) {
                    if (datas.length == 3) {
                        int itemIdx = Integer.valueOf(datas[1]);
                        int photoIdx = Integer.valueOf(datas[2]);
                        AppEvents.ItemClickEvent event = new AppEvents.ItemClickEvent();
                        event.index = itemIdx;
                        event.subIndex = photoIdx;
                        event.type = type;
                        EventBus.getDefault().post(event);
                    }
                } else if (type.equals("playVoice") || type.equals("icon")) {
                    if (datas.length == 2) {
                        int itemIdx = Integer.valueOf(datas[1]);
                        AppEvents.PlayVoiceEvent event = new AppEvents.PlayVoiceEvent(itemIdx);
                        EventBus.getDefault().post(event);
                    }
                }
            }
        }
    };

    /**
     * Highlights an input while it has focus and restores the line color when focus leaves. It is
     * attached only when the page is editable.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackgroundColor(context.getResources().getColor(R.color.question_page_line_highlight_color));
            } else {
                v.setBackgroundColor(context.getResources().getColor(R.color.question_page_line_color));
            }
        }
    };

    /**
     * True only for the exact string "right"; any other value gives false.
     */
    private boolean isRight(String stat) {
        boolean b = false;
        if (stat.equals("right")) {
            b = true;
        }
        return b;
    }

    /**
     * Source of the questions, stored answers, mode and score totals. Every binding method reads
     * it without a null check.
     */
    private AnswerListHolder page;

    public void setPage(AnswerListHolder page) {
        this.page = page;
    }

    @Override
    public int getItemCount() {
        // One extra row beyond the questions. Example: with 5 questions there are 6 rows, where
        // the extra one is the submit row normally or the score header in mode "2". With no page,
        // the count is 0, so RecyclerView never calls the other methods.
        return page != null ? page.items.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // In review mode the score header occupies position 0
        if (page.mode.equals("2")) {
            if (position == 0) {
                return VIEW_TYPE_SCORE;
            } else {
                position -= 1;
            }
        }
        // Positions past the last question become the submit row. Example with 3 questions:
        // normally positions 0 to 2 are questions and 3 is submit. In mode "2", 0 is the score
        // header and 1 to 3 shift down to questions 0 to 2, so no submit row appears. An unknown
        // input type returns -1, for which onCreateViewHolder creates no holder.
        if (position < page.items.size()) {
            QuestionItem item = page.items.get(position);
            if (item.inputType.equals("short_input")) {
                return VIEW_TYPE_SHORT_INPUT;
            } else if (item.inputType.equals("long_input")) {
                return VIEW_TYPE_LONG_INPUT;
            } else if (item.inputType.equals("photo_input")) {
                return VIEW_TYPE_PHOTO_INPUT;
            } else {
                return -1;
            }
        } else {
            return VIEW_TYPE_SUBMIT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SHORT_INPUT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_short_input_item, parent, false);
            return new ShortInputViewHolder(view);
        } else if (viewType == VIEW_TYPE_LONG_INPUT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_long_input_item, parent, false);
            // Long input uses its own layout but the same holder class, so it is bound by exactly
            // the same code. That layout must contain the views the holder looks up, including
            // answerViewGroup, which is used without a null check.
            return new ShortInputViewHolder(view);
        } else if (viewType == VIEW_TYPE_PHOTO_INPUT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_input_item, parent, false);
            return new PhotoInputViewHolder(view);
        } else if (viewType == VIEW_TYPE_SUBMIT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_submit_item, parent, false);
            return new SubmitViewHolder(view);
        } else if (viewType == VIEW_TYPE_SCORE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_score_item, parent, false);
            return new ScoreViewHolder(view);
        }
        return null;
    }

    /**
     * Uses the same test as the inline page.mode.equals("2") checks in this class; any change to
     * the review-mode value has to be made in every one of them.
     */
    private boolean isReviewMode() {
        return page.mode.equals("2");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        if (holder instanceof SubmitViewHolder) {
            SubmitViewHolder submitViewHolder = (SubmitViewHolder) holder;
            // While the page mode is "grading", the submit row is greyed and not clickable, so
            // submitClickListener cannot fire. Every other mode shows the finished color and
            // allows the tap.
            if (page.mode.equals("grading")) {
                submitViewHolder.background.setBackgroundColor(context.getResources().getColor(R.color.question_page_submit_unfinished_color));
                submitViewHolder.titleTextView.setText("正在批改中...");
                submitViewHolder.background.setClickable(false);
            } else {
                submitViewHolder.background.setBackgroundColor(context.getResources().getColor(R.color.question_page_submit_finished_color));
                submitViewHolder.titleTextView.setText("全部完成 立即提交");
                submitViewHolder.background.setClickable(true);
            }
            return;
        }

        if (holder instanceof ScoreViewHolder) {
            ScoreViewHolder scoreViewHolder = (ScoreViewHolder) holder;
            scoreViewHolder.wrongTextView.setText("答错:" + page.wrongCount + "题");
            scoreViewHolder.rightTextView.setText("答对:" + page.rightCount + "题");
            // Appending "" turns the int into text. setText with a bare int would be taken as a
            // string resource id.
            scoreViewHolder.scoreTextView.setText(page.score + "");
            // Thresholds use integer division. Example: total 30 gives 20 and 10, so a score of 21
            // or more is green, 11 to 20 is yellow, and 10 or less is red.
            if (page.score > page.total * 2 / 3) {
                scoreViewHolder.background.setBackgroundResource(R.drawable.question_page_green_background);
                scoreViewHolder.titleTextView.setText("你真棒！");
            } else if (page.score > page.total / 3) {
                scoreViewHolder.background.setBackgroundResource(R.drawable.question_page_yellow_background);
                scoreViewHolder.titleTextView.setText("再接再厉！");
            } else {
                scoreViewHolder.background.setBackgroundResource(R.drawable.question_page_red_background);
                scoreViewHolder.titleTextView.setText("还需努力哦！");
            }
            return;
        }

        // The score holder has already returned above, so in mode "2" pos is at least 1 here and
        // the shift maps it to a zero-based question index.
        int itemPos = pos;
        if (page.mode.equals("2") && itemPos > 0) {
            itemPos -= 1;
        }
        final QuestionItem item = page.items.get(itemPos);
        // May be null when nothing has been answered for this question yet. Every use below checks
        // for null first.
        final QuestionAnswer answer = page.findAnswer(item.idx);
        // Both input holder types extend ItemViewHolder, so the question header is filled here
        // before the type-specific part.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).iconImageView.setImageResource(getTypeIcon(item.iconType));

            // itemPos 0 is the first question in either mode, and only that one drops the spacer
            // above it.
            if (itemPos == 0) {
                ((ItemViewHolder) holder).spaceView.setVisibility(View.GONE);
            } else {
                ((ItemViewHolder) holder).spaceView.setVisibility(View.VISIBLE);
            }

            // The click listener set on a previous bind stays attached to a recycled icon view.
            // Clearing the tag to "" is what makes a tap on a question without voice do nothing.
            // The play view keeps its old tag but is hidden.
            if (!TextUtils.isEmpty(item.voiceUrl)) {
                ((ItemViewHolder) holder).playImageView.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).playImageView.setTag("playVoice-" + item.idx);
                ((ItemViewHolder) holder).iconImageView.setTag("icon-" + item.idx);
                ((ItemViewHolder) holder).playImageView.setOnClickListener(itemClickListener);
                ((ItemViewHolder) holder).iconImageView.setOnClickListener(itemClickListener);
            } else {
                ((ItemViewHolder) holder).iconImageView.setTag("");
                ((ItemViewHolder) holder).playImageView.setVisibility(View.GONE);
            }

            ((ItemViewHolder) holder).titleTextView.setText(item.title);
            if (!TextUtils.isEmpty(item.text)) {
                ((ItemViewHolder) holder).textTextView.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).textTextView.setText(item.text);
            } else {
                ((ItemViewHolder) holder).textTextView.setVisibility(View.GONE);
            }
            // The drawee gets the question's aspect ratio before loading. A new controller and a
            // fit-center hierarchy are built on every bind, and tapping a failed load retries it.
            if (!TextUtils.isEmpty(item.imageUrl)) {
                ((ItemViewHolder) holder).imageView.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).imageView.setAspectRatio((float) item.aspectRatio);
                String uri = item.imageUrl;
                ZoomableDraweeView drawee = ((ItemViewHolder) holder).imageView;
                drawee.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setUri(Uri.parse(uri))
                                .setTapToRetryEnabled(true)
                                .build());
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .build();
                drawee.setHierarchy(hierarchy);
            } else {
                ((ItemViewHolder) holder).imageView.setVisibility(View.GONE);
            }
        }

        // Walks the holder's slots, not the question's fields. Field i goes into slot i, and slots
        // beyond the field count are hidden. The other slot lists are indexed by the same i, so
        // each must be at least as long as inputItems.
        if (holder instanceof ShortInputViewHolder) {
            ShortInputViewHolder shortInputViewHolder = (ShortInputViewHolder) holder;
            for (int i = 0; i < shortInputViewHolder.inputItems.size(); i++) {
                ViewGroup viewGroup = shortInputViewHolder.inputItems.get(i);
                if (i < item.inputFields.size()) {
                    final QuestionItem.InputField input = item.inputFields.get(i);
                    // A field's stored answer is the block whose blockIdx equals the field id.
                    // Without any answer for the question, the field shows empty with no grade
                    // icon.
                    QuestionAnswer.AnswerBlock block = null;
                    if (answer != null) {
                        block = answer.getAnswer(input.id);
                    }

                    viewGroup.setVisibility(View.VISIBLE);
                    viewGroup.setTag("inputItem-" + item.idx + "-" + input.id);

                    TextView numberTextView = shortInputViewHolder.numberTextViews.get(i);
                    final MyEditText inputEditText = shortInputViewHolder.inputEditTexts.get(i);
                    View inputBackground = shortInputViewHolder.inputBackgrounds.get(i);
                    inputBackground.setBackgroundColor(context.getResources().getColor(R.color.white));
                    inputBackground.setTag("inputBackground-" + item.idx + "-" + input.id);
                    // The edit text is not focusable from a tap. The mask view above it takes the
                    // tap and posts an InputClickEvent carrying the question idx and field id.
                    inputEditText.setFocusable(false);

                    View maskView = shortInputViewHolder.maskViews.get(i);
                    maskView.setVisibility(View.VISIBLE);
                    maskView.setTag("maskView-" + item.idx + "-" + input.id);

                    View inputTextLine = shortInputViewHolder.inputTextLines.get(i);
                    inputEditText.setTag("inputTextView-" + item.idx + "-" + input.id);
                    inputTextLine.setTag("inputTextLine-" + item.idx + "-" + input.id);

                    inputEditText.prepare();
                    if (page.isEditable()) {
                        maskView.setOnClickListener(itemClickListener);
                        inputEditText.setOnFocusChangeListener(focusChangeListener);
                        inputEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Looks the block up again when text changes instead of using the
                                // block found at bind time, because an answer or block may have
                                // been created since. If none exists, the block is created and
                                // attached to a new or existing QuestionAnswer, which is appended
                                // to the page's answers unsorted. getAnswer scans the whole list,
                                // so order does not matter for lookup.
                                QuestionAnswer.AnswerBlock block = page.findBlock(item.idx, input.id);
                                if (block != null) {
                                    block.userAnswer = editable.toString();
                                } else {
                                    QuestionAnswer.AnswerBlock newBlock = new QuestionAnswer.AnswerBlock();
                                    newBlock.blockIdx = input.id;
                                    newBlock.userAnswer = editable.toString();
                                    QuestionAnswer answer = page.findAnswer(item.idx);
                                    if (answer == null) {
                                        answer = new QuestionAnswer();
                                        answer.questionIdx = item.idx;
                                        page.answers.add(answer);
                                    }
                                    answer.answers.add(newBlock);
                                }
                            }
                        });
                    } else {
                        // When the page is not editable, the mask and focus listeners are removed,
                        // so taps on the mask post nothing and focus does not highlight.
                        maskView.setOnClickListener(null);
                        inputEditText.setOnFocusChangeListener(null);
                    }

                    ImageView rightImageView = shortInputViewHolder.rightImageViews.get(i);
                    if (!TextUtils.isEmpty(input.label)) {
                        numberTextView.setVisibility(View.VISIBLE);
                        numberTextView.setText(input.label);
                    } else {
                        numberTextView.setVisibility(View.GONE);
                    }

                    // The grade icon appears only for a non-empty gradeStat, so an answer that has
                    // not been graded shows its text without a mark.
                    if (block != null) {
                        inputEditText.setText(block.userAnswer);
                        if (!TextUtils.isEmpty(block.gradeStat)) {
                            rightImageView.setVisibility(View.VISIBLE);
                            rightImageView.setImageResource(getResultIcon(block.gradeStat));
                        } else {
                            rightImageView.setVisibility(View.GONE);
                        }
                    } else {
                        inputEditText.setText("");
                        rightImageView.setVisibility(View.GONE);
                    }
                } else {
                    viewGroup.setVisibility(View.GONE);
                }
            }

            // In review mode, answerViewGroup starts hidden and is shown only if at least one
            // field exists or there is an explanation. Example: a question with two fields and no
            // explanation shows two answer rows and hides explainViewGroup.
            if (isReviewMode()) {
                shortInputViewHolder.answerViewGroup.setVisibility(View.GONE);
                for (int i = 0; i < shortInputViewHolder.answerItems.size(); i++) {
                    ViewGroup answerItem = shortInputViewHolder.answerItems.get(i);
                    if (i < item.inputFields.size()) {
                        QuestionItem.InputField answerField = item.inputFields.get(i);
                        answerItem.setVisibility(View.VISIBLE);

                        shortInputViewHolder.answerViewGroup.setVisibility(View.VISIBLE);
                        TextView numberAnswerTextView = shortInputViewHolder.answerNumberTextViews.get(i);
                        TextView answerTextView = shortInputViewHolder.answerTextViews.get(i);
                        answerTextView.setText(answerField.answerText);
                        if (!TextUtils.isEmpty(answerField.label)) {
                            numberAnswerTextView.setVisibility(View.VISIBLE);
                            numberAnswerTextView.setText(answerField.label);
                        } else {
                            numberAnswerTextView.setVisibility(View.GONE);
                        }
                    } else {
                        answerItem.setVisibility(View.GONE);
                    }
                }

                if (!TextUtils.isEmpty(item.explain)) {
                    shortInputViewHolder.explainViewGroup.setVisibility(View.VISIBLE);
                    // The explanation forces answerViewGroup visible even when the question has no
                    // input fields.
                    shortInputViewHolder.answerViewGroup.setVisibility(View.VISIBLE);
                    shortInputViewHolder.explainTextView.setText(item.explain);
                } else {
                    shortInputViewHolder.explainViewGroup.setVisibility(View.GONE);
                }
            } else {
                shortInputViewHolder.answerViewGroup.setVisibility(View.GONE);
            }
        } else if (holder instanceof PhotoInputViewHolder) {
            PhotoInputViewHolder photoInputViewHolder = (PhotoInputViewHolder) holder;

            photoInputViewHolder.uploadPhotoButton.setTag("addPhotoButton-" + item.idx);
            // Photos are shown only when the question's answer has at least one thumbnail;
            // otherwise only the upload button appears. The adapter receives the thumbnail list
            // and the question idx. In mode "2" its click listener is cleared, so photos can be
            // neither opened nor removed there.
            if (answer != null && answer.thumbnails != null && answer.thumbnails.size() > 0) {
                photoInputViewHolder.photoAdapter.setPhotos(answer.thumbnails);
                photoInputViewHolder.photoAdapter.setQuestionIdx(item.idx);
                if (page.mode.equals("2")) {
                    photoInputViewHolder.photoAdapter.setClickListener(null);
                } else {
                    photoInputViewHolder.photoAdapter.setClickListener(itemClickListener);
                }
                photoInputViewHolder.photoAdapter.refresh();

                photoInputViewHolder.photoRecyclerView.setVisibility(View.VISIBLE);
                photoInputViewHolder.uploadPhotoButton.setVisibility(View.GONE);
            } else {
                photoInputViewHolder.photoAdapter.setPhotos(null);
                photoInputViewHolder.photoRecyclerView.setVisibility(View.GONE);
                photoInputViewHolder.uploadPhotoButton.setVisibility(View.VISIBLE);
            }

            PhotoInputViewHolder photoViewHolder = (PhotoInputViewHolder) holder;
            // Photo questions never show a correct-answer section, in any mode.
            photoViewHolder.answerViewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Header views shared by every question row. The Japanese text locale makes the text view pick
     * Japanese glyph forms for characters shared between CJK languages.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View spaceView;
        ImageView iconImageView;
        ImageView playImageView;
        TextView titleTextView;
        TextView textTextView;
        ZoomableDraweeView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            spaceView = itemView.findViewById(R.id.spaceView);
            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            playImageView = (ImageView) itemView.findViewById(R.id.playImageView);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            textTextView = (TextView) itemView.findViewById(R.id.textTextView);
            textTextView.setTextLocale(Locale.JAPANESE);
            imageView = (ZoomableDraweeView) itemView.findViewById(R.id.imageImageView);
        }

    }

    /**
     * Slot views are found by names ending in 1 to 8 through AppUtils.getIdResourceId. Names the
     * layout lacks are skipped, so each list holds only the slots that exist. Position i in every
     * list must describe the same slot, which holds only if the layout includes each view kind for
     * the same numbers.
     */
    private class ShortInputViewHolder extends ItemViewHolder {
        ArrayList<ViewGroup> inputItems;
        ArrayList<TextView> numberTextViews;
        ArrayList<MyEditText> inputEditTexts;
        ArrayList<View> inputBackgrounds;
        ArrayList<View> maskViews;
        ArrayList<View> inputTextLines;
        ArrayList<ImageView> rightImageViews;

        ViewGroup answerViewGroup;
        ArrayList<ViewGroup> answerItems;
        ArrayList<TextView> answerNumberTextViews;
        ArrayList<TextView> answerTextViews;
        ViewGroup explainViewGroup;
        TextView explainTextView;

        ShortInputViewHolder(View itemView) {
            super(itemView);
            answerViewGroup = (ViewGroup) itemView.findViewById(R.id.answerViewGroup);
            explainViewGroup = (ViewGroup) itemView.findViewById(R.id.explainViewGroup);
            explainTextView = (TextView) itemView.findViewById(R.id.explainTextView);

            inputItems = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int itemId = AppUtils.getIdResourceId("inputItem" + i);
                ViewGroup viewGroup = (ViewGroup) itemView.findViewById(itemId);
                if (viewGroup != null) {
                    viewGroup.setVisibility(View.GONE);
                    viewGroup.setOnClickListener(itemClickListener);
                    inputItems.add(viewGroup);
                }
            }

            numberTextViews = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int numberId = AppUtils.getIdResourceId("numberTextView" + i);
                TextView textView = (TextView) itemView.findViewById(numberId);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    numberTextViews.add(textView);
                }
            }

            inputBackgrounds = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int id = AppUtils.getIdResourceId("inputBackground" + i);
                View view = itemView.findViewById(id);
                if (view != null) {
                    inputBackgrounds.add(view);
                }
            }

            inputEditTexts = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int textId = AppUtils.getIdResourceId("inputTextView" + i);
                MyEditText editText = (MyEditText) itemView.findViewById(textId);
                if (editText != null) {
                    // Edit texts are raised first and mask views afterwards in a later loop. So
                    // where they share a parent, the mask ends up on top and receives the taps.
                    editText.bringToFront();
                    editText.setText("");
                    editText.setTextLocale(Locale.JAPANESE);
                    inputEditTexts.add(editText);
                }
            }

            maskViews = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int id = AppUtils.getIdResourceId("maskView" + i);
                View view = itemView.findViewById(id);
                if (view != null) {
                    view.bringToFront();
                    maskViews.add(view);
                }
            }

            inputTextLines = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int lineId = AppUtils.getIdResourceId("inputTextLine" + i);
                View view = itemView.findViewById(lineId);
                if (view != null) {
                    inputTextLines.add(view);
                }
            }

            rightImageViews = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int imageId = AppUtils.getIdResourceId("inputRightImage" + i);
                ImageView imageView = (ImageView) itemView.findViewById(imageId);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                    rightImageViews.add(imageView);
                }
            }

            answerItems = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int itemId = AppUtils.getIdResourceId("answerItem" + i);
                ViewGroup viewGroup = (ViewGroup) itemView.findViewById(itemId);
                if (viewGroup != null) {
                    viewGroup.setVisibility(View.GONE);
                    answerItems.add(viewGroup);
                }
            }

            answerNumberTextViews = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int numberId = AppUtils.getIdResourceId("numberAnswerTextView" + i);
                TextView textView = (TextView) itemView.findViewById(numberId);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    answerNumberTextViews.add(textView);
                }
            }

            answerTextViews = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                int textId = AppUtils.getIdResourceId("answerTextView" + i);
                TextView textView = (TextView) itemView.findViewById(textId);
                if (textView != null) {
                    textView.setText("");
                    textView.setTextLocale(Locale.JAPANESE);
                    answerTextViews.add(textView);
                }
            }
        }
    }

    /**
     * Background click is wired once here; onBindViewHolder only switches its clickability and
     * text by mode.
     */
    private class SubmitViewHolder extends RecyclerView.ViewHolder {
        FrameLayout background;
        TextView titleTextView;

        public SubmitViewHolder(View itemView) {
            super(itemView);
            background = (FrameLayout) itemView.findViewById(R.id.background);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);

            background.setOnClickListener(submitClickListener);
        }

    }

    private class ScoreViewHolder extends RecyclerView.ViewHolder {
        ViewGroup background;
        TextView titleTextView;
        TextView rightTextView;
        TextView wrongTextView;
        TextView scoreTextView;

        public ScoreViewHolder(View itemView) {
            super(itemView);
            background = (ViewGroup) itemView.findViewById(R.id.background);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            rightTextView = (TextView) itemView.findViewById(R.id.rightTextView);
            wrongTextView = (TextView) itemView.findViewById(R.id.wrongTextView);
            scoreTextView = (TextView) itemView.findViewById(R.id.scoreTextView);
        }

    }

    /**
     * Each photo row owns its own horizontal PhotoAdapter. The upload button's taps go through
     * itemClickListener using the "addPhotoButton-idx" tag set during binding.
     */
    private class PhotoInputViewHolder extends ItemViewHolder {
        Button uploadPhotoButton;
        RecyclerView photoRecyclerView;
        LinearLayoutManager layoutManager;
        PhotoAdapter photoAdapter;
        ViewGroup answerViewGroup;

        public PhotoInputViewHolder(View itemView) {
            super(itemView);
            uploadPhotoButton = (Button) itemView.findViewById(R.id.uploadPhotoButton);
            photoRecyclerView = (RecyclerView) itemView.findViewById(R.id.photoRecyclerView);

            photoAdapter = new PhotoAdapter(context);
            layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            photoRecyclerView.setLayoutManager(layoutManager);
            photoRecyclerView.setAdapter(photoAdapter);

            uploadPhotoButton.setOnClickListener(itemClickListener);

            answerViewGroup = (ViewGroup) itemView.findViewById(R.id.answerViewGroup);
        }

    }

}
