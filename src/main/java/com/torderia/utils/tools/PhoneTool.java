/*
 * Supplies device details for request parameters from the context passed in. getIMEI asks the
 * telephony service first and falls back to Settings.Secure.ANDROID_ID when that gives null or is
 * refused; the others read the Wi-Fi connection info and the SDK level.
 */
package com.torderia.utils.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息，用于请求参数
 */
public class PhoneTool {

	private Context context;

	public PhoneTool(Context context) {
		this.context = context;
	}

	/**
	 * 设备号；新系统不再允许读取IMEI时用ANDROID_ID
	 */
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public String getIMEI() {
		try {
			// getDeviceId may return null or throw SecurityException; both cases reach the
			// ANDROID_ID fallback.
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (imei != null) {
				return imei;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressLint("HardwareIds")
	public String getMAC() {
		// Uses the application context to get the Wi-Fi service.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public String getSDKVersion() {
		// The SDK level as a string, e.g. "28".
		return String.valueOf(Build.VERSION.SDK_INT);
	}
}
