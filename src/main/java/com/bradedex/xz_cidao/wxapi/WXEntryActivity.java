package com.bradedex.xz_cidao.wxapi;

import android.os.Bundle;

import com.bradedex.xz_cidao.module.social.thrid.wechat.misc.WXCallbackActivity;

/**
 * 微信发送内容到第三方应用或者微信发送消息给第三方应用后的回调类
 */
public class WXEntryActivity extends WXCallbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An exception from the parent's onCreate is swallowed, and the activity closes itself
        // instead of crashing.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            finish();
        }
    }
}
