// Stand-in for the Tencent iLive SDK's ILiveRoomManager: no room is ever joined here, so the video
// view stays empty and pausing or resuming has nothing to act on.
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.view.AVRootView;

public class ILiveRoomManager {

    private static final ILiveRoomManager INSTANCE = new ILiveRoomManager();

    public static ILiveRoomManager getInstance() {
        return INSTANCE;
    }

    public void initAvRootView(AVRootView view) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
