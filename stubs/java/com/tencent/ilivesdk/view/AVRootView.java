// Stand-in for the Tencent iLive SDK's AVRootView: the view that holds the room's video views.
// No video arrives here, so it holds none and shows nothing.
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AVRootView extends FrameLayout {

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoView getViewByIndex(int index) {
        return null;
    }
}
