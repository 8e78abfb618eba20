/*
 * Shows a toast through the given handler whenever a connectivity broadcast arrives and
 * DialogUtils reports no network. register and unregister are guarded by a flag, so repeated calls
 * of either pair up with the activity's lifecycle.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.bradedex.voltmemomobile.tool.DialogUtils;

/** While registered, tells the user on the activity's handler when the network connection is lost. */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final Handler handler;
    private final Activity activity;
    /**
     * Android throws when a receiver that is not registered is unregistered, so this flag turns
     * such an unregister call into a no-op.
     */
    private boolean registered;

    public ConnectivityReceiver(Handler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    public void register() {
        if (!registered) {
            activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            activity.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DialogUtils.isNetworkAvailable(context)) {
            handler.post(() -> AppUtils.showLongToast("网络已断开"));
        }
    }
}
