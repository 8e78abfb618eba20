// Stand-in for androidx.recyclerview.widget.DefaultItemAnimator (AndroidX RecyclerView library): the
// RecyclerView's default animator; this stand-in's RecyclerView changes its items without animation.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
}
