// Stand-in for androidx.fragment.app.DialogFragment (AndroidX Fragment library): a fragment that shows its
// view (or the dialog from onCreateDialog) in a framework Dialog while it is started.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Dialog mDialog;
    private boolean mCancelable = true;
    private boolean mDismissed = true;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        dismissInternal(false);
    }

    private void dismissInternal(boolean allowStateLoss) {
        if (mDismissed) return;
        mDismissed = true;
        if (mDialog != null) mDialog.dismiss();
        if (getFragmentManager() != null && isAdded()) {
            FragmentTransaction t = getFragmentManager().beginTransaction().remove(this);
            if (allowStateLoss) t.commitAllowingStateLoss(); else t.commit();
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) mDialog.setCancelable(cancelable);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns a plain Dialog with no theme, whereas the real class passes getTheme() to the
        // dialog it builds.
        return new Dialog(requireContext());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mDismissed) dismissInternal(true);
    }

    void createDialog() {
        // Always passes null, whereas the real class passes the saved instance state.
        mDialog = onCreateDialog(null);
        mDialog.setCancelable(mCancelable);
        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);
    }

    void showDialog() {
        View view = getView();
        if (view != null && view.getParent() == null) mDialog.setContentView(view);
        mDialog.show();
    }

    void hideDialog() {
        if (mDialog != null) mDialog.hide();
    }

    void destroyDialog() {
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
