// Stands in for material-dialogs' MDButton (com.afollestad.material-dialogs:core 0.9): a dialog action button.
package com.afollestad.materialdialogs.internal;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class MDButton extends TextView {

    public MDButton(Context context) {
        super(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        setAllCaps(true);
        setClickable(true);
        setFocusable(true);
    }
}
