/*
 * Receives JPush callbacks for tag operations, tag checks and alias operations, and passes each
 * result with its context to the matching method of the shared PushResultHandler instance. The
 * base receiver's handler is then called.
 */
package com.bradedex.xz_cidao.ui.widget.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class MyJPushMessageReceiver extends JPushMessageReceiver {

	@Override
	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
		// The handler is called before super, so it sees the result before the base class's
		// handling of the same callback.
		PushResultHandler.getInstance().handleTagOperatorResult(context,
				jPushMessage);
		super.onTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onCheckTagOperatorResult(Context context,
			JPushMessage jPushMessage) {
		// Check results go to their own handler method rather than the one used for tag operation
		// results.
		PushResultHandler.getInstance().handleCheckTagOperatorResult(context,
				jPushMessage);
		super.onCheckTagOperatorResult(context, jPushMessage);
	}

	@Override
	public void onAliasOperatorResult(Context context,
			JPushMessage jPushMessage) {
		PushResultHandler.getInstance().handleAliasOperatorResult(context,
				jPushMessage);
		super.onAliasOperatorResult(context, jPushMessage);
	}
}
