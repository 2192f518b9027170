/*
 * Turns JPush custom messages into a broadcast with action JpushReceiver.ACTION_MESSAGE_RECEIVED,
 * copying the title, message and extra into the intent under JpushReceiver's keys; any other
 * object passed in is ignored.
 */
package com.torderia.utils.push;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;

import com.torderia.utils.thrid.jpush.JpushReceiver;

/**
 * 自定义消息转为应用内广播JpushReceiver.ACTION_MESSAGE_RECEIVED
 */
public class BroadcastPushHandler implements PushHandler {

	private final Context context;

	public BroadcastPushHandler(Context context) {
		// Keeps the application context, so the handler holds no reference to an activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void handlePushMessage(Object obj) {
		if (obj instanceof CustomMessage) {
			CustomMessage message = (CustomMessage) obj;
			Intent intent = new Intent(JpushReceiver.ACTION_MESSAGE_RECEIVED);
			// Setting the package limits delivery to this app's own receivers.
			intent.setPackage(context.getPackageName());
			intent.putExtra(JpushReceiver.KEY_TITLE, message.title);
			intent.putExtra(JpushReceiver.KEY_MESSAGE, message.message);
			intent.putExtra(JpushReceiver.KEY_EXTRAS, message.extra);
			context.sendBroadcast(intent);
		}
	}
}
