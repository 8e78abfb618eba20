package com.bradedex.xz_cidao.module.liveroom;

import com.bradedex.xz_cidao.module.liveroom.listener.LiveRoomListener;
import com.tencent.ilivesdk.core.ILiveLoginManager;

/** The iLive user-status listener: a forced offline (the account logged in elsewhere) goes to the open room. */
public class UserStatusHelper implements ILiveLoginManager.TILVBStatusListener {
    private static final UserStatusHelper INSTANCE = new UserStatusHelper();

    private LiveRoomListener listener;

    public static UserStatusHelper getInstance() {
        return INSTANCE;
    }

    void setListener(LiveRoomListener listener) {
        this.listener = listener;
    }

    @Override
    public void onForceOffline(int error, String message) {
        if (listener != null) {
            listener.onAccountConflict();
        }
    }
}
