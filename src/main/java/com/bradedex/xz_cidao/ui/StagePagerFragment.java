/*
 * Shows the card for one lesson in a scene pager. onCreateView selects the scene on the shared
 * session, maps the page position to a lesson id, and reads the lesson's name and turn from the
 * practice notebook to choose the star art and button label. The lesson is unlocked when it is the
 * first page or the previous lesson's turn is above zero. The learn and challenge buttons re-read
 * the turn when tapped and hand it to the host ActivityStage. Outside the kana book, a mode switch
 * flips the stored challenge mode and posts a ChallengeModeEvent. Key views get tags built from
 * the lesson id.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import java.util.ArrayList;

import analytics.PracticeHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class StagePagerFragment extends Fragment {
    public final static String KEY_STAGE_IDX = "StagePagerFragment.stage_idx";
    public final static String KEY_SCENE_IDX = "StagePagerFragment.scene_idx";

    /**
     * stageIdx is this page's position within the scene and sceneIdx the scene whose lessons are
     * paged.
     */
    private int stageIdx;
    private int sceneIdx;
    private ImageView switchChallengeModeView;
    /**
     * Starts as true but is always recomputed from the notebook's book name in onCreateView before
     * it is read.
     */
    private boolean isJapanese50Book = true;

    public static StagePagerFragment newInstance(int stageIdx, int sceneIdx){
        StagePagerFragment f = new StagePagerFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_STAGE_IDX, stageIdx);
        args.putInt(KEY_SCENE_IDX, sceneIdx);
        f.setArguments(args);

        return f;
    }

    public int getStageIdx() {
        return stageIdx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stageIdx = getArguments().getInt(KEY_STAGE_IDX);
        sceneIdx = getArguments().getInt(KEY_SCENE_IDX);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stage_page_u2, container, false);

        if(PracticeHolder.isEmpty()){
            return rootView;
        }

        final ViewGroup lockedGroup = (ViewGroup)rootView.findViewById(R.id.lockedGoup);
        final ViewGroup unlockedGroup = (ViewGroup)rootView.findViewById(R.id.unlockedGroup);

        ImageView starLevelImageView = (ImageView)rootView.findViewById(R.id.starLevelImageView);
        final TextView stageTitleTextView = (TextView)rootView.findViewById(R.id.stageTitleTextView);
        TextView stageLearnButton = (TextView)rootView.findViewById(R.id.stage_learn_btn);
        TextView stageChallengeButton = (TextView)rootView.findViewById(R.id.stage_challenge_btn);
        switchChallengeModeView = (ImageView) rootView.findViewById(R.id.switch_challenge_mode_view);

        // Selecting the scene changes the shared session, so after several pages are built it
        // holds the scene of whichever page built its view last.
        PracticeHolder.session.selectScene(sceneIdx);
        ArrayList<Integer> lessonIds = PracticeHolder.session.getLessons(sceneIdx);

        int lessonIdx;
        // A position past the end of the lesson list falls back to lesson id 1.
        if(stageIdx < lessonIds.size()){
            lessonIdx = lessonIds.get(stageIdx);
        }else{
            lessonIdx = 1;
        }

        NoteBook nb = PracticeHolder.getNoteBook();

        final String lessonName = nb.ScheduleLessonName(lessonIdx);
        // ScheduleTurn takes a schedule index rather than a lesson id, hence the LessonToIndex
        // conversion.
        int turn = nb.ScheduleTurn(nb.LessonToIndex(lessonIdx));

        isJapanese50Book = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音");

        boolean isUnlocked = false;
        // Short-circuit evaluation keeps page 0 from reading index -1; later pages unlock once the
        // previous lesson's turn is above zero.
        if (stageIdx == 0 || nb.ScheduleTurn(nb.LessonToIndex(lessonIds.get(stageIdx - 1))) > 0) {
            isUnlocked = true;
        }

        // Turns 0 to 3 map to the matching star image; any other turn keeps the layout's default
        // image.
        if (turn == 0) {
            starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zz_star0));
        } else if (turn == 1) {
            starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zz_star1));
        } else if (turn == 2) {
            starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zz_star2));
        } else if (turn == 3) {
            starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zz_star3));
        }

        stageTitleTextView.setText(lessonName);

        if (isJapanese50Book) {
            switchChallengeModeView.setVisibility(View.GONE);
        } else {
            switchChallengeModeView.setVisibility(View.VISIBLE);
            if (AppPreferences.isHardChallengeMode()) {
                switchChallengeModeView.setImageResource(R.drawable.stage_challenge_mode_spell);
            } else {
                switchChallengeModeView.setImageResource(R.drawable.stage_challenge_mode_choice);
            }

            String switchChallengeModeViewTag = String.format("l%d-switchChallengeModeView", lessonIdx);
            switchChallengeModeView.setTag(switchChallengeModeViewTag);

            final int lessonIdxf = lessonIdx;
            // The click only flips the stored preference and posts the event with the new mode and
            // lesson id; this view does not change its own image here.
            switchChallengeModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 切换挑战模式并发出通知
                    final boolean mode = AppPreferences.isHardChallengeMode();
                    AppPreferences.setHardChallengeMode(!mode);
                    EventBus.getDefault().post(new AppEvents.ChallengeModeEvent(!mode, lessonIdxf));
                }
            });
        }

        stageLearnButton.setText("训练");
        final int lessonIdxf = lessonIdx;
        // The turn is read again at click time because it can change after the view was built; the
        // host activity must be an ActivityStage for the cast to succeed.
        stageLearnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteBook nb = PracticeHolder.getNoteBook();
                int currentTurn = nb.ScheduleTurn(nb.LessonToIndex(lessonIdxf));
                ActivityStage activity = (ActivityStage)getActivity();
                activity.onStageChallengeClick(lessonIdxf, currentTurn);
            }
        });

        // The label uses the turn read at build time, while the click handler below re-reads the
        // current turn.
        stageChallengeButton.setText(((ActivityStage)getActivity()).getChallengeLabel(turn));
        stageChallengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteBook nb = PracticeHolder.getNoteBook();
                int currentTurn = nb.ScheduleTurn(nb.LessonToIndex(lessonIdxf));
                ActivityStage activity = (ActivityStage)getActivity();
                activity.routeStageChallenge(lessonIdxf, currentTurn);
            }
        });

        // Tags embed the lesson id, e.g. lesson 7 gives "l7-learnBtnTag", so each lesson's views
        // carry distinct tags.
        String starLevelImageViewTag = String.format("l%d-starLevelImageView", lessonIdx);
        String learnBtnTag = String.format("l%d-learnBtnTag", lessonIdx);
        String challengeBtnTag = String.format("l%d-challengeBtnTag", lessonIdx);
        String locktag = String.format("l%d-lockTag", lessonIdx);
        String unlockTag = String.format("l%d-unlockTag", lessonIdx);

        starLevelImageView.setTag(starLevelImageViewTag);
        stageLearnButton.setTag(learnBtnTag);
        stageChallengeButton.setTag(challengeBtnTag);
        lockedGroup.setTag(locktag);
        unlockedGroup.setTag(unlockTag);

        if(isUnlocked){
            lockedGroup.setVisibility(View.GONE);
            unlockedGroup.setVisibility(View.VISIBLE);
            // On unlocked lessons the challenge button appears only once the "hint_stage_learn"
            // hint has been recorded; locked lessons always show it.
            if(!AppPreferences.hasHint("hint_stage_learn")){
                stageChallengeButton.setVisibility(View.GONE);
            }else{
                stageChallengeButton.setVisibility(View.VISIBLE);
            }
        }else{
            lockedGroup.setVisibility(View.VISIBLE);
            unlockedGroup.setVisibility(View.GONE);
            stageChallengeButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
