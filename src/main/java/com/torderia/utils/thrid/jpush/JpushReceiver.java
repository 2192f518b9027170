/*
 * Receives JPush events and routes them: custom messages go to a PushHandler, while notifications
 * carrying a JSON extras field are inspected by its activity key. An arrived notification for a
 * message or a bonus alert is rebroadcast inside the app under a matching action. An opened
 * message notification starts MessageActivity for the sender named in the extras.
 */
package com.torderia.utils.thrid.jpush;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.aldelio.lifeBetter.activity.MessageActivity;

import com.torderia.utils.push.BroadcastPushHandler;
import com.torderia.utils.push.PushHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends JPushMessageReceiver {

	public final static String KEY_MESSAGE = "message";
	public final static String KEY_EXTRAS = "extras";
	public final static String KEY_TITLE = "title";

	/**
	 * Actions for the in-app broadcasts sent by handleMessage; listeners register for these
	 * strings.
	 */
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.aldelio.slow_hot.NOTIFICATION_RECEIVED";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.aldelio.slow_hot.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_BONUS_ALERT_RECEIVED = "cn.aldelio.slow_hot.NOTIFICATION_BONUS_ALERT_RECEIVED";
	
	public PushHandler ph;

	public JpushReceiver(PushHandler ph) {
		this.ph = ph;
	}
	
	public JpushReceiver() {
		super();
	}

	/**
	 * The receiver declared in the manifest is made with the no-argument constructor; it hands custom
	 * messages to the app's BroadcastPushHandler.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before delegating so that onMessage, reached through super.onReceive, has a handler
		// when the receiver was created without one.
		if (ph == null) {
			ph = new BroadcastPushHandler(context);
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onMessage(Context context, CustomMessage cmessage) {
		// Passes the CustomMessage object unchanged; the handler casts and reads it.
		ph.handlePushMessage(cmessage);
	}

	@Override
	public void onNotifyMessageOpened(Context context, NotificationMessage message) {

		// 转发到单独消息界面
		if (message.notificationExtras != null) {
			try {
				JSONObject jobj = new JSONObject(message.notificationExtras);
				// Opens the chat only when extras hold activity messageActivity plus both userID
				// and nickname; userID travels as the rUID extra.
				if (jobj.has("activity") && "messageActivity".equals(jobj.getString("activity"))) { // 消息转发
					if (jobj.has("userID") && jobj.has("nickname")) { // 个人信息
						Intent intent = new Intent(context, MessageActivity.class);
						// A receiver context is not an Activity, so the new-task flag is needed to
						// start one.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("rUID", jobj.getString("userID"));
						intent.putExtra("nickname", jobj.getString("nickname"));
						context.startActivity(intent);
					}
				}
			} catch (JSONException e) {
				// Malformed extras are only logged; no screen is opened.
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onNotifyMessageArrived(Context context, NotificationMessage message) {

		if (message.notificationExtras != null) {
			try {
				JSONObject jobj = new JSONObject(message.notificationExtras);
				// A notification that matches neither activity value, or lacks userID or nickname,
				// is not rebroadcast.
				if (jobj.has("activity") && "messageActivity".equals(jobj.getString("activity"))) { // 消息转发
					if (jobj.has("userID") && jobj.has("nickname")) { // 个人信息
						handleMessage(context, message, ACTION_NOTIFICATION_RECEIVED);
					}
				}	else if (jobj.has("activity") && "bonusActivity".equals(jobj.getString("activity"))) {	// 红包提醒
					if (jobj.has("userID") && jobj.has("nickname")) { // 个人信息
						handleMessage(context, message, ACTION_NOTIFICATION_BONUS_ALERT_RECEIVED);
					}					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// 以广播发送通知消息
	private void handleMessage(Context context, Object obj, String actionName) {

		String title = "";
		String message = "";
		// Sent as a broadcast under the given action to this app only; receivers read the title, the
		// message and an optional bonusAmount.
		Intent msgIntent = new Intent(actionName);
		msgIntent.setPackage(context.getPackageName());
		if (obj instanceof NotificationMessage) {
			try {
				title = ((NotificationMessage) obj).notificationTitle;
				message = ((NotificationMessage) obj).notificationContent;
				msgIntent.putExtra(KEY_TITLE, title);
				// If the extras hold realContent it replaces the notification body as the message;
				// for example realContent X with body Y sends X.
				JSONObject jobj = new JSONObject((((NotificationMessage) obj).notificationExtras));
				// 红包
				if (jobj.has("bonusAmount")) {
					msgIntent.putExtra("bonusAmount", jobj.getString("bonusAmount"));
				}
				if (jobj.has("realContent")) {
					msgIntent.putExtra(KEY_MESSAGE, jobj.getString("realContent"));
				} else {
					msgIntent.putExtra(KEY_MESSAGE, message);
				}
			} catch (JSONException e) {
				// A failure here skips the remaining extras, yet the broadcast below is still sent
				// with the title already set.
				e.printStackTrace();
			}

		}
		context.sendBroadcast(msgIntent);
	}

}
