// Stand-in for androidx.appcompat.app.AlertDialog (AndroidX AppCompat library): the framework AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    /**
     * Keeps only a view and the cancelable flag, whereas AppCompat's builder also takes a title, a
     * message and buttons.
     */
    public static class Builder {
        private final Context mContext;
        private View mView;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            if (mView != null) dialog.setView(mView);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelable);
            return dialog;
        }
    }
}
