/*
 * Runs Weibo OAuth login through the Weibo SDK and then loads the user's profile, reporting each
 * step to one AuthCallback. authorize stores the callback and opens the SDK login. The SDK answers
 * through the WbAuthListener once onActivityResult hands it the result. A token first yields a
 * stage-1 success built from the token, then a background FetchUserInfoTask calls users/show and
 * reports the stage-2 result. The authStage field is shared by the listener and the task and tags
 * every callback with the phase it belongs to.
 */
package com.bradedex.xz_cidao.module.social.thrid.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.bradedex.xz_cidao.module.social.ShareManager;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;

import java.lang.ref.WeakReference;

import auth.AuthCallback;
import auth.AuthUserInfo;

import org.json.JSONObject;

public class WeiboLogin extends ShareManager.PlatformHandler implements ShareManager.Authorizable {

    private final IWBAPI wbApi;
    /**
     * Replaced on each authorize call; when null, every SDK and task result is silently dropped.
     */
    private AuthCallback listener;
    /**
     * Set to 1 when SDK login starts and to 2 once a token exists; each onStart-free callback
     * passes it so the caller can tell login failures from profile-fetch failures.
     */
    private int authStage;

    public WeiboLogin(Context activity) {
        super(activity);
        AuthInfo authInfo = new AuthInfo(activity, SocialConfig.getWeiboAppKey(), SocialConfig.getWeiboRedirectUrl(), "");
        wbApi = WBAPIFactory.createWBAPI(activity);
        // Registration happens once per handler, before any authorize call can use wbApi.
        wbApi.registerApp(activity, authInfo);
    }

    private void startAuthorize(Activity activity) {
        // 1: authorizing, 2: fetching user info
        authStage = 1;
        wbApi.authorize(activity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                AuthUserInfo userInfo = new AuthUserInfo();
                if (oauth2AccessToken != null) {
                    userInfo.setUid(oauth2AccessToken.getUid());
                    userInfo.setNickname(oauth2AccessToken.getScreenName());
                    if (listener != null) {
                        // On success the listener gets onSuccess twice: first here at stage 1
                        // with the uid and screen name from the token, then at stage 2 with the
                        // users/show profile.
                        listener.onSuccess(getPlatform(), authStage, userInfo);
                    }
                    // Set before the task starts so any later error or cancel is tagged as the
                    // profile phase.
                    authStage = 2;
                    // The task holds only a weak reference to this handler, and its result is
                    // delivered on the main thread in onPostExecute.
                    new FetchUserInfoTask(WeiboLogin.this).execute(oauth2AccessToken);
                } else {
                    // A null token is reported while authStage is still 1, so the caller sees it
                    // as a login failure.
                    if (listener != null) {
                        Exception e = new Exception("获取用户信息失败, AccessToken为空");
                        listener.onError(getPlatform(), authStage, e);
                    }
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (listener != null) {
                    Exception e = new Exception("code: " + uiError.errorCode + "\nmsg: " + uiError.errorMessage);
                    listener.onError(getPlatform(), authStage, e);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel(getPlatform(), authStage);
                }
            }
        });
    }

    @Override
    public void authorize(Activity activity, AuthCallback callback) {
        // Stored before startAuthorize because the SDK listener reads the field, not a captured
        // parameter.
        this.listener = callback;
        if (listener != null) {
            listener.onStart(getPlatform());
        }
        startAuthorize(activity);
    }

    @NonNull
    @Override
    public Platform getPlatform() {
        return Platform.WEIBO;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (wbApi != null) {
            // Returns true whenever wbApi exists, without checking requestCode; the SDK decides
            // whether the result is a Weibo login.
            wbApi.authorizeCallback(activity, requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        return wbApi != null && wbApi.isWBAppInstalled();
    }

    /**
     * Static, so a running request does not keep the handler alive; if the handler is collected,
     * the result is dropped in onPostExecute.
     */
    private static class FetchUserInfoTask extends AsyncTask<Oauth2AccessToken, Void, AuthUserInfo> {

        private final WeakReference<WeiboLogin> activityRef;
        /**
         * Written on the background thread and read in onPostExecute to explain a null or uid-less
         * result.
         */
        private String errorMessage = "";

        FetchUserInfoTask(WeiboLogin activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected AuthUserInfo doInBackground(Oauth2AccessToken... oauth2AccessTokens) {
            if (oauth2AccessTokens == null || oauth2AccessTokens.length == 0) {
                errorMessage = "oauth2AccessTokens为空";
                return null;
            }
            Oauth2AccessToken token = oauth2AccessTokens[0];
            if (token != null) {
                // Token and uid are inserted into the query string without URL encoding.
                String url = String.format("https://api.weibo.com/2/users/show.json?access_token=%s&uid=%s",
                        token.getAccessToken(), token.getUid());
                String result = Utils.fetchUrlContent(url);
                if (TextUtils.isEmpty(result)) {
                    errorMessage = "users/show返回为空";
                    return null;
                } else {
                    AuthUserInfo userInfo = new AuthUserInfo();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optString yields an empty string for a missing key, so a reply without
                        // "idstr" (such as an error object) leaves uid empty, and onPostExecute
                        // reports it as a failure.
                        userInfo.setUid(jsonObject.optString("idstr"));
                        userInfo.setNickname(jsonObject.optString("screen_name"));
                        userInfo.setGender(jsonObject.optString("gender"));
                        return userInfo;
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                        // Keeps partial data only if setUid already ran before the exception; if
                        // the JSONObject constructor throws, uid is unset and null is returned.
                        String uid = userInfo.getUid();
                        if (!TextUtils.isEmpty(uid)) {
                            return userInfo;
                        }
                        return null;
                    }
                }
            }
            errorMessage = "oauth2AccessTokens为空";
            return null;
        }

        @Override
        protected void onPostExecute(AuthUserInfo authUserInfo) {
            super.onPostExecute(authUserInfo);
            WeiboLogin fragment = activityRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.listener != null) {
                AuthCallback listener = fragment.listener;
                // 获取用户信息
                if (authUserInfo == null || TextUtils.isEmpty(authUserInfo.getUid())) {
                    Exception e = new Exception("获取用户信息失败 " + errorMessage);
                    listener.onError(fragment.getPlatform(), fragment.authStage, e);
                } else {
                    listener.onSuccess(fragment.getPlatform(), fragment.authStage, authUserInfo);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the caller gets a second onStart
            // when the profile fetch begins.
            if (activityRef.get() == null || activityRef.get().listener == null) {
                return;
            }
            activityRef.get().listener.onStart(activityRef.get().getPlatform());
            activityRef.get().authStage = 2;
        }
    }
}
