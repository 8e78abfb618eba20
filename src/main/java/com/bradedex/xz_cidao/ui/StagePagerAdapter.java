/*
 * Pages through the lessons of the scene chosen by setStageIdx: one StagePagerFragment per lesson,
 * plus one trailing StageScenePracticeFragment for special books.
 */
package com.bradedex.xz_cidao.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.PracticeHolder;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class StagePagerAdapter extends FragmentStatePagerAdapter {

    private int stageIdx = 0;

    public StagePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setStageIdx(int stageIdx) {
        this.stageIdx = stageIdx;
    }

    @Override
    public int getCount() {
        if (PracticeHolder.session.isSpecialBook()) {
            return PracticeHolder.session.getLessonCount(stageIdx) + 1;
        } else {
            return PracticeHolder.session.getLessonCount(stageIdx);
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (position < PracticeHolder.session.getLessonCount(stageIdx)) {
            // The pager position becomes the fragment's stageIdx and this adapter's stageIdx
            // becomes its sceneIdx; 5 lessons in a special book give 6 pages, positions 0 to 4
            // being lessons and 5 the scene practice.
            return StagePagerFragment.newInstance(position, stageIdx);
        } else {
            return StageScenePracticeFragment.newInstance(position, stageIdx);
        }
    }
}
