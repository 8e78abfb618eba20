package com.bradedex.xz_cidao.module.social.config;

/**
 * 支持的三方平台
 *
 */
public enum Platform {
    /**
     * QQ相关平台
     */
    QQ,

    /**
     * 微信相关平台
     */
    WECHAT,

    /**
     * 微博平台
     */
    WEIBO
}
