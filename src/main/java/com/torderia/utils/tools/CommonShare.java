/*
 * Shares text or an image to QQ or WeChat by sending an ACTION_SEND intent aimed at a named
 * activity of that app. The three public methods fix the target package and class, then pass the
 * request to shareMsg. shareMsg first checks with isAvailable that the package is installed and
 * shows a toast and stops if not. It then builds the intent by content type. An empty package name
 * would instead open the system chooser.
 */
package com.torderia.utils.tools;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.torderia.utils.config.CommonConfig;

import java.util.List;

/**
 * 社交分享
 *
 */
public class CommonShare {

	private Context context;
	/**
	 * Content types for shareMsg: TEXT sends plain text, DRAWABLE first saves the bitmap and sends
	 * it as an image; any other value sets no type.
	 */
	public static int DRAWABLE = 1;
	public static int TEXT = 0;

	public CommonShare(Context context) {
		super();
		this.context = context;
	}

	public void shareQQFriend(String subject, String text, int type, Bitmap bitmap) {
		String packageName = "com.tencent.mobileqq";
		String cls = packageName + ".activity.JumpActivity";
		String appName = "QQ";
		shareMsg(packageName, cls, appName, subject, text, type, bitmap);

	}

	public void shareWeChatFriend(String subject, String text, int type, Bitmap bitmap) {
		String packageName = "com.tencent.mm";
		String cls = packageName + ".ui.tools.ShareImgUI";
		String appName = CommonConfig.getCommonConfig().getAPP_NAME();
		shareMsg(packageName, cls, appName, subject, text, type, bitmap);
	}

	public void shareWeChatFriendCircle(String subject, String text, Bitmap bitmap) {
		String packageName = "com.tencent.mm";
		String cls = packageName + ".ui.tools.ShareToTimeLineUI";
		String appName = CommonConfig.getCommonConfig().getAPP_NAME();
		shareMsg(packageName, cls, appName, subject, text, DRAWABLE, bitmap);
	}

	@SuppressLint("NewApi")
	private void shareMsg(String packageName, String className, String appName, String subject, String text, int type,
			Bitmap bitmap) {

		if (!packageName.isEmpty()) {
			// 是否安装客户端
			if (!isAvailable(context, packageName)) {
				Toast.makeText(context, "没有安装微信，无法分享！" + appName, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		if (type == TEXT) {
			intent.setType("text/plain"); // 纯文本
		} else if (type == DRAWABLE) {
			intent.setType("image/*");
			// Saving to the media store yields a content URI string that the target app can open,
			// passed as the stream extra.
			String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			intent.putExtra("Kdescription", subject + text);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The new-task flag lets this start an activity from any context, not only an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!packageName.isEmpty()) {
			intent.setComponent(new ComponentName(packageName, className));
			context.startActivity(intent);
		} else {
			context.startActivity(Intent.createChooser(intent, subject + text));
		}
	}

	public boolean isAvailable(Context context, String packageName) {
		// A linear scan over all installed packages, repeated on each share call that names a
		// package.
		List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);// 获取所有已安装程序的包信息
		// 逐一比对包名，忽略大小写
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}

}
