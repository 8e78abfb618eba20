// Stand-in for the Tencent iLive SDK's VideoListener: a video view's stream events.
package com.tencent.ilivesdk.view;

public interface VideoListener {

    void onFirstFrameRecved(int width, int height, int angle, String identifier);

    void onHasVideo(String identifier, int srcType);

    void onNoVideo(String identifier, int srcType);
}
