// Stand-in for the QQ SDK's UserInfo: with no QQ service here, the user info request answers with
// an error through its listener.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ is not available"));
    }
}
