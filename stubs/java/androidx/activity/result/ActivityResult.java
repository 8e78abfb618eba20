// Stand-in for androidx.activity.result.ActivityResult (AndroidX Activity library).
package androidx.activity.result;

import android.content.Intent;

/**
 * Not Parcelable in this stub, unlike the AndroidX class.
 */
public final class ActivityResult {
    private final int mResultCode;
    private final Intent mData;

    public ActivityResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mData = data;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
