package com.torderia.utils.tools;

import android.content.Context;

public class ADManager {
	
	public static int AD_PROVIDER = -1;
	
	public static boolean OPEN_BAYI = true;
	public static boolean OPEN_ZHIMENG = true;
	public static boolean OPEN_YOUMI = true;
	
	public static void showJingzhong(Context context) {
	}
	
	public static void showBayi(Context context) {
	}
	
	public static void showTencent(Context context) {
	}
	
	public static void showZhiMeng(Context context) {
	}
	
	public static void showOpen(Context context) {
	}
	
	public static void showYoumi(Context context) {
	}
	
	public static void showOfferWallYoumi(Context context) {
	}
	
	public static void showOfferWallDianjoy(Context context) {
	}
	
	public static void showOfferWallJuyou(Context context) {
	}
	
	
	/**
	 * 调用插屏广告，仅在本地参数adStatus为"1"时展示
	 * @param context
	 */
	public static void showInsertAD(Context context) {
		
		// The ad is shown only when the local param adStatus (stored by SplashActivity) equals "1";
		// a null or any other value shows nothing.
		if (MyUtils.getLocalParam("adStatus") != null && MyUtils.getLocalParam("adStatus").equals("1")) {
			showZhiMeng(context);
		}

	}

}
