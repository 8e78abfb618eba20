/*
 * Shows the entries of a NoteBook as ListView rows, with a date header at the start of each run of
 * rows that share a day, one expandable row that adds its explanation and an example sentence, and
 * a multi-select mode. getView reads each row's word, explanation and tone from the NoteBook by
 * position. It uses getTimestamp, which depends on dateMode, to decide whether the row starts a
 * new group. Tapping a header's selection area runs onClick, which uses formatDate to find the run
 * of rows sharing that day and has setRangeSelected toggle the whole run. Selection is a
 * SparseBooleanArray keyed by list position that the notify and delete methods read, then clear.
 * setNoteBook must be called before the list asks for a count or a row.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.TextSizeHelper;
import com.bradedex.xz_cidao.ui.ActivityCollectBook;
import com.bradedex.xz_cidao.ui.ActivityPickWords;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import audio.AudioPlayer;
import analytics.DictionaryHolder;
import analytics.ExpDictionaryHolder;
import analytics.PracticeHolder;

/**
 * Row positions double as item ids and as selection keys. After the NoteBook changes, any stored
 * position refers to whatever entry now sits there.
 */
public class WordListAdapter extends SelectableAdapter implements View.OnClickListener {
    /**
     * Position of the one row showing its explanation and sentence; -1 means no row is expanded.
     * getView compares every bound row against it.
     */
    public int expandedPosition;
    /**
     * When true, readings are rendered as plain text joined by "｜" instead of drawn above the word
     * by the furigana views, and sentence markup is converted to HTML.
     */
    public boolean textOnly;
    /**
     * Only while this is true does getView show the header selection areas and the selected-row
     * tag icon.
     */
    public boolean selectionMode;
    /**
     * Chooses which NoteBook time getTimestamp reads: 0 for the recite time, 2 for the later of
     * recite and any time, 3 for no time (grouping by ReadRock count), and anything else for the
     * any time. It starts at 1.
     */
    protected int dateMode;
    private NoteBook noteBook;
    private LayoutInflater inflater;
    /**
     * Holds only true entries, because setSelected and setRangeSelected delete a key instead of
     * storing false. Its size is therefore the selected-row count.
     */
    private SparseBooleanArray selectedItems;
    private Activity activity;
    public WordListAdapter(Activity a, ListView lv) {
        this.inflater = LayoutInflater.from(a);
        this.selectionMode = false;
        this.expandedPosition = -1;
        this.dateMode = 1;
        this.selectedItems = new SparseBooleanArray();
        this.activity = a;
    }

    /**
     * Only resets the marker; the rows are redrawn by the notifyDataSetChanged that the following
     * clearSelection call triggers.
     */
    private void collapseExpanded() {
        this.expandedPosition = -1;
    }

    /**
     * Gives the row's day as "yyyyMMdd" in the device zone, as the headers use, so header-click
     * range selection compares whole days in that zone.
     */
    private String formatDate(int position) {
        // Uses the same mode-dependent stamp that getView's headers use, so a header tap selects
        // exactly the rows drawn under that header.
        int stamp = this.getTimestamp(position);
        // A zero stamp (mode 3) groups by ReadRock count, as the headers do.
        if (stamp == 0) {
            return "#" + noteBook.ReadRock(position);
        }
        // Seconds are widened to long before scaling to milliseconds. For example, 86400 becomes
        // 86,400,000 ms, and int arithmetic would overflow for any stamp above 2,147,483.
        java.util.Date date = new java.util.Date(stamp * 1000L);
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        s.setTimeZone(TimeZone.getDefault());
        return s.format(date);
    }

    /**
     * Returns Unix seconds for the row, or 0 when the mode has no time. getView and formatDate
     * both rely on 0 to switch to grouping by ReadRock count.
     */
    private int getTimestamp(int pos) {
        switch (dateMode) {
            case 0:
                return noteBook.ReadReciteTimeT(pos);
            // For example, with a recite time of 1700 and an any time of 1600 this returns 1700.
            // On a tie it returns the any time, which has the same value.
            case 2:
                //choose the more recent of next and latest
                int nextTimeStamp = noteBook.ReadReciteTimeT(pos);
                int latestTimeStamp = noteBook.ReadAnyTimeT(pos);
                return (nextTimeStamp > latestTimeStamp) ? nextTimeStamp : latestTimeStamp;
            case 3:
                //no timestamp in this mode
                return 0;
            // Mode 1, the starting mode, lands here together with any value that setDateMode would
            // not store.
            default:
                return noteBook.ReadAnyTimeT(pos);
        }
    }

    /**
     * A stamp equal to this constant gets empty month and day labels in getView. formatDate and
     * the same-day test still treat it as an ordinary day.
     */
    private boolean isUnsetDate(int timestamp) {
        return timestamp == 1388505600;
    }

    /**
     * Positions are collected from the highest key down, because SparseBooleanArray keeps keys
     * ascending. For example, selected keys 1, 4 and 7 produce [7, 4, 1] for the listener.
     */
    public void notifySelectedRemoved() {
        ArrayList<Integer> p = new ArrayList<>();
        SparseBooleanArray pp = this.getSelectedArray();
        for (int i = pp.size() - 1; i >= 0; i--) {
            if (pp.valueAt(i)) {
                p.add(pp.keyAt(i));
            }
        }
        // The listener comes from SelectableAdapter; with none set, the selection is still
        // dropped.
        if (this.selectionListener != null) {
            this.selectionListener.onPlaySelection(p);
        }
        collapseExpanded();
        clearSelection();
    }

    /**
     * Erases the selected notes from the NoteBook, saves it, and drops the expansion and the
     * selection.
     */
    public void deleteSelectedNotes() {
        ArrayList<Integer> p = new ArrayList<>();
        SparseBooleanArray pp = this.getSelectedArray();
        for (int i = pp.size() - 1; i >= 0; i--) {
            if (pp.valueAt(i)) {
                p.add(pp.keyAt(i));
            }
        }
        // Sorting and reversing gives descending order even if the list was built otherwise.
        // Erasing selected positions 2 and 5 thus removes 5 first, so position 2 is erased before
        // anything below it can move.
        java.util.Collections.sort(p);
        java.util.Collections.reverse(p);
        for (int pos : p) {
            noteBook.EraseNote(pos);
        }
        // The erasures are saved once, after the whole loop.
        noteBook.jBookSave();
        collapseExpanded();
        this.clearSelection();
    }

    /**
     * Toggles the inclusive range as a unit. If every row from start to end is already selected
     * they are all deselected; otherwise all of them become selected.
     */
    private void setRangeSelected(int start, int end) {
        // The scan stops at the first unselected row. For example, a range 3..5 with only 3 and 4
        // selected breaks at i = 5, which is not past end, so the whole range is selected.
        int i = 0;
        for (i = start; i <= end; i++) {
            if (!getSelectedArray().get(i)) {
                break;
            }
        }
        // i only passes end when the scan found no unselected row.
        if (i > end) {
            for (i = start; i <= end; i++) {
                if (getSelectedArray().get(i)) {
                    this.getSelectedArray().delete(i);
                }
            }
        } else {
            for (i = start; i <= end; i++) {
                if (!getSelectedArray().get(i)) {
                    this.getSelectedArray().put(i, true);
                }
            }
        }
        // A single redraw follows the whole range change, rather than one per row as setSelected
        // would do.
        notifyDataSetChanged();
    }

    /**
     * Same descending position list as notifySelectedRemoved, handed to the pick callback instead.
     */
    public void notifySelectedChosen() {
        ArrayList<Integer> p = new ArrayList<>();
        SparseBooleanArray pp = this.getSelectedArray();
        for (int i = pp.size() - 1; i >= 0; i--) {
            if (pp.valueAt(i)) {
                p.add(pp.keyAt(i));
            }
        }
        if (this.selectionListener != null) {
            this.selectionListener.onPickSelection(p);
        }
        collapseExpanded();
        clearSelection();
    }

    @Override
    public int getCount() {
        // NoteBook's ShowSize sets the row count, and onClick's range walk uses it as its bound.
        return noteBook.ShowSize();
    }

    @Override
    public Object getItem(int position) {
        // The Integer position is the item, since rows read their data straight from the NoteBook
        // by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View contentView;
        ListItemViewHolder holder;

        // The view lookups, Japanese text locale, font sizes and click listener are set once per
        // inflated row. Recycled rows reuse them through the holder stored in the tag.
        if (convertView == null) {
            holder = new ListItemViewHolder();
            contentView = inflater.inflate(R.layout.li_collect_item_u2, parent, false);

            holder.dateGroup = contentView.findViewById(R.id.dateGroup);
            holder.monthTextView = contentView.findViewById(R.id.monthTextView);
            holder.dayMonthTextView = contentView.findViewById(R.id.dayMonthTextView);
            holder.smallAboveTextView = contentView.findViewById(R.id.smallAboveTextView);
            holder.wordTextView = contentView.findViewById(R.id.wordTextView);
            holder.explanationTextView = contentView.findViewById(R.id.explanationTextView);
            holder.explanationTitleTextView = contentView.findViewById(R.id.explanationTitleTextView);
            holder.explanationGroup = contentView.findViewById(R.id.explanationGroup);
            holder.collectTagImageView = contentView.findViewById(R.id.collectTagImageView);
            holder.sentenceGroup = contentView.findViewById(R.id.sentenceGroup);
            holder.sentenceTextView = contentView.findViewById(R.id.sentenceTextView);
            holder.sentenceTranslationTextView = contentView.findViewById(R.id.sentenceTranslationTextView);
            holder.wordFuriganaView = (FuriganaView) contentView.findViewById(R.id.word_furiganaView);
            holder.sentenceFuriganaView = (SentenceFuriganaView) contentView.findViewById(R.id.sentence_furiganaView);
            holder.labelSentence = contentView.findViewById(R.id.label_sentence);
            holder.iconSentenceSound = contentView.findViewById(R.id.icon_sentence_sound);
            holder.toneContainer = (LinearLayout) contentView.findViewById(R.id.word_toneContainer);
            holder.toneOne = (ImageView) contentView.findViewById(R.id.word_toneOne);
            holder.toneTwo = (ImageView) contentView.findViewById(R.id.word_toneTwo);
            holder.leadingExtraHeight = contentView.findViewById(R.id.leadingGroupExtraHeight);
            holder.leadingLine = contentView.findViewById(R.id.leadingGroupLine);
            holder.areaSelectionButton = (RelativeLayout) contentView.findViewById(R.id.area_selection_button);

            // One adapter-wide listener serves every row; the position it needs travels in the
            // button's tag, which is reset on each bind.
            holder.areaSelectionButton.setOnClickListener(this);

            AppUtils.applyTextLocale(holder.wordTextView, Locale.JAPANESE);
            AppUtils.applyTextLocale(holder.smallAboveTextView, Locale.JAPANESE);
            AppUtils.applyTextLocale(holder.sentenceTextView, Locale.JAPANESE);

            Context context = contentView.getContext();
            // Font sizes depend on the preference read at inflate time. Rows inflated earlier keep
            // their sizes until the list creates new views.
            int sizeMethod = AppPreferences.getFontSizeMode();
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.explanationTitleTextView, "explanation_title_size");
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.explanationTextView, "explanation_size");
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.sentenceTranslationTextView, "sentence_translation_size");
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.labelSentence, "sentence_title_size");
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.smallAboveTextView, "small_above_text_size");
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.wordTextView, "word_text");
            TextSizeHelper.setTextSizeByKey(context, sizeMethod, holder.sentenceTextView, "sentence_text_size");
            TextSizeHelper.setIconSize(context, sizeMethod, holder.toneOne);
            TextSizeHelper.setIconSize(context, sizeMethod, holder.toneTwo);

            contentView.setTag(holder);
        } else {
            contentView = convertView;
            holder = (ListItemViewHolder) convertView.getTag();
        }

        // The first row always opens a group; every later row compares its day with the row before
        // it.
        boolean newDate = (position == 0);

        // Recycled rows keep the state of their previous position, so the line, tag icon,
        // selection area and extra height are reset before this position's state is applied.
        holder.leadingExtraHeight.setVisibility(View.GONE);
        holder.collectTagImageView.setVisibility(View.INVISIBLE);
        holder.leadingLine.setVisibility(View.INVISIBLE);
        holder.areaSelectionButton.setTag(position);
        holder.areaSelectionButton.setVisibility(View.GONE);

        if (newDate) {
            holder.dateGroup.setVisibility(View.VISIBLE);
        } else {
            holder.dateGroup.setVisibility(View.INVISIBLE);
        }
        // The month, day and year are computed here in the device's default zone, which formatDate
        // also uses.
        if (newDate) {
            Calendar c = Calendar.getInstance();
            int stamp = this.getTimestamp(position);
            c.setTimeInMillis(stamp * 1000L);

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);

            // A zero stamp shows the row's ReadRock count followed by 次 in place of a date.
            if (stamp == 0) {
                holder.monthTextView.setText("");
                holder.dayMonthTextView.setText(String.format("%s次", noteBook.ReadRock(position)));
            } else {
                if (isUnsetDate(stamp)) {
                    holder.monthTextView.setText("");
                    holder.dayMonthTextView.setText("");
                } else {
                    holder.dayMonthTextView.setText(String.format("%s月", month + 1));
                    holder.monthTextView.setText(String.format("%02d日", day));
                }
            }
            holder.dateGroup.setVisibility(View.VISIBLE);
            holder.areaSelectionButton.setVisibility(View.VISIBLE);
        } else {
            // The previous row's day is recomputed from its stamp on each bind, because rows can
            // be bound in any order while scrolling.
            int prevPosition = position - 1;
            int prevStamp = this.getTimestamp(prevPosition);
            Calendar cPrev = Calendar.getInstance();
            cPrev.setTimeInMillis(prevStamp * 1000L);
            int preYear = cPrev.get(Calendar.YEAR);
            int preMonth = cPrev.get(Calendar.MONTH);
            int preDay = cPrev.get(Calendar.DATE);

            int stamp = this.getTimestamp(position);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(stamp * 1000L);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);

            if (stamp == 0) {
                holder.monthTextView.setText("");
                holder.dayMonthTextView.setText(String.format("%s次", noteBook.ReadRock(position)));
            } else {
                if (isUnsetDate(stamp)) {
                    holder.monthTextView.setText("");
                    holder.dayMonthTextView.setText("");
                } else {
                    holder.dayMonthTextView.setText(String.format("%d月", month + 1));
                    holder.monthTextView.setText(String.format("%02d日", day));
                }
            }

            // Rows with a zero stamp are never same-day. For example, stamps of 09:00 and 21:00 on
            // one local day match, so the row draws without its header.
            boolean sameDate = ((stamp > 0) && preYear == year && preMonth == month && preDay == day);
            // With zero stamps, rows stay in one group while their ReadRock counts are equal.
            boolean unsettedDate = (stamp == 0) && noteBook.ReadRock(position) == noteBook.ReadRock(prevPosition);

            // A continuing row hides its header but keeps its space with INVISIBLE, so rows stay
            // aligned. A new group also shows the separator line and extra height.
            if (sameDate || unsettedDate) {
                holder.dateGroup.setVisibility(View.INVISIBLE);
                holder.leadingExtraHeight.setVisibility(View.GONE);
                holder.leadingLine.setVisibility(View.INVISIBLE);
                holder.areaSelectionButton.setVisibility(View.GONE);
            } else {
                holder.dateGroup.setVisibility(View.VISIBLE);
                holder.leadingExtraHeight.setVisibility(View.VISIBLE);
                holder.leadingLine.setVisibility(View.VISIBLE);
                holder.areaSelectionButton.setVisibility(View.VISIBLE);
            }
        }

        // Only the expanded row shows its explanation group; all other rows hide it and take no
        // space.
        if (position == expandedPosition) {
            holder.explanationGroup.setVisibility(View.VISIBLE);
        } else {
            holder.explanationGroup.setVisibility(View.GONE);
        }
        // The tag icon stays INVISIBLE outside selection mode, from the reset above, so selection
        // marks show only in this mode.
        if (this.selectionMode) {
            holder.collectTagImageView.setVisibility(View.INVISIBLE);
            if (this.getSelectedArray().get(position)) {
                holder.collectTagImageView.setVisibility(View.VISIBLE);
            }
        }
        // Applied after the header logic, this overrides the VISIBLE set there, so header taps can
        // select ranges only in selection mode.
        if (!this.selectionMode) {
            holder.areaSelectionButton.setVisibility(View.GONE);
        }
        String word = noteBook.ReadWord(position);
        String explain = noteBook.ReadDecryptExplain(position);

        // The stored word is split into its written form and its reading. When the reading equals
        // the whole word, the entry carries no separate reading and takes the first branch below.
        String kanji = AppUtils.getFirstPart(word);
        String furigana = AppUtils.getSecondPart(word);

        // Tone markers are looked up by the full stored word, and absent or unparsable data hides
        // the container.
        String toneStr = PracticeHolder.getToneLib().ReadTone(word);
        if (TextUtils.isEmpty(toneStr)) {
            holder.toneContainer.setVisibility(View.GONE);
        } else {
            // The parsed values are used directly as image resource ids. Only the first two are
            // shown, so a third value would be ignored.
            int[] toneIntArray = AppUtils.parseIntList(toneStr, 0);
            if (toneIntArray.length == 0) {
                holder.toneContainer.setVisibility(View.GONE);
            } else if (toneIntArray.length == 1) {
                holder.toneContainer.setVisibility(View.VISIBLE);
                holder.toneOne.setVisibility(View.VISIBLE);
                holder.toneTwo.setVisibility(View.GONE);
                holder.toneOne.setImageResource(toneIntArray[0]);
            } else {
                holder.toneContainer.setVisibility(View.VISIBLE);
                holder.toneOne.setVisibility(View.VISIBLE);
                holder.toneTwo.setVisibility(View.VISIBLE);
                holder.toneOne.setImageResource(toneIntArray[0]);
                holder.toneTwo.setImageResource(toneIntArray[1]);
            }
        }
        // Starts hidden; only the furigana branch turns it back on, so a recycled row cannot keep
        // a stale reading view.
        holder.wordFuriganaView.setVisibility(View.GONE);

        // Non-furigana cases
        if (furigana.equals(word)) {
            // Not containing furigana info
            holder.smallAboveTextView.setVisibility(View.GONE);
            holder.wordTextView.setVisibility(View.VISIBLE);
            holder.wordFuriganaView.setVisibility(View.GONE);
            holder.wordTextView.setText(kanji);
            holder.explanationTextView.setText(explain);
            // The word size is reapplied on every bind because a recycled row may last have shown
            // a furigana word, which uses the word_text size.
            TextSizeHelper.setTextSizeByKey(contentView.getContext(), AppPreferences.getFontSizeMode(), holder.wordTextView, "words_size");
            // re-layout tone image below furiganaImageView
            if (holder.toneContainer.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.toneContainer.getLayoutParams();
                lp.topMargin = 0;
                holder.toneContainer.setLayoutParams(lp);
            }
        } else {
            // This restores word_text after a row was last bound as a plain word with the
            // words_size key.
            TextSizeHelper.setTextSizeByKey(contentView.getContext(), AppPreferences.getFontSizeMode(), holder.wordTextView, "word_text");
            // Japanese word with furigana
            if (AppUtils.isAlphabetic(furigana)) {
                // furigana contains alphabetic letters only: show it as plain text
                holder.wordTextView.setVisibility(View.VISIBLE);
                holder.wordFuriganaView.setVisibility(View.GONE);
                // Alphabetic readings are shown without tone images.
                holder.toneContainer.setVisibility(View.GONE);
                if (textOnly) {
                    holder.smallAboveTextView.setVisibility(View.GONE);
                    holder.wordTextView.setText(String.format("%s｜%s", kanji, furigana));
                } else {
                    holder.smallAboveTextView.setVisibility(View.VISIBLE);
                    holder.smallAboveTextView.setText(furigana);
                    holder.wordTextView.setText(kanji);
                }
            } else {
                // Japanese word & usual case
                holder.smallAboveTextView.setVisibility(View.GONE);
                if (textOnly) {
                    holder.wordFuriganaView.setVisibility(View.GONE);
                    holder.wordTextView.setVisibility(View.VISIBLE);

                    String mixText = String.format("%s｜%s", furigana, kanji);
                    holder.wordTextView.setText(mixText);
                } else {
                    holder.wordFuriganaView.setVisibility(View.VISIBLE);
                    holder.wordTextView.setVisibility(View.GONE);

                    Resources res = activity.getResources();
                    // The cast truncates the ratio of the two dimensions; for example, 34 px over
                    // 16 px gives 2. The result is passed as the size argument to buildFurigana.
                    int furiganaSize = (int) (res.getDimension(R.dimen.zz_material_display1_34) / res.getDimension(R.dimen.zz_material_display0_16));
                    String source = com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.buildFurigana(furiganaSize, kanji, furigana);
                    // Markup that is empty or that isFuriganaMarkup rejects is replaced by a
                    // single reading over the whole word.
                    if (TextUtils.isEmpty(source) || !com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.isFuriganaMarkup(source)) {
                        // fall back to one reading over the whole word
                        source = "{" + furigana + ";" + kanji + "}";
                    }

                    // The word text view's paint is lent to the furigana view so both render at
                    // the same font size, even though the text view itself is hidden.
                    TextPaint p = holder.wordTextView.getPaint();
                    holder.wordFuriganaView.setFuriganaText(p, source, -1, -1);
                }

                // re-layout tone image below furiganaImageView
                if (holder.toneContainer.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.toneContainer.getLayoutParams();
                    // The tone images drop by half of the drawn reading height, rounded, to sit
                    // beside the base text. For example, a height of 21 gives a margin of 11; in
                    // text-only mode there is no reading row, so the margin is 0.
                    lp.topMargin = (textOnly ? 0 : Math.round(holder.wordFuriganaView.getFuriganaHeight() / 2.0f));
                    holder.toneContainer.setLayoutParams(lp);
                }
            }
            holder.explanationTextView.setText(explain);
        }

        holder.sentenceGroup.setVisibility(View.GONE);
        // The sentence group is hidden first on every bind and is shown again only for the
        // expanded row when a usable sentence exists.
        if (position == expandedPosition) {
            // 只有expandedPosition位置才抓取例句
            final String[] sentenceResult = DictionaryHolder.lookupExplanation(word);
            if (sentenceResult != null) {
                final String result = sentenceResult[0];
                final String translation = sentenceResult[1];
                // The lookup returns a sentence and its translation. An empty sentence or "="
                // shows no sentence group.
                if (result.length() > 0 && !result.equals("=")) {
                    holder.sentenceGroup.setVisibility(View.VISIBLE);
                    holder.sentenceTranslationTextView.setText(translation);
                    // The sentence is looked up again for a version with reading markup; if none
                    // is found, the plain sentence goes through highlightMatch in the last branch.
                    String sentenceSource = ExpDictionaryHolder.lookupExpression(result);
                    if (!TextUtils.isEmpty(sentenceSource) && com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.isFuriganaMarkup(sentenceSource)) {
                        if (textOnly) {
                            // Text-only mode turns the reading markup into HTML; highlightMatch
                            // then marks the row's word within it.
                            sentenceSource = com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.toHtmlFurigana(sentenceSource);
                            holder.sentenceTextView.setVisibility(View.VISIBLE);
                            holder.sentenceFuriganaView.setVisibility(View.GONE);

                            LinearLayout.LayoutParams lpIconSound = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
                            lpIconSound.topMargin = 0;
                            holder.labelSentence.setLayoutParams(lpIconSound);

                            ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) holder.iconSentenceSound.getLayoutParams();
                            iconLp.topMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                            holder.iconSentenceSound.setLayoutParams(iconLp);
                            // Both margins go back to their base values because a recycled row may
                            // carry offsets from the furigana branch.
                            String html = AppUtils.highlightMatch(kanji, furigana, sentenceSource);
                            holder.sentenceTextView.setText(Html.fromHtml(html));
                        } else {
                            holder.sentenceTextView.setVisibility(View.GONE);
                            holder.sentenceFuriganaView.setVisibility(View.VISIBLE);

                            // toFuriganaText output is used only if it still passes
                            // isFuriganaMarkup; otherwise the original markup goes to the view.
                            String strippedSource = com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.toFuriganaText(sentenceSource);
                            TextPaint p = holder.sentenceTextView.getPaint();
                            // The first two values of the returned array are the start and end of
                            // the span passed to setTextWithSpan, which marks the row's word
                            // inside the sentence.
                            int[] spans = com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.findBoldRange(kanji, furigana, result, sentenceSource);
                            if (com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils.isFuriganaMarkup(strippedSource)) {
                                holder.sentenceFuriganaView.setTextWithSpan(p, strippedSource, spans[0], spans[1]);
                            } else {
                                holder.sentenceFuriganaView.setTextWithSpan(p, sentenceSource, spans[0], spans[1]);
                            }
                            // The label and sound icon are pushed down by the height of the
                            // reading row, so they line up with the base text. For example, a
                            // height of 20 gives the label a margin of 21 and the icon its base
                            // margin plus 20.
                            int height_offset = (int) holder.sentenceFuriganaView.getFuriganaHeight();
                            LinearLayout.LayoutParams lpIconSound = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
                            lpIconSound.topMargin = height_offset + 1;
                            holder.labelSentence.setLayoutParams(lpIconSound);

                            ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) holder.iconSentenceSound.getLayoutParams();
                            iconLp.topMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top) + height_offset;
                            holder.iconSentenceSound.setLayoutParams(iconLp);
                        }
                    } else {
                        holder.sentenceTextView.setVisibility(View.VISIBLE);
                        holder.sentenceFuriganaView.setVisibility(View.GONE);

                        LinearLayout.LayoutParams lpIconSound = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
                        lpIconSound.topMargin = 0;
                        holder.labelSentence.setLayoutParams(lpIconSound);

                        ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) holder.iconSentenceSound.getLayoutParams();
                        iconLp.topMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                        holder.iconSentenceSound.setLayoutParams(iconLp);
                        String html = AppUtils.highlightMatch(kanji, furigana, result);
                        holder.sentenceTextView.setText(Html.fromHtml(html));
                    }
                    // The listener is replaced on each bind so a recycled row plays the sentence
                    // of its current position, captured in the final result.
                    holder.sentenceGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioPlayer.getInstance().play(result);
                        }
                    });
                }
            }
        }
        return contentView;
    }

    /**
     * Callers get the live array; after clearSelection replaces it, a reference taken earlier
     * keeps the old entries.
     */
    public SparseBooleanArray getSelectedArray() {
        return selectedItems;
    }

    /**
     * Gives the selected positions in descending order without changing the selection.
     */
    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> p = new ArrayList<>();
        SparseBooleanArray pp = this.getSelectedArray();
        for (int i = pp.size() - 1; i >= 0; i--) {
            if (pp.valueAt(i)) {
                p.add(pp.keyAt(i));
            }
        }
        return p;
    }

    /**
     * A new array is created instead of clearing the old one, and the rows are redrawn to drop
     * their tags.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Absent keys read as false, so toggling an unselected row selects it and toggling a selected
     * row deletes its key.
     */
    public void toggleSelected(int position) {
        setSelected(position, !selectedItems.get(position));
    }

    /**
     * Requires the hosting activity to be a FragmentActivity, since a large selection casts it to
     * show the tip dialog.
     */
    public void setSelected(int position, boolean selected) {
        if (selected) {
            selectedItems.put(position, selected);
        } else {
            selectedItems.delete(position);
        }

        notifyDataSetChanged();
        // The tip image appears whenever more than three rows are selected and the preference is
        // not set, because this method does not change the preference.
        if (!AppPreferences.isWordsBatchSelectTip() && selectedItems.size() > 3) {
            AppUtils.showImageDialog((FragmentActivity) activity, R.drawable.words_batch_select_tip_icon);
        }
    }

    /**
     * Equals the number of selected rows, because only true entries are stored.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Must be called before the list is shown, since getCount and getView read it without a null
     * check.
     */
    public void setNoteBook(NoteBook noteBook) {
        this.noteBook = noteBook;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.area_selection_button) {
            // The tag set in getView holds the header row's position, which is the first row of
            // its group.
            int position = (Integer) v.getTag();
            String curDate = formatDate(position);

            int nextPosition = position + 1;
            // Stops at the first row whose day differs or at the end of the list. In mode 3 rows
            // match while their ReadRock counts match.
            while (nextPosition < noteBook.ShowSize() && curDate.equals(formatDate(nextPosition))) {
                ++nextPosition;
            }
            // The walk ends at the first row of the next group, so the range is inclusive up to
            // the row before it. For example, with rows 0–2 on one day and row 3 on another,
            // tapping row 0 gives 0..2.
            setRangeSelected(position, nextPosition - 1);

            // The hosting screen is told to refresh its selection count; other activity types are
            // not notified.
            if (activity instanceof ActivityCollectBook) {
                ((ActivityCollectBook) activity).updateActionMode();
            } else if (activity instanceof ActivityPickWords) {
                ((ActivityPickWords) activity).updateSelectionCount();
            }
        }
    }

    /**
     * Only modes 0 to 3 are stored; any other value leaves the current mode as it is.
     */
    public void setDateMode(int mode) {
        if (mode == 2) {
            dateMode = mode;
        } else if (mode == 1) {
            dateMode = mode;
        } else if (mode == 0) {
            dateMode = mode;
        } else if (mode == 3) {
            dateMode = mode;
        }
    }


    /**
     * Caches one inflated row's views in the row's tag, so a recycled row is rebound without
     * lookups. It is written only when getView inflates a new row.
     */
    private class ListItemViewHolder {
        public ViewGroup dateGroup;
        public TextView monthTextView;
        public TextView dayMonthTextView;
        public TextView smallAboveTextView;
        public TextView wordTextView;
        public View explanationGroup;
        public TextView explanationTextView;
        public TextView explanationTitleTextView;
        public ImageView collectTagImageView;
        public ViewGroup sentenceGroup;
        public TextView sentenceTextView;
        public TextView sentenceTranslationTextView;
        public FuriganaView wordFuriganaView;
        public SentenceFuriganaView sentenceFuriganaView;
        public TextView labelSentence;
        public ImageView iconSentenceSound;
        public LinearLayout toneContainer;
        public ImageView toneOne;
        public ImageView toneTwo;
        public View leadingExtraHeight;
        public View leadingLine;
        public RelativeLayout areaSelectionButton;
    }
}
