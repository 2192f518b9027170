// Stand-in for the JPush SDK (push service, not rebuilt): a custom (silent) message.
package cn.jpush.android.api;

public class CustomMessage {
	public String title;
	public String message;
	public String extra;
}
