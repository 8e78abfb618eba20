// Stand-in for androidx.recyclerview.widget.SimpleItemAnimator (AndroidX RecyclerView library).
package androidx.recyclerview.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        // No item animations run here (see RecyclerView.ItemAnimator).
    }
}
