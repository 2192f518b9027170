/*
 * Builds the server endpoint URLs and appends a fixed set of device and app query parameters to a
 * request URL. packageURL gathers values from PhoneTool and from getMeta, getVersionName and
 * getVersionCode, which read this package's manifest meta-data and version through PackageManager.
 * Every endpoint constant ends with '?', so packageURL can append its parameters directly.
 */
package cn.aldelio.lifeBetter.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.torderia.utils.tools.PhoneTool;

public class URLManager {

	public static final String RESPONSE_SUCCESS = "success";
	public static final String RESPONSE_FAIL = "fail";
	public static final boolean RELEASE = true;
	
	public static final String PROJECT_NAME = "SlowHot";
	
	public static final String HOST_NAME = "https://www.app-server.example/";

	
	//用户登录或签退，当前仅限微信登录和注销管理
	public static final String LOCAL_SIGN_IN = HOST_NAME + PROJECT_NAME + "/SignIn?";
	//控制用户的配置信息管理
	public static final String LOCAL_USER_CONTROLLER = HOST_NAME + PROJECT_NAME + "/UserController?";
	//用户提现
	public static final String LOCAL_DRAW_MONEY = HOST_NAME + PROJECT_NAME + "/DrawMoney?";
	//获取用户的配置信息
	public static final String LOCAL_GET_CONFIG = HOST_NAME + PROJECT_NAME + "/GetConfig?";
	//通知消息
	public static final String LOCAL_USER_MESSAGE = HOST_NAME + PROJECT_NAME + "/Message?";
	//用户订单信息
	public static final String LOCAL_ORDER = HOST_NAME + PROJECT_NAME + "/Order?";
	


	/**
	 * Returns a new string in which udid is the first added parameter and every later one is
	 * prefixed with '&'. Example: LOCAL_ORDER ends with '?', so the result starts
	 * '.../Order?udid=...', while 'a?x=1' becomes 'a?x=1&udid=...'.
	 */
	public static String packageURL(String url, Context context) {
		PhoneTool phonetool = new PhoneTool(context);
		if (!url.endsWith("?")) {
			url += "&";
		}
		url += "udid=" + phonetool.getIMEI();
		url += "&platform=android";
		url += "&mac=" + phonetool.getMAC();
		url += "&platformVersion=" + phonetool.getSDKVersion();
		// If the package lookup fails, getMeta yields the text error, and that text is sent as the
		// channel.
		url += "&channel=" + getMeta(context, "UMENG_CHANNEL");
		url += "&versionName=" + getVersionName(context);
		url += "&versionCode=" + getVersionCode(context);


		return url;
	}
	/**
	 * Reads a string meta-data value for this app's own package. Returns 'error' only when
	 * NameNotFoundException is thrown; otherwise it returns whatever getString gives, which is
	 * null for a missing key.
	 */
	public static String getMeta(Context context, String key) {
        // get meta_data from AndroidManifest.xml
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            return appInfo.metaData.getString(key);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return "error";
    }
	/**
	 * 返回当前程序版本名
	 */
	public static String getVersionName(Context context) {
	    // Stays null if the lookup throws, so callers may get null back.
	    String versionName = null;
	    try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),0);
	        versionName = packageInfo.versionName;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return versionName;
	}
	/**
	 * 返回当前程序版本号
	 */
	public static String getVersionCode(Context context) {
	    String versionCode = null;
	    try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),0);
	        // versionCode is an int, converted to decimal text; for example 12 becomes "12".
	        versionCode = Integer.toString(packageInfo.versionCode);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return versionCode;
	}

}
