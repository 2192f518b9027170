/*
 * Holds the shared Tencent QQ instance and small WeChat helpers: scaling a bitmap to a thumbnail
 * and sending an authorization request.
 */
package com.torderia.utils.thrid.wx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.torderia.utils.config.CommonConfig;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

public class WXTools {

	public static Tencent mTencent;

	public static void initQQ(Context context) {
		// Reads QQID from CommonConfig, so it must be set before this runs.
		mTencent = Tencent.createInstance(CommonConfig.getCommonConfig().getQQID(), context.getApplicationContext());
	}

	// 创建缩略图
	public static Bitmap createBitmapThumbnail(Bitmap bitMap) {
		int width = bitMap.getWidth();
		int height = bitMap.getHeight();
		// 设置想要的大小
		int newWidth = 99;
		int newHeight = 99;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newBitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
		return newBitMap;
	}

	public static void weixinLogin(IWXAPI api) {
		SendAuth.Req req = new SendAuth.Req();
		// Asks for user-info scope; sendReq only dispatches the request, and the authorization
		// result arrives later through the WeChat SDK response.
		req.scope = "snsapi_userinfo";
		req.transaction = "login";
		api.sendReq(req);

	}

}
