// Stand-in for the Tencent iLive SDK's ILiveLoginManager: no live service is reached here, so
// login and logout answer through their callbacks with an error.
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveCallBack;

public class ILiveLoginManager {

    private static final ILiveLoginManager INSTANCE = new ILiveLoginManager();

    public static ILiveLoginManager getInstance() {
        return INSTANCE;
    }

    public void setUserStatusListener(TILVBStatusListener listener) {
    }

    public void iLiveLogin(String userId, String userSig, ILiveCallBack callBack) {
        callBack.onError("ILiveSDK", -1, "the live service is not available");
    }

    public void iLiveLogout(ILiveCallBack callBack) {
        if (callBack != null) {
            callBack.onError("ILiveSDK", -1, "not logged in");
        }
    }

    public interface TILVBStatusListener {

        void onForceOffline(int error, String message);
    }
}
