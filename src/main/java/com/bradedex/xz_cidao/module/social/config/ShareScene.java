/*
 * Lists the two WeChat share targets, direct message and moments, and maps each of them to the
 * WECHAT platform.
 */
package com.bradedex.xz_cidao.module.social.config;

/**
 * 分享目标场景
 *
 */
public enum ShareScene {

    WECHAT_MESSAGE,
    WECHAT_MOMENTS;

    public Platform getPlatform() {
        switch (this) {
            case WECHAT_MOMENTS:
            case WECHAT_MESSAGE:
                return Platform.WECHAT;
            default:
                return Platform.WECHAT;
        }
    }
}
