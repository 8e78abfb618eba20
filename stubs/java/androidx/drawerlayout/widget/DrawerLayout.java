// Stand-in for androidx.drawerlayout.widget.DrawerLayout (AndroidX DrawerLayout library): children with a
// horizontal android:layout_gravity are drawers, kept off screen until opened; a tap beside an open drawer
// closes it.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private final Set<View> mOpen = new HashSet<>();
    private DrawerListener mListener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void setStatusBarBackgroundColor(int color) {
        // The status bar belongs to the window here; nothing is drawn behind it.
    }

    private int drawerGravity(View child) {
        int g = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
        return g & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int g = ((LayoutParams) child.getLayoutParams()).gravity;
        return g != LayoutParams.UNSPECIFIED_GRAVITY && (g & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RELATIVE_LAYOUT_DIRECTION)) != 0
                && drawerGravity(child) != Gravity.CENTER_HORIZONTAL;
    }

    private View findDrawer(int gravity) {
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && drawerGravity(child) == abs) return child;
        }
        return null;
    }

    private boolean isOpen(View drawer) {
        return mOpen.contains(drawer);
    }

    private void place(View drawer) {
        boolean open = isOpen(drawer);
        int width = drawer.getWidth() > 0 ? drawer.getWidth() : getWidth();
        drawer.setTranslationX(open ? 0 : (drawerGravity(drawer) == Gravity.LEFT ? -width : width));
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
    }

    /**
     * Opening and closing are instant in this stub, with no animation, edge swipe or scrim.
     * onDrawerSlide is sent only with 1 or 0, and onDrawerStateChanged is never called, whereas
     * the real DrawerLayout animates and reports each state.
     */
    private void setOpen(View drawer, boolean open) {
        if (drawer == null || isOpen(drawer) == open) return;
        if (open) mOpen.add(drawer); else mOpen.remove(drawer);
        place(drawer);
        if (open) drawer.bringToFront();
        if (mListener != null) {
            mListener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) mListener.onDrawerOpened(drawer); else mListener.onDrawerClosed(drawer);
        }
    }

    public void openDrawer(View drawerView) {
        setOpen(drawerView, true);
    }

    /**
     * By gravity, openDrawer and closeDrawer do nothing here when no drawer matches, whereas the
     * real class throws IllegalArgumentException.
     */
    public void openDrawer(int gravity) {
        setOpen(findDrawer(gravity), true);
    }

    public void closeDrawer(View drawerView) {
        setOpen(drawerView, false);
    }

    public void closeDrawer(int gravity) {
        setOpen(findDrawer(gravity), false);
    }

    public boolean isDrawerOpen(View drawer) {
        return isOpen(drawer);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isOpen(drawer);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) place(getChildAt(i));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawer(child) && isOpen(child) && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    setOpen(child, false);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
