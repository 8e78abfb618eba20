/*
 * Builds one page of the finish pager from the arguments set in newInstance and the practice data
 * held in PracticeHolder. Position 0 shows a result banner whose title colour and images come from
 * cupStarLevel on success or failLevel on failure. Every other position shows a review card for
 * notebook word position-1: the word with furigana or tone stamps, its explanation, an example
 * sentence from the dictionaries, an answer-status label, and a button that adds the word to or
 * removes it from NoteBookHolder's notebook. Tapping the card plays the word, and tapping the
 * sentence plays the sentence. When PracticeHolder is empty, the layout is returned unfilled.
 */
package com.bradedex.xz_cidao.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.util.Locale;

import analytics.DictionaryHolder;
import analytics.ExpDictionaryHolder;
import analytics.NoteBookHolder;
import analytics.PracticeHolder;
import audio.AudioPlayer;

public class FinishPagerFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; a value written under one key must be read
     * back under the same key.
     */
    public final static String KEY_STAGE_IDX = "FinishPagerFragment.stage_idx";
    public final static String KEY_IS_SUCC = "FinishPagerFragment.is_succ";
    public final static String KEY_TITLE = "FinishPagerFragment.title";
    public final static String KEY_CUP_STAR_LEVEL = "FinishPagerFragment.cup_star_level";
    private int stageIdx;
    private boolean isSucc;
    private String title;
    private int cupStarLevel;
    // 失败类型，决定失败时的标题颜色与图片
    protected int failLevel = 0;
    /**
     * The values travel in the arguments bundle, not in fields, so they are still present when the
     * framework recreates the fragment from saved state.
     */
    public static FinishPagerFragment newInstance(int stageIdx, boolean isSucc, String title, int cupStarLevel){
        FinishPagerFragment fragment = new FinishPagerFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STAGE_IDX, stageIdx);
        bundle.putBoolean(KEY_IS_SUCC, isSucc);
        bundle.putString(KEY_TITLE, title);
        bundle.putInt(KEY_CUP_STAR_LEVEL, cupStarLevel);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made by newInstance; getArguments() is dereferenced without a
        // null check.
        stageIdx = getArguments().getInt(KEY_STAGE_IDX);
        isSucc = getArguments().getBoolean(KEY_IS_SUCC);
        title = getArguments().getString(KEY_TITLE);
        cupStarLevel = getArguments().getInt(KEY_CUP_STAR_LEVEL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finish_stage_page, container, false);

        // Everything below reads PracticeHolder's notebook and session, so with no practice data
        // the bare layout is shown.
        if(PracticeHolder.isEmpty()){
            return rootView;
        }

        // 图片视图
        ViewGroup finishImageGroup = (ViewGroup)rootView.findViewById(R.id.finishImageGroup);
        final CardView cardGroup = (CardView)rootView.findViewById(R.id.cardGroup);

        stageIdx = getArguments().getInt(KEY_STAGE_IDX);
        if(stageIdx == 0){
            finishImageGroup.setVisibility(View.VISIBLE);
            cardGroup.setVisibility(View.GONE);

            final TextView stageTitleTextView = (TextView)rootView.findViewById(R.id.stageTitleTextView);
            ImageView finishImageView = (ImageView)rootView.findViewById(R.id.finishImageView);
            ImageView starLevelImageView = (ImageView)rootView.findViewById(R.id.starLevelImageView);

            stageTitleTextView.setText(title);

            if(isSucc){
                // Level 0 only swaps the star image and keeps the default title colour and finish
                // image; levels 1 to 3 set a matching colour, image and star; any other value
                // changes nothing.
                switch (cupStarLevel){
                    case 0:
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_finish_star0));
                        break;
                    case 1:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_succ1_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_succ1));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_finish_star1_succ));
                        break;
                    case 2:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_succ2_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_succ2));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_finish_star2_succ));
                        break;
                    case 3:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_succ3_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_succ3));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_finish_star3));
                        break;

                }
            }else{
                switch (failLevel){
                    case 0:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_fail2_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_fail2));
                        break;
                    case 1:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_fail1_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable
                                (getActivity(), R.drawable.ic_challenge_fail1));
                        break;
                }
            }
        }else{
            // Converts the pager position to a notebook index, so position 1 is word 0. The field
            // is reset from the arguments at the start of each onCreateView, so 1 is subtracted
            // only once per view.
            stageIdx -= 1;

            finishImageGroup.setVisibility(View.GONE);
            cardGroup.setVisibility(View.VISIBLE);


            // The remaining branch fills the word review card; all views are looked up first so
            // the three word-display cases below can toggle them.
            TextView labelAnalysisTextView = (TextView)rootView.findViewById(R.id.labelAnalysisTextView);
            TextView explanationLabelTextView = (TextView)rootView.findViewById(R.id.explanationLabelTextView);
            TextView analysisDetailTextView = (TextView)rootView.findViewById(R.id.analysisDetailTextView);
            TextView answerStatTextView = (TextView)rootView.findViewById(R.id.answerStatTextView);

            // 记忆解析
            ViewGroup analysisGroup = (ViewGroup)rootView.findViewById(R.id.analysisGroup);

            // 收藏
            final TextView collectTextView = (TextView)rootView.findViewById(R.id.collectTextView);

            // 单词本解释视图
            TextView smallAboveTextView = (TextView)rootView.findViewById(R.id.smallAboveTextView);
            TextView wordTextView = (TextView)rootView.findViewById(R.id.wordTextView);
            final TextView explanationTextView = (TextView)rootView.findViewById(R.id.explanationTextView);

            final ViewGroup explanationGroup = (ViewGroup)rootView.findViewById(R.id.explanationGroup);

            // 例句
            final ViewGroup sentenceGroup = (ViewGroup)rootView.findViewById(R.id.sentenceGroup);
            final TextView sentenceTextView = (TextView)rootView.findViewById(R.id.sentenceTextView);
            final TextView sentenceTranslationTextView = (TextView)rootView.findViewById(R.id.sentenceTranslationTextView);

            // furiganaView
            final FuriganaView furiganaView = (FuriganaView)rootView.findViewById(R.id.word_furiganaView);
            final SentenceFuriganaView sentenceFuriganaView = (SentenceFuriganaView)rootView.findViewById(R.id.sentence_furiganaView);
            final TextView sentenceLabelTextView = (TextView)rootView.findViewById(R.id.label_sentence);
            final View sentenceSoundIconView = (ImageView) rootView.findViewById(R.id.icon_sentence_sound);
            // tone view
            final LinearLayout wordTonesContainer = (LinearLayout)rootView.findViewById(R.id.word_toneContainer);
            final ImageView wordTone1st = (ImageView)rootView.findViewById(R.id.word_toneOne);
            final ImageView wordTone2nd = (ImageView)rootView.findViewById(R.id.word_toneTwo);

            final View leadingGroupExtraHeight = rootView.findViewById(R.id.leadingGroupExtraHeight);
            final View leadingGroupLine = rootView.findViewById(R.id.leadingGroupLine);


            AppUtils.applyTextLocale(wordTextView, Locale.JAPANESE);
            AppUtils.applyTextLocale(smallAboveTextView, Locale.JAPANESE);
            AppUtils.applyTextLocale(sentenceTextView, Locale.JAPANESE);

            leadingGroupExtraHeight.setVisibility(View.GONE);
            leadingGroupLine.setVisibility(View.INVISIBLE);
            explanationGroup.setVisibility(View.VISIBLE);

            NoteBook noteBook = PracticeHolder.getNoteBook();

            // 获取单词及其解释
            final String wordString;
            final String explanationString;
            final String ruby;
            final String kanji;

            int anyTimeT;
            int reciteTimeT;

            // The word and its explanation are read at the already shifted index, and the two
            // parts AppUtils splits from the stored word drive which display case is used below.
            wordString = noteBook.ReadWord(stageIdx);
            explanationString = noteBook.ReadDecryptExplain(stageIdx);
            ruby = AppUtils.getFirstPart(wordString);
            kanji = AppUtils.getSecondPart(wordString);

            anyTimeT = noteBook.ReadAnyTimeT(stageIdx);
            reciteTimeT = noteBook.ReadReciteTimeT(stageIdx);
            // 音调图章
            String toneString = PracticeHolder.getToneLib().ReadTone(wordString);
            if (TextUtils.isEmpty(toneString)) {
                wordTonesContainer.setVisibility(View.GONE);
            } else {
                int[] toneIds = AppUtils.parseIntList(toneString, 0);
                if (toneIds.length == 0) {
                    wordTonesContainer.setVisibility(View.GONE);
                } else if (toneIds.length == 1) {
                    wordTonesContainer.setVisibility(View.VISIBLE);
                    wordTone1st.setVisibility(View.VISIBLE);
                    wordTone2nd.setVisibility(View.GONE);
                    wordTone1st.setImageResource(toneIds[0]);
                } else{
                    wordTonesContainer.setVisibility(View.VISIBLE);
                    wordTone1st.setVisibility(View.VISIBLE);
                    wordTone2nd.setVisibility(View.VISIBLE);
                    wordTone1st.setImageResource(toneIds[0]);
                    wordTone2nd.setImageResource(toneIds[1]);
                }
            }

            furiganaView.setVisibility(View.GONE);
            // When the second part is the whole stored word, there is no separate reading, so the
            // first part is shown as plain text and the tone stamps need no offset for a reading
            // line.
            if(kanji.equals(wordString)){
                smallAboveTextView.setVisibility(View.GONE);
                wordTextView.setVisibility(View.VISIBLE);
                furiganaView.setVisibility(View.GONE);

                wordTextView.setText(ruby);

                explanationTextView.setText(explanationString);
                // 调节tone图标位置
                if (wordTonesContainer.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams)wordTonesContainer.getLayoutParams();
                    layoutParams.topMargin = 0;
                    wordTonesContainer.setLayoutParams(layoutParams);
                }
            } else if (AppUtils.isAlphabetic(kanji)) {
                smallAboveTextView.setVisibility(View.VISIBLE);
                wordTextView.setVisibility(View.VISIBLE);
                furiganaView.setVisibility(View.GONE);

                smallAboveTextView.setText(kanji);
                wordTextView.setText(ruby);
                wordTonesContainer.setVisibility(View.GONE);

                explanationTextView.setText(explanationString);
            } else {
                smallAboveTextView.setVisibility(View.GONE);
                wordTextView.setVisibility(View.GONE);
                furiganaView.setVisibility(View.VISIBLE);

                // The ratio between the two dimensions is cast to int before use, so a ratio of
                // 2.125 is passed to buildFurigana as 2.
                Resources res = getActivity().getResources();
                float rubySizeRatio = res.getDimension(R.dimen.zz_material_display1_34)/
                        res.getDimension(R.dimen.zz_material_display0_16);
                String spanText = FuriganaUtils.buildFurigana((int)rubySizeRatio, ruby, kanji);

                // Fallback when buildFurigana gives nothing usable: the whole second part gets the
                // first part as one reading, so a pair kanji "A", ruby "a" becomes "{A;a}".
                if (TextUtils.isEmpty(spanText) || !FuriganaUtils.isFuriganaMarkup(spanText)) {
                    spanText = "{"+kanji+";"+ruby+"}";
                }
                // The word's paint is borrowed so the furigana base text matches the plain word
                // size; -1, -1 take the place that the sentence view below fills with the bold
                // range from findBoldRange.
                furiganaView.setFuriganaText(wordTextView.getPaint(), spanText, -1, -1);

                // 调节tone图标位置
                if (wordTonesContainer.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams)wordTonesContainer.getLayoutParams();
                    // Pushes the stamps down by half the reading height, so a furigana height of
                    // 40 px gives a top margin of 20 px, lining them up with the base text instead
                    // of the reading line.
                    layoutParams.topMargin = Math.round(furiganaView.getFuriganaHeight()/2f);
                    wordTonesContainer.setLayoutParams(layoutParams);
                }

                explanationTextView.setText(explanationString);
            }

            // 获取例句及其翻译
            sentenceGroup.setVisibility(View.GONE);
            // exp[0] is the sentence and exp[1] its translation; a null result, an empty sentence
            // or the "=" placeholder keeps the whole sentence group hidden.
            final String[] exp = DictionaryHolder.lookupExplanation(wordString);
            if(exp!=null){
                final String sentence = exp[0];
                String sentenceTranslation = exp[1];
                if (sentence.length() > 0 && !sentence.equals("=")) {
                    sentenceGroup.setVisibility(View.VISIBLE);
                    sentenceTranslationTextView.setText(sentenceTranslation);
                    // If the expression dictionary returns furigana markup for the sentence, it is
                    // shown in the furigana view with the word's range in bold; otherwise the
                    // plain view shows HTML from highlightMatch.
                    String s = ExpDictionaryHolder.lookupExpression(sentence);
                    if (!TextUtils.isEmpty(s) && FuriganaUtils.isFuriganaMarkup(s)) {
                        sentenceTextView.setVisibility(View.GONE);
                        sentenceFuriganaView.setVisibility(View.VISIBLE);
                        String markup = FuriganaUtils.toFuriganaText(s);
                        TextPaint textPaint = sentenceTextView.getPaint();
                        int[] rangeArray = FuriganaUtils.findBoldRange(
                                ruby, kanji, sentence, s);
                        // Uses the converted text only if it is still markup, otherwise falls back
                        // to the raw lookup result.
                        if (FuriganaUtils.isFuriganaMarkup(markup)) {
                            sentenceFuriganaView.setTextWithSpan(textPaint, markup, rangeArray[0], rangeArray[1]);
                        } else {
                            sentenceFuriganaView.setTextWithSpan(textPaint, s, rangeArray[0], rangeArray[1]);
                        }

                        // The sentence label and sound icon are moved down by the reading height
                        // so they align with the base text: a height of 30 px and a base icon
                        // margin of 8 px give a label margin of 31 and an icon margin of 38.
                        int furiganaHeight = (int) sentenceFuriganaView.getFuriganaHeight();
                        LinearLayout.LayoutParams labeLp = (LinearLayout.LayoutParams) sentenceLabelTextView
                                .getLayoutParams();
                        labeLp.topMargin = furiganaHeight + 1;
                        sentenceLabelTextView.setLayoutParams(labeLp);

                        LinearLayout.LayoutParams volumeLp = (LinearLayout.LayoutParams) sentenceSoundIconView
                                .getLayoutParams();
                        int topMargin = (int) getActivity().getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                        volumeLp.topMargin = topMargin + furiganaHeight;
                        sentenceSoundIconView.setLayoutParams(volumeLp);
                    } else {
                        // Plain sentences have no reading line, so the label margin is reset to 0
                        // and the icon keeps only the base margin.
                        sentenceTextView.setVisibility(View.VISIBLE);
                        sentenceFuriganaView.setVisibility(View.GONE);
                        LinearLayout.LayoutParams labeLp = (LinearLayout.LayoutParams) sentenceLabelTextView
                                .getLayoutParams();
                        labeLp.topMargin = 0;
                        sentenceLabelTextView.setLayoutParams(labeLp);
                        int topMargin = (int) getActivity().getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                        LinearLayout.LayoutParams volumeLp = (LinearLayout.LayoutParams) sentenceSoundIconView
                                .getLayoutParams();
                        volumeLp.topMargin = topMargin;
                        sentenceSoundIconView.setLayoutParams(volumeLp);
                        sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(ruby, kanji, sentence)));
                    }

                    sentenceGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioPlayer.getInstance().play(sentence);
                        }
                    });
                }
            }
            // 收藏
            if(NoteBookHolder.getNoteBook().WordExist(wordString)){
                AppUtils.setBackgroundRes(getActivity(), collectTextView, R.drawable.finish_page_collected_button_selector);
            }else{
                AppUtils.setBackgroundRes(getActivity(), collectTextView, R.drawable.finish_page_collect_button_selector);
            }
            cardGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioPlayer.getInstance().play(wordString);
                }
            });
            final TextView collectButton = collectTextView;
            collectTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Membership is checked again at click time instead of reusing the state
                    // captured at build time, so the toggle stays correct if another page changed
                    // the same word; each change is saved right away with jBookSave.
                    if (NoteBookHolder.getNoteBook().WordExist(wordString)) {
                        NoteBookHolder.getNoteBook().EraseWord(wordString);
                        NoteBookHolder.getNoteBook().jBookSave();
                        AppUtils.showLongToast("已移出生词本");
                        AppUtils.setBackgroundRes(getActivity(), collectButton, R.drawable.finish_page_collect_button_selector);
                    } else {
                        ClassQuestManager.reportCode(2005);
                        // The word is stored together with the decrypted explanation read for this
                        // page.
                        NoteBookHolder.getNoteBook().Add(wordString, explanationString);
                        NoteBookHolder.getNoteBook().jBookSave();
                        AppUtils.showLongToast("已加入生词本");
                        AppUtils.setBackgroundRes(getActivity(), collectButton, R.drawable.finish_page_collected_button_selector);
                    }
                }
            });

            PracticeHolder.session.getBookName().equals("日语五十音");
            explanationLabelTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            sentenceLabelTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));

            analysisGroup.setVisibility(View.GONE);
            // The recite counter is checked before the any counter, so with an allocated unit
            // count of 3, a reciteTimeT of 4 gives the error label whatever anyTimeT is, while
            // reciteTimeT 2 with anyTimeT 5 gives the correct label.
            if(reciteTimeT>PracticeHolder.session.getAllocatedUnitCount()){
                //有错
                answerStatTextView.setText("有错");
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.zz_main_color));
            }else if(anyTimeT>PracticeHolder.session.getAllocatedUnitCount()){
                //答对
                if(isSucc){
                    answerStatTextView.setText("全对");
                }else{
                    answerStatTextView.setText("答对");
                }
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.instant_right_green));
            }else{
                answerStatTextView.setText("未答");
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            }
        }
        return rootView;
    }
}
