// Stand-in for the Tencent iLive SDK's BaseVideoView: one video stream's view. None is ever made
// here (AVRootView holds none), so its settings have nothing to act on.
package com.tencent.ilivesdk.view;

import android.view.GestureDetector;

public class BaseVideoView {

    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
    }

    public void setRotate(boolean rotate) {
    }

    public void setSameDirectionRenderMode(BaseRenderMode mode) {
    }

    public void setVideoListener(VideoListener listener) {
    }

    public enum BaseRenderMode {
        BLACK_TO_FILL
    }
}
