// Stand-in for the QQ SDK's Tencent entry point: QQ is not installed here, so a login answers
// with an error through its listener and no QQ result ever comes back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;

public class Tencent {

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent();
    }

    public int login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        listener.onError(new UiError(-1, "QQ is not installed"));
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public boolean isQQInstalled(Context context) {
        return false;
    }

    public boolean isSessionValid() {
        return token.getAccessToken() != null;
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }
}
