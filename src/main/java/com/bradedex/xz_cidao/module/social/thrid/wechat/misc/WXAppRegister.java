/*
 * On any broadcast it receives, creates a WeChat API object for the fixed app id and registers
 * that id with WeChat, without reading the intent.
 */
package com.bradedex.xz_cidao.module.social.thrid.wechat.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 负责注册微信的 BroadcastReceiver。
 *
 */

public class WXAppRegister extends BroadcastReceiver {

    String wxAppId = "YOUR_WECHAT_APP_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, false);
        api.registerApp(wxAppId);
    }
}
