/*
 * Builds the home-screen fragment where a learner starts study, challenge, review and listen-write
 * sessions over a pool of review words and edits the question-type settings for each. On creation
 * it picks a display mode from the current book's name, fills the shared review pool in
 * PracticeHolder.session through filterReviewWords, then binds views, styles them by progress and
 * loads the stored type choices into in-memory flag lists. Each start method copies that pool into
 * the shared NoteBook, narrows the NoteBook to those words and launches an activity with extras
 * describing the session. Settings dialogs write to AppPreferences, and start methods read them
 * back, so launch order matters: flags must be reloaded for the right scope before a challenge
 * starts. EventBus events for book changes and finished data loading switch the screen between its
 * two layouts.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Fragment that also serves as the click listener for every button, text and layout it wires in
 * initViews, dispatching on view id in onClick.
 */
public class FragmentBasement extends Fragment implements View.OnClickListener {

    /**
     * True until the review pool is known to hold words; initViews passes it to updateView to
     * choose between the first-login and logged layouts.
     */
    boolean bankEmpty = true;
    /**
     * True when the current book is the fixed kana book checked in loadBookMode; it picks the
     * two-item type list, the kana colours and images, and the fifty-mode challenge config.
     */
    boolean fiftyMode = true;
    /**
     * Set by startReview just before it delegates, so startStudy or startChallenge can tell the
     * session is a review; those methods clear it when they read it, and startReview clears it
     * again afterwards.
     */
    boolean pendingSelection = false;
    /**
     * One entry per book-mode question type, 9 in total after loadTypeFlags, each 1 when selected
     * and 0 when not; positions match the labels from getTypeLabels and the mapping in
     * startChallenge.
     */
    private ArrayList<Integer> typeFlags;
    /**
     * Two entries for the kana-mode question types, in the same 1/0 form as typeFlags and filled
     * by loadTypeFlags.
     */
    private ArrayList<Integer> fiftyTypeFlags;
    ActionButton actionButton;
    private TextView wordNumberText;
    private TextView loggedWordNumberText;
    private ViewGroup firstLoginLayout, loggedLayout;
    private Button selectWordButton, reviewButton,challengeVirtualButton,studyButton, listenWriteButton;
    private FrameLayout calendarLayout;
    private TextView reviewSettingText,  challengeSettingText, studySettingText;
    private ViewGroup backgroundGroup,listItemsContainer;
    private CardView challengeReviewCard, challengeVirtualCard, studyCard, listenWriteCard;
    private ImageView challengeReviewImage, challengeImage, studyImage, listenWriteImage;
    private ImageView phase1Image, phase2Image;


    /**
     * Returns a fragment with an empty arguments Bundle; nothing in this class reads arguments
     * back.
     */
    public static FragmentBasement newInstance() {
        FragmentBasement fragment = new FragmentBasement();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets fiftyMode by comparing the normalized name of the shared NoteBook with one fixed book
     * name; any other name selects book mode.
     */
    private void loadBookMode() {
        if(!DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音")){
            fiftyMode = false;
        }else{
            fiftyMode = true;
        }
    }

    /**
     * Colours the background, container and four cards, swaps the four card images for the current
     * mode, and shows one progress image in both phase views based on the session's advanced
     * count.
     */
    private void updateBasementStyle(){
        // The same progress count drives both branches, but each branch buckets it differently
        // into its own image set.
        int phase = PracticeHolder.session.countAdvanced();

        if(fiftyMode){
            backgroundGroup.setBackgroundColor(getResources().getColor(R.color.fifty_basement_bg_color));
            listItemsContainer.setBackgroundColor(getResources().getColor(R.color.fifty_basement_container_color));

            challengeReviewCard.setCardBackgroundColor(getResources().getColor(R.color.fifty_basement_container_in_color));
            challengeVirtualCard.setCardBackgroundColor(getResources().getColor(R.color.fifty_basement_container_in_color));
            studyCard.setCardBackgroundColor(getResources().getColor(R.color.fifty_basement_container_in_color));
            listenWriteCard.setCardBackgroundColor(getResources().getColor(R.color.fifty_basement_container_in_color));

            challengeReviewImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fifty_review_recommend));
            challengeImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fifty_review_challenge));
            studyImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fifty_review_learn));
            listenWriteImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fifty_review_listen));

            // Kana mode maps the count directly: 0 gives stat_0, 1 or 2 give stat_1, 3 through 7
            // give stat_2 through stat_6, and any other value falls to stat_7.
            switch (phase){
                case 0:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_0));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_0));
                    break;
                case 1:
                case 2:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_1));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_1));
                    break;
                case 3:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_2));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_2));
                    break;
                case 4:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_3));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_3));
                    break;
                case 5:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_4));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_4));
                    break;
                case 6:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_5));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_5));
                    break;
                case 7:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_6));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_6));
                    break;
                default:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_7));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.fifty_basement_stat_7));
            }

        }else{
            // Book mode first buckets the count into blocks of seven by integer division, for
            // example 12/7+1 = 2; a count of 0 is forced to bucket 0 so it gets its own image
            // instead of joining 1 through 6 in bucket 1.
            int phase_idx = phase/7+1;
            if(phase == 0)
                phase_idx = 0;
            backgroundGroup.setBackgroundColor(getResources().getColor(R.color.book_basement_bg_color));
            listItemsContainer.setBackgroundColor(getResources().getColor(R.color.book_basement_container_color));

            challengeReviewCard.setCardBackgroundColor(getResources().getColor(R.color.book_basement_container_in_color));
            challengeVirtualCard.setCardBackgroundColor(getResources().getColor(R.color.book_basement_container_in_color));
            studyCard.setCardBackgroundColor(getResources().getColor(R.color.book_basement_container_in_color));
            listenWriteCard.setCardBackgroundColor(getResources().getColor(R.color.book_basement_container_in_color));

            challengeReviewImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_review_recommend));
            challengeImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_review_challenge));
            studyImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_review_learn));
            listenWriteImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_review_listen));

            // Buckets 2 to 4 are split further by a threshold inside each block: 7–11 show stat_2
            // and 12–13 stat_3, 14–17 stat_4 and 18–20 stat_5, 21–24 stat_6 and 25–27 stat_7;
            // bucket 1 (1–6) shows stat_1 and 28 or more shows stat_8.
            switch (phase_idx){
                case 0:
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_0));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_0));
                break;
                case 1:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_1));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_1));
                    break;
                case 2:
                    if(phase <= 11) {
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_2));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_2));
                    }else{
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_3));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_3));
                    }
                    break;
                case 3:
                    if(phase <= 17) {
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_4));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_4));
                    }else{
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_5));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_5));
                    }
                    break;
                case 4:
                    if(phase <= 24) {
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_6));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_6));
                    }else{
                        phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_7));
                        phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_7));
                    }
                    break;
                default:
                    phase1Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_8));
                    phase2Image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.book_basement_stat_8));
            }
        }
    }


    /**
     * Rebuilds both flag lists from the stored index lists, choosing the review-scope lists when
     * review is true and the normal ones otherwise; callers must invoke this before reading the
     * flags, because the lists keep whatever scope was loaded last.
     */
    private void loadTypeFlags(boolean review){
        typeFlags.clear();

        List<Integer> typeList = AppPreferences.getBasementChallengeStatList();
        if(review)
            typeList = AppPreferences.getBasementReviewChallengeStatList();

        // Turns stored indices into a fixed 9-slot 1/0 list, for example a stored list of [0, 8]
        // gives [1,0,0,0,0,0,0,0,1]; stored values outside 0–8 are simply not represented.
        for (int i = 0; i < 9; i++) {
            if(typeList.contains(i)){
                typeFlags.add(1);
            }else{
                typeFlags.add(0);
            }
        }

        // Kana flags are rebuilt the same way but with 2 slots, so a stored list of [1] gives
        // [0,1].
        fiftyTypeFlags.clear();
        List<Integer> fiftyTypeList = AppPreferences.getBasementFiftyChallengeStatList();
        if(review)
            fiftyTypeList = AppPreferences.getBasementReviewFiftyChallengeStatList();
        for (int i = 0; i < 2; i++) {
            if(fiftyTypeList.contains(i)){
                fiftyTypeFlags.add(1);
            }else{
                fiftyTypeFlags.add(0);
            }
        }
    }

    /**
     * Returns the 9 book-mode labels or the 2 kana-mode labels; each label's array index is the
     * flag position it toggles, so reordering here changes what saved indices and startChallenge
     * mean.
     */
    private CharSequence[] getTypeLabels(){
        CharSequence[] items;
        if(!fiftyMode)
            items = new CharSequence[] {
                        "（选择）听音选单词",
                        "（选择）听音选汉字",
                        "（键盘）听发音输入",
                        "（键盘）看意思输入",
                        "（键盘）看汉字输入",
                        "（例句）看例句选单词",
                        "（例句）听音拼接例句",
                        "（例句）看义拼接例句",
                        "（综合）先学习再测试"
                };
        else {
            items = new CharSequence[]{
                    "假名听写",
                    "罗马音输入"
            };
        }
        return items;
    }

    /**
     * Reports whether the flag list for the current mode holds at least one 1; an empty list
     * yields false.
     */
    private boolean hasSelectedType(){
        boolean typeSelected = false;
        if(fiftyMode){
            for (int i = 0; i < fiftyTypeFlags.size(); i++) {
                if(fiftyTypeFlags.get(i) == 1){
                    typeSelected = true;
                    break;
                }
            }
        }else {
            for (int i = 0; i < typeFlags.size(); i++) {
                if (typeFlags.get(i) == 1) {
                    typeSelected = true;
                    break;
                }
            }
        }

        return typeSelected;
    }

    /**
     * Replaces the kana flags with the dialog selection and persists the chosen indices to the
     * review or normal kana list; every index in typeArray must be below the flag list size or set
     * throws.
     */
    private void saveFiftyTypes(Integer[] typeArray, boolean reviewStat){
        // An empty selection shows a toast and returns before touching the flags, so the stored
        // list keeps its previous value.
        if(typeArray.length == 0) {
            AppUtils.showLongToast("设置失败，至少要选择一种题型");
            return;
        }

        // Clearing all slots first makes the result exactly the new selection instead of a merge
        // with the old one.
        for (int i = 0; i < fiftyTypeFlags.size(); i++) {
            fiftyTypeFlags.set(i,0);
        }

        for (int i = 0; i < typeArray.length; i++) {
            fiftyTypeFlags.set(typeArray[i],1);
        }

        // Converts flags back to an ascending index list, for example [1,1] becomes [0,1], which
        // is the form loadTypeFlags reads.
        ArrayList<Integer> newTypeList = new ArrayList<>();
        for (int i = 0; i < fiftyTypeFlags.size(); i++) {
            if(fiftyTypeFlags.get(i) == 1){
                newTypeList.add(i);
            }
        }

        if(reviewStat)
            AppPreferences.setBasementReviewFiftyChallengeStatList(newTypeList);
        else
            AppPreferences.setBasementFiftyChallengeStatList(newTypeList);
    }


    /**
     * Same flow as saveFiftyTypes for the 9 book-mode types, with one extra rule for the combined
     * type at position 8.
     */
    private void saveChallengeTypes(Integer[] typeArray, boolean reviewStat){
        if(typeArray.length == 0) {
            AppUtils.showLongToast("设置失败，至少要选择一种题型");
            return;
        }

        for (int i = 0; i < typeFlags.size(); i++) {
            typeFlags.set(i,0);
        }

        for (int i = 0; i < typeArray.length; i++) {
            typeFlags.set(typeArray[i],1);
        }

        // Records whether any other type was dropped, so the toast below appears only when the
        // selection was actually changed.
        boolean withToast = false;

        // When the combined type is chosen, every other type is cleared; for example a selection
        // of [1, 8] is saved as [8] and the toast is shown, while [8] alone is saved without a
        // toast.
        if(typeFlags.size() >= 9 && typeFlags.get(8) == 1){
            //综合练习模式，和其他模式不能共存
            for (int i = 0; i < 8; i++) {
                if(typeFlags.get(i) == 1){
                    typeFlags.set(i,0);
                    withToast = true;
                }
            }
        }


        if(withToast)
            AppUtils.showLongToast("仅保留综合题型。因为，综合题，不能和其他题合混考。");

        // Only positions still set after the combined-type rule are persisted, to the review list
        // when reviewStat is true.
        ArrayList<Integer> newTypeList = new ArrayList<>();
        for (int i = 0; i < typeFlags.size(); i++) {
            if(typeFlags.get(i) == 1){
                newTypeList.add(i);
            }
        }

        if(reviewStat)
            AppPreferences.setBasementReviewChallengeStatList(newTypeList);
        else
            AppPreferences.setBasementChallengeStatList(newTypeList);
    }



    /**
     * Shows a multi-choice dialog of question types for the current mode, preselecting the stored
     * choices for the review or normal scope; getSelectedTypes reloads the flag lists for that
     * scope as a side effect, so the in-memory flags change even if nothing is saved.
     */
    private void showChallengeTypeDialog(final boolean reviewStat){
        //get source
        Integer[] preSelectedArray = getSelectedTypes(reviewStat);

        //prepare dialog
        CharSequence[] items = getTypeLabels();

        // The dialog cannot be dismissed by back or outside touch, so it closes only through the
        // positive button, which saves the selection for the active mode.
        new MaterialDialog.Builder(getHostActivity())
                .title("闯关题型设置")
                .items(items)
                .positiveText("确定")
                .itemsCallbackMultiChoice(preSelectedArray /*preselect*/, new MaterialDialog.ListCallbackMultiChoice() {
                    // Returning true accepts every change, and alwaysCallMultiChoiceCallback makes
                    // the library call this on each toggle rather than only on confirm.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        return true; // allow selection
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Indices come in label order, which matches flag positions because the
                        // same getTypeLabels array filled the list.
                        Integer[] selectedArray = dialog.getSelectedIndices();
                        if(fiftyMode){
                            saveFiftyTypes(selectedArray, reviewStat);
                        }else {
                            saveChallengeTypes(selectedArray, reviewStat);
                        }
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }
    
    /**
     * Displays a static explanation of how review works; it reads and writes no state.
     */
    private void showReviewGuide() {
        new MaterialDialog.Builder(getHostActivity())
                .title("复习安排说明")
                .content("1，你学过的单词，都会算在复习范围内。\n" +
                        "2，每次复习，都会增加一个轮次。24小时内，不重复计数。\n" +
                        "3，我们优先推荐近期学过的，复习轮次低的单词。\n" +
                        "4，删除单词和关联生词本，都能控制复习的范围。\n" +
                        "5，有时间有精力，就多学。精力不好，就要先休息。")
                .positiveText("知道了")
                .show();
    }

    /**
     * Shows a single-choice dialog for how many times each word is studied, writing the new value
     * to the review or normal preference as soon as an item is picked.
     */
    private void showLearnLevelDialog(final boolean reviewStat){
        //get source
        int staySavedVal = AppPreferences.getBasementLearnStatList();
        if(reviewStat)
            staySavedVal = AppPreferences.getBasementReviewLearnStatList();

        // A stored value of 1 preselects the first item; any other stored value, including 2,
        // preselects the second.
        int lastClickID = 0;
        if(staySavedVal != 1)
            lastClickID = 1;

        //prepare dialog
        CharSequence[] items = new CharSequence[] {
                "学习一遍",
                "学习两遍"
        };

        new MaterialDialog.Builder(getHostActivity())
                .title("学习强化设置")
                .items(items)
                .positiveText("确定")
                .itemsCallbackSingleChoice(lastClickID /*preselect*/, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Item 0 stores 1 and item 1 stores 2; the default of 1 covers any other
                        // index, though the list has only two items.
                        int newSelVal = 1;
                        if(which == 0)
                            newSelVal = 1;
                        else if(which == 1)
                            newSelVal = 2;

                        if(reviewStat)
                            AppPreferences.setBasementReviewLearnStatList(newSelVal);
                        else
                            AppPreferences.setBasementLearnStatList(newSelVal);

                        // Returning true lets the selection stand; because the dialog is not
                        // cancelable, the positive button is the way out.
                        return true;
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Opens a plain list menu whose three items route to the review type dialog, the review range
     * dialog and the review guide; any index other than 0 or 1 shows the guide.
     */
    private void showReviewMenu(){
        new MaterialDialog.Builder(getHostActivity())
                .items(
                        new String[]{"复习题型设置", "复习范围设置", "复习使用说明"}
                )
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if(which == 0){
                            //复习题型
                            showReviewMenuDialog();
                        }else if(which == 1){
                            showReviewRangeDialog();
                        }else{
                            showReviewGuide();
                        }
                    }
                })
                .show();
    }

    //采用何种形式复习
    private void showReviewMenuDialog(){
        //prepare dialog
        String typeLabel = "学习";
        // When the review-choice preference is true, review uses the study flow (startReview calls
        // startStudy), so the labels default to study and switch to challenge when it is false.
        String changeLabel = "改成闯关";
        if(!AppPreferences.isBasementReviewChallengeChoice()){
            typeLabel = "闯关";
            changeLabel = "改成学习";
        }

        // The message embeds the current review type label so the user sees which flow review will
        // launch.
        String actionLabel = String.format("您当前复习，使用的是%s题型。您可以支持自主设置。", typeLabel);

        // Positive only confirms with a toast, negative opens the settings dialog for the current
        // review flow in review scope, and neutral flips the review-choice preference.
        new MaterialDialog.Builder(getHostActivity())
                .title("复习题型设置")
                .content(actionLabel)
                .positiveText("保持不变").negativeText("设置题型").neutralText(changeLabel )
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The toast wording follows the preference: true means the study flow,
                        // false the challenge flow.
                        if(AppPreferences.isBasementReviewChallengeChoice()){
                            AppUtils.showLongToast("您将使用「学习强化」的题型，进行复习。");
                        }else{
                            AppUtils.showLongToast("您将使用「闯关模拟」的题型，进行复习。");
                        }
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Passing true makes the opened dialog read and write the review-scope
                        // preferences, not the normal ones.
                        if(AppPreferences.isBasementReviewChallengeChoice()){
                            showLearnLevelDialog(true);
                        }else{
                            showChallengeTypeDialog(true);
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Flips the stored choice and shows the toast for the new value, so the
                        // next review launch uses the other flow.
                        if(AppPreferences.isBasementReviewChallengeChoice()){
                            AppPreferences.setBasementReviewChallengeChoice(false);
                            AppUtils.showLongToast("您将使用「闯关模拟」的题型，进行复习。");
                        }else{
                            AppPreferences.setBasementReviewChallengeChoice(true);
                            AppUtils.showLongToast("您将使用「学习强化」的题型，进行复习。");
                        }
                    }
                })
                .show();
    }
    //复习范围是按单词本，还是按生词本
    private void showReviewRangeDialog(){
        // The title suffix reflects the current collect-book setting at the moment the dialog
        // opens.
        String tip = AppPreferences.isBasementReviewBaseCollect()? "（已关联生词本）" : "（未关联生词本）";
        // Each button stores the collect-book setting, rebuilds the review pool with reset so
        // sceneNames is replaced, and switches to the logged layout showing the new pool size.
        new MaterialDialog.Builder(getHostActivity())
                .title("复习范围" + tip)
                .content("如果您更愿意自己控制复习的范围。设置「关联」生词本，则只复习在生词本的单词。（说明：其他教材收录到生词本中的词汇，仍不会推荐复习）")
                .positiveText("关联").negativeText("不关联").neutralText("默认" )
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Storing true makes filterReviewWords add the collect file path to the
                        // NoteBook before filtering.
                        AppPreferences.setBasementReviewBaseCollect(true);
                        filterReviewWords(true);
                        updateView(false);
                        AppUtils.showLongToast("您复习的内容，将只在生词本中的词汇选取。");
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Negative and neutral store the same false value and do the same work;
                        // only the button label differs.
                        AppPreferences.setBasementReviewBaseCollect(false);
                        filterReviewWords(true);
                        updateView(false);
                        AppUtils.showLongToast("您复习的内容，将本教材所有单词中选取。");
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Same effect as the negative button: the setting is cleared and the pool
                        // is rebuilt from the book.
                        AppPreferences.setBasementReviewBaseCollect(false);
                        filterReviewWords(true);
                        updateView(false);
                        AppUtils.showLongToast("您复习的内容，将本教材所有单词中选取。");
                    }
                })
                .show();
    }

    //初始化View
    private void initViews(View view) {
        //View Get
        firstLoginLayout = (ViewGroup) view.findViewById(R.id.first_login);
        // View lookups assume the fragment_basement layout holds every id; a missing id leaves a
        // null field that fails when first used.
        loggedLayout = (ViewGroup) view.findViewById(R.id.logged_layout);
        calendarLayout = (FrameLayout) view.findViewById(R.id.inner_calender_Layout);

        reviewSettingText = (TextView) view.findViewById(R.id.review_setting);
        challengeSettingText = (TextView) view.findViewById(R.id.challenge_setting);
        studySettingText = (TextView) view.findViewById(R.id.study_setting);

        reviewButton = (Button) view.findViewById(R.id.review_button);
        challengeVirtualButton = (Button) view.findViewById(R.id.challenge_virtual_button);
        studyButton = (Button) view.findViewById(R.id.study_button);
        listenWriteButton = (Button) view.findViewById(R.id.listen_write_button);

        selectWordButton = (Button) view.findViewById(R.id.select_word);
        wordNumberText = (TextView) view.findViewById(R.id.word_number);
        loggedWordNumberText = (TextView) view.findViewById(R.id.logged_word_number);
        // The floating action button is registered for clicks and started hidden with scale
        // animations, but onClick has no case for its id.
        actionButton = (ActionButton) view.findViewById(R.id.basementActionButton);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        actionButton.setShowAnimation(ActionButton.Animations.SCALE_UP);

        phase1Image = (ImageView) view.findViewById(R.id.phase1ImageView);
        phase2Image = (ImageView) view.findViewById(R.id.phase2imageView);

        backgroundGroup = (ViewGroup) view.findViewById(R.id.backgroundGroup);
        listItemsContainer = (ViewGroup) view.findViewById(R.id.list_items_container);

        challengeReviewCard = (CardView) view.findViewById(R.id.challenge_review_virtual_view);
        challengeVirtualCard = (CardView) view.findViewById(R.id.challenge_virtual_view);
        studyCard = (CardView) view.findViewById(R.id.study_view);
        listenWriteCard = (CardView) view.findViewById(R.id.listen_write_view);

        challengeReviewImage = (ImageView) view.findViewById(R.id.challenge_review_virtual_img);
        challengeImage = (ImageView) view.findViewById(R.id.challenge_virtual_img);
        studyImage = (ImageView) view.findViewById(R.id.study_img);
        listenWriteImage = (ImageView) view.findViewById(R.id.listen_write_img);

        // Each of these views routes to onClick, which dispatches by view id.
        selectWordButton.setOnClickListener(this);
        reviewSettingText.setOnClickListener(this);
        challengeSettingText.setOnClickListener(this);
        studySettingText.setOnClickListener(this);

        reviewButton.setOnClickListener(this);
        challengeVirtualButton.setOnClickListener(this);
        studyButton.setOnClickListener(this);
        listenWriteButton.setOnClickListener(this);

        calendarLayout.setOnClickListener(this);


        // Must run after all views are bound and after initState has set fiftyMode, because it
        // styles every card and chooses the layout from bankEmpty.
        updateView(bankEmpty);

        // Loads the normal-scope flags so a challenge started without opening a dialog uses the
        // saved normal choices.
        loadTypeFlags(false);
    }

    //初始化数据成员
    private void initState() {
        // Fresh lists are allocated here; loadTypeFlags and the save methods assume these are
        // non-null, so initState must precede initViews.
        fiftyMode = true;
        typeFlags = new ArrayList<>();
        fiftyTypeFlags = new ArrayList<>();

        // Mode is decided from the current book before the pool is built and before any styling
        // happens.
        loadBookMode();

        // Passing true replaces sceneNames with the freshly filtered words as well as
        // pendingNames.
        filterReviewWords(true);

        // An empty pool keeps the first-login layout; any words switch updateView to the logged
        // layout.
        bankEmpty = (PracticeHolder.session.sceneNames.size() == 0);
    }

    /**
     * Starts the listen-write activity on the current review pool and returns silently if the pool
     * or the narrowed NoteBook is empty.
     */
    public void startListenWrite() {
        if (PracticeHolder.session.sceneNames.size() == 0) {
            //no need to do anything when no word available
            return;
        }

        // toArray fills the presized array and returns it, giving the word list that ListPicker
        // narrows the NoteBook to.
        String[] scenes = new String[PracticeHolder.session.sceneNames.size()];
        scenes = PracticeHolder.session.sceneNames.toArray(scenes);
        NoteBook mNoteBook = PracticeHolder.getNoteBook();

        // Resets the shared NoteBook's view before picking, so filters left by earlier calls do
        // not shrink the selection.
        mNoteBook.RestartShowEnd();
        mNoteBook.SelectString(10, "C", false);
        mNoteBook.ListPicker(scenes, true);
        // Words in the pool may not be found in the NoteBook view, so the count is checked after
        // picking rather than before.
        if (PracticeHolder.getNoteBook().ShowSize() == 0) {
            return;
        }

        // Started from the fragment, so no request code or transition is set, unlike the study and
        // challenge launches.
        Intent i = new Intent(getActivity(), ActivityPlayWords.class);
        startActivity(i);
    }

    /**
     * Starts a study session on the review pool, using the review-scope repeat count and setting
     * the review-update extra when startReview set pendingSelection first.
     */
    public void startStudy() {
        if (PracticeHolder.session.sceneNames.size() == 0) {
            //no need to do anything when no word available
            return;
        }

        // Defaults to the normal repeat count; the review branch below overrides it.
        int learnTimes = AppPreferences.getBasementLearnStatList();
        boolean resetReview = false;
        // The flag is consumed here so a later direct tap on the study button is not treated as a
        // review.
        if(pendingSelection) {
            pendingSelection = false;
            learnTimes = AppPreferences.getBasementReviewLearnStatList();
            resetReview = true;
        }

        NoteBook mNoteBook = PracticeHolder.getNoteBook();

        String[] scenes = new String[PracticeHolder.session.sceneNames.size()];
        scenes = PracticeHolder.session.sceneNames.toArray(scenes);

        // Same NoteBook narrowing as startListenWrite, but an empty result shows a toast instead
        // of returning silently.
        mNoteBook.RestartShowEnd();
        mNoteBook.SelectString(10, "C", false);
        mNoteBook.ListPicker(scenes, true);
        if (PracticeHolder.getNoteBook().ShowSize() == 0) {
            AppUtils.showLongToast("无单词可用");
            return;
        }

        // Called only after the non-empty check, so the NoteBook is updated only when a session
        // actually starts.
        mNoteBook.AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        // Marks the shared session as changed before launching the study activity.
        PracticeHolder.session.changed = true;
        Intent intent = new Intent(getActivity(), ActivityRecite.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES", learnTimes);
        intent.putExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", resetReview);
        // CLEAR_TOP reuses an existing study activity on the back stack instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started from the host activity with request code 2, so the result is delivered to the
        // activity, not this fragment.
        this.getActivity().startActivityForResult(intent, 2);
        this.getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);

        AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_basement_learn");
    }

    /**
     * Launches a review by reusing the study or challenge flow, chosen by the review-choice
     * preference.
     */
    public void startReview(){
        // Set before delegating so the chosen flow knows it is a review; the callee clears it when
        // it reads it.
        pendingSelection = true;
        // True means the study flow with the review repeat count; otherwise the review-scope type
        // flags are loaded before the challenge starts.
        if(AppPreferences.isBasementReviewChallengeChoice()){
            startStudy();
        }else{
            loadTypeFlags(true);
            startChallenge();
        }
        // Clears the flag even when the callee returned early before reading it, for example on an
        // empty pool, so it cannot leak into a later non-review start.
        pendingSelection = false;
    }


    /**
     * Builds a sorted, de-duplicated list of method codes from the current flags, reports it to
     * analytics, narrows the NoteBook to the review pool and starts the challenge activity; the
     * caller must have loaded the flags for the intended scope.
     */
    private void startChallenge() {
        if (PracticeHolder.session.sceneNames.size() == 0) {
            //no need to do anything when no word available
            return;
        }

        // Stops with a toast when no type is selected in the current mode's flags, before any
        // analytics or NoteBook work.
        if(!hasSelectedType()){
            AppUtils.showLongToast("至少要选择一种题型");
            return;
        }

        // Method codes passed to the challenge activity; flag positions are translated to these
        // codes below.
        ArrayList<Integer> config = new ArrayList<Integer>();

        // Base option string sent with every challenge; the combined type appends one more option.
        String reviewFlag = "keyboard|always_challenge_succ";
        // Kana mode copies flag positions straight through, so position 0 gives code 0 and
        // position 1 gives code 1.
        if(fiftyMode){
            for (int i = 0; i < fiftyTypeFlags.size(); i++) {
                if(fiftyTypeFlags.get(i) > 0) {
                    if(i == 0){
                        config.add(0);
                    }else if(i == 1){
                        config.add(1);
                    }
                }
            }

        } else if(typeFlags.size() >= 9 && typeFlags.get(8) == 1) {
            //composite challenge
            config.add(0);
            // The combined type launches two codes, 0 and 2, and adds the training option,
            // ignoring all other flags.
            config.add(2);
            reviewFlag += "|training_first";
        }else {
            // Book-mode positions map to codes 0→3, 1→7, 2→0, 3→2, 4→8, 5→4, 6→5, 7→6; position 8
            // has no case because it is handled by the combined branch above.
            for (int i = 0; i < this.typeFlags.size(); i++) {
                if (this.typeFlags.get(i) > 0)
                    switch (i) {
                        case 0:
                            config.add(3);
                            break;

                        case 1:
                            config.add(7);
                            break;

                        case 2:
                            config.add(0);
                            break;
                        case 3:
                            config.add(2);
                            break;
                        case 4:
                            config.add(8);
                            break;
                        case 5:
                            config.add(4);
                            break;
                        case 6:
                            config.add(5);
                            break;
                        case 7:
                            config.add(6);
                            break;
                    }
            }
        }

        // Consumes pendingSelection the same way startStudy does, so only a review launch sends
        // true for the review-update extra.
        boolean resetReview = false;
        if(pendingSelection) {
            pendingSelection = false;
            resetReview = true;
        }

        // Removes duplicate codes and sorts ascending, for example book positions 0 and 3 give [3,
        // 2], which becomes [2, 3].
        Set set = new HashSet();
        set.addAll(config);
        config = new ArrayList(set);
        Collections.sort(config);

        // The analytics string is a mode digit followed by the codes, so the example [2, 3] in
        // book mode becomes "023".
        String configString = fiftyMode?"1":"0";
        for (int i = 0; i < config.size(); i++) {
            configString += config.get(i).toString();
        }
        // Both analytics events are sent before the word check below, so they are recorded even
        // when no words remain and nothing is launched.
        AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_basement_challenge_setting",configString);

        AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_basement_challenge");
        //open challenge page
        String[] scenes = new String[PracticeHolder.session.sceneNames.size()];
        // Same NoteBook narrowing and empty check as startStudy.
        scenes = PracticeHolder.session.sceneNames.toArray(scenes);
        NoteBook mNoteBook = PracticeHolder.getNoteBook();

        mNoteBook.RestartShowEnd();
        mNoteBook.SelectString(10, "C", false);
        mNoteBook.ListPicker(scenes, true);
        if (PracticeHolder.getNoteBook().ShowSize() == 0) {
            AppUtils.showLongToast("无单词可用");
            return;
        }

        // Runs only once the narrowed NoteBook is known to be non-empty.
        mNoteBook.AllTmpToRockAndUpdateModifiedTime();

        PracticeHolder.session.changed = true;
        int color = AppUtils.getDailyColor();

        // Same lesson, scene, colour, words-mode and CLEAR_TOP setup as startStudy, plus the
        // option string and the method code list.
        Intent intent = new Intent(getActivity(), ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 2);
        // Holds the base options and, for the combined type, the training option.
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", reviewFlag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", resetReview);
        // The sorted, de-duplicated code list built above.
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", config);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 matches startStudy, so the host activity receives both results under the
        // same code.
        this.getActivity().startActivityForResult(intent, 2);
        this.getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }


    //数据加载完后
    public void onDataLoaded() {
        // Called when data loading finishes; marks the pool as available and shows the logged
        // layout with the current pool size.
        bankEmpty = false;
        updateView(false);
    }

    //更新数据显示
    public void updateView(boolean first_login) {

        // Restyles on every call because the mode or progress may have changed since the last
        // update.
        updateBasementStyle();

        // The first-login layout shows the NoteBook's total word count, while the logged layout
        // shows how many words are in the review pool.
        if (first_login) {
            String word_number = String.valueOf(PracticeHolder.getNoteBook().WordNum() );
            wordNumberText.setText(word_number);
            firstLoginLayout.setVisibility(View.VISIBLE);
            loggedLayout.setVisibility(View.GONE);
        } else {
            firstLoginLayout.setVisibility(View.GONE);
            loggedLayout.setVisibility(View.VISIBLE);
           // The count is the pool size at this moment, which filterReviewWords sets.
           String review_word_number = String.valueOf(PracticeHolder.session.sceneNames.size());
            loggedWordNumberText.setText(review_word_number);
        }

        // Clears bankEmpty when the pool has words but never sets it back to true; only the
        // book-change event does that.
        if (PracticeHolder.session.sceneNames.size() != 0) {
            bankEmpty = false;
        }
    }

    //提取复习单词数据
    public void filterReviewWords(boolean reset) {
        // Rebuilds the review word lists from the shared NoteBook: it resets and filters the view,
        // sorts, trims at the first entry older than 24 hours, caps the selection, then copies the
        // remaining words into the session.
        NoteBook mNoteBook = PracticeHolder.getNoteBook();

        mNoteBook.RestartShowEnd();
        mNoteBook.SelectString(10, "C", false);
        // Hides deleted words before filtering so they cannot enter the review pool.
        mNoteBook.ToggleDeletedWords(false);
        // When the collect-book setting is on, the collect file is added through
        // NoteBookPathPicker before the filter runs.
        if(AppPreferences.isBasementReviewBaseCollect()) {
            //include collect pathfile
            mNoteBook.NoteBookPathPicker(AppUtils.getCollectFilePath(), true);
        }
        // The three sorts that follow order the view by three keys in turn, each call covering the
        // full range from 0 to the current size.
        mNoteBook.AdvanceFilter("blank_right_time_exclude");

        mNoteBook.SortReverse(0, mNoteBook.ShowSize(), 4);
        mNoteBook.Sort(0, mNoteBook.ShowSize(), 5);
        mNoteBook.SortReverse(0, mNoteBook.ShowSize(), 9);

        // Cutoff in whole seconds since the epoch, 86400 seconds before now; for example a current
        // time of 1,000,000 seconds gives 913,600.
        int cutoff_time = (int)(System.currentTimeMillis() / 1000) - 24*60*60; //24 hours ago
        int i;
        int end_pos = mNoteBook.ShowSize();

        // Stops at the first entry whose time is strictly below the cutoff and records its index;
        // if none is older, end_pos stays at the full size, and an entry exactly at the cutoff
        // does not stop the scan.
        for (i=0; i<mNoteBook.ShowSize(); i++)
        {
            if (mNoteBook.ReadAnyTimeT(i) < cutoff_time)
            {//here no equal!!!!
                end_pos = i;
                break;
            }
        }
        // Passes the position as a condition string, for example end_pos 12 gives "> 12", to
        // SelectItem on field 0.
        String cutoof_reps = String.format("> %s", end_pos);
        mNoteBook.SelectItem(0, cutoof_reps, true);

        // Sorts again by the same key as the second sort so the size cap below applies to the new
        // order.
        mNoteBook.Sort(0, mNoteBook.ShowSize(), 5);

        //一次最多，只选15个
        cutoof_reps = String.format("<= %s", 15);
        // The cap is sent as the condition string "<= 15".
        mNoteBook.SelectItem(0, cutoof_reps, true);

        // Copies the remaining words in view order; an empty view gives an empty list.
        ArrayList<String> scenes = new ArrayList<>();
        for (int sceneIdx = 0; sceneIdx < mNoteBook.ShowSize(); sceneIdx++) {
            scenes.add(mNoteBook.ReadWord(sceneIdx));
        }

        // pendingNames is replaced on every call, while sceneNames, which the start methods and
        // updateView read, is replaced only when reset is true.
        PracticeHolder.session.pendingNames = scenes;
        if(reset){
            //reset review pool
            PracticeHolder.session.sceneNames = scenes;
        }

        AppUtils.logDebug(String.format("select %s words to review", mNoteBook.ShowSize()));
        // Restores the NoteBook view so callers do not inherit this method's filters.
        mNoteBook.RestartShowEnd();
        mNoteBook.SelectString(10, "C", false);
    }

    /**
     * Returns the selected flag positions for the current mode as an array in ascending order,
     * after reloading both flag lists for the given scope.
     */
    public Integer[] getSelectedTypes(boolean reviewStat) {
        // Overwrites the in-memory flags for the requested scope; a later challenge must reload
        // the scope it needs, as onClick does.
        loadTypeFlags(reviewStat);

        List<Integer> preSelectedList = new ArrayList<>();
        if (fiftyMode) {
            for (int i = 0; i < fiftyTypeFlags.size(); i++) {
                if (fiftyTypeFlags.get(i) == 1)
                    preSelectedList.add(i);
            }
        } else {
            for (int i = 0; i < typeFlags.size(); i++) {
                if (typeFlags.get(i) == 1)
                    preSelectedList.add(i);
            }
        }

        // Copies into an Integer array, the type MaterialDialog takes for multi-choice
        // preselection.
        Integer[] preSelectedArray = new Integer[preSelectedList.size()];
        for (int i = 0; i < preSelectedList.size(); i++) {
            preSelectedArray[i] = preSelectedList.get(i);
        }
        return preSelectedArray;
    }

    /**
     * Casts the host to ActivityBasement; any other host activity makes this throw
     * ClassCastException.
     */
    public ActivityBasement getHostActivity() {
        return (ActivityBasement) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Each case maps one bound view to its action; the floating action button and any unlisted
        // id fall through with no effect.
        switch (v.getId()) {
            case R.id.study_button:
                ClassQuestManager.reportCode(2009);
                startStudy();
                break;
            // Reloads normal-scope flags first because a review start or a review settings dialog
            // may have left the review-scope flags loaded.
            case R.id.challenge_virtual_button:
                ClassQuestManager.reportCode(2010);
                loadTypeFlags(false);
                startChallenge();
                break;
            case R.id.review_button:
                startReview();
                break;
            case R.id.listen_write_button:
                startListenWrite();
                break;
            case R.id.review_setting:
                showReviewMenu();
                break;
            case R.id.challenge_setting:
                showChallengeTypeDialog(false);
                break;
            case R.id.study_setting:
                showLearnLevelDialog(false);
                break;

            // The word-select button and the calendar layout both open the host activity's word
            // selector.
            case R.id.select_word:
            case R.id.inner_calender_Layout:
                ((ActivityBasement) getActivity()).showWordSelector();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated first so a layout is always returned, even when the shared data is
        // not ready.
        View view = inflater.inflate(R.layout.fragment_basement, container, false);

        // With no shared data, the fragment returns an unbound view and skips state setup and
        // EventBus registration.
        if (PracticeHolder.isEmpty()) {
            return view;
        }

        // initState must run before initViews, which relies on the lists and mode it sets.
        initState();
        initViews(view);

        // Registered after setup so events never reach a fragment with unbound views.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters on every view destruction, including when onCreateView returned early
        // without registering.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus 2 finds this handler by its onEvent name and parameter type; on a book change it
     * resets to the first-login layout and re-reads the mode, but does not rebuild the review
     * pool.
     */
    public void onEvent(AppEvents.BookChangedEvent eventChangeBook) {
        // Passed to updateView as first_login, so the first-login layout and total word count are
        // shown until data is reported loaded.
        bankEmpty = true;
        loadBookMode();
        updateView(bankEmpty);
    }

    /**
     * Delegates to onDataLoaded, which switches to the logged layout with the current pool size.
     */
    public void onEvent(AppEvents.DataLoadedEvent event) {
        onDataLoaded();
    }
}
