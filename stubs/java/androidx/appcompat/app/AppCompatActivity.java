// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat library): the support action bar is
// the framework action bar, set from a Toolbar when one is given.
package androidx.appcompat.app;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) return null;
        if (mActionBar == null || mActionBar.mBar != bar) mActionBar = new ActionBar(bar);
        return mActionBar;
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ActionMode.start(this, callback);
    }
}
