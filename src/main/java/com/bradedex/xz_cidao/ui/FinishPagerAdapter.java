/*
 * Feeds the finish-screen pager: page 0 is the result summary and each later page reviews one
 * practice-notebook word, all built by FinishPagerFragment from the values last given to
 * setFinishInfo.
 */
package com.bradedex.xz_cidao.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.PracticeHolder;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class FinishPagerAdapter extends FragmentStatePagerAdapter {

    private boolean isSucc = false;
    private String title = "";
    private int cupStarLevel = 0;
    private boolean showAllPages = true;

    public FinishPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Only fragments created after this call see the new values, because each fragment copies them
     * into its own arguments when getItem builds it.
     */
    public void setFinishInfo(boolean isSucc, String title, int cupStarLevel, boolean showAllPages){
        this.isSucc = isSucc;
        this.title = title;
        this.cupStarLevel = cupStarLevel;
        this.showAllPages = showAllPages;
    }

    @Override
    public int getCount() {
        if(showAllPages){
            // One page per shown notebook word plus the summary page, so a ShowSize() of 10 gives
            // 11 pages; with showAllPages false only the summary remains.
            return PracticeHolder.getNoteBook().ShowSize()+1;
        }else{
            return 1;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return FinishPagerFragment.newInstance(position, isSucc, title, cupStarLevel);
    }
}
