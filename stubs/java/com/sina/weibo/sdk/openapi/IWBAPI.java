// Stand-in for the Weibo SDK's IWBAPI: the Weibo login entry.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;

/**
 * Only the login calls are here; the SDK's interface also shares messages.
 */
public interface IWBAPI {

    void registerApp(Context context, AuthInfo authInfo);

    void authorize(Activity activity, WbAuthListener listener);

    void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data);

    boolean isWBAppInstalled();
}
