// Stand-in for the JPush SDK (push service, not rebuilt): init gives this install a registration id.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Unlike the JPush SDK, init contacts no push server; it only stores a random id once.
	 */
	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		if (!prefs.contains("registrationID")) {
			prefs.edit().putString("registrationID", UUID.randomUUID().toString().replace("-", "")).apply();
		}
	}

	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registrationID", null);
	}
}
