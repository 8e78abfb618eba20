package anim;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder that runs its own enter and exit animations.
 */
public interface ItemAnimatable {

    void prepareEnterAnimation(RecyclerView.ViewHolder holder);

    void resetAnimation(RecyclerView.ViewHolder holder);

    void animateEnter(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener);

    void animateExit(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener);
}
