// Stand-in for androidx.appcompat.app.ActionBar (AndroidX AppCompat library), over the framework action bar.
package androidx.appcompat.app;

/**
 * A concrete wrapper over the framework bar, whereas AppCompat's ActionBar is abstract.
 */
public class ActionBar {
    final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void show() {
        mBar.show();
    }

    public void hide() {
        mBar.hide();
    }

    public boolean isShowing() {
        return mBar.isShowing();
    }
}
