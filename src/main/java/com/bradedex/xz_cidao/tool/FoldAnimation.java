/*
 * Folds a view in a LinearLayout shut or open by moving its bottom margin between 0 and a negative
 * value, which pulls the following views over it. Each constructor fixes the start and end margins
 * and makes the view visible. applyTransformation then steps the margin on each frame, and on the
 * last frame snaps it to the target.
 */
package com.bradedex.xz_cidao.tool;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class FoldAnimation extends Animation {
	private View view ;
	private LinearLayout.LayoutParams layoutParams ;
	private int originalMargin, targetMargin ;
	private boolean wasVisible = false ;
	private boolean finished = false ;
	public static enum FoldState { EXPANDED, COLLAPSED } ;
	
	// construct instance from FoldAnimation.FoldState.EXPANDED/COLLAPSED
	public FoldAnimation(View _view, FoldState foldState, int foldSize, int duration) {
		setDuration(duration) ;
		view = _view ;
		layoutParams = (LinearLayout.LayoutParams) _view.getLayoutParams() ; // 需要此数据改变长度
		
		if(foldState == FoldState.COLLAPSED) {
			originalMargin = 0 ;
			targetMargin = -foldSize ;
			wasVisible = true ;
			
		} else if (foldState == FoldState.EXPANDED) {
			originalMargin = -foldSize ;
			// Set at once so the expand starts from the fully folded margin.
			layoutParams.bottomMargin = originalMargin ;
			targetMargin = 0 ;
			wasVisible = false ;
		}
		
		view.setVisibility(View.VISIBLE) ;
	}
	
	// construct instance from view's current status
	public FoldAnimation(View _view, int duration) {
        setDuration(duration) ;
        view = _view ;
        layoutParams = (LinearLayout.LayoutParams) _view.getLayoutParams() ; // 需要此数据改变长度
        wasVisible = _view.getVisibility() == View.VISIBLE ;
        originalMargin = layoutParams.bottomMargin;
        // A margin of 0 counts as open, so the view folds by its measured height; any other margin
        // opens back to 0.
        targetMargin = (originalMargin == 0) ? -view.getHeight() : 0 ;
        view.setVisibility(View.VISIBLE) ;
    }
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t) ;		
		if(interpolatedTime < 1f) {
			// Example: collapsing with foldSize 200 at time 0.5 gives 0 + (-200 - 0) * 0.5 = -100.
			layoutParams.bottomMargin = originalMargin + (int)((targetMargin - originalMargin) * interpolatedTime);
			view.requestLayout() ;
		
		} else if(!finished) {
			layoutParams.bottomMargin = targetMargin ;
			view.requestLayout() ;
			
			// A view that was visible when the fold began is hidden once it is fully folded.
			if(wasVisible)
				view.setVisibility(View.GONE) ;
			finished = true ;
		}
	}
}
