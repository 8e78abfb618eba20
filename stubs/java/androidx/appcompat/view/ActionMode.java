// Stand-in for androidx.appcompat.view.ActionMode (AndroidX AppCompat library), over the framework action mode.
package androidx.appcompat.view;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A concrete wrapper over the framework action mode, whereas AppCompat's ActionMode is abstract
 * and has more members.
 */
public class ActionMode {
    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    private android.view.ActionMode mMode;

    public static ActionMode start(Activity activity, final Callback callback) {
        final ActionMode wrapper = new ActionMode();
        wrapper.mMode = activity.startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper.mMode = mode;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        return wrapper.mMode == null ? null : wrapper;
    }

    public void setTitle(CharSequence title) {
        mMode.setTitle(title);
    }

    public void finish() {
        mMode.finish();
    }

    public MenuInflater getMenuInflater() {
        return mMode.getMenuInflater();
    }

    public void invalidate() {
        mMode.invalidate();
    }
}
