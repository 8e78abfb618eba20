/*
 * Builds one page for a scene: shows its rating and cup, locks or unlocks it, and sends button
 * taps to the hosting ActivityStage. The stage and scene indexes come in through newInstance
 * arguments and are read back in onCreate. onCreateView reads PracticeHolder: the session supplies
 * the scene's lessons, flags and metal level, and the notebook decides whether the scene is
 * unlocked. The host must be an ActivityStage for the buttons to work.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import analytics.PracticeHolder;

import java.util.ArrayList;

public class StageScenePracticeFragment extends Fragment implements View.OnClickListener {

	public static final String KEY_STAGE_IDX = "StagePagerDialogPracticeFragment.stage_idx";
	public static final String KEY_SCENE_IDX = "StagePagerDialogPracticeFragment.scene_idx";

	private int stageIdx, sceneIdx;

	/**
	 * Arguments are the only way the indexes reach onCreate, so pages must be made here; a
	 * fragment built directly has no arguments to read.
	 */
	public static StageScenePracticeFragment newInstance(int stageIdx, int sceneIdx) {
		StageScenePracticeFragment fragment = new StageScenePracticeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_STAGE_IDX, stageIdx);
		bundle.putInt(KEY_SCENE_IDX, sceneIdx);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * stageIdx is only stored and returned; building the view and handling taps use sceneIdx
	 * alone.
	 */
	public int getStageIdx() {
		return stageIdx;
	}

	@Override
	public void onClick(View v) {
		// While detached, getActivity returns null and the tap is ignored; both buttons pass only
		// the scene index to the host.
		ActivityStage activity = (ActivityStage)getActivity();
		if (activity == null) return;
		switch (v.getId()) {
		case R.id.stage_challenge_btn:
			activity.showStageMenu(sceneIdx);
			break;

		case R.id.stage_learn_btn:
			activity.showLessonMenu(sceneIdx);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		stageIdx = bundle.getInt(KEY_STAGE_IDX);
		sceneIdx = bundle.getInt(KEY_SCENE_IDX);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stage_page_u2_dialog_practice, container, false);

		// With no practice data the bare layout is returned, with no text, tags or click listeners
		// set, so its buttons do nothing.
		if (PracticeHolder.isEmpty()) {
			return rootView;
		}

		TextView sceneDescriptionView = (TextView) rootView.findViewById(R.id.scene_description_textview);
		ViewGroup mLockGroup = (ViewGroup) rootView.findViewById(R.id.lockedGoup);
		ViewGroup mUnlockedGoup = (ViewGroup) rootView.findViewById(R.id.unlockedGroup);
		TextView mChallengeBtn = (TextView) rootView.findViewById(R.id.stage_challenge_btn);
		TextView mLearnBtn = (TextView) rootView.findViewById(R.id.stage_learn_btn);
		ImageView cupImageView = (ImageView) rootView.findViewById(R.id.stage_cup_imageView);

		// The list must not be empty, since the unlock check reads its last element.
		final ArrayList<Integer> lessonIdxs = PracticeHolder.session.getLessons(sceneIdx);
		final NoteBook notes = PracticeHolder.getNoteBook();
		// The scene is unlocked once its last lesson has been scheduled
		boolean unlocked = notes.ScheduleTurn(notes.LessonToIndex(lessonIdxs.get(lessonIdxs.size()-1))) > 0;


		// A scene counts as passed only when flags 0 and 1 are both set. The metal level then
		// drives both the rating text and the cup, which shows only at level 3; e.g. level 2 gives
		// its rating text with no cup.
		if (PracticeHolder.session.hasFlag(sceneIdx, 0)
		 && PracticeHolder.session.hasFlag(sceneIdx, 1)) {
			int score = PracticeHolder.session.getMetalLevel(sceneIdx);
			int cup = PracticeHolder.session.getMetalLevel(sceneIdx);
			sceneDescriptionView.setText(AppUtils.getRatingText(score));
			if (cup == 3)  {
				cupImageView.setVisibility(View.VISIBLE);
			}
			else {
				cupImageView.setVisibility(View.GONE);
			}
		}
		else {
			sceneDescriptionView.setText("未通关");
			cupImageView.setVisibility(View.GONE);
		}

		mChallengeBtn.setOnClickListener(StageScenePracticeFragment.this);
		mLearnBtn.setOnClickListener(StageScenePracticeFragment.this);

		// Each tag is a fixed string, so every page built by this fragment carries the same tags.
		String mChallengeBtnTag = String.format("dialogPracticeChallengeBtnTag");
		String mLockTag = String.format("dialogPracticeLockTag");
		String mUnLockTag = String.format("dialogPracticeUnlockTag");
		String cupImageViewTag = String.format("dialogPracticeCupImageViewTag");
		String sceneDesTextviewTag = String.format("dialogPracticeSceneDesTextviewTag");
		
		mChallengeBtn.setTag(mChallengeBtnTag);
		mLockGroup.setTag(mLockTag);
		mUnlockedGoup.setTag(mUnLockTag);
		cupImageView.setTag(cupImageViewTag);
		sceneDescriptionView.setTag(sceneDesTextviewTag);

		// Locked pages hide the challenge button; the learn button's own visibility is not changed
		// here.
		if (unlocked) {
			mLockGroup.setVisibility(View.GONE);
			mUnlockedGoup.setVisibility(View.VISIBLE);
			mChallengeBtn.setVisibility(View.VISIBLE);
		}
		else {
			mLockGroup.setVisibility(View.VISIBLE);
			mUnlockedGoup.setVisibility(View.GONE);
			mChallengeBtn.setVisibility(View.GONE);
		}

		return rootView;
	}
}
