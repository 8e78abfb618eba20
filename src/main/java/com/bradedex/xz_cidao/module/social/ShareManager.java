/*
 * Keeps one registry of platform handlers for QQ, WeChat and Weibo, and routes authorize, share,
 * install checks and activity results to the handler of a Platform. init registers a handler only
 * for platforms whose SocialConfig credentials are all non-empty, so credentials must be set
 * before it runs. authorize and share record their platform in currentPlatform. onActivityResult,
 * which the host activity must forward, reads and clears that field to pick the handler. All state
 * sits in a lazily built singleton reached through the static methods.
 */
package com.bradedex.xz_cidao.module.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.wechat.WeChatShareHandler;

import com.bradedex.xz_cidao.module.social.config.Platform;
import com.bradedex.xz_cidao.module.social.config.ShareScene;
import com.bradedex.xz_cidao.module.social.config.SocialConfig;
import com.bradedex.xz_cidao.module.social.thrid.qq.QqSocialProvider;
import com.bradedex.xz_cidao.module.social.thrid.weibo.WeiboLogin;

import java.util.HashMap;
import java.util.Map;

public class ShareManager {

    private final Map<Platform, PlatformHandler> handlers = new HashMap<>();

    private static boolean inited = false;

    /**
     * Holds at most one pending platform, so a second authorize or share before the result arrives
     * replaces the first. volatile makes the write visible to the thread that later handles the
     * result.
     */
    private volatile Platform currentPlatform;

    private ShareManager() {
    }

    /**
     * Class initialization builds INSTANCE once, on the first getInstance call.
     */
    private static class SingletonHolder {

        static final ShareManager INSTANCE = new ShareManager();
    }

    private static ShareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns without registering anything when the FileProvider authority is empty. A repeated
     * call replaces handlers for platforms that are still configured and leaves earlier ones in
     * place.
     */
    public static void init(Context context) {

        if (TextUtils.isEmpty(SocialConfig.getFileProviderAuthority())) {
            Utils.logError("初始化失败，FileProvider为必填项");
            return;
        }

        if (!TextUtils.isEmpty(SocialConfig.getQqAppId()) && !TextUtils.isEmpty(SocialConfig.getQqAppKey())) {
            PlatformHandler handler = new QqSocialProvider(context);
            getInstance().handlers.put(Platform.QQ, handler);
        }

        if (!TextUtils.isEmpty(SocialConfig.getWechatAppId()) && !TextUtils.isEmpty(SocialConfig.getWechatAppSecret())) {
            PlatformHandler handler = new WeChatShareHandler(context);
            getInstance().handlers.put(Platform.WECHAT, handler);
        }

        if (!TextUtils.isEmpty(SocialConfig.getWeiboAppKey()) && !TextUtils.isEmpty(SocialConfig.getWeiboAppSecret()) && !TextUtils.isEmpty(SocialConfig.getWeiboRedirectUrl())) {
            PlatformHandler handler = new WeiboLogin(context);
            getInstance().handlers.put(Platform.WEIBO, handler);
        }

        inited = true;
    }

    public static PlatformHandler getHandler(Platform platform) {

        if (platform == null) {
            return null;
        }

        return getInstance().handlers.get(platform);
    }

    /**
     * P erases to PlatformHandler, so the cast is not checked here. If the registered handler does
     * not implement Authorizable, the call to authorize throws ClassCastException.
     */
    public static <P extends PlatformHandler & Authorizable>
    void authorize(Activity activity, Platform platform, auth.AuthCallback callback) {

        getInstance().currentPlatform = platform;

        @SuppressWarnings("unchecked")
        P handler = (P) getHandler(platform);
        handler.authorize(activity, callback);
    }

    /**
     * The platform comes from the scene, so one handler serves every scene of its platform. The
     * same ClassCastException rule applies for Shareable.
     */
    public static <P extends PlatformHandler & Shareable>
    void share(Activity activity, ShareScene scene, share.ShareContent content, share.ShareListener listener) {

        Platform platform = scene.getPlatform();
        getInstance().currentPlatform = platform;

        @SuppressWarnings("unchecked")
        P handler = (P) getHandler(platform);
        handler.share(activity, scene, content, listener);
    }

    /**
     * False when the platform is null or has no registered handler.
     */
    public static <P extends PlatformHandler> boolean isInstalled(Activity activity, Platform platform) {
        PlatformHandler handler = getHandler(platform);
        return handler != null && handler.isInstalled(activity);
    }

    /**
     * Clears the pending platform before dispatching, so each result is handled once. Returns
     * false when no authorize or share is pending.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Platform platform = getInstance().currentPlatform;
        if (platform != null) {
            getInstance().currentPlatform = null;
            PlatformHandler handler = getHandler(platform);
            return handler.onActivityResult(activity, requestCode, resultCode, data);
        }
        return false;
    }

    public interface Authorizable {

        void authorize(Activity activity, auth.AuthCallback callback);
    }

    public interface Shareable {

        void share(Activity activity, ShareScene scene, share.ShareContent content, share.ShareListener listener);
    }

    public abstract static class PlatformHandler {

        protected Context context;

        protected PlatformHandler(Context context) {
            this.context = context;
        }

        @NonNull
        public abstract Platform getPlatform();

        public abstract boolean isInstalled(Activity activity);

        public abstract boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }
}
