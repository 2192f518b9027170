/*
 * Checks the server for a newer version and prompts a download. checkUpdate runs the request on
 * the caller's worker thread, compares the reply's versionCode with the app's own, and posts the
 * toast or dialog to the main looper. With force set, the dialog cannot be cancelled and has no
 * later option.
 */
package com.torderia.utils.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import cn.aldelio.lifeBetter.utils.URLManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 版本更新：向服务器询问最新版本，比当前版本新时弹窗提示下载
 */
public class UpdateManager {

	private Context context;
	private String url;

	public UpdateManager(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	/**
	 * 在工作线程调用
	 * @param showLatest 已是最新版本时是否提示
	 * @param force 是否强制更新（不提供“以后再说”）
	 */
	public void checkUpdate(final boolean showLatest, final boolean force) {
		// Sends no parameters of its own; postSimple adds the saved login when there is one.
		JSONObject result = HTTPUtils.postSimple(context, url, new HashMap<String, String>());
		// A failed request or a reply without "versionCode" ends the check silently, even when
		// showLatest is set.
		if (result == null || !result.has("versionCode")) {
			return;
		}
		final int newest = result.optInt("versionCode");
		final String versionName = result.optString("versionName");
		final String updateInfo = result.optString("updateInfo");
		final String downloadUrl = result.optString("downloadUrl");
		// Newer only when strictly greater: server 12 against local 11 prompts, 11 against 11 does
		// not; a local code that is not an integer throws NumberFormatException.
		final boolean newer = newest > Integer.parseInt(URLManager.getVersionCode(context));
		// Posted to the main looper because the caller is on a worker thread and the toast and
		// dialog need the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// When the context is an activity that is finishing, nothing is shown.
				if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
					return;
				}
				if (!newer) {
					if (showLatest) {
						Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// setCancelable(!force) also blocks Back and outside touches when the update is
				// forced.
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("发现新版本 " + versionName)
						.setMessage(updateInfo).setCancelable(!force)
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens downloadUrl with ACTION_VIEW, leaving the download to
								// whatever app handles that URL.
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
							}
						});
				if (!force) {
					builder.setNegativeButton("以后再说", null);
				}
				builder.show();
			}
		});
	}
}
