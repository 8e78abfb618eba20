/*
 * Static holder for share credentials and the FileProvider authority. Each setter overwrites its
 * fields, and each getter returns whatever was last set, or null before any setter runs. Nothing
 * is checked or stored, so values last only as long as the process.
 */
package com.bradedex.xz_cidao.module.social.config;

/**
 * Credentials of the social platforms and the FileProvider authority, set through
 * Utils.UMAdapt.ConfigBridge before ShareManager.init reads them.
 */
public class SocialConfig {

    private static String fileProviderAuthority;
    private static String wechatAppId;
    private static String wechatAppSecret;
    private static String qqAppId;
    private static String qqAppKey;
    private static String weiboAppKey;
    private static String weiboAppSecret;
    private static String weiboRedirectUrl;

    /**
     * Sets the FileProvider authority that shared files are granted through.
     */
    public static void setKey(String authority) {
        // setKey sets only the authority; the platform credentials come through their own setters.
        fileProviderAuthority = authority;
    }

    public static String getFileProviderAuthority() {
        return fileProviderAuthority;
    }

    /**
     * The id and secret are set together, so a later call replaces both, even when one argument is
     * null.
     */
    public static void setWechatCredentials(String appId, String appSecret) {
        wechatAppId = appId;
        wechatAppSecret = appSecret;
    }

    public static String getWechatAppId() {
        return wechatAppId;
    }

    public static String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public static void setQqCredentials(String appId, String appKey) {
        qqAppId = appId;
        qqAppKey = appKey;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static String getQqAppKey() {
        return qqAppKey;
    }

    /**
     * The Weibo redirect URL is stored with the key and secret and replaced along with them.
     */
    public static void setWeiboCredentials(String appKey, String appSecret, String redirectUrl) {
        weiboAppKey = appKey;
        weiboAppSecret = appSecret;
        weiboRedirectUrl = redirectUrl;
    }

    public static String getWeiboAppKey() {
        return weiboAppKey;
    }

    public static String getWeiboAppSecret() {
        return weiboAppSecret;
    }

    public static String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }
}
