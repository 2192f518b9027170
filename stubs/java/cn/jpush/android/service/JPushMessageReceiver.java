// Stand-in for the JPush SDK (push service, not rebuilt): turns a push delivered by JCommonService into
// onMessage (custom message), onNotifyMessageArrived or onNotifyMessageOpened (a tapped notification).
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
	public static final String KIND_MESSAGE = "message", KIND_ARRIVED = "arrived", KIND_OPENED = "opened";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Dispatch reads only the kind extra and three string extras, not the SDK's own payload.
		// The JPush SDK's receiver also delivers onRegister, onConnected and tag or alias results,
		// which never arrive here.
		String kind = intent.getStringExtra("kind");
		if (KIND_MESSAGE.equals(kind)) {
			CustomMessage message = new CustomMessage();
			message.title = intent.getStringExtra("title");
			message.message = intent.getStringExtra("content");
			message.extra = intent.getStringExtra("extras");
			onMessage(context, message);
			return;
		}
		NotificationMessage message = new NotificationMessage();
		message.notificationTitle = intent.getStringExtra("title");
		message.notificationContent = intent.getStringExtra("content");
		message.notificationExtras = intent.getStringExtra("extras");
		if (KIND_ARRIVED.equals(kind)) {
			onNotifyMessageArrived(context, message);
		} else if (KIND_OPENED.equals(kind)) {
			onNotifyMessageOpened(context, message);
		}
	}

	public void onMessage(Context context, CustomMessage message) {
	}

	public void onNotifyMessageArrived(Context context, NotificationMessage message) {
	}

	public void onNotifyMessageOpened(Context context, NotificationMessage message) {
	}
}
