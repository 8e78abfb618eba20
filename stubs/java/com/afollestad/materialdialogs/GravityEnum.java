// Stands in for material-dialogs' GravityEnum (com.afollestad.material-dialogs:core 0.9): text gravity of dialog parts.
package com.afollestad.materialdialogs;

import android.view.Gravity;

public enum GravityEnum {
    START,
    CENTER;

    public int getGravityInt() {
        return this == CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.START;
    }
}
