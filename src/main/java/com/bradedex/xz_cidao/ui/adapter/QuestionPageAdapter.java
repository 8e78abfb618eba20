/*
 * Renders one questionnaire page in a RecyclerView. Row 0 is the title, rows 1 to N hold one
 * question each, with the holder picked from the question's type string, and in non-answer modes
 * an optional last row shows the questionnaire-level text. The mode decides the layout:
 * MODE_ANSWER makes inputs editable and reports every change through QuestionPageListener, while
 * MODE_REVIEW and MODE_RESULT mark correct and wrong answers and show decipher content. Holders
 * share the adapter's playingPosition, answerRecord, mode and showScaleButton, so these setters
 * must run before rows are bound. Shared helpers turn inline markup into underline and audio-jump
 * spans and load images through Fresco.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.AnswerSheet;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.Question;
import com.bradedex.xz_cidao.module.Question2;
import com.bradedex.xz_cidao.module.Questionnaire;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.ui.ActivityQuestionImageFullscreen;
import com.bradedex.xz_cidao.ui.ActivityQuestionDetails;
import com.bradedex.xz_cidao.ui.widget.GifView;
import com.bradedex.xz_cidao.ui.widget.MyEditText;
import com.bradedex.xz_cidao.ui.widget.QuestionDialogs;
import com.bradedex.xz_cidao.ui.widget.ZZRadioButton;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;
import com.wefika.flowlayout.FlowLayout;

import analytics.CacheHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter positions map to question indexes offset by one: position p shows
 * questionnaire.getQuestion(p - 1). Most sizing helpers cast context to Activity, so the adapter
 * must be built with an Activity context.
 */
public class QuestionPageAdapter extends RecyclerView.Adapter {
    private Context context;
    private Questionnaire questionnaire;

    /**
     * Sentinel for playingPosition meaning no row is playing. getItemViewType also returns it for
     * an unknown question type, and onCreateViewHolder then falls back to an input holder.
     */
    private static final int NO_POSITION = -1;
    /**
     * Adapter position whose play icon shows the pause state. bindVoice in the title and question
     * holders compares it with getAdapterPosition, and togglePlaying and stopPlaying refresh the
     * old and new rows.
     */
    private int playingPosition = NO_POSITION;
    /**
     * The display modes set through setMode. Only MODE_ANSWER enables choice buttons and edit
     * texts and attaches change listeners. The other two modes show markings, and getItemCount
     * adds the trailing message row for them.
     */
    public static final int MODE_ANSWER = 0;
    public static final int MODE_REVIEW = 1;
    public static final int MODE_RESULT = 2;

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder. Any other value,
     * including NO_POSITION, is inflated as an input row.
     */
    private static final int VIEW_TYPE_TITLE = 1;
    private static final int VIEW_TYPE_CHOICE = 2;
    private static final int VIEW_TYPE_INPUT = 3;
    private static final int VIEW_TYPE_RECORD = 4;
    private static final int VIEW_TYPE_TAKE_PHOTO = 5;
    private static final int VIEW_TYPE_MESSAGE_TEXT = 6;

    private int mode = MODE_ANSWER;
    /**
     * User answers read through getAnswerData by question index. When it is null, every lookup
     * returns null and the questions render as unanswered.
     */
    private AnswerSheet answerRecord;
    /**
     * Read only inside the title and question holder constructors, so changing it after holders
     * exist does not affect rows that are already created.
     */
    private boolean showScaleButton = false;
    private QuestionPageListener listener;

    /**
     * Callbacks into the owning screen. Every call site checks for null first, so an adapter
     * without a listener still renders but reports nothing.
     */
    public interface QuestionPageListener{
        void onChoiceChecked(int id, int pos, boolean isChecked, String review);

        void onAnswerChanged(int id, int pos, String answer);

        void onTitleVoiceClick();

        void onVoicePlay(int id, int intAdapterPosition);

        void onVoiceRetry();

        void onPhotoAdd(int id);

        void onPhotoRemove(int id, int pos, PhotoReviewViewHolder holder);

        void onPhotoResend(int id, int pos);

        void onVoiceBubbleClick();

        void onPhotoAdded(int id, String path);
    }

    /**
     * Holder for row 0. It shows the numbered questionnaire title, an optional voice control and
     * an optional image.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder{
        ImageView listenIcon;
        ImageView playIcon;
        ZoomableDraweeView image;
        FrameLayout imageContainer;
        FrameLayout scaleButton;
        TextView title;

        private final GestureDetector gestureDetector;

        public TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.questionPageTitle_TextView);
            listenIcon = (ImageView) itemView.findViewById(R.id.iconImageView);
            playIcon = (ImageView) itemView.findViewById(R.id.playImageView);
            image = (ZoomableDraweeView) itemView.findViewById(R.id.questionPageImage_DraweeView);
            imageContainer = (FrameLayout) itemView.findViewById(R.id.questionPageImageContainer);
            scaleButton = (FrameLayout) itemView.findViewById(R.id.imageScaleBtn);

            // Everything starts hidden. The bind methods make views visible only when the matching
            // content is non-empty.
            listenIcon.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            imageContainer.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            image.setZoomable(false);

            // Zoom is disabled on the drawee, so touches go to a detector whose double tap opens
            // the full-screen preview. The preview only opens once loadImage has stored the image
            // URL as the view's tag.
            gestureDetector = new GestureDetector(context, new DoubleTapPreviewListener(image, ""));
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // The visibility is fixed when the holder is built, from the adapter's showScaleButton
            // at that moment.
            scaleButton.setVisibility(showScaleButton ? View.VISIBLE : View.GONE);
            scaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set in loadImage only after the final image is shown, so a tap
                    // before that, or after a failed load, does nothing.
                    final String imagePath = (String) image.getTag();
                    if(TextUtils.isEmpty(imagePath)){
                        return;
                    }

                    // The preference flag is set before opening, so the gesture hint text is
                    // passed to the preview only on the very first use.
                    if(!AppPreferences.hasHint("hint_question_page_image_scale")){
                        AppPreferences.setHint(true, "hint_question_page_image_scale");
                        openImagePreview(imagePath, "试题图片支持双指缩放和双击进入图片预览");
                    } else{
                        openImagePreview(imagePath, "");
                    }
                }
            });
        }

        public void setPlayIcon(boolean playing){
            if(playing){
                playIcon.setImageResource(R.drawable.question_page_pause_icon);
            } else{
                playIcon.setImageResource(R.drawable.question_page_play_icon);
            }
        }

        /**
         * With an empty path, both icons are hidden and their tags and listeners are cleared, so a
         * recycled holder cannot trigger playback. Otherwise both icons forward clicks to
         * onTitleVoiceClick.
         */
        public void bindVoice(final String path){
            if(TextUtils.isEmpty(path)){
                listenIcon.setVisibility(View.GONE);
                listenIcon.setTag("");
                listenIcon.setOnClickListener(null);

                playIcon.setVisibility(View.GONE);
                playIcon.setTag("");
                playIcon.setOnClickListener(null);
            } else{
                listenIcon.setVisibility(View.VISIBLE);
                listenIcon.setImageResource(R.drawable.question_page_listen_icon);
                listenIcon.setTag("playVoice");
                listenIcon.setOnClickListener(backClickListener);

                playIcon.setVisibility(View.VISIBLE);
                playIcon.setImageResource(R.drawable.question_page_play_icon);
                playIcon.setTag("playVoice");
                playIcon.setOnClickListener(backClickListener);
            }

            // Runs on both branches, so the icon always matches the adapter-wide playingPosition
            // after a rebind.
            setPlayIcon(getAdapterPosition() == playingPosition);
        }

        private View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onTitleVoiceClick();
                }
            }
        };

        /**
         * loadImage hides the drawee itself for an empty path. The container is hidden here so an
         * empty frame does not take up space.
         */
        public void bindImage(String path, float aspectRatio){
            loadImage(image, path, aspectRatio, getTitleImageWidth());

            imageContainer.setVisibility(TextUtils.isEmpty(path) ? View.GONE : View.VISIBLE);
        }

        /**
         * An empty title hides the view. Otherwise the content gets a numeral prefix and any <...>
         * markup is turned into underlines.
         */
        public void bindTitle(int score, final String content){
            if(TextUtils.isEmpty(content)){
                title.setVisibility(View.GONE);
            } else{
                title.setVisibility(View.VISIBLE);
                // formatQuestionNumber receives score + 1. For example, a score of 11 gives 12,
                // which becomes the tens and units numerals followed by the enumeration comma.
                final String fixedContent = String.format("%s%s", formatQuestionNumber(score+1), content);
                title.setText(buildHighlightedText(title, fixedContent));
            }
        }
    }

    /**
     * Base holder for every question row. It shows the stem text, an optional question voice
     * button, an optional image, and, in non-answer modes, decipher text and image. Subclasses add
     * the answer widgets.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ZoomableDraweeView questionImage;
        private FrameLayout voicePlayGroup;
        private ImageView voicePlayIcon;
        private View playIconPlaceHolder;
        private View borderLine;

        private LinearLayout deciperTextContainer;
        private ZoomableDraweeView deciperImage;
        private TextView deciperText;

        private FrameLayout questionImageContainer;
        private FrameLayout scaleButton;
        private final GestureDetector questionGestureDetector;
        private final GestureDetector deciperGestureDetector;

        public QuestionViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.questionTitle_TextView);
            questionImage = (ZoomableDraweeView) view.findViewById(R.id.questionImage_DraweeView);
            voicePlayGroup = (FrameLayout) view.findViewById(R.id.voicePlayGroup);
            voicePlayIcon = (ImageView) view.findViewById(R.id.voicePlayImageView);
            playIconPlaceHolder = view.findViewById(R.id.playIconPlaceHolderView);
            borderLine = view.findViewById(R.id.questionBorderLine);

            deciperTextContainer = (LinearLayout) view.findViewById(R.id.deciperTextContainer);
            deciperImage = (ZoomableDraweeView) view.findViewById(R.id.deciperText_DraweeView);
            deciperText = (TextView) view.findViewById(R.id.deciperText_TextView);

            questionImageContainer = (FrameLayout) view.findViewById(R.id.questionImageContainer);
            scaleButton = (FrameLayout) view.findViewById(R.id.imageScaleBtn);

            // The optional parts start hidden. The bind calls in onBindViewHolder reveal them per
            // question.
            titleView.setVisibility(View.GONE);
            deciperTextContainer.setVisibility(View.GONE);
            questionImageContainer.setVisibility(View.GONE);
            questionImage.setVisibility(View.GONE);
            voicePlayGroup.setVisibility(View.GONE);
            playIconPlaceHolder.setVisibility(View.GONE);

            questionImage.setZoomable(false);
            questionGestureDetector = new GestureDetector(context, new DoubleTapPreviewListener(questionImage, ""));
            questionImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return questionGestureDetector.onTouchEvent(event);
                }
            });

            // Same behaviour as the title holder's scale button, reading the URL that loadImage
            // stored on questionImage after a successful load.
            scaleButton.setVisibility(showScaleButton ? View.VISIBLE : View.GONE);
            scaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String imagePath = (String) questionImage.getTag();
                    if(TextUtils.isEmpty(imagePath)){
                        return;
                    }

                    if(!AppPreferences.hasHint("hint_question_page_image_scale")){
                        AppPreferences.setHint(true, "hint_question_page_image_scale");
                        openImagePreview(imagePath, "试题图片支持双指缩放和双击进入图片预览");
                    } else{
                        openImagePreview(imagePath, "");
                    }
                }
            });

            deciperImage.setZoomable(false);
            deciperGestureDetector = new GestureDetector(context, new DoubleTapPreviewListener(deciperImage, ""));
            deciperImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return deciperGestureDetector.onTouchEvent(event);
                }
            });
        }

        public TextView getTitleView() {
            return titleView;
        }

        public void setVoicePlayIcon(boolean playing){
            if(playing){
                voicePlayIcon.setImageResource(R.drawable.ic_question_page_question_pause);
            } else{
                voicePlayIcon.setImageResource(R.drawable.ic_question_page_question_listen);
            }
        }

        /**
         * Each part is hidden first, then shown only if it has content. The container is visible
         * when either the image or the text exists.
         */
        public void bindDeciper(String decipherText, String decipherImage, int itemIdx, String qpVoicePath){
            deciperTextContainer.setVisibility(View.GONE);
            deciperImage.setVisibility(View.GONE);
            deciperText.setVisibility(View.GONE);

            if(!TextUtils.isEmpty(decipherImage)){
                deciperTextContainer.setVisibility(View.VISIBLE);
                deciperImage.setVisibility(View.VISIBLE);
                final int imageWidth = getDecipherImageWidth();
                loadImage(deciperImage, decipherImage, -1, imageWidth);
            }

            if(!TextUtils.isEmpty(decipherText)){
                deciperTextContainer.setVisibility(View.VISIBLE);
                deciperText.setVisibility(View.VISIBLE);

                // The text may contain bracketed segments with time ranges. These become clickable
                // spans that play part of qpVoicePath and toggle the play icon on row itemIdx.
                final CharSequence result = buildLinkedText(itemIdx, decipherText, qpVoicePath);
                deciperText.setText(result);
                deciperText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * The tag stores the question index, not the adapter position. optionClickListener reads
         * it back and sends both values to onVoicePlay.
         */
        public void bindVoice(int itemIdx, String voicePath) {
            if(TextUtils.isEmpty(voicePath)){
                voicePlayGroup.setVisibility(View.GONE);
                playIconPlaceHolder.setVisibility(View.GONE);
                voicePlayGroup.setTag("");
                voicePlayGroup.setOnClickListener(null);
            } else{
                voicePlayGroup.setVisibility(View.VISIBLE);
                playIconPlaceHolder.setVisibility(View.VISIBLE);
                voicePlayIcon.setImageResource(R.drawable.ic_question_page_question_listen);
                voicePlayGroup.setTag(itemIdx);
                voicePlayGroup.setOnClickListener(optionClickListener);
            }

            // Applied after the listen icon is set, so a row that is currently playing shows the
            // pause icon again after it is rebound.
            setVoicePlayIcon(getAdapterPosition() == playingPosition);
        }

        private View.OnClickListener optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag check is kept. An empty-path bind leaves an empty-string tag instead,
                // but that branch also removes this listener.
                if(v.getTag() == null){
                    return;
                }

                final int index = (int) v.getTag();
                if(listener != null){
                    // The first argument receives the adapter position and the second the question
                    // index taken from the tag.
                    listener.onVoicePlay(getAdapterPosition(), index);
                }
            }
        };

        /**
         * Reads the visibility of playIconPlaceHolder, so bindVoice must run first.
         * onBindViewHolder keeps that order, which makes the image narrower by the extra margin
         * whenever a voice button is present.
         */
        public void bindQuestionImage(String image, float aspectRatio) {
            int imageWidth = getQuestionImageWidth();
            if(playIconPlaceHolder.getVisibility() == View.VISIBLE){
                final int extraSpaceForPlayIcon = (int) context.getResources().getDimension(R.dimen.question_page_question_image_extra_margin);
                imageWidth = imageWidth - extraSpaceForPlayIcon;
            }

            loadImage(questionImage, image, aspectRatio, imageWidth);

            questionImageContainer.setVisibility(TextUtils.isEmpty(image) ? View.GONE : View.VISIBLE);
        }

        /**
         * Used both for the plain stem and for stems whose blanks have been filled in by the
         * choice logic.
         */
        public void bindTitle(final String content){
            if(TextUtils.isEmpty(content)){
                titleView.setVisibility(View.GONE);
            } else{
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(buildHighlightedText(titleView, content));
            }
        }
    }

    /**
     * Holder for single_choice, multi_choice and select_choice questions. Each type has its own
     * group of four inflated buttons, and more are created on demand. Checked state is reported to
     * the listener, and for single and select types the stem is rewritten to show the chosen words
     * in its blanks.
     */
    public class ChoiceViewHolder extends QuestionViewHolder {
        LinearLayout answerSectionGroup;
        LinearLayout multiChoiceGroup;
        RadioGroup singleChoiceGroup;
        FlowLayout selectChoiceGroup;
        List<CheckBox> multiChoiceButtons;
        List<RadioButton> singleChoiceButtons;
        List<CheckBox> selectChoiceButtons;

        public ChoiceViewHolder(View view) {
            super(view);

            answerSectionGroup = (LinearLayout) view.findViewById(R.id.answerSectionGroup);
            multiChoiceGroup = (LinearLayout) view.findViewById(R.id.multiChoiceGroup);
            singleChoiceGroup = (RadioGroup) view.findViewById(R.id.singleChoiceGroup);
            selectChoiceGroup = (FlowLayout) view.findViewById(R.id.selectChoiceGroup);

            // The three lists each start with the four buttons from the layout. bindChoices reuses
            // them by index and appends the buttons made by createChoiceButton.
            multiChoiceButtons = new ArrayList<>();
            multiChoiceButtons.add((CheckBox) view.findViewById(R.id.multiChoice1));
            multiChoiceButtons.add((CheckBox) view.findViewById(R.id.multiChoice2));
            multiChoiceButtons.add((CheckBox) view.findViewById(R.id.multiChoice3));
            multiChoiceButtons.add((CheckBox) view.findViewById(R.id.multiChoice4));

            singleChoiceButtons = new ArrayList<>();
            singleChoiceButtons.add((RadioButton) view.findViewById(R.id.singleChoice1));
            singleChoiceButtons.add((RadioButton) view.findViewById(R.id.singleChoice2));
            singleChoiceButtons.add((RadioButton) view.findViewById(R.id.singleChoice3));
            singleChoiceButtons.add((RadioButton) view.findViewById(R.id.singleChoice4));

            selectChoiceButtons = new ArrayList<>();
            selectChoiceButtons.add((CheckBox) view.findViewById(R.id.selectChoice1));
            selectChoiceButtons.add((CheckBox) view.findViewById(R.id.selectChoice2));
            selectChoiceButtons.add((CheckBox) view.findViewById(R.id.selectChoice3));
            selectChoiceButtons.add((CheckBox) view.findViewById(R.id.selectChoice4));

            // 默认都隐藏, 之后根据数据决定显示
            answerSectionGroup.setVisibility(View.GONE);
            multiChoiceGroup.setVisibility(View.GONE);
            singleChoiceGroup.setVisibility(View.GONE);
            selectChoiceGroup.setVisibility(View.GONE);

            for(CheckBox checkBox : multiChoiceButtons){
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
            }

            for(RadioButton radioButton : singleChoiceButtons){
                radioButton.setChecked(false);
                radioButton.setVisibility(View.GONE);
            }

            for(CheckBox checkBox : selectChoiceButtons){
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
            }
        }

        // 返回的数组第二项为 question type
        private String[] parseChoiceTag(View view){
            // The tag is written by bindChoices as choiceItem-type-questionIndex-choiceIndex.
            // Splitting on hyphens must give exactly four parts with the fixed first word,
            // otherwise null is returned and the caller ignores the event.
            final String tag = (String) view.getTag();
            if(TextUtils.isEmpty(tag)){
                return null;
            }

            final String[] tags = tag.split("-");
            if(tags.length != 4 || !"choiceItem".equals(tags[0])){
                return null;
            }

            return tags;
        }

        private CompoundButton.OnCheckedChangeListener choiceCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // bindChoices detaches this listener before changing checked state, so only user
                // taps reach this point.
                if(listener == null){
                    return;
                }

                String[] tags = parseChoiceTag(buttonView);
                if(tags == null){
                    return;
                }

                final String type = String.valueOf(tags[1]);
                int questionIdx = Integer.parseInt(tags[2]);
                int choiceIdx = Integer.parseInt(tags[3]);

                // The listener hears about the change before the stem is redrawn. The
                // select_choice branch below reads the answer record back through getAnswerData,
                // so the redraw reflects whatever record that returns after this call.
                listener.onChoiceChecked(questionIdx, choiceIdx, isChecked, type);

                // Unchecking a single choice is not handled here. The RadioGroup listener set in
                // bindChoices restores the plain stem when the group is cleared.
                if("single_choice".equals(type) && isChecked) {
                    // 选中时, 如果是单选, 就要负责填充显示
                    Question2 item = questionnaire.getQuestion(questionIdx);
                    String content = item.getQuestion();
                    if(!TextUtils.isEmpty(content) && item instanceof Question2.ChoiceQuestion){
                        List<String> choices = ((Question2.ChoiceQuestion) item).getChoices();

                        // Splits the chosen option into words and writes them into the stem's
                        // blanks. For example, stem A( )B( ) with choice x y gives A（x）B（y）.
                        fillAnswerBlanks(content, choices.get(choiceIdx));
                    }
                } else if("select_choice".equals(type)){
                    // 如果是选词填空, 就要负责填充显示
                    Question2 item = questionnaire.getQuestion(questionIdx);
                    // Rebuilt on both check and uncheck, from the full list of the user's chosen
                    // indexes, so the blanks follow the order in which the choices were recorded.
                    Question answer = getAnswerData(questionIdx);

                    if(item instanceof Question2.ChoiceQuestion && answer instanceof Question.ChoiceQuestion){
                        List<String> choices = ((Question2.ChoiceQuestion) item).getChoices();
                        List<Integer> userIndexes = ((Question.ChoiceQuestion) answer).getChoices();

                        fillSelectChoice(item.getQuestion(), choices, userIndexes, null);
                    }
                }
            }
        };

        /**
         * Applies only to select_choice buttons. It returns false otherwise, so normal toggling
         * goes on.
         */
        private final View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final String[] tags = parseChoiceTag(v);
                if(tags == null){
                    return false;
                }

                final String type = String.valueOf(tags[1]);
                final int questionIdx = Integer.parseInt(tags[2]);

                if(!"select_choice".equals(type)) {
                    return false;
                }

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    /**
                     * Intercept further touch once the user choices fill all the blanks
                     *
                     * */
                    if((v instanceof Checkable) && !((Checkable) v).isChecked()) {
                        // Reached only on ACTION_DOWN over an unchecked button, so a button that
                        // is already checked can still be tapped to free a blank.
                        final Question2 question = questionnaire.getQuestion(questionIdx);
                        final Question answer = getAnswerData(questionIdx);

                        if(question instanceof Question2.ChoiceQuestion && answer instanceof Question.ChoiceQuestion){
                            List<Integer> correctIdx = ((Question2.ChoiceQuestion) question).getCorrectIndexes();
                            List<Integer> userIdx = ((Question.ChoiceQuestion)answer).getChoices();

                            // Consuming the down event blocks a new pick once the user has at
                            // least as many choices as there are correct indexes. For example,
                            // with 2 correct indexes and 2 picks, a third tap shows the toast and
                            // is swallowed.
                            if(correctIdx != null && userIdx != null && correctIdx.size() <= userIdx.size()) {
                                AppUtils.showLongToast("不能继续点选，空已填满");

                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        };

        /**
         * Builds a button for an option beyond the pre-inflated ones and adds it to the group for
         * its type. multi and select types get a CheckBox, and every other type gets a
         * ZZRadioButton.
         */
        private View createChoiceButton(final String type){
            final Resources res = context.getResources();
            int buttonColor;
            CompoundButton button;

            if("multi_choice".equals(type)){
                button = new CheckBox(context);

                buttonColor = res.getColor(R.color.question_page_question_text_color);
            } else if("select_choice".equals(type)) {
                button = new CheckBox(context);

                buttonColor = res.getColor(R.color.question_page_question_text_color);
            } else {
                button = new ZZRadioButton(context);

                buttonColor = res.getColor(R.color.question_page_question_text_color);
            }

            button.setTextColor(buttonColor);
            button.setChecked(false);
            // The new button starts hidden and unchecked. bindChoices then tags it, shows it and
            // applies the mode-specific state.
            button.setVisibility(View.GONE);

            if("multi_choice".equals(type)) {
                button.setButtonDrawable(res.getDrawable(R.drawable.selector_question_page_multi_choice));
                button.setBackgroundDrawable(res.getDrawable(R.drawable.question_page_choice_item_selector));
                button.setGravity(Gravity.TOP);
                button.setPadding(
                        (int) res.getDimension(R.dimen.question_page_choice_padding_left),
                        (int) res.getDimension(R.dimen.question_page_choice_padding_top),
                        0,
                        (int) res.getDimension(R.dimen.question_page_choice_padding_bottom)
                );

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                multiChoiceGroup.addView(button, layoutParams);
            } else if("select_choice".equals(type)) {
                // Select-choice buttons have no check mark and rely on the background selector for
                // their checked look. They sit in the flow layout with fixed height and margins.
                button.setButtonDrawable(null);
                button.setBackgroundDrawable(res.getDrawable(R.drawable.selector_question_page_select_choice));
                button.setGravity(Gravity.CENTER);
                button.setPadding(
                        (int)res.getDimension(R.dimen.question_page_choice_select_padding_left),
                        0,
                        (int)res.getDimension(R.dimen.question_page_choice_select_padding_right),
                        0
                );

                // FlowLayout params are needed because the select group is a FlowLayout. The radio
                // and multi groups are linear and take full width.
                ViewGroup.MarginLayoutParams layoutParams = new FlowLayout.LayoutParams(
                        FlowLayout.LayoutParams.WRAP_CONTENT,
                        (int) res.getDimension(R.dimen.question_page_choice_select_height));
                layoutParams.rightMargin = (int)res.getDimension(R.dimen.question_page_choice_select_margin_right);
                layoutParams.bottomMargin = (int)res.getDimension(R.dimen.question_page_choice_select_margin_bottom);
                selectChoiceGroup.addView(button, layoutParams);
            } else {
                button.setButtonDrawable(res.getDrawable(R.drawable.selector_question_page_choice));
                button.setBackgroundDrawable(res.getDrawable(R.drawable.question_page_choice_item_selector));
                button.setGravity(Gravity.TOP);
                button.setPadding(
                        (int) res.getDimension(R.dimen.question_page_choice_padding_left),
                        (int) res.getDimension(R.dimen.question_page_choice_padding_top),
                        0,
                        (int) res.getDimension(R.dimen.question_page_choice_padding_bottom)
                );

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                singleChoiceGroup.addView(button, layoutParams);
            }

            return button;
        }

        /**
         * Writes choice words into the stem's blanks. A blank is an opening parenthesis (half- or
         * full-width), optional spaces, tabs or ideographic spaces, then a closing parenthesis.
         * With correctIndexes null, only the user's picks are filled in. Otherwise each blank
         * shows the correct word, preceded by the user's struck-through wrong word where the two
         * differ.
         */
        private void fillSelectChoice(String question, List<String> choices, List<Integer> userIndexes, List<Integer> correctIndexes){
            // An empty stem goes to bindTitle, which hides the title view.
            if(TextUtils.isEmpty(question)) {
                bindTitle(question);
                return;
            }

            if (choices == null) {
                return;
            }

            // With nothing to show, the current title is left as it is.
            if (userIndexes == null && correctIndexes == null) {
                return;
            }

            // In review with an empty user answer, the plain stem is shown instead of marking
            // every blank as wrong.
            if(userIndexes != null && correctIndexes != null && userIndexes.isEmpty()) {
                bindTitle(question);
                return;
            }

            // Each replaceFirst fills the next unfilled blank. For example, stem I( )go( ) with
            // userIndexes [2, 0] and choices a, b, c gives I（c）go（a）. Extra blanks stay empty, and
            // picks beyond the blank count change nothing.
            if(correctIndexes == null) {
                String processQuestion = question;
                for(int userChoiceIdx : userIndexes){
                    processQuestion = processQuestion.replaceFirst("[(（][\u3000 \t]*[）)]", String.format("（%s）", choices.get(userChoiceIdx)));
                }

                bindTitle(processQuestion);
            } else {
                // One (correct, user) pair per correct index, in order. The user word is null when
                // there is no user answer at all, and an empty string when the user has fewer
                // picks than this blank's position.
                List<Pair<String, String>> choiceLabels = new ArrayList<>();
                for(int i = 0; i<correctIndexes.size(); i++){
                    final int correctChoiceIdx = correctIndexes.get(i);
                    String correctChoice = choices.get(correctChoiceIdx);
                    correctChoice = correctChoice == null ? "" : correctChoice;

                    // 没有用户答案时为 null, 显示时按正确答案处理
                    String userChoice = null;
                    if(userIndexes != null){
                        if(i < userIndexes.size()){
                            userChoice = choices.get(userIndexes.get(i));
                        }

                        userChoice = userChoice == null ? "" : userChoice;
                    }

                    choiceLabels.add(Pair.create(correctChoice, userChoice));
                }

                TextView titleTextView = getTitleView();
                final SpannableStringBuilder builder = new SpannableStringBuilder();
                // The limit of -1 keeps trailing empty segments, so a stem ending in a blank still
                // gives blank count = segments - 1.
                final String[] segments = question.split("[(（][\u3000 \t]*[）)]", -1);
                // With fewer blanks in the stem than correct answers, the title is left untouched
                // rather than indexing past the pairs.
                if(segments.length - 1 < choiceLabels.size()){
                    return;
                }

                int blankTextColor = context.getResources().getColor(R.color.question_page_question_text_color);
                final int userChoiceBgColor = Color.parseColor("#FFFFDCD6");
                final int correctChoiceBgColor = Color.parseColor("#FFDDF4E0");
                for(int i = 0; i<segments.length; i++){
                    builder.append(segments[i]);

                    if(i < segments.length - 1) {
                        builder.append('（');
                        final Pair<String, String> choiceLabel = choiceLabels.get(i);

                        final String correctChoiceLabel = choiceLabel.first;
                        String userChoiceLabel = choiceLabel.second;
                        // A null user word means there is no user answer, so it is treated as
                        // equal to the correct word and only the correct highlight is drawn.
                        userChoiceLabel = userChoiceLabel == null ? correctChoiceLabel : userChoiceLabel;

                        // A missing pick (an empty string) is drawn as a struck-through
                        // ideographic space, so the blank still shows as wrong before the correct
                        // word.
                        if(!userChoiceLabel.equals(correctChoiceLabel)){
                            boolean hasUserChoiceLabel = userChoiceLabel.length() > 0;
                            int startPos = builder.length();
                            builder.append(hasUserChoiceLabel ? userChoiceLabel : "\u3000");
                            int endPos = builder.length();
                            BackgroundColorSpan span = new BackgroundColorSpan(userChoiceBgColor);
                            builder.setSpan(span, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                            builder.setSpan(strikethroughSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            builder.append(' ');
                        }

                        {
                            // The correct word is always appended with its own background, both
                            // after a wrong pick and when there is no user answer.
                            int startPos = builder.length();
                            builder.append(correctChoiceLabel);
                            int endPos = builder.length();
                            BackgroundColorSpan bgSpan = new BackgroundColorSpan(correctChoiceBgColor);
                            builder.setSpan(bgSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        builder.append('）');
                    }
                }

                titleTextView.setText(builder);
            }
        }

        /**
         * Fills blanks from one option whose text holds the words for every blank, separated by
         * spaces, tabs or ideographic spaces. If the number of words differs from the number of
         * blanks, the stem is left as it is.
         */
        private void fillAnswerBlanks(String question, String choice){
            final String[] segments = question.split("[(（][\u3000 \t]*[）)]", -1);
            String[] answers = choice.trim().split("[\u3000 \t]+");

            if(segments.length - 1 != answers.length){
                return;
            }

            // One leading and one trailing punctuation character, as judged by
            // FuriganaUtils.isPunctuation, is stripped from each word. The length is checked again
            // because stripping the first character can leave the word empty.
            for(int i = 0; i<answers.length; i++){
                if(answers[i].length() > 0){
                    if(FuriganaUtils.isPunctuation(answers[i].charAt(0))){
                        answers[i] = answers[i].substring(1);
                    }
                    if(answers[i].length() > 0 && FuriganaUtils.isPunctuation(answers[i].charAt(answers[i].length() - 1))){
                        answers[i] = answers[i].substring(0, answers[i].length()-1);
                    }
                }
            }

            StringBuilder stringBuilder = new StringBuilder();
            for(int i = 0; i<answers.length; i++){
                stringBuilder.append(segments[i]);
                stringBuilder.append(String.format("（%s）", answers[i]));
            }

            // segments has one more entry than answers, so the text after the last blank is
            // appended separately.
            stringBuilder.append(segments[segments.length-1]);

            bindTitle(stringBuilder.toString());
        }

        /**
         * Rebinds a reused holder for one choice question. It picks the button group for the type,
         * detaches listeners and clears state, then shows one button per option with mode-specific
         * behaviour. Buttons beyond the option count stay hidden from the reset loop.
         */
        public void bindChoices(Question2 item, Question record, String type) {
            if(item == null || !(item instanceof Question2.ChoiceQuestion)) {
                return;
            }

            Question2.ChoiceQuestion question = (Question2.ChoiceQuestion)item;
            final List<String> choices = question.getChoices();

            final List<Integer> userChoices;
            if (record != null && record instanceof Question.ChoiceQuestion){
                userChoices = ((Question.ChoiceQuestion) record).getChoices();
            } else{
                userChoices = null;
            }

            // Without options the holder keeps whatever the previous bind left, because the reset
            // below has not run yet.
            if(choices == null || choices.isEmpty()){
                return;
            }

            if("multi_choice".equals(type)) {
                if(multiChoiceButtons == null || multiChoiceButtons.isEmpty()){
                    return;
                }

                answerSectionGroup.setVisibility(View.GONE);
                singleChoiceGroup.setVisibility(View.GONE);
                multiChoiceGroup.setVisibility(View.VISIBLE);
                selectChoiceGroup.setVisibility(View.GONE);

                // Listeners are removed before setChecked(false). Otherwise clearing a recycled
                // button would send a false onChoiceChecked for the previous question.
                for (CheckBox checkBox : multiChoiceButtons) {
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(false);
                    checkBox.setVisibility(View.GONE);
                }
            } else if("select_choice".equals(type)) {
                if(selectChoiceButtons == null || selectChoiceButtons.isEmpty()){
                    return;
                }

                answerSectionGroup.setVisibility(View.VISIBLE);
                singleChoiceGroup.setVisibility(View.GONE);
                multiChoiceGroup.setVisibility(View.GONE);
                selectChoiceGroup.setVisibility(View.VISIBLE);

                for (CheckBox checkBox : selectChoiceButtons) {
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(false);
                    checkBox.setVisibility(View.GONE);
                }
            } else{
                if(singleChoiceButtons == null || singleChoiceButtons.isEmpty()){
                    return;
                }

                answerSectionGroup.setVisibility(View.GONE);
                singleChoiceGroup.setVisibility(View.VISIBLE);
                multiChoiceGroup.setVisibility(View.GONE);
                selectChoiceGroup.setVisibility(View.GONE);

                for (RadioButton radioButton : singleChoiceButtons) {
                    radioButton.setOnCheckedChangeListener(null);
                    radioButton.setVisibility(View.GONE);
                }

                // The group listener is removed before clearCheck, so clearing does not rebind the
                // stem with the previous question's text.
                singleChoiceGroup.setOnCheckedChangeListener(null);
                singleChoiceGroup.clearCheck();
            }

            // Buttons are reused by index and created only when the option count exceeds the list.
            // New buttons are appended, so later binds reuse them too.
            for (int i = 0; i < choices.size(); i++) {
                CompoundButton buttonView;
                if("multi_choice".equals(type)){
                    if(i < multiChoiceButtons.size()){
                        buttonView = multiChoiceButtons.get(i);
                    } else {
                        buttonView = (CheckBox) createChoiceButton(type);
                        multiChoiceButtons.add((CheckBox) buttonView);
                    }
                    // The question index in the tag is what choiceCheckListener and
                    // choiceTouchListener later parse, so the record lookups use the question
                    // index rather than the adapter position.
                    buttonView.setTag(String.format("choiceItem-%s-%d-%d", type, item.getIndex(), i));
                } else if("select_choice".equals(type)){
                    if(i < selectChoiceButtons.size()){
                        buttonView = selectChoiceButtons.get(i);
                    } else {
                        buttonView = (CheckBox) createChoiceButton(type);
                        selectChoiceButtons.add((CheckBox) buttonView);
                    }
                    buttonView.setTag(String.format("choiceItem-%s-%d-%d", type, item.getIndex(), i));
                } else {
                    if(i < singleChoiceButtons.size()){
                        buttonView = singleChoiceButtons.get(i);
                    } else {
                        buttonView = (CompoundButton) createChoiceButton(type);
                        singleChoiceButtons.add((RadioButton) buttonView);
                    }
                    buttonView.setTag(String.format("choiceItem-%s-%d-%d", type, item.getIndex(), i));
                }

                // True for every type other than single_choice and select_choice. Only those two
                // rewrite the stem when a user choice is restored.
                final boolean multiAnswer = !"single_choice".equals(type) && !"select_choice".equals(type);
                // 默认显示, 仅答题模式可操作
                buttonView.setVisibility(View.VISIBLE);
                // Buttons are visible in every mode but can be operated only while answering.
                buttonView.setEnabled(mode == MODE_ANSWER);

                buttonView.setText(buildHighlightedText(buttonView, choices.get(i)));
                if(mode == MODE_ANSWER) {
                    if (userChoices != null && !userChoices.isEmpty()) {
                        // 回答时填充已有答案
                        if (userChoices.contains(i)) {
                            // The saved answer is restored before choiceCheckListener is attached,
                            // so restoring does not report the choice again.
                            buttonView.setChecked(true);

                            // 如果是单选或选词填空, 就要负责填充显示
                            if(!multiAnswer){
                                // A stem is rebuilt for each restored option. For select_choice
                                // every pick rebuilds the same full fill, and for single choice
                                // the last matching option wins.
                                final String content = item.getQuestion();
                                if(!TextUtils.isEmpty(content)){
                                    if("select_choice".equals(type)){
                                        fillSelectChoice(content, choices, userChoices, null);
                                    } else{
                                        fillAnswerBlanks(content, choices.get(i));
                                    }
                                }
                            }
                        }
                    }

                    if ("select_choice".equals(type)) {
                        buttonView.setOnTouchListener(choiceTouchListener);
                    }

                    // Attached on every iteration, after the state is restored, so later user taps
                    // are the only events that reach it.
                    buttonView.setOnCheckedChangeListener(choiceCheckListener);
                    if ("single_choice".equals(type)) {
                        // A checkedId of -1 means the group was cleared, so the unfilled stem is
                        // shown again.
                        singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == -1) {
                                    bindTitle(item.getQuestion());
                                }
                            }
                        });
                    }
                } else if(mode == MODE_REVIEW) {
                    // Review marks each option with an icon and a text color. For multi_choice, a
                    // correct option shows correct if the user picked it and missing if not, and a
                    // wrong option shows error only if the user picked it.
                    if ("multi_choice".equals(type)) {
                        if (question.getCorrectIndexes().contains(i)) {
                            if(userChoices != null && userChoices.contains(i)) {
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_multi_choice_correct);
                                buttonView.setTextColor(Color.parseColor("#49BC4F"));
                            } else {
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_multi_choice_missing);
                                buttonView.setTextColor(Color.RED);
                            }
                        } else {
                            if(userChoices != null && !userChoices.isEmpty() && userChoices.contains(i)){
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_multi_choice_error);
                                buttonView.setTextColor(Color.RED);
                            } else{
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_multi_choice_unchecked);
                                buttonView.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                            }
                        }
                    } else if("select_choice".equals(type)) {
                        // 填充已有答案
                        if (userChoices != null && !userChoices.isEmpty()) {
                            if (userChoices.contains(i)) {
                                buttonView.setChecked(true);
                            }
                        }

                        fillSelectChoice(question.getQuestion(), choices, userChoices, question.getCorrectIndexes());
                    } else {
                        if (userChoices != null && !userChoices.isEmpty()) {
                            if (userChoices.contains(i)) {
                                final String content = question.getQuestion();
                                if(!TextUtils.isEmpty(content)){
                                    fillAnswerBlanks(content, choices.get(i));
                                }
                            }
                        }

                        // For single and other types, a correct option is marked correct whenever
                        // the user gave any answer, and missing when the user gave none.
                        if (question.getCorrectIndexes().contains(i)) {
                            if (userChoices != null && !userChoices.isEmpty()) {
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_choice_correct);
                                buttonView.setTextColor(Color.parseColor("#49BC4F"));
                            } else {
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_choice_missing);
                                buttonView.setTextColor(Color.RED);
                            }
                        } else {
                            if(userChoices != null && !userChoices.isEmpty() && userChoices.contains(i)){
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_choice_error);
                                buttonView.setTextColor(Color.RED);
                            } else{
                                buttonView.setButtonDrawable(R.drawable.ic_question_page_choice_unchecked);
                                buttonView.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                            }
                        }
                    }
                } else if(mode == MODE_RESULT) {
                    if ("select_choice".equals(type)) {
                        // Result mode checks the correct select-choice buttons and fills the stem
                        // with correct words only, because the user list is passed as null.
                        buttonView.setChecked(question.getCorrectIndexes().contains(i));

                        // 正确结果填充已有答案
                        fillSelectChoice(question.getQuestion(), choices, null, question.getCorrectIndexes());
                    } else{
                        if (question.getCorrectIndexes().contains(i)) {
                            buttonView.setButtonDrawable(R.drawable.ic_question_page_choice_correct);
                            buttonView.setTextColor(Color.parseColor("#49BC4F"));

                            if ("single_choice".equals(type)) {
                                // 如果是单选, 就要负责填充正确答案
                                final String content = question.getQuestion();
                                if(!TextUtils.isEmpty(content)){
                                    fillAnswerBlanks(content, choices.get(i));
                                }
                            }
                        } else {
                            buttonView.setButtonDrawable(R.drawable.ic_question_page_choice_unchecked);
                            buttonView.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder for fill-in questions. It shows labelled edit texts sized into rows, and in review or
     * result a second disabled set with the correct answers. Up to eight prebuilt items per set
     * are looked up by numbered id names, and more are inflated on demand.
     */
    public class InputViewHolder extends QuestionViewHolder {
        TextView promptView;
        FlowLayout inputContainer;
        LinearLayout correctAnswerGroup;
        FlowLayout correctAnswerContainer;

        List<LinearLayout> inputItems;
        List<TextView> inputLabels;
        List<MyEditText> inputEditTexts;

        List<LinearLayout> answerItems;
        List<TextView> answerLabels;
        List<EditText> answerEditTexts;

        public InputViewHolder(View view) {
            super(view);

            promptView = (TextView) view.findViewById(R.id.answerPrompt_TextView);
            inputContainer = (FlowLayout) view.findViewById(R.id.inputAreaContainer);
            correctAnswerGroup = (LinearLayout) view.findViewById(R.id.correctAnswerGroup);
            correctAnswerContainer = (FlowLayout) view.findViewById(R.id.correctAnswerContainer);

            inputItems = new ArrayList<>();
            // Ids are resolved from names such as inputItem1 through inputItem8, and names that
            // resolve to no view are skipped, so each list holds up to eight entries.
            for(int i = 1; i<=8; i++){
                LinearLayout inputItem = (LinearLayout) view.findViewById(AppUtils.getIdResourceId("inputItem"+i));
                if(inputItem != null){
                    inputItem.setVisibility(View.GONE);
                    inputItems.add(inputItem);
                }
            }

            inputLabels = new ArrayList<>();
            for(int i = 1; i<=8; i++){
                TextView label = (TextView) view.findViewById(AppUtils.getIdResourceId("inputLabel"+i));
                if(label != null){
                    inputLabels.add(label);
                }
            }

            inputEditTexts = new ArrayList<>();
            for(int i = 1; i<=8; i++){
                MyEditText inputEditText = (MyEditText) view.findViewById(AppUtils.getIdResourceId("inputEditText"+i));
                if(inputEditText != null){
                    inputEditTexts.add(inputEditText);
                }
            }

            answerItems = new ArrayList<>();
            for(int i = 1; i<=8; i++){
                LinearLayout answerItem = (LinearLayout) view.findViewById(AppUtils.getIdResourceId("answerItem"+i));
                if(answerItem != null){
                    answerItem.setVisibility(View.GONE);
                    answerItems.add(answerItem);
                }
            }

            answerLabels = new ArrayList<>();
            for(int i = 1; i<=8; i++){
                TextView label = (TextView) view.findViewById(AppUtils.getIdResourceId("answerLabel"+i));
                if(label != null){
                    answerLabels.add(label);
                }
            }

            answerEditTexts = new ArrayList<>();
            for(int i = 1; i<=8; i++){
                EditText answerEditText = (EditText) view.findViewById(AppUtils.getIdResourceId("answerEditText"+i));
                if(answerEditText != null){
                    answerEditTexts.add(answerEditText);
                }
            }

            promptView.setVisibility(View.GONE);
            correctAnswerGroup.setVisibility(View.GONE);
        }

        private void setPrompt(String prompt){
            if(TextUtils.isEmpty(prompt)){
                promptView.setVisibility(View.GONE);
            } else{
                promptView.setVisibility(View.VISIBLE);
                promptView.setText(prompt);
            }
        }

        /**
         * Inflates one label-and-field item into a flow container with the top margin applied. The
         * caller finds its child views by the item layout's own ids.
         */
        private View inflateInputItem(ViewGroup parent){
            final int marginTopDp = (int)context.getResources().getDimension(R.dimen.question_page_input_item_margin_top);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = marginTopDp;

            View newView = LayoutInflater.from(context).inflate(R.layout.include_question_page_input_view, parent, false);
            parent.addView(newView, layoutParams);

            return newView;
        }

        /**
         * Shows the correct answers in disabled fields, one per label. It returns without changes
         * when labels or answers are missing or empty.
         */
        private void bindAnswerInputs(Question2 item){
            if(item == null || !(item instanceof Question2.BlankQuestion)) {
                return;
            }

            final Question2.BlankQuestion questionItem = (Question2.BlankQuestion) item;
            final List<String> labels = questionItem.getLabels();
            final List<String> answers = questionItem.getCorrectAnswers();
            if(labels == null || labels.isEmpty() || answers == null || answers.isEmpty()) {
                return;
            }

            final int rowInputNum = questionItem.getRowInputNum();
            // A row count of zero or less is treated as 1, which avoids division by zero and gives
            // full-width fields.
            final int rowInputNumOrDefault = rowInputNum <= 0 ? 1 : rowInputNum;

            final int screenWidth = AppUtils.getScreenWidth((Activity) context);
            final float marginLeft = context.getResources().getDimension(R.dimen.question_page_input_area_margin_left);
            final float marginRight = context.getResources().getDimension(R.dimen.question_page_input_area_margin_right);
            // For example, a 1080 px screen with 40 px margins on each side and 2 fields per row
            // gives fields 500 px wide.
            final int inputWidth = (int) ((screenWidth - marginLeft - marginRight) / rowInputNumOrDefault);

            for(LinearLayout layout : answerItems){
                layout.setVisibility(View.GONE);
            }

            correctAnswerGroup.setVisibility(View.VISIBLE);

            for(int i = 0; i<labels.size(); i++){
                LinearLayout linearLayout;
                TextView label;
                EditText editText;

                // Prebuilt items are used only while the index is within both the item list and
                // the answers. Otherwise a new item is inflated and appended, so later binds reuse
                // it.
                if(i < answerItems.size() && i < answers.size()){
                    linearLayout = answerItems.get(i);
                    label = answerLabels.get(i);
                    editText = answerEditTexts.get(i);
                } else{
                    View newInputView = inflateInputItem(correctAnswerContainer);

                    linearLayout = (LinearLayout)newInputView.findViewById(R.id.inputItem);
                    label = (TextView)newInputView.findViewById(R.id.inputLabel);
                    editText = (EditText)newInputView.findViewById(R.id.inputEditText);

                    editText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_answer_edit_text));

                    answerItems.add(linearLayout);
                    answerLabels.add(label);
                    answerEditTexts.add(editText);
                }

                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.setEnabled(false);

                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) linearLayout.getLayoutParams();
                layoutParams.width = inputWidth;
                linearLayout.setLayoutParams(layoutParams);

                label.setText(labels.get(i));

                editText.setEnabled(false);

                // A label with no matching answer keeps whatever text the reused field already
                // had.
                if(i < answers.size()) {
                    editText.setText(answers.get(i));
                }
            }
        }

        /**
         * Binds the user's inputs. In answer mode the fields are editable and watched, and in
         * review each field shows a comparison with the correct answer plus a right or wrong icon.
         */
        private void bindInputs(Question2 item, Question record){
            if(item == null || !(item instanceof Question2.BlankQuestion)) {
                return;
            }

            final Question2.BlankQuestion questionItem = (Question2.BlankQuestion) item;
            final List<String> labels = questionItem.getLabels();
            final Map<Integer, String> userChoices;
            if (record != null && record instanceof Question.FillBlankQuestion){
                userChoices = ((Question.FillBlankQuestion) record).getUserAnswers();
            } else{
                userChoices = null;
            }
            if(labels == null || labels.isEmpty()){
                return;
            }

            final int rowInputNum = questionItem.getRowInputNum();
            final int rowInputNumOrDefault = rowInputNum <= 0 ? 1 : rowInputNum;

            final int screenWidth = AppUtils.getScreenWidth((Activity) context);
            final float marginLeft = context.getResources().getDimension(R.dimen.question_page_input_area_margin_left);
            final float marginRight = context.getResources().getDimension(R.dimen.question_page_input_area_margin_right);
            final int inputWidth = (int) ((screenWidth - marginLeft - marginRight) / rowInputNumOrDefault);

            for(LinearLayout layout : inputItems){
                layout.setVisibility(View.GONE);
            }

            // Every field, including ones that will stay hidden, loses its score icon and is
            // reset, so a recycled holder shows no marks left over from another question.
            for(MyEditText editText : inputEditTexts) {
                // 清除评分图标
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                editText.resetState();

                // 默认回车跳到下一项
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }

            for(int i = 0; i<labels.size(); i++){
                LinearLayout linearLayout;
                TextView label;
                MyEditText editText;

                // Reuse needs all three parallel lists to have an entry at this index. Otherwise a
                // fresh item is inflated and its views are appended to the lists together.
                if(i < inputItems.size() && i < inputLabels.size() && i < inputEditTexts.size()){
                    linearLayout = inputItems.get(i);
                    label = inputLabels.get(i);
                    editText = inputEditTexts.get(i);
                } else{
                    View newInputView = inflateInputItem(inputContainer);

                    linearLayout = (LinearLayout)newInputView.findViewById(R.id.inputItem);
                    label = (TextView)newInputView.findViewById(R.id.inputLabel);
                    editText = (MyEditText) newInputView.findViewById(R.id.inputEditText);

                    // 默认回车跳到下一项
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT);

                    inputItems.add(linearLayout);
                    inputLabels.add(label);
                    inputEditTexts.add(editText);
                }

                // Only the last visible field gets the done action, so the keyboard moves through
                // the fields and closes on the last one.
                if(i == labels.size() - 1){
                    // 最后一个输入项
                    // 输入完成
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }

                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.setEnabled(mode == MODE_ANSWER);

                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) linearLayout.getLayoutParams();
                layoutParams.width = inputWidth;
                linearLayout.setLayoutParams(layoutParams);

                label.setText(labels.get(i));

                editText.setEnabled(mode == MODE_ANSWER);

                // Answers are keyed by field index. A missing key clears the field, so a reused
                // edit text never shows another question's text.
                if(userChoices != null && userChoices.containsKey(i)){
                    String userChoice = userChoices.get(i);
                    // Answers are stored in escaped form by AnswerTextWatcher, so they are
                    // unescaped for display. The correct answer is unescaped the same way before
                    // comparing.
                    userChoice = AppUtils.unescapeUnicode(userChoice);

                    String correctChoice = questionItem.getCorrectAnswers().get(i);
                    correctChoice = AppUtils.unescapeUnicode(correctChoice);

                    Map<View, Pair<String, StringCompareTool.AttributeType>> colors = new HashMap<>();

                    if(mode == MODE_ANSWER){
                        editText.setText(userChoice);
                    } else{
                        // Outside answer mode, the field shows StringCompareTool's comparison of
                        // the correct and user text, using the strike-through attribute type.
                        final CharSequence choices = StringCompareTool.getInstance().compareSimple(correctChoice, userChoice, StringCompareTool.AttributeType.STRIKE_THROUGH, false);
                        editText.setText(choices);
                    }
                } else{
                    editText.setText("");
                }

                // The tag records which background is applied, so AnswerTextWatcher swaps
                // drawables only when the field moves between empty and non-empty.
                if(TextUtils.isEmpty(editText.getText().toString())){
                    editText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text_empty));
                    editText.setTag("empty-bg");
                } else{
                    editText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text));
                    editText.setTag("nonempty-bg");
                }

                // update on text changed
                if(mode == MODE_ANSWER){
                    // A watcher is added on every answer-mode bind and carries this question's
                    // index and the field index into onAnswerChanged.
                    editText.addTextChangedListener(new AnswerTextWatcher(editText, questionItem.getIndex(), i));
                } else{
                    // just for result and review
                    boolean correct = false;
                    // Without a fill-blank record, every field is marked with the wrong icon.
                    if(record != null && record instanceof Question.FillBlankQuestion){
                        final Question.FillBlankQuestion blankRecord = (Question.FillBlankQuestion) record;
                        correct = blankRecord.isRight(i);
                    }

                    final Drawable drawable = correct ? context.getDrawable(R.drawable.question_page_right_icon) : context.getDrawable(R.drawable.question_page_wrong_icon);

                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
            }
        }
    }

    /**
     * Reports each edit of a fill-in field, together with its question and field index, and keeps
     * the empty or non-empty background in step with the content.
     */
    private class AnswerTextWatcher implements TextWatcher{
        private View view;
        private int itemIndex;
        private int choiceIndex;

        public AnswerTextWatcher(View view, int itemIndex, int choiceIndex){
            this.view = view;

            this.itemIndex = itemIndex;
            this.choiceIndex = choiceIndex;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(listener != null){
                // The text is sent in the form produced by AppUtils.toUnicodeEscape, the form
                // bindInputs unescapes when it shows stored answers.
                listener.onAnswerChanged(itemIndex, choiceIndex, AppUtils.toUnicodeEscape(s.toString()));
            }

            if(view != null){
                // Compares with the tag set in bindInputs, so the drawable is replaced only when
                // the empty or non-empty state actually changes.
                if(TextUtils.isEmpty(s.toString()) && !"empty-bg".equals(view.getTag())){
                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text_empty));
                    view.setTag("empty-bg");
                } else if(!TextUtils.isEmpty(s.toString()) && !"nonempty-bg".equals(view.getTag())){
                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text));
                    view.setTag("nonempty-bg");
                }
            }
        }
    }

    /**
     * Holder for photo-answer questions. It shows a three-column grid driven by a
     * PhotoUploadAdapter that holds this holder's photos list, forwards grid actions to the page
     * listener with the current question id, and in review shows a link to the manual-review
     * progress.
     */
    public class PhotoReviewViewHolder extends QuestionViewHolder implements PhotoUploadAdapter.UploadActionListener {
        TextView promptView;
        LinearLayout reviewContainer;
        TextView reviewText;
        RecyclerView photoList;
        GridLayoutManager layoutManager;

        PhotoUploadAdapter photoAdapter;
        /**
         * The same list instance is passed to photoAdapter, so the add, remove and status methods
         * change it in place and then call the matching notify method.
         */
        private List<PhotoUploadAdapter.PhotoItem> photos;
        private int questionId;

        public PhotoReviewViewHolder(View rootView){
            super(rootView);

            promptView = (TextView) rootView.findViewById(R.id.answerPrompt_TextView);
            reviewContainer = (LinearLayout) rootView.findViewById(R.id.decipherReviewContainer);
            reviewText = (TextView) rootView.findViewById(R.id.deciperReviewTextView);
            photoList = (RecyclerView) rootView.findViewById(R.id.photoList_RecyclerView);

            layoutManager = new GridLayoutManager(context, 3);
            photoList.setLayoutManager(layoutManager);

            reviewText.setMovementMethod(LinkMovementMethod.getInstance());

            promptView.setVisibility(View.GONE);
            reviewContainer.setVisibility(View.GONE);
        }

        private void setPrompt(String prompt){
            if(TextUtils.isEmpty(prompt)){
                promptView.setVisibility(View.GONE);
            } else{
                promptView.setVisibility(View.VISIBLE);
                promptView.setText(prompt);
            }
        }

        /**
         * Shows or hides the review notice. A ClickableSpan over a fixed character range of the
         * message opens the question detail screen for questionId once it has been fetched.
         */
        private void showReviewStatus(boolean showJump, final int questionId){
            if(!showJump){
                reviewContainer.setVisibility(View.GONE);
                return;
            }

            reviewContainer.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = new SpannableStringBuilder("人工批改已发起，点击查看进度。");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // 跳转到问题页面
                    if(questionId <= 0){
                        AppUtils.showLongToast("跳转失败，找不到该问题");
                        return;
                    }

                    if(!DialogUtils.isNetworkAvailable(context)){
                        AppUtils.showLongToast("跳转失败，请连接网络后重试");
                        return;
                    }

                    QuestionDialogs.fetchQuestion(context, questionId, new QuestionDialogs.FetchCallback<AnswerQuestionItem>() {
                        @Override
                        public void onFetched(boolean success, AnswerQuestionItem result) {
                            if(success){
                                // A successful fetch with no result, or with a result whose
                                // question id is 0, is reported as a deleted question instead of
                                // opening the details.
                                if(result == null || result.getQuestionId() == 0){
                                    AppUtils.showCenteredToast("问题违规，已被删除");
                                    return;
                                }

                                Intent intent = new Intent(context, ActivityQuestionDetails.class);
                                intent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", result);
                                context.startActivity(intent);
                            } else{
                                final String message = NetworkUtils.getLastErrorMessage();

                                int errno = NetworkUtils.getLastErrorCode();
                                String errmsg = AppUtils.formatErrorMessage(errno, message);

                                new MaterialDialog.Builder(context)
                                        .title("通信错误，请稍候重试")
                                        .content(errmsg)
                                        .positiveText("知道了")
                                        .cancelable(false)
                                        .show();
                            }
                        }
                    });
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(Color.parseColor("#FF3A5A84"));
                    ds.setUnderlineText(true);
                }
            }, 8, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            reviewText.setText(builder);
        }

        /**
         * Finds the first photo with this path and sets its state to 2, then updates the visible
         * grid cell directly if one exists for that position.
         */
        public void markPhotoFailed(String path){
            if(TextUtils.isEmpty(path)){
                return;
            }

            int foundIndex = -1;
            for(int i = 0; i<photos.size(); i++){
                if(path.equals(photos.get(i).path)){
                    foundIndex = i;
                    break;
                }
            }

            if(foundIndex < 0 || foundIndex > photos.size()){
                return;
            }

            photos.get(foundIndex).state = 2;

            RecyclerView.ViewHolder holder = photoList.findViewHolderForAdapterPosition(foundIndex);
            if(holder != null && holder instanceof PhotoUploadAdapter.PhotoViewHolder){
                ((PhotoUploadAdapter.PhotoViewHolder) holder).showSending();
            }
        }

        @Override
        public void onPhotoClicked(int pos) {
            // Passes the whole list of paths to the full-screen viewer through the static
            // ActivityQuestionImageFullscreen.imagePaths field, with the tapped position and
            // editing turned off in the intent.
            ArrayList<String> images = new ArrayList<>();
            for(PhotoUploadAdapter.PhotoItem item : photos){
                images.add(item.path);
            }

            ActivityQuestionImageFullscreen.imagePaths = images;
            Intent intent = new Intent(context, ActivityQuestionImageFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", pos);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", photoAdapter.isCacheEnabled());
            context.startActivity(intent);
        }

        @Override
        public void onRemoveClicked(int pos) {
            if(listener != null){
                listener.onPhotoRemove(questionId, pos, this);
            }
        }

        @Override
        public void onPhotoLoaded(String path) {
            if(listener != null){
                listener.onPhotoAdded(questionId, path);
            }
        }

        @Override
        public void onAddClicked() {
            if(listener != null){
                listener.onPhotoAdd(questionId);
            }
        }

        @Override
        public void onResendClicked(int pos) {
            if(listener != null){
                listener.onPhotoResend(questionId, pos);
            }
        }

        /**
         * Rebuilds the photo list and replaces the grid adapter on every bind. A photo is kept
         * only where both lists have an entry, so the shorter list decides the count.
         */
        public void bindPhotos(int questionId, List<String> paths, List<Boolean> sendStats, boolean enable) {
            this.questionId = questionId;

            if(photos != null){
                photos.clear();
                photos = null;
            }

            photos = new ArrayList<>();
            if(paths != null && sendStats != null) {
                for (int i = 0; i < paths.size() && i < sendStats.size(); i++) {
                    PhotoUploadAdapter.PhotoItem item = new PhotoUploadAdapter.PhotoItem();
                    item.path = paths.get(i);
                    // A photo that has been sent gets state 0 and one that has not gets state 1.
                    // These are the same codes setPhotoStatus writes.
                    item.state = sendStats.get(i) ? 0 : 1;
                    photos.add(item);
                }
            }

            // enable and its negation are passed as the adapter's third and fourth arguments, and
            // the maximum photo count comes from the questionnaire.
            photoAdapter = new PhotoUploadAdapter(context, photos, enable, !enable, questionnaire.maxPhotoCount);
            photoAdapter.setListener(this);
            photoList.setAdapter(photoAdapter);
        }

        /**
         * Appends a photo with state 3. It calls notifyItemInserted for the new last index, then
         * notifyItemChanged for the position just after it.
         */
        public void addPhoto(String path) {
            final boolean allExist = photos.isEmpty();

            PhotoUploadAdapter.PhotoItem item = new PhotoUploadAdapter.PhotoItem();
            item.path = path;
            item.state = 3;

            photos.add(item);
            photoAdapter.notifyItemInserted(photos.size() - 1);
            photoAdapter.notifyItemChanged(photos.size());
        }

        /**
         * Out-of-range positions and an unbound holder are ignored. After the removal, the
         * position just after the new last photo is also refreshed.
         */
        public void removePhoto(int position) {
            if(photoAdapter == null || photos == null || position < 0 || position >= photos.size() ){
                return;
            }

            photos.remove(position);

            photoAdapter.notifyItemRemoved(position);
            photoAdapter.notifyItemChanged(photos.size());
        }

        /**
         * Only the first photo whose path matches is updated, to state 0 on success or 1 on
         * failure, and its cell is refreshed.
         */
        public void setPhotoStatus(String path, boolean isSendSuccess) {
            if(TextUtils.isEmpty(path)){
                return;
            }

            int foundIndex = -1;
            for(int i = 0; i<photos.size(); i++){
                if(path.equals(photos.get(i).path)){
                    foundIndex = i;
                    break;
                }
            }

            if(foundIndex < 0 || foundIndex > photos.size()){
                return;
            }

            PhotoUploadAdapter.PhotoItem item = photos.get(foundIndex);
            if(isSendSuccess){
                item.state = 0;
            } else{
                item.state = 1;
            }

            photoAdapter.notifyItemChanged(foundIndex);
        }
    }

    /**
     * Holder for voice-answer questions. It shows a chat-style bubble whose width grows with the
     * recording length, an animated voice symbol, and send progress or error indicators. Clicks go
     * to the page listener.
     */
    public class VoiceViewHolder extends QuestionViewHolder {
        LinearLayout voiceBubbleGroup;
        GifView voiceSymbol;
        TextView durationText;
        TextView promptView;
        ProgressWheel sendProgress;
        ImageView sendError;

        public VoiceViewHolder(View view) {
            super(view);
            voiceBubbleGroup = (LinearLayout) view.findViewById(R.id.voiceBubbleGroup);
            voiceSymbol = (GifView) view.findViewById(R.id.voice_symbol_GifView);
            durationText = (TextView) view.findViewById(R.id.voiceDuration_TextView);
            promptView = (TextView) view.findViewById(R.id.answerPrompt_TextView);
            sendProgress = (ProgressWheel) view.findViewById(R.id.msgSendProgressWheel);
            sendError = (ImageView) view.findViewById(R.id.msgSendError);

            promptView.setVisibility(View.GONE);
            sendProgress.setVisibility(View.GONE);
            sendError.setVisibility(View.GONE);

            // One listener serves both views and dispatches on view id.
            voiceBubbleGroup.setOnClickListener(clickListener);
            sendError.setOnClickListener(clickListener);

            voiceSymbol.setPaused(true);

            // Starts at 0 seconds, which also sets the minimum bubble width.
            setDuration(0);
        }

        private void setPrompt(String prompt){
            if(TextUtils.isEmpty(prompt)){
                promptView.setVisibility(View.GONE);
            } else{
                promptView.setVisibility(View.VISIBLE);
                promptView.setText(prompt);
            }
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.voiceBubbleGroup:{
                        if(listener != null){
                            listener.onVoiceBubbleClick();
                        }

                        break;
                    }
                    case R.id.msgSendError:{
                        if(listener != null){
                            listener.onVoiceRetry();
                        }

                        break;
                    }
                }
            }
        };

        /**
         * Width grows linearly with the duration in seconds. maxBubbleLength is the screen width
         * minus the reserved space, and the growth per second is that value divided by 120 using
         * integer division.
         */
        private void setBubbleWidth(int duration){
            final int screenWidth = AppUtils.getScreenWidth((Activity) context);
            final float bubbleWidthCannotUsed = context.getResources().getDimension(R.dimen.question_page_chat_bubble_cannot_use_width);
            final int minBubbleLength = (int)context.getResources().getDimension(R.dimen.question_page_chat_bubble_min_length);
            final int maxBubbleLength = (int) (screenWidth - bubbleWidthCannotUsed);

            // For example, with maxBubbleLength of 600 px, each second adds 5 px, so a 10 second
            // recording gives min + 50.
            int bubbleLength = minBubbleLength + (maxBubbleLength / 120) * duration;
            // The width is capped at min + max. In the 600 px example the cap is reached at 120
            // seconds.
            bubbleLength = bubbleLength < minBubbleLength + maxBubbleLength ? bubbleLength : minBubbleLength + maxBubbleLength;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) voiceBubbleGroup.getLayoutParams();
            layoutParams.width = bubbleLength;
            voiceBubbleGroup.setLayoutParams(layoutParams);
        }

        public void showSendError(){
            sendError.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }

        /**
         * Both methods rewind the GIF to frame 0. stopVoice leaves it paused and startVoice lets
         * it run.
         */
        public void stopVoice(){
            voiceSymbol.setMovieTime(0);
            voiceSymbol.setPaused(true);
        }

        public void startVoice(){
            voiceSymbol.setMovieTime(0);
            voiceSymbol.setPaused(false);
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendError() {
            sendError.setVisibility(View.GONE);
        }

        /**
         * Negative values are clamped to 0 before they are shown with a double-prime seconds mark
         * and used for the width.
         */
        public void setDuration(int duration) {
            duration = duration < 0 ? 0 : duration;
            durationText.setText(String.format("%d\u2033", duration));

            setBubbleWidth(duration);
        }

        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
            sendError.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for the optional last row, shown outside answer mode, with the questionnaire's voice
     * text and decipher content.
     */
    public class TextMessageViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout voiceTextContainer;
        private LinearLayout deciperTextContainer;
        private TextView voiceText;
        private ZoomableDraweeView deciperImage;
        private TextView deciperText;

        private final GestureDetector gestureDetector;

        public TextMessageViewHolder(View view) {
            super(view);
            voiceTextContainer = (LinearLayout) view.findViewById(R.id.voiceTextContainer);
            deciperTextContainer = (LinearLayout) view.findViewById(R.id.deciperTextContainer);
            voiceText = (TextView) view.findViewById(R.id.voiceText_TextView);
            deciperImage = (ZoomableDraweeView) view.findViewById(R.id.deciperText_DraweeView);
            deciperText = (TextView) view.findViewById(R.id.deciperText_TextView);

            voiceTextContainer.setVisibility(View.GONE);
            deciperTextContainer.setVisibility(View.GONE);

            deciperImage.setZoomable(false);
            gestureDetector = new GestureDetector(context, new DoubleTapPreviewListener(deciperImage, ""));
            deciperImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        /**
         * Works like QuestionViewHolder.bindDeciper. onBindViewHolder passes 0 as itemIdx, so jump
         * links in this row toggle the title row's play icon.
         */
        public void bindDeciper(String deciperTextString, String deciperImagePath, int itemIdx, String qpVoiceUrl){
            deciperTextContainer.setVisibility(View.GONE);
            deciperImage.setVisibility(View.GONE);
            deciperText.setVisibility(View.GONE);

            if(!TextUtils.isEmpty(deciperImagePath)){
                deciperTextContainer.setVisibility(View.VISIBLE);
                deciperImage.setVisibility(View.VISIBLE);
                final int imageWidth = getDecipherImageWidth();
                loadImage(deciperImage, deciperImagePath, -1, imageWidth);
            }

            if(!TextUtils.isEmpty(deciperTextString)){
                deciperTextContainer.setVisibility(View.VISIBLE);
                deciperText.setVisibility(View.VISIBLE);

                final CharSequence result = buildLinkedText(itemIdx, deciperTextString, qpVoiceUrl);
                deciperText.setText(result);
                deciperText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        public void bindVoiceText(String voiceTextString) {
            if(TextUtils.isEmpty(voiceTextString)){
                voiceTextContainer.setVisibility(View.GONE);
                voiceText.setVisibility(View.GONE);
            } else{
                voiceTextContainer.setVisibility(View.VISIBLE);
                voiceText.setVisibility(View.VISIBLE);

                voiceText.setText(voiceTextString);
            }
        }
    }

    /**
     * The context is cast to Activity in several sizing helpers, so it must be an Activity.
     */
    public QuestionPageAdapter(Context context, Questionnaire questionnaire, AnswerSheet record){
        this.context = context;
        this.questionnaire = questionnaire;
        this.answerRecord = record;
    }

    /**
     * Opens the full-screen viewer for one image through the static imagePaths field. Editing is
     * off and caching on, and the hint extra is added only when the hint is non-empty.
     */
    private void openImagePreview(String imagePath, String extraHint){
        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);

        ActivityQuestionImageFullscreen.imagePaths = images;
        Intent intent = new Intent(context, ActivityQuestionImageFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
        if(!TextUtils.isEmpty(extraHint)){
            intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_OPERATION_HINT_TEXT", extraHint);
        }
        context.startActivity(intent);
    }

    /**
     * Draws underlines under character ranges line by line, since one span covers the whole text.
     * Each range is [start, end) in text offsets, as built by buildHighlightedText.
     */
    class UnderlineRangeSpan implements LineBackgroundSpan {
        private final TextView textView;
        private List<int[]> ranges;

        public UnderlineRangeSpan(TextView tv, List<int[]> ranges) {
            textView = tv;
            this.ranges = ranges;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lang) {
            // The TextView's layout is needed to turn offsets into x positions. Without it, or
            // without ranges, nothing is drawn.
            if (textView != null && ranges != null && !ranges.isEmpty()) {
                Layout layout = textView.getLayout();

                // Create a new Paint object for the underline
                Paint underlinePaint = new Paint();
                underlinePaint.setColor(paint.getColor()); // Same color as the text
                underlinePaint.setStrokeWidth(2);

                // The line is drawn at baseline plus descent, below the glyphs, in the text's own
                // color and 2 px wide.
                float metricDescent = paint.getFontMetricsInt().descent;
                float orginY = baseline + metricDescent;

                for (int[] range : ranges) {
                    if (range == null || range.length != 2) {
                        continue;
                    }

                    int rangeStart = range[0];
                    int rangeEnd = range[1];

                    // Ranges that do not touch this line's [start, end) are skipped.
                    if (rangeEnd < start || rangeStart >= end) {
                        continue;
                    }

                    // If the range goes past this line, the underline runs to the line's right
                    // edge instead of the x of the clipped end offset.
                    int startPkg = rangeEnd > end-1 ? 1 : 0;
                    rangeStart = Math.max(start, rangeStart);
                    rangeEnd = Math.min(end-1, rangeEnd);
                    // Draw the underline manually for each range
                    int startLine = layout.getLineForOffset(rangeStart);
                    int endLine = layout.getLineForOffset(rangeEnd);
                    // lang is compared with the line index of the clipped ends, so each line draws
                    // only its own part of a range.
                    if(startLine == lang && endLine == lang) {
                        float startX = layout.getPrimaryHorizontal(rangeStart);
                        float endX = startPkg == 1 ? layout.getLineRight(endLine) : layout.getPrimaryHorizontal(rangeEnd);

                        canvas.drawLine((int)startX, orginY, (int)endX, orginY, underlinePaint);
                    }
                }
            }
        }
    }

    /**
     * Clickable span in decipher text that plays one time slice of an audio file and switches the
     * play icon on a given row. The field named questionId holds the voice URL passed in.
     */
    public class QuestionJumpSpan extends ClickableSpan {
        private int position;
        private String questionId;
        private String startSeconds;
        private String endSeconds;

        public QuestionJumpSpan(int itemPosition, String qpVoiceUrl, String s, String e){
            super();

            position = itemPosition;
            questionId = qpVoiceUrl;
            startSeconds = s;
            endSeconds = e;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // The second player is stopped first, so the two players are not heard at the same
            // time.
            AudioPlayer2.getInstance().stop();
            // Tapping a link whose row is already playing stops playback and clears the icon. Any
            // other tap moves the playing mark to this row and starts the slice.
            if(position == getPlayingPosition()){
                AudioPlayer.getInstance().stop();
                togglePlaying(position, false);
            } else{
                togglePlaying(position, true);
                // Start and end strings are parsed by AppUtils.parseDurationMillis, and the
                // questionnaire score is passed as the last argument.
                AudioPlayer.getInstance().playFileOrDownload(questionId, AppUtils.parseDurationMillis(startSeconds), AppUtils.parseDurationMillis(endSeconds), questionnaire.getScore());
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(context.getResources().getColor(R.color.question_page_main_color));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Turns markup of the form [text]{start,end} into plain text with a QuestionJumpSpan over each
     * bracketed text. The text comes back unchanged when any marker character is missing or
     * nothing matches.
     */
    private CharSequence buildLinkedText(int itemIdx, String deciperTextString, String qpVoiceUrl){
        if(TextUtils.isEmpty(deciperTextString)){
            return "";
        }

        // A quick check: all five marker characters must appear somewhere before the regular
        // expression is run.
        if(!deciperTextString.contains("[") || !deciperTextString.contains("]") || !deciperTextString.contains("{") || !deciperTextString.contains("}") || !deciperTextString.contains(",")){
            return deciperTextString;
        }

        Map<String, String[]> offsets = new TreeMap<>();
        // Group 1 is the bracketed text. Groups 2 and 3 are times made of digits, colons and dots.
        final Pattern pattern = Pattern.compile("\\[(.*?)\\]\\{([0-9:.]+),([0-9:.]+)\\}");
        Matcher matcher = pattern.matcher(deciperTextString);
        StringBuilder builder = new StringBuilder();
        int lastEnd = 0;
        int lengthDiff = 0;
        while (matcher.find()) {
            // Copies the text before the opening bracket, then the bracketed text without its
            // markers.
            builder.append(deciperTextString.substring(lastEnd, matcher.start(1)-1));
            builder.append(matcher.group(1));

            // lengthDiff is the number of marker characters removed so far. For example, in
            // ab[cd]{1.5,2}ef, group 1 starts at 3, so the span covers output offsets 2 to 4,
            // which is cd in abcdef.
            int start = matcher.start(1) - 1 - lengthDiff;
            int end = start + matcher.group(1).length();
            String key = String.format("%d-%d", start, end);
            offsets.put(key, new String[]{matcher.group(2), matcher.group(3)});
            // end(3) is the last time's end, and adding 1 skips the closing brace. In the example
            // that gives 13, so ef is appended next.
            lastEnd = matcher.end(3) + 1;
            // Each match removes its whole length minus the kept text. In the example that is 11 -
            // 2 = 9 characters.
            lengthDiff += matcher.group().length() - matcher.group(1).length();
        }
        builder.append(deciperTextString.substring(lastEnd));

        if(offsets.isEmpty()){
            return deciperTextString;
        }

        // The keys hold start-end offsets as strings. Map order does not matter because every span
        // is set on its own range.
        SpannableString ss = new SpannableString(builder.toString());
        for (String key : offsets.keySet()) {
            String[] ranges = key.split("-");
            String[] seconds = offsets.get(key);
            int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

            QuestionJumpSpan span = new QuestionJumpSpan(itemIdx, qpVoiceUrl, seconds[0], seconds[1]);
            ss.setSpan(span, Integer.parseInt(ranges[0]), Integer.parseInt(ranges[1]), flags);
        }

        return ss;
    }

    /**
     * Removes angle-bracket markers and underlines what they enclosed, using one
     * UnderlineRangeSpan. Text without any opening angle bracket is returned unchanged.
     */
    private CharSequence buildHighlightedText(TextView textView, String content){
        if(TextUtils.isEmpty(content)){
            return "";
        }

        if(!content.contains("<")){
            return content;
        }

        List<int[]> ranges = new ArrayList<>();

        // 空格替换为不换行空格
        content = content.replaceAll(" ", "\u00A0");
        // Each ideographic space becomes three no-break spaces, so wide gaps survive wrapping and
        // offsets are measured on the converted text.
        content = content.replaceAll("\u3000", "\u00A0\u00A0\u00A0");

        // The number of split pieces minus one gives how many markers to process. Trailing empty
        // pieces are dropped by split, so an opening bracket at the very end is not counted.
        int matchTime = content.split("<").length;
        int firstIdxFind = 0;
        String result = content;
        for(int k=0; k<matchTime-1; k++){
            // Each pass removes the next opening and closing markers. For example, a<bc>d<e> gives
            // range [1,3] over bc, then [4,5] over e, leaving abcde.
            int s = result.indexOf("<", firstIdxFind);
            result = result.replaceFirst("<", "");
            int e = result.indexOf(">", s);
            result = result.replaceFirst(">", "");
            firstIdxFind = e;

            // A marker with no closing partner after it yields e = -1, and no range is added.
            if(s >= 0 && e >= 0 && s < e){
                ranges.add(new int[] {s, e});
            }
        }

        // With no valid ranges, the markers are still removed and plain text is returned.
        if(ranges.size() > 0){
            SpannableString spannableString = new SpannableString(result);

            UnderlineRangeSpan span = new UnderlineRangeSpan(textView, ranges);
            spannableString.setSpan(span, 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }

        return result;
    }

    /**
     * Opens the full-screen preview on double tap, using the URL that loadImage stores as the
     * view's tag after a successful load.
     */
    private class DoubleTapPreviewListener extends GestureDetector.SimpleOnGestureListener{
        private final DraweeView<?> view;
        private final String hint;

        DoubleTapPreviewListener(DraweeView<?> view, String hint){
            super();
            this.view = view;
            this.hint = hint;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(view != null && !TextUtils.isEmpty((CharSequence) view.getTag())){
                openImagePreview((String) view.getTag(), hint == null ? "" : hint);
            }

            // Returns true even when nothing opens, so the double tap is always reported as
            // handled.
            return true;
        }
    }

    /**
     * Builds the numeral prefix from the tens and units digits. For example, 12 gives the tens
     * numeral for 1 plus the units numeral for 2, and 20 gives only the twenty form. 0 gives an
     * empty string, so no prefix and no comma.
     */
    private String formatQuestionNumber(int idx){
        String firstPart = toChineseNumeral(idx / 10, 1);
        String secondPart = toChineseNumeral(idx % 10, 0);
        secondPart = String.format("%s%s", firstPart, secondPart);
        return TextUtils.isEmpty(secondPart) ? "" : String.format("%s、", secondPart);
    }

    /**
     * Maps a digit from 1 to 9 to its numeral. A tag of 0 gives the units form and any other tag
     * the tens form. Digits outside 1 to 9, including 0 and tens values of 10 or more, give an
     * empty string.
     */
    private String toChineseNumeral(int digit, int tag) {
        String numeral = "";

        switch (digit) {
            case 1:
                numeral = tag == 0 ? "一" : "十";
                break;
            case 2:
                numeral = tag == 0 ? "二" : "二十";
                break;
            case 3:
                numeral = tag == 0 ? "三" : "三十";
                break;
            case 4:
                numeral = tag == 0 ? "四" : "四十";
                break;
            case 5:
                numeral = tag == 0 ? "五" : "五十";
                break;
            case 6:
                numeral = tag == 0 ? "六" : "六十";
                break;
            case 7:
                numeral = tag == 0 ? "七" : "七十";
                break;
            case 8:
                numeral = tag == 0 ? "八" : "八十";
                break;
            case 9:
                numeral = tag == 0 ? "九" : "九十";
                break;
        }

        return numeral;
    }

    /**
     * Screen width minus the margin dimension on both sides. For example, 1080 - 2 × 24 = 1032 px.
     */
    private int getDecipherImageWidth(){
        final int contentWidth = AppUtils.getScreenWidth((Activity)context);
        final float borderWidth = context.getResources().getDimension(R.dimen.question_page_decipher_image_margin);
        return (int) (contentWidth - borderWidth * 2);
    }

    /**
     * 60 percent of the screen height left after the visible frame's top offset and a 56 dp bar.
     * For example, with 2000 px height, a 60 px top and 168 px for 56 dp, that is (2000 - 60 -
     * 168) × 0.6 ≈ 1063.
     */
    private int getPreviewMaxHeight(){
        int realScreenHeight;
        Window window;
        if(context != null && (window = ((Activity)context).getWindow()) != null){
            Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int actionBarHeight = AppUtils.dpToPx(context, 56f);
            realScreenHeight = AppUtils.getScreenHeight((Activity)context) - rect.top - actionBarHeight;
        } else{
            realScreenHeight = AppUtils.getScreenHeight((Activity)context);
        }

        return (int)(realScreenHeight * 0.6);
    }

    private int getQuestionImageWidth(){
        final int contentWidth = AppUtils.getScreenWidth((Activity)context);
        final float borderWidth = context.getResources().getDimension(R.dimen.question_page_question_image_margin);
        return (int) (contentWidth - borderWidth * 2);
    }

    private int getTitleImageWidth(){
        final int contentWidth = AppUtils.getScreenWidth((Activity)context);
        final float borderWidth = context.getResources().getDimension(R.dimen.question_page_title_image_margin);
        return (int)(contentWidth - borderWidth * 2);
    }

    /**
     * Loads an image into a drawee. A local file is preferred, then the package file from
     * CacheHolder, and otherwise the cached URL. When the load completes, the aspect ratio is
     * fixed and the URL is stored as the view's tag for the preview gestures.
     */
    private void loadImage(DraweeView view, String url, float ratio, final int imageMaxWidthPx){
        if(TextUtils.isEmpty(url)){
            view.setVisibility(View.GONE);
        } else{
            view.setVisibility(View.VISIBLE);
            // A non-negative ratio is applied at once. A ratio of 0 or less is replaced by one
            // computed after the image loads.
            if(ratio >= 0) {
                view.setAspectRatio(ratio);
            }

            Uri uri;
            File file = new File(AppUtils.getFilePath(url));
            if(!file.exists())
                file = CacheHolder.getPackageFile(url);
            if (file != null && file.exists())
                uri = Uri.fromFile(file);
            else
                uri = Uri.parse(CacheHolder.getCache().getCachedUrl(url));

            // Images are fit centered, and a failed load shows a gray placeholder, which
            // tap-to-retry can reload.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail_gray))
                    .setRetryImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail_gray))
                    .setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build();
            view.setHierarchy(hierarchy);

            BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    if(imageInfo == null){
                        return;
                    }

                    // A preset positive ratio is kept. Otherwise the ratio is taken from the
                    // image, then limited so the height does not exceed getPreviewMaxHeight at the
                    // given width.
                    float finalRatio = ratio;
                    if(ratio <= 0){
                        finalRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();

                        // For example, a 500 × 1000 image at 1000 px width would be 2000 px tall.
                        // With a limit of 1200, the ratio becomes 1000 / 1200 ≈ 0.83.
                        float previewHeight = imageMaxWidthPx / 1.0f / finalRatio;
                        final float previewMaxHeight = getPreviewMaxHeight();
                        if(previewHeight > previewMaxHeight) {
                            finalRatio = imageMaxWidthPx / 1.0f / previewMaxHeight;
                        }

                        // A zero or negative result falls back to square, so setAspectRatio never
                        // receives an invalid value.
                        if(finalRatio <= 0){
                            finalRatio = 1.0f;
                        }

                        view.setAspectRatio(finalRatio);
                    }

                    view.setTag(url);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // A failed load gets a fixed ratio of screen width over 192. For example, 1080
                    // / 192 = 5.625.
                    float finalRatio = AppUtils.getScreenWidth((Activity) context) * 1.0f / 192;
                    view.setAspectRatio(finalRatio);
                }
            };

            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            DraweeController controller = builder.setUri(uri).setTapToRetryEnabled(true)
                    .setControllerListener(controllerListener)
                    .build();
            view.setController(controller);
        }
    }

    /**
     * Inflates the holder for each view type. Unknown types, including the NO_POSITION that
     * getItemViewType returns for unrecognized question types, get an input holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_TITLE){
            return new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_title, parent, false));
        } else if(viewType == VIEW_TYPE_CHOICE){
            return new ChoiceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_choice, parent, false));
        } else if(viewType == VIEW_TYPE_INPUT){
            return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_input, parent, false));
        } else if(viewType == VIEW_TYPE_TAKE_PHOTO){
            return new PhotoReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_take_photo, parent, false));
        } else if(viewType == VIEW_TYPE_RECORD){
            return new VoiceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_record, parent, false));
        } else if(viewType == VIEW_TYPE_MESSAGE_TEXT){
            return new TextMessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_message_text, parent, false));
        }

        // 未知类型按输入题处理
        return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_input, parent, false));
    }

    /**
     * Clears the playing mark and refreshes only the row that had it. The field is reset even when
     * the old position is out of range.
     */
    public void stopPlaying(){
        if(questionnaire == null){
            return;
        }

        final int originPlayingPosition = playingPosition;
        playingPosition = NO_POSITION;
        if(originPlayingPosition < 0 || originPlayingPosition >= getItemCount()){
            return;
        }

        notifyItemChanged(originPlayingPosition);
    }

    /**
     * Position 0 is the title and the trailing row has no question, so both give null.
     */
    public Question2 getQuestionItem(int position){
        int itemIndex = position - 1;
        if(itemIndex >= 0 && itemIndex < questionnaire.getQuestionCount()){
            return questionnaire.getQuestion(itemIndex);
        }

        return null;
    }

    /**
     * The title row plus one row per question, and one more for the questionnaire text row outside
     * answer mode when decipher content exists.
     */
    @Override
    public int getItemCount() {
        if(mode == MODE_ANSWER || !questionnaire.hasDecipherContent()){
            return questionnaire.getQuestionCount() + 1;
        } else{
            return questionnaire.getQuestionCount() + 2;
        }
    }

    /**
     * Builds a cache file name from the user tag, the exam position from ExamAnswerManager and the
     * given position. For example, tag u1, exam position 2 and position 5 give u1-qp-2-5.mp3.zz in
     * the cache directory.
     */
    public String getAudioPath(int position){
        String userToken = AppPreferences.getUserTag();
        String pathPart = String.format("%s-qp-%d-%d.mp3.zz",
                userToken, ExamAnswerManager.getInstance().getPosition(), position);
        return AppUtils.getVcacheDir() + pathPart;
    }

    /**
     * Position 0 is the title, positions 1 to N use the question's type string, and anything after
     * them is the text message row.
     */
    @Override
    public int getItemViewType(int position) {
        // 试卷标题
        if(position == 0){
            return VIEW_TYPE_TITLE;
        }

        if(position < questionnaire.getQuestionCount() + 1){
            // The value returned by getQuestionImage is switched on as the question's type string.
            final String type = questionnaire.getQuestionImage(position - 1);

            // 根据题目显示相应的答题选项主界面
            switch (type) {
                case "record_speak":
                case "record":
                    return VIEW_TYPE_RECORD;
                case "take_photo":
                case "photo_review":
                    return VIEW_TYPE_TAKE_PHOTO;
                case "input":
                    return VIEW_TYPE_INPUT;
                case "select_choice":
                case "single_choice":
                case "multi_choice":
                    return VIEW_TYPE_CHOICE;
                default:
                    return NO_POSITION;
            }
        }

        return VIEW_TYPE_MESSAGE_TEXT;
    }

    /**
     * Returns null when no answer record is set. Callers pass a question index.
     */
    public Question getAnswerData(int score){
        if(answerRecord == null){
            return null;
        }

        return answerRecord.getAnswer(score);
    }

    public int getPlayingPosition(){
        return playingPosition;
    }

    public void setAnswerRecord(AnswerSheet record) {
        this.answerRecord = record;
    }

    /**
     * Takes effect only for holders created after the call, because the constructors read it.
     */
    public void setShowScaleButton(boolean showScaleButton) {
        this.showScaleButton = showScaleButton;
    }

    /**
     * No refresh is triggered here, so the caller must notify the adapter for visible rows to
     * change.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(QuestionPageListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the field without refreshing any row, unlike togglePlaying.
     */
    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    /**
     * Out-of-range positions are ignored. Otherwise the previous row is cleared and refreshed, and
     * when playing is true the new row is marked and refreshed.
     */
    public void togglePlaying(int position, boolean playing){
        if(position < 0 || position >= getItemCount()) {
            return;
        }

        stopPlaying();

        if(playing){
            playingPosition = position;
            if(playingPosition < 0 || playingPosition >= getItemCount()) {
                return;
            }

            notifyItemChanged(playingPosition);
        }
    }

    /**
     * Dispatches by holder class. The title row reads questionnaire fields, question rows bind the
     * shared stem, voice and image, then their type-specific widgets, and the last row binds
     * questionnaire text.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TitleViewHolder){
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.bindTitle(
                    questionnaire.getScore(),
                    questionnaire.getTitle());
            titleViewHolder.bindVoice(questionnaire.getVoiceUrl());
            titleViewHolder.bindImage(questionnaire.getImageUrl(), (float) questionnaire.getImageRatio());
        } else if(holder instanceof QuestionViewHolder){
            Question2 question = getQuestionItem(position);
            if(question == null){
                return;
            }

            // The answer is looked up by the question's own index, not by adapter position.
            final Question answerRecord = getAnswerData(question.getIndex());
            QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
            questionViewHolder.bindTitle(question.getQuestion());
            questionViewHolder.bindVoice(question.getIndex(), question.getVoiceUrl());
            // Runs after bindVoice because the image width depends on whether the voice
            // placeholder is visible.
            questionViewHolder.bindQuestionImage(question.getImageUrl(), (float) question.getImageRatio());


            if(mode == MODE_REVIEW || mode == MODE_RESULT) {
                // Jump links use the question's own voice and this row's position when it has a
                // voice. Otherwise they use the questionnaire voice and row 0, the title.
                final String qpVoicePath = !TextUtils.isEmpty(question.getVoiceUrl()) ? question.getVoiceUrl() : questionnaire.getVoiceUrl();
                final int itemIdx = !TextUtils.isEmpty(question.getVoiceUrl()) ? position : 0;
                questionViewHolder.bindDeciper(
                        question.getDecipherText(),
                        question.getDecipherImage(),
                        itemIdx,
                        qpVoicePath);
            }

            // The separator shows on every question row except the last one, at position N. For
            // example, with 3 questions, rows 1 and 2 show it.
            if(position < questionnaire.getQuestionCount()) {
                questionViewHolder.borderLine.setVisibility(View.VISIBLE);
            } else {
                questionViewHolder.borderLine.setVisibility(View.GONE);
            }

            // The type string is read again so bindChoices knows which button group to use.
            if(holder instanceof ChoiceViewHolder) {
                ((ChoiceViewHolder) holder).bindChoices(question, answerRecord, questionnaire.getQuestionImage(position - 1));
            } else if(holder instanceof InputViewHolder){
                InputViewHolder inputViewHolder = (InputViewHolder)holder;
                inputViewHolder.setPrompt(question.getPrompt());

                // Review shows both the user's marked inputs and the correct answers. Result shows
                // only the correct answers, and answer mode only the inputs.
                if (mode == MODE_ANSWER || mode == MODE_REVIEW) {
                    inputViewHolder.bindInputs(question, answerRecord);
                }

                if (mode == MODE_REVIEW || mode == MODE_RESULT) {
                    inputViewHolder.bindAnswerInputs(question);
                }
            } else if(holder instanceof PhotoReviewViewHolder){
                PhotoReviewViewHolder photoReviewViewHolder = (PhotoReviewViewHolder)holder;

                List<String> paths = null;
                List<Boolean> sendStats = null;
                if(answerRecord != null && answerRecord instanceof Question.PhotoQuestion){
                    paths = ((Question.PhotoQuestion)answerRecord).getImagePaths();
                    sendStats = ((Question.PhotoQuestion)answerRecord).getSendStats();
                }

                // Photos are editable only in answer mode. The review link is shown only in review
                // mode, with the question score passed as its question id.
                photoReviewViewHolder.bindPhotos(question.getIndex(), paths, sendStats, mode == MODE_ANSWER);
                photoReviewViewHolder.setPrompt(question.getPrompt());

                photoReviewViewHolder.showReviewStatus(mode == MODE_REVIEW, question.getScore());
            } else if(holder instanceof VoiceViewHolder){
                VoiceViewHolder voiceViewHolder = (VoiceViewHolder)holder;

                int duration = 0;
                // When the stored path equals record_speak_voice, the duration is read from the
                // cached audio file instead of the record. Without a voice record the duration
                // stays 0.
                if(answerRecord != null && answerRecord instanceof Question.VoiceQuestion){
                    final Question.VoiceQuestion voiceQuestion = (Question.VoiceQuestion)answerRecord;

                    // 如果没有语音, 显示题干录音时长
                    if(voiceQuestion.getVoicePath().equals("record_speak_voice")) {
                        duration = AppUtils.getAudioDurationSeconds(getAudioPath(questionnaire.getScore()));
                    } else{
                        duration = voiceQuestion.getVoiceLength();
                    }

                    // Progress is always hidden. The error icon, which triggers onVoiceRetry,
                    // shows only when the record is not answered.
                    if(answerRecord.isAnswered()){
                        voiceViewHolder.hideSendProgress();
                        voiceViewHolder.hideSendError();
                    } else{
                        voiceViewHolder.hideSendProgress();
                        voiceViewHolder.showSendError();
                    }
                }

                voiceViewHolder.setDuration(duration);
                // A rebound voice row always starts with its animation stopped.
                voiceViewHolder.stopVoice();
                voiceViewHolder.setPrompt(question.getPrompt());
            }
        } else if(holder instanceof TextMessageViewHolder){
            TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;
            // The last row takes all of its content from the questionnaire itself rather than from
            // any question.
            textMessageViewHolder.bindVoiceText(questionnaire.getVoiceText());
            textMessageViewHolder.bindDeciper(
                    questionnaire.getDecipherText(),
                    questionnaire.getDecipherImage(),
                    0,
                    questionnaire.getVoiceUrl()
            );
        }
    }
}
