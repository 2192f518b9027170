/*
 * Keeps string parameters such as the login, the sign-up step and the message counter in the
 * private SharedPreferences file "local_params". init must run before any getter or setter, and
 * BaseActivity.onCreate calls it. A null value deletes a key, so "not set" and "deleted" read the
 * same.
 */
package com.torderia.utils.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

/**
 * 本地参数（登录信息、注册步骤等）保存在SharedPreferences里
 */
public class MyUtils {

	/**
	 * Stays null until init; any access before that throws NullPointerException.
	 */
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("local_params", Context.MODE_PRIVATE);
	}

	public static String getLocalParam(String key) {
		// Returns null when the key was never set or has been removed.
		return preferences.getString(key, null);
	}

	/**
	 * value为null时删除该参数
	 */
	public static void setLocalParam(String key, String value) {
		if (value == null) {
			// commit writes synchronously, so the value is on disk when the call returns.
			preferences.edit().remove(key).commit();
		} else {
			preferences.edit().putString(key, value).commit();
		}
	}

	public static String getUserID() {
		return getLocalParam("userID");
	}

	public static String getToken() {
		return getLocalParam("token");
	}

	/**
	 * 退出登录：清除登录信息和注册步骤
	 */
	public static void exit(Activity activity) {
		// Removing these keys leaves getUserID and getToken null, so HTTPUtils stops sending the
		// login.
		setLocalParam("userID", null);
		setLocalParam("token", null);
		setLocalParam("step", null);
		setLocalParam("new_message_count", null);
	}

	/**
	 * 按屏幕宽度的比例设置控件宽高
	 */
	public static void setViewWH(View view, float widthRatio, float heightRatio) {
		// Both ratios scale the screen width: on a 1080 px screen, 0.5 and 0.25 give 540 x 270 px.
		int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = (int) (screenWidth * widthRatio);
		params.height = (int) (screenWidth * heightRatio);
		view.setLayoutParams(params);
	}
}
