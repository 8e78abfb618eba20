/*
 * Runs QQ login in two stages through the Tencent SDK. authorize resets the per-attempt state and
 * opens the login screen, and the SDK result must come back through onActivityResult, which hands
 * it to uiListener. On login success the listener reports a stage-1 success, stores the token and
 * open id on the Tencent instance, then requests the profile, whose reply is posted to a Handler
 * and turned into an AuthUserInfo for stage 2. Every outcome goes to the AuthCallback from the
 * latest authorize call, tagged with the stage held in state.
 */
package com.bradedex.xz_cidao.module.social.thrid.qq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.connect.UserInfo;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.bradedex.xz_cidao.module.social.ShareManager;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;

import java.util.HashMap;

import auth.AuthCallback;
import auth.AuthUserInfo;

import org.json.JSONObject;

/**
 * QQ 授权具体实现类
 *
 */
public class QqSocialProvider extends ShareManager.PlatformHandler implements ShareManager.Authorizable {

    /**
     * QQ客户端可能的包名
     */
    private final static String[] qqPackageNames = {
            "com.tencent.mobileqq",
            "com.tencent.tim",          // TIM
            "com.tencent.minihd.qq",    // HD
            "com.tencent.qqlite"
    };

    /**
     * Keeps the access token and open id between the login stage and the profile stage.
     */
    private final Tencent tencent;
    /**
     * Replaced on every authorize call; all listeners report to the current one, and null silences
     * them.
     */
    private AuthCallback callback;
    // 当前授权阶段：1 授权，2 获取用户信息
    private int state;
    // 本次授权返回的 openId
    private String authOpenId;

    public QqSocialProvider(Context context) {
        super(context);
        tencent = Tencent.createInstance(SocialConfig.getQqAppId(),
                context, SocialConfig.getFileProviderAuthority());
    }

    /**
     * A stage-2 failure after a login that stored an open id is turned into a stage-2 success
     * carrying only that id. For example, a profile reply with ret -1 after a login that set
     * openid yields onSuccess(QQ, 2, info with only openId) instead of onError.
     */
    private void notifyFailure(int authType, String errorMessage) {
        if (callback == null) {
            return;
        }

        if (authType == 2 && !TextUtils.isEmpty(authOpenId)) {
            AuthUserInfo userInfo = new AuthUserInfo();
            userInfo.setOpenId(authOpenId);
            callback.onSuccess(getPlatform(), 2, userInfo);
        } else {
            Exception exception = new Exception(errorMessage);
            callback.onError(getPlatform(), authType, exception);
        }
    }

    /**
     * Shared by the login result and by fetchUserInfo; it reads state to tag login errors and
     * cancels.
     */
    private final IUiListener uiListener = new IUiListener() {

        @SuppressLint("HandlerLeak")
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    JSONObject response = (JSONObject) msg.obj;
                    // A missing ret counts as -1, so such a reply is handled as a failure.
                    int ret = response.optInt("ret", -1);
                    if (ret != 0) {
                        String errorMsg = response.optString("msg");
                        notifyFailure(2, "获取用户信息失败，原因：" + errorMsg);
                        return;
                    }
                    String nickname = response.optString("nickname");
                    String gender = response.optString("gender");
                    // "女" becomes "0"; any other value, including an empty one, becomes "1".
                    gender = "女".equals(gender) ? "0" : "1";// 女为0
                    String qq = tencent.getOpenId();
                    AuthUserInfo userInfo = new AuthUserInfo();
                    userInfo.setOpenId(qq);
                    userInfo.setNickname(nickname);
                    userInfo.setGender(gender);
                    if (callback != null) {
                        callback.onSuccess(getPlatform(), 2, userInfo);
                    }
                }
            }
        };

        /**
         * 解析授权信息
         *
         * @param json 授权信息
         * @return true: 解析成功
         */
        private boolean parseAuthToken(JSONObject json) {
            // Returns false only when access_token or openid is absent or parsing throws;
            // expires_in falls back to 3600.
            try {
                String accessToken = json.getString("access_token");
                String expires = json.optString("expires_in", "3600");
                String openId = json.getString("openid");
                // If any value is empty nothing is stored, yet true is still returned and
                // fetchUserInfo's isSessionValid check decides what happens next.
                if (!TextUtils.isEmpty(accessToken)
                        && !TextUtils.isEmpty(expires)
                        && !TextUtils.isEmpty(openId)) {
                    tencent.setAccessToken(accessToken, expires);
                    tencent.setOpenId(openId);
                    // Kept so notifyFailure can fall back to an open-id-only result.
                    authOpenId = openId;
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * 获取用户信息
         */
        private void fetchUserInfo() {
            if (tencent == null || !tencent.isSessionValid()) {
                notifyFailure(2, "获取用户信息失败");
                return;
            }

            DefaultUiListener listener = new DefaultUiListener() {
                @Override
                public void onComplete(Object o) {
                    Message msg = new Message();
                    msg.obj = o;
                    msg.what = 0;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(UiError uiError) {
                    String message;
                    if (uiError != null) {
                        message = "授权出现错误，" + "code:" + uiError.errorCode
                                + "\nmsg: " + uiError.errorMessage;
                    } else {
                        message = "授权出现错误";
                    }
                    notifyFailure(2, message);
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel(getPlatform(), 2);
                    }
                }
            };
            UserInfo info = new UserInfo(context, tencent.getQQToken());
            info.getUserInfo(listener);
        }

        @Override
        public void onComplete(Object o) {
            // Both checks run before state changes, so these failures carry the current stage,
            // normally 1.
            if (!(o instanceof JSONObject)) {
                notifyFailure(state, "授权返回为空或不是JSONObject类型");
                return;
            }
            JSONObject response = (JSONObject) o;
            if (response.length() == 0) {
                notifyFailure(state, "授权返回内容为空");
                return;
            }
            // Stage 1 is reported as soon as login returns data, before the token is parsed.
            if (callback != null) {
                AuthUserInfo partUserInfo = new AuthUserInfo();
                partUserInfo.setOpenId(tencent.getOpenId());
                callback.onSuccess(getPlatform(), 1, partUserInfo);
            }
            // Set before parsing, so a parse failure and any later error or cancel through this
            // listener count as stage 2.
            state = 2;
            if (parseAuthToken(response)) {
                fetchUserInfo();
            } else {
                notifyFailure(state, "解析授权信息失败");
            }
        }

        @Override
        public void onError(UiError uiError) {
            String message;
            if (uiError != null) {
                message = "授权出现错误，code：" + uiError.errorCode + "\nmsg: " + uiError.errorMessage;
            } else {
                message = "授权出现错误";
            }
            notifyFailure(state, message);
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel(getPlatform(), state);
            }
        }

        @Override
        public void onWarning(int i) {
        }
    };

    /**
     * Resetting stage, callback and stored open id keeps results from an earlier attempt out of
     * this one.
     */
    @Override
    public void authorize(Activity activity, AuthCallback callback) {
        this.callback = callback;
        state = 1;
        authOpenId = null;

        if (callback != null) {
            callback.onStart(getPlatform());
        }

        if (!isInstalled(activity)) {
            if (this.callback != null) {
                Exception exception = new Exception("未安装QQ");
                this.callback.onError(getPlatform(), state, exception);
            }
            Utils.logError("授权失败，未安装QQ");
            return;
        }

        HashMap<String, Object> bundle = new HashMap<>();
        int orientation = activity.getRequestedOrientation();

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            bundle.put(Constants.KEY_RESTORE_LANDSCAPE, true);
        }
        // 授权属性
        bundle.put(Constants.KEY_SCOPE, "get_simple_userinfo");
        // 隐藏授权的二维码
        bundle.put(Constants.KEY_QRCODE, false);

        // A negative return means login did not start and is reported as a stage-1 error;
        // otherwise the result arrives later through onActivityResult.
        int result = tencent.login(activity, uiListener, bundle);

        if (result < 0 && this.callback != null) {
            String error = "login 失败，错误码：" + result;
            this.callback.onError(getPlatform(), state, new Exception(error));
        }
    }

    @Override
    public @NonNull
    Platform getPlatform() {
        return Platform.QQ;
    }

    /**
     * QQ 回调会使用
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Only this request code is passed to the SDK, which dispatches to uiListener; any other
        // code returns false.
        if (11101 == requestCode) {
            return Tencent.onActivityResultData(requestCode, resultCode, intent, uiListener);
        }

        return false;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        // Asks the SDK first, then probes each known QQ package; getPackageInfo throws for an
        // absent package, so the first package found returns true.
        if (tencent != null && tencent.isQQInstalled(activity)) {
            return true;
        }

        for (String pkgName : qqPackageNames) {
            try {
                activity.getPackageManager().getPackageInfo(pkgName, 16384);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
