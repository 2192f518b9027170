// Stand-in for the JPush SDK (push service, not rebuilt): a notification shown to the user.
package cn.jpush.android.api;

public class NotificationMessage {
	public String notificationTitle;
	public String notificationContent;
	public String notificationExtras;
}
