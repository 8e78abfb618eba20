// Stand-in for the Tencent iLive SDK's ILiveRoomManager: no room is ever joined here, so the video
// view stays empty, pausing or resuming has nothing to act on, and the room calls answer through
// their callbacks with an error.
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveCallBack;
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

    public void joinRoom(int roomId, ILiveCallBack callBack) {
        callBack.onError("ILiveSDK", -1, "the live service is not available");
    }

    public void quitRoom(ILiveCallBack callBack) {
        answerNotInRoom(callBack);
    }

    public void enableMic(boolean enable, ILiveCallBack callBack) {
        answerNotInRoom(callBack);
    }

    public void sendC2CMessage(String identifier, String text, ILiveCallBack callBack) {
        answerNotInRoom(callBack);
    }

    private void answerNotInRoom(ILiveCallBack callBack) {
        if (callBack != null) {
            callBack.onError("ILiveSDK", -1, "not in a room");
        }
    }
}
