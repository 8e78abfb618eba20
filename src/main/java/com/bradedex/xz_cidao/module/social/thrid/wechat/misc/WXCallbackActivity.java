/*
 * Receives WeChat login and share results and reports them to the WeChatShareHandler registered
 * for the WECHAT platform. The SDK's handleIntent, called on creation and on each new intent,
 * calls back onReq or onResp. onResp reads and writes the handler's public fields: the listeners,
 * authType, authState and shareScene. A successful login is followed by UserInfoTask, which
 * exchanges the returned code for a token in the background, fetches the profile and then closes
 * the activity. Every other outcome closes the activity at once.
 */
package com.bradedex.xz_cidao.module.social.thrid.wechat.misc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.xz_cidao.module.social.ShareManager;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.module.social.config.Platform;

import app.wechat.WeChatShareHandler;
import auth.AuthUserInfo;

import org.json.JSONObject;

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate and reused by onNewIntent.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent delivered to this instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat get no handling; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Without a registered WeChat handler there is no listener to notify, so the result is
        // dropped.
        ShareManager.PlatformHandler provider = ShareManager.getHandler(Platform.WECHAT);

        // 找不到 wechat Proxy，关闭当前页面
        if (!(provider instanceof WeChatShareHandler)) {
            finish();
            return;
        }

        WeChatShareHandler shareHandler = (WeChatShareHandler) provider;

        // 授权响应
        if (1 == baseResp.getType()) {
            // In the login branch -2 is reported as a cancel; any other nonzero code becomes an
            // error carrying the code and errStr.
            if (baseResp.errCode != 0) {
                if (shareHandler.authListener != null) {
                    if (-2 == baseResp.errCode) {
                        shareHandler.authListener.onCancel(shareHandler.getPlatform(), shareHandler.authType);
                    } else {
                        String error = "错误码: " + baseResp.errCode + "\n原因：" + baseResp.errStr;
                        Exception exception = new Exception(error);
                        shareHandler.authListener.onError(shareHandler.getPlatform(), shareHandler.authType, exception);
                    }
                }

                finish();
                return;
            }

            SendAuth.Resp resp = (SendAuth.Resp) baseResp;

            // The state in the response must equal the authState stored on the handler, and an
            // empty stored value also fails, so a response with no matching request is rejected.
            boolean authError = TextUtils.isEmpty(shareHandler.authState) || !shareHandler.authState.equals(resp.state);
            if (authError) {
                if (shareHandler.authListener != null) {
                    Exception exception = new Exception("请求非法，authState 错误");
                    shareHandler.authListener.onError(shareHandler.getPlatform(), shareHandler.authType, exception);
                }

                finish();
                return;
            }

            // This stage succeeds with an empty AuthUserInfo, since only the code is known at this
            // point.
            if (shareHandler.authListener != null) {
                AuthUserInfo userInfo = new AuthUserInfo();
                shareHandler.authListener.onSuccess(shareHandler.getPlatform(), shareHandler.authType, userInfo);

            }
            // UserInfoTask reports as stage 2, and the activity stays open until that task
            // finishes.
            shareHandler.authType = 2;
            // 获取用户信息
            new UserInfoTask().execute(resp.code);
        }
        // 分享响应
        if (2 == baseResp.getType()) {
            // Share results mirror the login branch: -2 cancels, other nonzero codes are errors,
            // and zero reports onResult for the stored shareScene; every path closes the activity.
            if (baseResp.errCode != 0) {
                if (shareHandler.shareListener != null) {
                    if (-2 == baseResp.errCode) {
                        shareHandler.shareListener.onCancel(shareHandler.shareScene);
                    } else {
                        String error = "错误码: " + baseResp.errCode + "\n原因：" + baseResp.errStr;
                        Exception exception = new Exception(error);
                        shareHandler.shareListener.onError(shareHandler.shareScene, exception);
                    }
                }

                finish();
                return;
            }

            if (shareHandler.shareListener != null) {
                shareHandler.shareListener.onResult(shareHandler.shareScene);
            }

            finish();
        }
    }

    /**
     * Runs the two-request profile lookup off the main thread and reports through the handler's
     * authListener in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class UserInfoTask extends AsyncTask<String, Void, AuthUserInfo> {
        /**
         * Stays empty unless a step fails, so the final error text can end right after its prefix.
         */
        private String errorMessage = "";
        private WeChatShareHandler provider;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Looks the handler up again; if it is gone the activity closes, provider stays null
            // and onPostExecute takes the toast path.
            Object object = ShareManager.getHandler(Platform.WECHAT);
            if (!(object instanceof WeChatShareHandler)) {
                Toast.makeText(WXCallbackActivity.this, "未找到WechatProxy", Toast.LENGTH_SHORT).show();
                WXCallbackActivity.this.finish();
                return;
            }

            provider = (WeChatShareHandler) object;
            provider.authType = 2;
        }

        @Override
        protected AuthUserInfo doInBackground(String... strings) {
            // A missing or empty code returns null without any network request.
            if (strings == null || strings.length == 0 || TextUtils.isEmpty(strings[0])) {
                errorMessage = "authResp code 为空";
                return null;
            }

            String format = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
            String url = String.format(format, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", strings[0]);
            String result = Utils.fetchUrlContent(url);
            if (TextUtils.isEmpty(result)) {
                errorMessage = "access_token 响应为空";
                return null;
            }

            try {
                JSONObject json = new JSONObject(result);
                // optInt gives 0 when errcode is absent, so a normal reply without that key counts
                // as success.
                int errCode = json.optInt("errcode");
                if (errCode != 0) {
                    errorMessage = "errcode: " + errCode
                            + "\nerrmsg: " + json.optString("errmsg");
                    return null;
                }

                AuthUserInfo userInfo = new AuthUserInfo();
                String openId = json.optString("openid");
                userInfo.setOpenId(openId);

                String token = json.optString("access_token");
                format = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s";
                url = String.format(format, token, openId);

                // From here each failure returns the info holding only the first reply's open id,
                // so onPostExecute still reports success while that id is non-empty.
                result = Utils.fetchUrlContent(url);

                if (TextUtils.isEmpty(result)) {
                    errorMessage = "sns/userinfo 响应为空";
                    return userInfo;
                }

                json = new JSONObject(result);
                errCode = json.optInt("errcode");
                if (errCode != 0) {
                    errorMessage = "errcode: " + errCode + "\nerrmsg: " + json.optString("errmsg");
                    return userInfo;
                }

                userInfo.setOpenId(json.optString("openid"));
                userInfo.setNickname(json.optString("nickname"));
                // sex "2" becomes "0" and any other value, including a missing one, becomes "1",
                // the same codes the QQ provider uses.
                String gender = json.optString("sex").equals("2") ? "0" : "1";
                userInfo.setGender(gender);

                return userInfo;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(AuthUserInfo userInfo) {
            super.onPostExecute(userInfo);
            if (provider != null && provider.authListener != null) {
                // Success needs a non-empty open id; a null result or one without an id becomes an
                // error with errorMessage appended.
                if (userInfo != null && !TextUtils.isEmpty(userInfo.getOpenId())) {
                    provider.authListener.onSuccess(provider.getPlatform(), provider.authType, userInfo);
                } else {
                    provider.authListener.onError(provider.getPlatform(), provider.authType, new Exception("获取用户信息失败 " + errorMessage));
                }

                WXCallbackActivity.this.finish();
                return;
            }

            Toast.makeText(WXCallbackActivity.this, "未找到WechatProxy.", Toast.LENGTH_SHORT).show();
            WXCallbackActivity.this.finish();
        }
    }
}
