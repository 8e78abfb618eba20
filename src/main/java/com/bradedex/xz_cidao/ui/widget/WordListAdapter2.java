/*
 * Turns entries of a NoteBook into list rows that show the word, its reading (as furigana or
 * inline), tone icons, and, for a single expanded row, the explanation and an example sentence.
 * Consecutive entries with the same lesson form a group. The first row of each group shows the
 * lesson label and, in select mode, a button that toggles selection of the whole group. Selection
 * is a SparseBooleanArray keyed by row position. The submit methods pass the selected positions,
 * highest first, to the SelectionListener and then clear both the selection and the expanded row.
 * setNotebook must be called before the list queries the adapter, because getCount and getView
 * read the notebook.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import analytics.DictionaryHolder;
import analytics.ExpDictionaryHolder;
import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;

import audio.AudioPlayer;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.TextSizeHelper;
import com.bradedex.xz_cidao.ui.ActivityPickWords;
import com.bradedex.xz_cidao.ui.ActivityPlayWords;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WordListAdapter2 extends SelectableAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private NoteBook notebook;
    /**
     * When true, rows show the selection mark for selected positions and group heads show the
     * range-selection button. When false, the button is hidden and the mark keeps its reset state.
     */
    public boolean selectMode;
    /**
     * Maps positions to true. Deselection deletes the key instead of storing false, so the keys
     * present are exactly the selected rows.
     */
    private SparseBooleanArray selectedItems;
    private Activity activity;
    /**
     * Position of the one row whose explanation and example sentence are shown; -1 means no row is
     * expanded.
     */
    public int expandedPosition;
    /**
     * Shows readings inline as "reading｜word" or "word｜reading" and example sentences as plain
     * text, instead of using the furigana views.
     */
    public boolean simpleMode;

    /**
     * The activity supplies resources, is the host for the batch-select tip dialog, and is told to
     * refresh its selection UI after a group tap. The notebook is not set here.
     */
    public WordListAdapter2(final Activity activity, final ListView listView) {
        this.inflater = LayoutInflater.from(activity);
        this.selectMode = false;
        this.expandedPosition = -1;
        selectedItems = new SparseBooleanArray();
        this.activity = activity;
    }

    private void clearExpandedPosition() {
        this.expandedPosition = -1;
    }

    // 区间内已全部选中则取消选择，否则全部选中
    private void selectRange(int start, int end) {
        // Example: with rows 2..4 and only 3 selected, the check fails at 2, so 2 and 4 are added.
        // A second call on the same range finds all three selected and deletes all three.
        boolean isAllSelected = true;
        for (int i = start; i <= end; ++i) {
            if (!selectedItems.get(i)) {
                isAllSelected = false;
                break;
            }
        }
        if (!isAllSelected) {
            for (int i = start; i <= end; ++i) {
                if (!selectedItems.get(i)) {
                    selectedItems.put(i, true);
                }
            }
        } else {
            for (int i = start; i <= end; ++i) {
                if (selectedItems.get(i)) {
                    selectedItems.delete(i);
                }
            }
        }
        // Redraws rows so their selection marks match the new state.
        notifyDataSetChanged();
    }

    /**
     * Collects the selected positions, hands them to the listener, then resets the expanded row
     * and the selection.
     */
    public void submitSelectionToPlay() {
        ArrayList<Integer> integers = new ArrayList<>();

        SparseBooleanArray selectedPos = getSelectedItems();

        // SparseBooleanArray keeps keys in ascending order, so walking backward yields positions
        // highest first; for example, {2, 5, 7} gives [7, 5, 2].
        for (int i = selectedPos.size() - 1; i >= 0; --i) {
            if (selectedPos.valueAt(i)) {
                integers.add(selectedPos.keyAt(i));
            }
        }

        if (selectionListener != null) {
            selectionListener.onPlaySelection(integers);
        }

        // Clearing happens after the listener call, so the listener still sees the complete list.
        clearExpandedPosition();
        clearSelection();
    }

    public int getSelectedCount() {
        // Equals the number of selected rows, because only true values are ever stored.
        return this.selectedItems.size();
    }

    public SparseBooleanArray getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public int getCount() {
        // Reads the notebook on every call, so setNotebook must have run first.
        int sz = notebook.ShowSize();
        return sz;
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by position; both the item and its id are the position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the child views of an inflated row so that a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        ViewGroup dateGroup;
        TextView stageNameTextView;
        TextView smallAboveTextView;
        TextView wordTextView;
        TextView explanationTitleTextView;
        TextView explanationTextView;
        View explanationGroup;
        ImageView collectTagImageView;
        ViewGroup sentenceGroup;
        TextView sentenceTextView;
        TextView sentenceTranslationTextView;
        FuriganaView wordFuriganaView;
        SentenceFuriganaView sentenceFuriganaView;
        TextView sentenceLabelTextView;
        ImageView soundIconImageView;
        LinearLayout toneContainer;
        ImageView toneOneImageView;
        ImageView toneTwoImageView;
        View leadingGroupExtraView;
        View leadingGroupLine;
        RelativeLayout selectionButton;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // One-time setup for a newly inflated row. Locale, text sizes and the click listener set
        // here stay with the view when it is recycled.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = this.inflater.inflate(R.layout.li_video_word_item, parent, false);
            holder.dateGroup = (ViewGroup) rowView.findViewById(R.id.dateGroup);
            holder.stageNameTextView = (TextView) rowView.findViewById(R.id.stageNameTextView);
            holder.smallAboveTextView = (TextView) rowView.findViewById(R.id.smallAboveTextView);
            holder.wordTextView = (TextView) rowView.findViewById(R.id.wordTextView);
            holder.explanationTitleTextView = (TextView) rowView.findViewById(R.id.explanationTitleTextView);
            holder.explanationTextView = (TextView) rowView.findViewById(R.id.explanationTextView);
            holder.explanationGroup = (ViewGroup) rowView.findViewById(R.id.explanationGroup);
            holder.collectTagImageView = (ImageView) rowView.findViewById(R.id.collectTagImageView);
            holder.sentenceGroup = (ViewGroup) rowView.findViewById(R.id.sentenceGroup);
            holder.sentenceTextView = (TextView) rowView.findViewById(R.id.sentenceTextView);
            holder.sentenceTranslationTextView = (TextView) rowView.findViewById(R.id.sentenceTranslationTextView);
            holder.wordFuriganaView = (FuriganaView) rowView.findViewById(R.id.word_furiganaView);
            holder.sentenceFuriganaView = (SentenceFuriganaView) rowView.findViewById(R.id.sentence_furiganaView);
            holder.sentenceLabelTextView = (TextView) rowView.findViewById(R.id.label_sentence);
            holder.soundIconImageView = (ImageView) rowView.findViewById(R.id.icon_sentence_sound);
            holder.toneContainer = (LinearLayout) rowView.findViewById(R.id.word_toneContainer);
            holder.toneOneImageView = (ImageView) rowView.findViewById(R.id.word_toneOne);
            holder.toneTwoImageView = (ImageView) rowView.findViewById(R.id.word_toneTwo);
            holder.leadingGroupExtraView = rowView.findViewById(R.id.leadingGroupExtraHeight);
            holder.leadingGroupLine = rowView.findViewById(R.id.leadingGroupLine);
            holder.selectionButton = (RelativeLayout) rowView.findViewById(R.id.area_selection_button);
            // Every row's button shares this adapter as its listener. onClick finds the row from
            // the tag set on each bind.
            holder.selectionButton.setOnClickListener(this);
            AppUtils.applyTextLocale(holder.wordTextView, Locale.JAPANESE);
            AppUtils.applyTextLocale(holder.smallAboveTextView, Locale.JAPANESE);
            AppUtils.applyTextLocale(holder.sentenceTextView, Locale.JAPANESE);

            Context context = rowView.getContext();
            // Text sizes follow the font-size preference read when the row is inflated. The word
            // text size is set again on every bind further down.
            int fontSizeMode = AppPreferences.getFontSizeMode();
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.explanationTitleTextView, "explanation_title_size");
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.explanationTextView, "explanation_size");
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.sentenceTranslationTextView, "sentence_translation_size");
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.sentenceLabelTextView, "sentence_title_size");
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.smallAboveTextView, "small_above_text_size");
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.wordTextView, "word_text");
            TextSizeHelper.setTextSizeByKey(context, fontSizeMode, holder.sentenceTextView, "sentence_text_size");
            TextSizeHelper.setIconSize(context, fontSizeMode, holder.toneOneImageView);
            TextSizeHelper.setIconSize(context, fontSizeMode, holder.toneTwoImageView);

            // Stores the holder on the row so the recycled branch can retrieve it.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The first row always starts a group, because there is no previous row to compare with.
        boolean isDateHead = position == 0;

        // Resets views that a recycled row may have left visible before this position's state is
        // applied.
        holder.leadingGroupExtraView.setVisibility(View.GONE);
        holder.collectTagImageView.setVisibility(View.INVISIBLE);
        holder.leadingGroupLine.setVisibility(View.INVISIBLE);

        // The tag tells onClick which row's button was tapped.
        holder.selectionButton.setTag(position);
        holder.selectionButton.setVisibility(View.GONE);

        if (isDateHead) {
            holder.dateGroup.setVisibility(View.VISIBLE);
        } else {
            holder.dateGroup.setVisibility(View.INVISIBLE);
        }

        String stageName;
        Calendar calendar = Calendar.getInstance();
        int lesson;
        lesson = notebook.ReadLesson(position);
        stageName = notebook.ScheduleLessonName(lesson);
        // Example: "List 12" becomes "L12". Its length is 3, so a newline goes in at index 2
        // ("L1\n2"), then at index 1 ("L\n1\n2"). The later index is handled first so that the
        // earlier insert does not shift it.
        if (stageName.startsWith("List ")) {
            stageName = stageName.replace("List ", "L");
        }

        int len = stageName.length();
        if (len >= 3) {
            StringBuffer stageNameSB = new StringBuffer(stageName);
            stageNameSB.insert(len - 1, "\n");
            stageNameSB.insert(1, "\n");
            stageName = stageNameSB.toString();
            holder.stageNameTextView.setText(stageName);
        } else {
            holder.stageNameTextView.setText(stageName);
        }


        if (isDateHead) {
            // Stored time values are in seconds, hence the multiplication by 1000 to get
            // milliseconds.
            long curT = notebook.ReadAnyTimeT(position);
            calendar.setTimeInMillis(curT * 1000);
            holder.dateGroup.setVisibility(View.VISIBLE);
            holder.selectionButton.setVisibility(View.VISIBLE);
        } else {
            // A row heads a group when its lesson differs from the previous row's. Only heads show
            // the label, the divider and the selection button.
            int lastLesson = notebook.ReadLesson(position - 1);
            int curLesson = notebook.ReadLesson(position);
            if (lastLesson == curLesson) {
                holder.dateGroup.setVisibility(View.INVISIBLE);
                holder.leadingGroupExtraView.setVisibility(View.GONE);
                holder.leadingGroupLine.setVisibility(View.INVISIBLE);
                holder.selectionButton.setVisibility(View.GONE);
            } else {
                holder.dateGroup.setVisibility(View.VISIBLE);
                holder.leadingGroupExtraView.setVisibility(View.VISIBLE);
                holder.leadingGroupLine.setVisibility(View.VISIBLE);
                holder.selectionButton.setVisibility(View.VISIBLE);
            }
        }

        // Only the expanded row shows its explanation.
        if (position == expandedPosition) {
            holder.explanationGroup.setVisibility(View.VISIBLE);
        } else {
            holder.explanationGroup.setVisibility(View.GONE);
        }

        // The mark shows only for selected positions and only in select mode.
        if (selectMode) {
            holder.collectTagImageView.setVisibility(View.INVISIBLE);
            if (selectedItems.get(position)) {
                holder.collectTagImageView.setVisibility(View.VISIBLE);
            }
        }

        // This hides the group button on every row outside select mode, overriding the group-head
        // logic above.
        if (!selectMode) {
            holder.selectionButton.setVisibility(View.GONE);
        }


        String wordAndpronouce = notebook.ReadWord(position);
        String wordExplain = notebook.ReadDecryptExplain(position);
        String firstPartOfWord = AppUtils.getFirstPart(wordAndpronouce);
        String secondPartOfWord = AppUtils.getSecondPart(wordAndpronouce);

        String toneIdList = "";
        // Tones are looked up only when this adapter shows the practice notebook; otherwise the
        // list stays empty and the tone area is hidden.
        if (PracticeHolder.getNoteBook() == notebook) {
            toneIdList = PracticeHolder.getToneLib().ReadTone(wordAndpronouce);
        }

        if (TextUtils.isEmpty(toneIdList)) {
            holder.toneContainer.setVisibility(View.GONE);
        } else {
            // The parsed values are used directly as drawable resource ids. At most two are shown,
            // so entries after the second are ignored.
            int[] toneIds = AppUtils.parseIntList(toneIdList, 0);
            if (toneIds.length == 0) {
                holder.toneContainer.setVisibility(View.GONE);
            } else if (toneIds.length == 1) {
                holder.toneContainer.setVisibility(View.VISIBLE);
                holder.toneOneImageView.setVisibility(View.VISIBLE);
                holder.toneTwoImageView.setVisibility(View.GONE);
                holder.toneOneImageView.setImageResource(toneIds[0]);
            } else {
                holder.toneContainer.setVisibility(View.VISIBLE);
                holder.toneOneImageView.setVisibility(View.VISIBLE);
                holder.toneTwoImageView.setVisibility(View.VISIBLE);
                holder.toneOneImageView.setImageResource(toneIds[0]);
                holder.toneTwoImageView.setImageResource(toneIds[1]);
            }
        }

        // 单词及读音显示
        holder.wordTextView.setText(firstPartOfWord);
        holder.wordFuriganaView.setVisibility(View.GONE);
        // When getSecondPart returns the whole string unchanged, the word is treated as having no
        // separate reading and is shown alone.
        if (secondPartOfWord.equals(wordAndpronouce)) {
            holder.smallAboveTextView.setVisibility(View.GONE);
            holder.wordTextView.setVisibility(View.VISIBLE);
            holder.wordFuriganaView.setVisibility(View.GONE);
            holder.wordTextView.setText(firstPartOfWord);
            holder.explanationTextView.setText(wordExplain);
            Context activityContext = rowView.getContext();
            // This branch uses the "words_size" key, the others use "word_text". Setting the size
            // on every bind keeps a recycled row from keeping the other size.
            TextSizeHelper.setTextSizeByKey(activityContext, AppPreferences.getFontSizeMode(), holder.wordTextView, "words_size");

            // Clears any furigana offset left on the tone icons by a previous bind of this
            // recycled row.
            if (holder.toneContainer.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.toneContainer.getLayoutParams();
                lp.topMargin = 0;
                holder.toneContainer.setLayoutParams(lp);
            }
        } else {
            TextSizeHelper.setTextSizeByKey(rowView.getContext(), AppPreferences.getFontSizeMode(), holder.wordTextView, "word_text");
            // A reading that is not alphabetic is drawn as furigana over the word, or inline in
            // simple mode. An alphabetic reading goes in the small text above the word.
            if (!AppUtils.isAlphabetic(secondPartOfWord)) {
                holder.smallAboveTextView.setVisibility(View.GONE);
                if (simpleMode) {
                    holder.wordFuriganaView.setVisibility(View.GONE);
                    holder.wordTextView.setVisibility(View.VISIBLE);
                    // Simple mode puts the reading first, for example "reading｜word", in a single
                    // text view.
                    String wordText = String.format("%s｜%s", secondPartOfWord, firstPartOfWord);
                    holder.wordTextView.setText(wordText);
                } else {
                    holder.wordFuriganaView.setVisibility(View.VISIBLE);
                    holder.wordTextView.setVisibility(View.GONE);
                    // The first argument is the integer quotient of two dimension resources.
                    // FuriganaUtils builds markup from the word and its reading.
                    String wordFurigana = FuriganaUtils.buildFurigana((int) ((activity.getResources().getDimension(R.dimen.zz_material_display1_34)) / ((activity.getResources().getDimension(R.dimen.zz_material_display0_16)))), firstPartOfWord, secondPartOfWord);
                    // If no valid markup comes back, the reading and the word are wrapped in the
                    // brace form directly so the furigana view still has something to draw.
                    if (TextUtils.isEmpty(wordFurigana) || !FuriganaUtils.isFuriganaMarkup(wordFurigana)) {
                        wordFurigana = "{" + secondPartOfWord + ";" + firstPartOfWord + "}";
                    }

                    TextPaint paint = holder.wordTextView.getPaint();
                    holder.wordFuriganaView.setFuriganaText(paint, wordFurigana, -1, -1);
                }
                if (holder.toneContainer.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.toneContainer.getLayoutParams();
                    // In furigana mode, the tone icons are pushed down by half the furigana height
                    // to line up with the word instead of the annotation row.
                    lp.topMargin = simpleMode ? 0 : Math.round(holder.wordFuriganaView.getFuriganaHeight() / 2.0F);
                    holder.toneContainer.setLayoutParams(lp);
                }
            } else {
                // Alphabetic readings never show tone icons. Simple mode uses the opposite order
                // from the furigana case: "word｜reading".
                holder.wordTextView.setVisibility(View.VISIBLE);
                holder.wordFuriganaView.setVisibility(View.GONE);
                holder.toneContainer.setVisibility(View.GONE);
                if (simpleMode) {
                    holder.smallAboveTextView.setVisibility(View.GONE);
                    holder.wordTextView.setText(String.format("%s｜%s", firstPartOfWord, secondPartOfWord));
                } else {
                    holder.smallAboveTextView.setVisibility(View.VISIBLE);
                    holder.smallAboveTextView.setText(secondPartOfWord);
                    holder.wordTextView.setText(firstPartOfWord);
                }
            }
            holder.explanationTextView.setText(wordExplain);
        }

        // 例句相关
        holder.sentenceGroup.setVisibility(View.GONE);
        // The sentence area is hidden by default and rebuilt only for the expanded row.
        if (position == expandedPosition) {
            // A non-null result holds the sentence at index 0 and its translation at index 1.
            String[] sentenceAndTranslate = DictionaryHolder.lookupExplanation(wordAndpronouce);
            if (sentenceAndTranslate != null) {
                String sentence = sentenceAndTranslate[0];
                String translation = sentenceAndTranslate[1];

                // An empty sentence, or one that is exactly "=", leaves the sentence area hidden.
                if (sentence.length() > 0 && !sentence.equals("=")) {
                    holder.sentenceGroup.setVisibility(View.VISIBLE);
                    holder.sentenceTranslationTextView.setText(translation);
                    // The expression lookup supplies an annotated form of the sentence. When it is
                    // missing or not furigana markup, the plain sentence is shown instead.
                    String example = ExpDictionaryHolder.lookupExpression(sentence);
                    if (TextUtils.isEmpty(example) || !FuriganaUtils.isFuriganaMarkup(example)) {
                        holder.sentenceTextView.setVisibility(View.VISIBLE);
                        holder.sentenceFuriganaView.setVisibility(View.GONE);
                        // With no furigana row above the text, the label margin is zero and the
                        // sound icon uses only its base top margin.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.sentenceLabelTextView.getLayoutParams();
                        lp.topMargin = 0;
                        holder.sentenceLabelTextView.setLayoutParams(lp);
                        ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) holder.soundIconImageView.getLayoutParams();
                        iconLp.topMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                        holder.soundIconImageView.setLayoutParams(iconLp);
                        // The word is highlighted inside the sentence through HTML markup built
                        // from both parts of the word.
                        holder.sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(firstPartOfWord, secondPartOfWord, sentence)));
                    } else {
                        if (simpleMode) {
                            // Simple mode strips the annotations and then lays out and highlights
                            // the text like the plain case.
                            String exampleB = FuriganaUtils.toPlainText(example);
                            holder.sentenceTextView.setVisibility(View.VISIBLE);
                            holder.sentenceFuriganaView.setVisibility(View.GONE);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.sentenceLabelTextView.getLayoutParams();
                            lp.topMargin = 0;
                            holder.sentenceLabelTextView.setLayoutParams(lp);
                            ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) holder.soundIconImageView.getLayoutParams();
                            iconLp.topMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                            holder.soundIconImageView.setLayoutParams(iconLp);
                            holder.sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(firstPartOfWord, secondPartOfWord, exampleB)));
                        } else {
                            holder.sentenceTextView.setVisibility(View.GONE);
                            holder.sentenceFuriganaView.setVisibility(View.VISIBLE);
                            // If converting the expression does not give valid markup, the
                            // original expression is drawn instead.
                            String exampleA = FuriganaUtils.toFuriganaText(example);
                            TextPaint paint = holder.sentenceTextView.getPaint();
                            // Gives the start and end of the word inside the sentence; these bound
                            // the emphasised span.
                            int intArray[] = FuriganaUtils.findBoldRange(firstPartOfWord, secondPartOfWord, sentence, example);
                            if (FuriganaUtils.isFuriganaMarkup(exampleA)) {
                                holder.sentenceFuriganaView.setTextWithSpan(paint, exampleA, intArray[0], intArray[1]);
                            } else {
                                holder.sentenceFuriganaView.setTextWithSpan(paint, example, intArray[0], intArray[1]);
                            }
                            // The label and the sound icon are moved down by the furigana height
                            // so they line up with the sentence text rather than the annotation
                            // row. The label gets one extra pixel.
                            int exampleHeight = (int) (holder.sentenceFuriganaView.getFuriganaHeight());
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.sentenceLabelTextView.getLayoutParams();
                            lp.topMargin = exampleHeight + 1;
                            holder.sentenceLabelTextView.setLayoutParams(lp);
                            ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) holder.soundIconImageView.getLayoutParams();
                            iconLp.topMargin = exampleHeight + (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                            holder.soundIconImageView.setLayoutParams(iconLp);
                        }
                    }
                    // The listener is replaced on every bind, so a recycled row never plays a
                    // previous row's sentence. Audio plays only for the practice notebook or the
                    // voice notebook.
                    holder.sentenceGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PracticeHolder.getNoteBook() == notebook) {
                                AudioPlayer.getInstance().play(sentence);
                            } else if (NoteBookVoiceHolder.getNoteBook() == notebook) {
                                AudioPlayer.getInstance().play(sentence);
                            }
                        }
                    });
                }
            }
        }
        return rowView;
    }

    /**
     * Returns the same descending list the submit methods build, without changing the selection or
     * notifying anyone.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> integers = new ArrayList<>();
        SparseBooleanArray selectedPos = getSelectedItems();

        for (int i = selectedPos.size() - 1; i >= 0; --i) {
            if (selectedPos.valueAt(i)) {
                integers.add(selectedPos.keyAt(i));
            }
        }
        return integers;
    }

    public void clearSelection() {
        // Replaces the array instead of emptying it, so an array previously returned by
        // getSelectedItems keeps its old entries.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Selecting stores true and deselecting removes the key, which keeps getSelectedCount equal to
     * the number of selected rows.
     */
    public void setItemSelected(int posi, boolean selected) {
        if (selected) {
            selectedItems.put(posi, selected);
        } else {
            selectedItems.delete(posi);
        }
        notifyDataSetChanged();

        // Unless the tip preference is already set, every change that leaves more than three rows
        // selected shows the batch-select tip. The activity must be a FragmentActivity for the
        // cast to work.
        if (!AppPreferences.isWordsBatchSelectTip()) {
            if (selectedItems.size() > 3) {
                AppUtils.showImageDialog((FragmentActivity) activity, R.drawable.words_batch_select_tip_icon);
            }
        }
    }

    /**
     * Takes effect on the next getCount or getView. The caller must call notifyDataSetChanged when
     * swapping notebooks on an attached list.
     */
    public void setNotebook(NoteBook notebook) {
        this.notebook = notebook;
    }

    /**
     * Same flow as submitSelectionToPlay, but it calls the pick callback instead.
     */
    public void submitSelectionToPick() {
        ArrayList<Integer> integers = new ArrayList<>();

        SparseBooleanArray selectedPos = getSelectedItems();

        for (int i = selectedPos.size() - 1; i >= 0; --i) {
            if (selectedPos.valueAt(i)) {
                integers.add(selectedPos.keyAt(i));
            }
        }

        if (selectionListener != null) {
            selectionListener.onPickSelection(integers);
        }

        clearExpandedPosition();
        clearSelection();
    }

    public void toggleSelection(int pos) {
        // SparseBooleanArray.get returns false for a missing key, so the first toggle of a row
        // selects it.
        setItemSelected(pos, !selectedItems.get(pos));
    }


    @Override
    public void onClick(View view) {
        // The tag holds the row this button was last bound to. The button shows only on group
        // heads, so the range starts at the group's first row.
        if (view.getId() == R.id.area_selection_button) {
            int position = (int) view.getTag();
            int startIndex = position;
            int endIndex = position;
            int lesson = notebook.ReadLesson(startIndex);

            // Extends the end while the next row exists and has the same lesson. Example: lessons
            // [3,3,5,5,5] and a tap on row 2 give the range 2..4.
            while (true) {
                if (endIndex + 1 < notebook.ShowSize() && lesson == notebook.ReadLesson(endIndex + 1)) {
                    ++endIndex;
                } else {
                    break;
                }
            }

            // The range toggle redraws the list, then the host activity, if it is one of the two
            // known types, refreshes its own selection display.
            selectRange(startIndex, endIndex);
            if (activity instanceof ActivityPlayWords) {
                ((ActivityPlayWords) activity).updateSelectionUi();
            } else if (activity instanceof ActivityPickWords) {
                ((ActivityPickWords) activity).updateSelectionCount();
            }
        }
    }
}
