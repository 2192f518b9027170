/*
 * Holds app-wide settings in one eagerly created instance that all callers share through
 * getCommonConfig. Setters store plain strings for platform IDs, keys, share texts and colors, and
 * most getters hand them back unchanged. The endpoint getters are different: they build a full
 * request prefix from host and project name. The color getters also differ, parsing the stored
 * string into an Android color int. Host and project name need to be set before any endpoint URL
 * is read.
 */
package com.torderia.utils.config;

import android.graphics.Color;

/**
 * 全局配置
 */
public class CommonConfig {
	
	/**
	 * Created when the class loads and never replaced, so every caller changes the same settings
	 * object.
	 */
	private static CommonConfig commonConfig = new CommonConfig();

	public static CommonConfig getCommonConfig() {
		return commonConfig;
	}
	
	private CommonConfig() {
	}

	private String WXID = null;

	private String WX_KEY = null;

	private String QQID = null;
	
	private String QQ_AD_INSERT_POSID = null;
	
	private String host = null;
	
	private String projectName = null;
	
	/**
	 * Path segment names only; the URL getters join them to host and project name on each call.
	 */
	private String URL_SIGN_IN = "SignIn";
	
	private String URL_TASK = "Task";
	
	private String URL_HANDLE_SERVICE = "HandleService";
	
	private String URL_IMAGE_SERVICE = "ImageService";
	
	private String URL_PAY = "Pay";
	
	/**
	 * Colors stay as text such as #eeeae4 and are parsed only when read, so a setter accepts any
	 * string and a bad one surfaces later as an error from Color.parseColor.
	 */
	private String BG_COLOR = "#eeeae4";
	
	private String NAVI_COLOR = "#ff971d";

	private String TEXT_COLOR = "#ffffff";
	
	private String CUSTOM_TEXT_COLOR = "#7c3217";
	
	private String APP_NAME = null;
	
	// 分享标题
	private String SHARE_TITLE = null;
	// 分享内容
	private String SHARE_TEXT = null;
	// 分享图标
	private String SHARE_ICON_URL = null;
	// 分享链接
	private String SHARE_TARGET_URL = null;
	
	private String ZHIMENG_ID = null;
	private String ZHIMENG_KEY = null;
	private String JUYOU_ID = null;

	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	public String getProjectName() {
		return this.projectName;
	}

	public void setWXID(String wxid) {
		WXID = wxid;
	}

	public String getWXID() {
		return WXID;
	}

	public String getQQID() {
		return QQID;
	}

	public void setQQID(String qQID) {
		QQID = qQID;
	}
	
	public String getQQ_AD_INSERT_POSID() {
		return QQ_AD_INSERT_POSID;
	}

	public void setQQ_AD_INSERT_POSID(String qQ_AD_INSERT_POSID) {
		QQ_AD_INSERT_POSID = qQ_AD_INSERT_POSID;
	}

	/**
	 * No separator is added between host and project name, so the host must end with one: host H/
	 * and project P give H/P/SignIn?, ready for query parameters.
	 */
	public String getURL_SIGN_IN() {
		return this.getHost() + this.getProjectName() + "/" + URL_SIGN_IN + "?";
	}
	
	public String getURL_TASK() {
		return this.getHost() + this.getProjectName() + "/" + URL_TASK + "?";
	}
	
	public String getURL_HANDLE_SERVICE() {
		return this.getHost() + this.getProjectName() + "/" + URL_HANDLE_SERVICE + "?";
	}
	
	public String getURL_IMAGE_SERVICE() {
		return this.getHost() + this.getProjectName() + "/" + URL_IMAGE_SERVICE + "?";
	}

	public String getURL_PAY() {
		return this.getHost() + this.getProjectName() + "/" + URL_PAY + "?";
	}

	public String getWX_KEY() {
		return WX_KEY;
	}

	public void setWX_KEY(String wX_KEY) {
		WX_KEY = wX_KEY;
	}

	/**
	 * Parses on every call; the default #eeeae4 becomes an opaque ARGB int.
	 */
	public int getBG_COLOR() {
		return Color.parseColor(BG_COLOR);
	}

	public void setBG_COLOR(String bG_COLOR) {
		BG_COLOR = bG_COLOR;
	}
	
	public int getNAVI_COLOR() {
		return Color.parseColor(NAVI_COLOR);
	}

	public void setNAVI_COLOR(String nAVI_COLOR) {
		NAVI_COLOR = nAVI_COLOR;
	}

	public int getCUSTOM_TEXT_COLOR() {
		return Color.parseColor(CUSTOM_TEXT_COLOR);
	}

	public void setCUSTOM_TEXT_COLOR(String cUSTOM_TEXT_COLOR) {
		CUSTOM_TEXT_COLOR = cUSTOM_TEXT_COLOR;
	}
	
	public String getAPP_NAME() {
		return APP_NAME;
	}

	public void setAPP_NAME(String aPP_NAME) {
		APP_NAME = aPP_NAME;
	}

	public String getSHARE_TITLE() {
		return SHARE_TITLE;
	}

	public void setSHARE_TITLE(String sHARE_TITLE) {
		SHARE_TITLE = sHARE_TITLE;
	}

	public String getSHARE_TEXT() {
		return SHARE_TEXT;
	}

	public void setSHARE_TEXT(String sHARE_TEXT) {
		SHARE_TEXT = sHARE_TEXT;
	}

	public String getSHARE_ICON_URL() {
		return SHARE_ICON_URL;
	}

	public void setSHARE_ICON_URL(String sHARE_ICON_URL) {
		SHARE_ICON_URL = sHARE_ICON_URL;
	}

	public String getSHARE_TARGET_URL() {
		return SHARE_TARGET_URL;
	}

	public void setSHARE_TARGET_URL(String sHARE_TARGET_URL) {
		SHARE_TARGET_URL = sHARE_TARGET_URL;
	}

	public String getZHIMENG_ID() {
		return ZHIMENG_ID;
	}

	public void setZHIMENG_ID(String zHIMENG_ID) {
		ZHIMENG_ID = zHIMENG_ID;
	}

	public String getZHIMENG_KEY() {
		return ZHIMENG_KEY;
	}

	public void setZHIMENG_KEY(String zHIMENG_KEY) {
		ZHIMENG_KEY = zHIMENG_KEY;
	}

	/**
	 * Unlike the other color getters this returns the raw string, so callers parse it themselves.
	 */
	public String getTEXT_COLOR() {
		return TEXT_COLOR;
	}

	public void setTEXT_COLOR(String tEXT_COLOR) {
		TEXT_COLOR = tEXT_COLOR;
	}

	public String getJUYOU_ID() {
		return JUYOU_ID;
	}

	public void setJUYOU_ID(String jUYOU_ID) {
		JUYOU_ID = jUYOU_ID;
	}
	
}
