/*
 * Base activity that every screen extends, holding the shared prompt, loading and payment helpers
 * plus a push assistant. onCreate initialises MyUtils and picks child, the page that toasts and
 * dialogs are drawn on. Between onResume and onPause a receiver counts pushed notifications into
 * the "new_message_count" local parameter and its badge, or shows a bonus alert. The worker-thread
 * helpers (choosePayWay, getCompressedBase64ImageCode) hand their UI work to the main thread
 * through makeToast and makeAlert, and startLoading pairs with loadingOK.
 */
package com.torderia.utils.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldelio.slowHot.R;

import com.alipay.sdk.app.PayTask;
import com.torderia.utils.thrid.jpush.JpushReceiver;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

/**
 * 所有页面的基类：提示、弹窗、加载层、支付、图片处理，以及推送助手（前台页面统计新消息、弹出红包提醒）
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * 子类在super.onCreate之前设置为自身，提示和弹窗显示在它上面；未设置时用当前页面
	 */
	protected BaseActivity child;

	/**
	 * 推送助手开关，子类在super.onCreate之前关闭
	 */
	protected boolean supportAssistant = true;

	/**
	 * Layout given to the last startLoading call; loadingOK hides it, so overlapping loads share
	 * one field and the later one wins.
	 */
	private LinearLayout loadingLayout;

	/**
	 * Keeps onPause from unregistering a receiver that onResume never registered when
	 * supportAssistant is false.
	 */
	private boolean assistantRegistered = false;

	/**
	 * Runs on the main thread while this page is in the foreground; notification broadcasts bump
	 * the counter, and any other registered action shows an alert.
	 */
	private final BroadcastReceiver assistant = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (JpushReceiver.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
				String count = MyUtils.getLocalParam("new_message_count");
				// A missing counter counts as 0, so the first notification stores "1".
				int newCount = (count == null ? 0 : Integer.parseInt(count)) + 1;
				MyUtils.setLocalParam("new_message_count", String.valueOf(newCount));
				TextView badge = (TextView) findViewById(R.id.message_count);
				if (badge != null) {
					// The badge shows at most 99: a stored count of 120 displays as "99" while the
					// saved value stays 120.
					badge.setText(String.valueOf(Math.min(newCount, 99)));
					badge.setVisibility(View.VISIBLE);
				}
			} else {
				// The bonus line is added only when the intent carries "bonusAmount", e.g. "5"
				// appends "\n红包：5元" to the message.
				String bonus = intent.getStringExtra("bonusAmount");
				makeAlert(intent.getStringExtra(JpushReceiver.KEY_TITLE), intent.getStringExtra(JpushReceiver.KEY_MESSAGE)
						+ (bonus != null ? "\n红包：" + bonus + "元" : ""), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first so that local parameters can be read by any code that follows in this and
		// subclass onCreate.
		MyUtils.init(getApplicationContext());
		// A subclass that set child before calling here keeps its value; otherwise this activity
		// is used.
		if (child == null) {
			child = this;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and removed on every pause, so only the foreground page
		// counts notifications and shows bonus alerts.
		if (supportAssistant) {
			IntentFilter filter = new IntentFilter(JpushReceiver.ACTION_NOTIFICATION_RECEIVED);
			filter.addAction(JpushReceiver.ACTION_NOTIFICATION_BONUS_ALERT_RECEIVED);
			registerReceiver(assistant, filter);
			assistantRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (assistantRegistered) {
			unregisterReceiver(assistant);
			assistantRegistered = false;
		}
	}

	/**
	 * 清除推送助手统计的新消息数
	 */
	public void clearAssistantMessageCount() {
		// Passing null removes the key, so the next notification starts again from 1.
		MyUtils.setLocalParam("new_message_count", null);
		View badge = findViewById(R.id.message_count);
		if (badge != null) {
			badge.setVisibility(View.GONE);
		}
	}

	/**
	 * 任意线程可调用，在主线程显示
	 */
	public void makeToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses child as the Context, so the toast belongs to the page chosen in onCreate.
				Toast.makeText(child, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void makeAlert(String title, String message, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		makeAlert(title, message, ok, cancel, "确定", "取消");
	}

	/**
	 * 任意线程可调用，在主线程显示；cancel为null时只有确定按钮
	 */
	public void makeAlert(final String title, final String message, final DialogInterface.OnClickListener ok,
			final DialogInterface.OnClickListener cancel, final String okText, final String cancelText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips the dialog when the page is already closing, since the posted runnable may
				// run after finish().
				if (isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(child).setTitle(title).setMessage(message)
						.setPositiveButton(okText, ok);
				if (cancel != null) {
					builder.setNegativeButton(cancelText, cancel);
				}
				builder.show();
			}
		});
	}

	/**
	 * 显示加载层并启动线程，线程结束时调用loadingOK
	 */
	public void startLoading(Thread thread, LinearLayout layout) {
		// The layout may be null, in which case only the thread is started and loadingOK has
		// nothing to hide.
		loadingLayout = layout;
		if (layout != null) {
			layout.setVisibility(View.VISIBLE);
		}
		// The thread itself must call loadingOK when done; nothing here waits for it.
		thread.start();
	}

	public void loadingOK() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingLayout != null) {
					loadingLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 在工作线程调用：向服务器下单，交给支付宝支付，支付成功后回调
	 */
	public void choosePayWay(String url, Map<String, String> params, CallbackListener listener) {
		// A null reply means the network or JSON parsing failed inside postSimple.
		JSONObject order = HTTPUtils.postSimple(this, url, params);
		if (order == null) {
			makeToast("网络异常！");
			return;
		}
		// A reply without "orderInfo" is treated as a refused order and its "message" text is
		// shown when present.
		if (!order.has("orderInfo")) {
			makeToast(order.optString("message", "下单失败！"));
			return;
		}
		// The order string from the server is passed unchanged to the Alipay SDK, and this call
		// returns only when the payment flow ends, which is why the method must run off the main
		// thread.
		Map<String, String> result = new PayTask(this).payV2(order.optString("orderInfo"), true);
		// Only "9000" counts as success and runs the listener; "6001" is reported as cancelled and
		// every other status as failure.
		if ("9000".equals(result.get("resultStatus"))) {
			makeToast("支付成功！");
			if (listener != null) {
				listener.handle();
			}
		} else if ("6001".equals(result.get("resultStatus"))) {
			makeToast("支付已取消！");
		} else {
			makeToast("支付失败！");
		}
	}

	/**
	 * 图片选择器返回的Uri对应的本地文件路径；内容Uri复制到缓存目录
	 */
	public String getImageAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The cache file name comes from the URI's hash, so picking the same URI again overwrites
		// the same file.
		File file = new File(context.getCacheDir(), "picked_" + Math.abs(uri.toString().hashCode()));
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// If the resolver returns no stream the loop copies nothing and an empty file's path
			// is returned.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			if (in != null) {
				in.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Scales both axes by the same factor with filtering and returns a new bitmap.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 读取图片，缩放到边长不超过500，JPEG质量70，URL安全的Base64；失败返回null
	 */
	public String getCompressedBase64ImageCode(Uri uri) {
		String path = getImageAbsolutePath(this, uri);
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		// Width and height are capped one after the other: 800x1600 becomes 500x1000 after the
		// width step, then 250x500 after the height step.
		if (bitmap.getWidth() > 500) {
			bitmap = scaleBitmap(bitmap, 500f / bitmap.getWidth());
		}
		if (bitmap.getHeight() > 500) {
			bitmap = scaleBitmap(bitmap, 500f / bitmap.getHeight());
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		// Commons Codec's URL-safe form uses '-' and '_' and adds no '=' padding.
		return Base64.encodeBase64URLSafeString(baos.toByteArray());
	}
}
