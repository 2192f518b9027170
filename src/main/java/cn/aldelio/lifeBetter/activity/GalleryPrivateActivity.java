/*
 * Shows the user's private gallery as a list and lets them add a new picture or replace an
 * existing one. Each network round trip runs in a Runnable handed to startLoading together with
 * the loading overlay. That Runnable posts the refreshed priPicList to msgHandler, which swaps the
 * shared data array and attaches or refreshes MyAdapter. The top-right button and a row's status
 * area both open an image picker, and onActivityResult routes the chosen Uri to addPic or
 * changePic. Replacing needs changeGalleryID, which the row click stores before the picker returns
 * and the upload clears afterwards.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.DisplayTool;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.list.pulllist.PullRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

@SuppressLint("NewApi")
public class GalleryPrivateActivity extends BaseActivity {

	PullRefreshLayout layout;
	MyAdapter adapter;
	/**
	 * Shared between msgHandler, which replaces it, and MyAdapter, which reads it directly; it is
	 * null until the first list arrives.
	 */
	JSONArray data = null;
	int page = 0;
	int count = 10;

	LinearLayout mLoadingLayout;

	/**
	 * The galleryID of the row whose picture is being replaced, carried from the row click through
	 * the picker round trip to loadChangeImgSubmitData.
	 */
	String changeGalleryID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so it is already set when the inherited onCreate runs.
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_gallery);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// swallow taps while the loading overlay is shown
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts the add flow: the picker result comes back under SELECT_PIC and ends in addPic.
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, SELECT_PIC);
			}
		});

		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	boolean isLoading = false;

	public void showAD() {

	}

	/**
	 * Fetches the user info and sends its priPicList as INIT_OK. A null response only shows a
	 * toast, and a missing info or priPicList key is printed and dropped. loadingOK runs on both
	 * paths.
	 */
	public void loadData() {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> postParameters = new HashMap<String, String>();
				postParameters.put("requestType", "userInfo");
				JSONObject requestResult = HTTPUtils.postSimple(
						GalleryPrivateActivity.this,
						"https://api.app-server.example/SlowHot/UserController?", postParameters);
				try {
					if (requestResult != null) {
						msgHandler.obtainMessage(INIT_OK, requestResult.getJSONObject("info")
								.getJSONArray("priPicList")).sendToTarget();
					} else {
						makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingOK();
			}
		}), mLoadingLayout);

	}

	public void addPic(final Uri imgUri) {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				// Uploads first and then refetches the list, so the new picture is already in the
				// returned priPicList; DATA_CHANGED keeps the existing adapter.
				loadPubImgSubmitData(imgUri, "private");
				HashMap<String, String> postParameters = new HashMap<String, String>();
				postParameters.put("requestType", "userInfo");
				JSONObject requestResult = HTTPUtils.postSimple(
						GalleryPrivateActivity.this,
						"https://api.app-server.example/SlowHot/UserController?", postParameters);
				try {
					if (requestResult != null) {
						msgHandler.obtainMessage(DATA_CHANGED, requestResult.getJSONObject("info")
								.getJSONArray("priPicList")).sendToTarget();
					} else {
						makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingOK();
			}
		}), mLoadingLayout);
	}

	public void changePic(final Uri imgUri) {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				// Same order as addPic: replace, then refetch. If changeGalleryID is null the
				// upload returns early, but the list is still reloaded.
				loadChangeImgSubmitData(imgUri, "private");
				HashMap<String, String> postParameters = new HashMap<String, String>();
				postParameters.put("requestType", "userInfo");
				JSONObject requestResult = HTTPUtils.postSimple(
						GalleryPrivateActivity.this,
						"https://api.app-server.example/SlowHot/UserController?", postParameters);
				try {
					if (requestResult != null) {
						msgHandler.obtainMessage(DATA_CHANGED, requestResult.getJSONObject("info")
								.getJSONArray("priPicList")).sendToTarget();
					} else {
						makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingOK();
			}
		}), mLoadingLayout);
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity. The workers therefore hand results here instead of touching views themselves.
	 */
	private final Handler msgHandler = new Handler() {

		@SuppressLint({ "HandlerLeak", "NewApi" })
		@Override
		public void handleMessage(Message msg) {

			// 列表数据只在主线程替换
			data = (JSONArray) msg.obj;
			// data has already been replaced for every message. INIT_OK always builds a fresh
			// adapter, while DATA_CHANGED reuses one.
			switch (msg.what) {
			case INIT_OK:
				ListView lv = (ListView) findViewById(R.id.list);
				adapter = new MyAdapter(GalleryPrivateActivity.this);
				lv.setAdapter(adapter);
				break;
			case DATA_CHANGED:
				// If no INIT_OK has attached an adapter yet, one is created and attached first so
				// that notifyDataSetChanged has a target.
				if (adapter == null) {
					((ListView) findViewById(R.id.list)).setAdapter(adapter = new MyAdapter(GalleryPrivateActivity.this));
				}
				adapter.notifyDataSetChanged();
				break;
			}

		}
	};

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Reads the outer data field on every call, so replacing data and notifying is enough
			// to refresh the list; a null array counts as empty.
			return data == null ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			try {
				// A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups
				// only run when a row is first inflated.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.cell_gallery, null);
					holder.img = (ImageView) convertView.findViewById(R.id.img);
					holder.layoutApproved = (LinearLayout) convertView
							.findViewById(R.id.layout_approved);
					holder.layoutApproving = (LinearLayout) convertView
							.findViewById(R.id.layout_approving);
					holder.layoutReject = (LinearLayout) convertView
							.findViewById(R.id.layout_reject);
					holder.bonusTotal = (TextView) convertView
							.findViewById(R.id.bonus_total);
					holder.bonusBase = (TextView) convertView
							.findViewById(R.id.bonus_base);
					holder.bonusExtra = (TextView) convertView
							.findViewById(R.id.bonus_extra);
					holder.likeCount = (TextView) convertView
							.findViewById(R.id.like_num);
					holder.layoutBonus = (FrameLayout) convertView
							.findViewById(R.id.layout_bonus);
					convertView.setTag(holder);
				}

				holder.layoutApproved.setOnClickListener(onClickListenerChangePic);
				holder.layoutReject.setOnClickListener(onClickListenerChangePic);
				holder.layoutApproving.setOnClickListener(onClickListenerChangePic);
				// The galleryID goes on all three status layouts because onClickListenerChangePic
				// reads it back from whichever one was tapped.
				holder.layoutApproved.setTag(data.getJSONObject(position).getString("galleryID"));
				holder.layoutReject.setTag(data.getJSONObject(position).getString("galleryID"));
				holder.layoutApproving.setTag(data.getJSONObject(position).getString("galleryID"));
				if (data.getJSONObject(position).has("status")) {
					// 0 shows the approving layout, 2 shows the rejected one, and 1 hides both.
					// Any other value, or no status key, leaves the visibility the row already
					// had.
					switch (data.getJSONObject(position).getInt("status")) {
					case 0:
						holder.layoutApproving.setVisibility(View.VISIBLE);
						holder.layoutReject.setVisibility(View.GONE);
						break;
					case 1:
						holder.layoutApproving.setVisibility(View.GONE);
						holder.layoutReject.setVisibility(View.GONE);
						break;
					case 2:
						holder.layoutApproving.setVisibility(View.GONE);
						holder.layoutReject.setVisibility(View.VISIBLE);
						break;
					}
				}

				// The bonus block shows only when the locally stored payStatus equals "1".
				if ("1".equals(MyUtils.getLocalParam("payStatus"))) {
					holder.layoutBonus.setVisibility(View.VISIBLE);
				} else {
					holder.layoutBonus.findViewById(R.id.layout_bonus).setVisibility(View.GONE);
				}
				int totalBonus = 0;
				if (data.getJSONObject(position).has("likeCount")) {
					holder.likeCount.setText(data.getJSONObject(position).getInt("likeCount") + "");
				}
				if (data.getJSONObject(position).has("bonus")) {
					// Bonus values are divided by 1000 for display, so a bonus of 1500 reads 1.5.
					holder.bonusBase.setText("基础奖励：" + data.getJSONObject(position).getInt("bonus") / 1000f);
					totalBonus += data.getJSONObject(position).getInt("bonus");
				}
				if (data.getJSONObject(position).has("extraBonus")) {
					holder.bonusExtra.setText("VIP额外奖励：" + data.getJSONObject(position).getInt("extraBonus") / 1000f);
					totalBonus += data.getJSONObject(position).getInt("extraBonus");
				}
				// The total adds the raw values before dividing, so bonus 1500 plus extraBonus 500
				// gives 2000, shown as "2.0". A zero total leaves the text untouched.
				if (totalBonus > 0) {
					holder.bonusTotal.setText(totalBonus / 1000f + "");
				}
				DisplayTool.loadRoundImage(GalleryPrivateActivity.this, data
						.getJSONObject(position).getString("url"), holder.img);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView messageTime;
		public TextView content;
		public LinearLayout layoutApproved;
		public LinearLayout layoutApproving;
		public LinearLayout layoutReject;
		public TextView bonusTotal;
		public TextView bonusBase;
		public TextView bonusExtra;
		public TextView likeCount;
		public FrameLayout layoutBonus;
	}

	/**
	 * DATA_CHANGED and INIT_OK are Handler message codes, while SELECT_PIC and CHANGE_PIC are
	 * picker request codes that onActivityResult switches on.
	 */
	private static final int DATA_CHANGED = 1;
	private static final int INIT_OK = 2;
	private static final int SELECT_PIC = 3;
	private static final int CHANGE_PIC = 4;
	
	/**
	 * Runs synchronously on the caller's thread, which here is the worker started by addPic. It
	 * posts an addPic request with the image and toasts the server's message.
	 */
	public void loadPubImgSubmitData(final Uri imgUri, String type) {
		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("requestType", "addPic");
		postParameters.put("type", type);

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(getImageAbsolutePath(this, imgUri));
			// Caps the width at 500 first: a 1000-wide bitmap gets a factor of 0.5. The height
			// check then reads the bitmap that scaleBitmap returned.
			if (bitmap != null && bitmap.getWidth() > 500) {
				float scale = 500 / (float) bitmap.getWidth();
				bitmap = scaleBitmap(bitmap, scale);
			}
			if (bitmap != null && bitmap.getHeight() > 500) {
				float scale = 500 / (float) bitmap.getHeight();
				bitmap = scaleBitmap(bitmap, scale);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				// JPEG at quality 70, encoded as URL-safe Base64 without padding.
				postParameters.put("imageCode", Base64.encodeBase64URLSafeString(baos.toByteArray()));
			}
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// imageCode is missing when the file could not be decoded or compressing failed. In that
		// case nothing is posted and only a toast is shown.
		if (!postParameters.containsKey("imageCode")) {
			makeToast("获取图片失败，请重试");
			return;
		}

		JSONObject requestResult = HTTPUtils.postSimple(this,
				"https://api.app-server.example/SlowHot/UserController?", postParameters);
		if (requestResult != null) {
			try {
				makeToast(requestResult.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and results without an Intent are ignored, and the request code picks
		// between adding and replacing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_PIC:
				if (data != null) {
					this.addPic(data.getData());
				}
				break;
			case CHANGE_PIC:
				if (data != null) {
					this.changePic(data.getData());
				}
				break;
			}
		}
	}

	/**
	 * Opens the picker under CHANGE_PIC and stores the tapped row's galleryID. The ID is only read
	 * once the result arrives, so storing it after the launch call is still in time.
	 */
	View.OnClickListener onClickListenerChangePic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, CHANGE_PIC);
			changeGalleryID = (String) v.getTag();
		}
	};
	
	/**
	 * Same resize and encode path as loadPubImgSubmitData, but sent as changePic with the stored
	 * galleryID.
	 */
	public void loadChangeImgSubmitData(final Uri imgUri, String type) {
		// A null ID means no row was tapped before the picker returned, so nothing is uploaded.
		if (changeGalleryID == null) {
			makeToast("未选择照片");
			return;
		}
		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("requestType", "changePic");
		postParameters.put("type", type);
		postParameters.put("galleryID", changeGalleryID);

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(getImageAbsolutePath(this, imgUri));
			if (bitmap != null && bitmap.getWidth() > 500) {
				float scale = 500 / (float) bitmap.getWidth();
				bitmap = scaleBitmap(bitmap, scale);
			}
			if (bitmap != null && bitmap.getHeight() > 500) {
				float scale = 500 / (float) bitmap.getHeight();
				bitmap = scaleBitmap(bitmap, scale);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				postParameters.put("imageCode", Base64.encodeBase64URLSafeString(baos.toByteArray()));
			}
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!postParameters.containsKey("imageCode")) {
			makeToast("获取图片失败，请重试");
			return;
		}

		JSONObject requestResult = HTTPUtils.postSimple(this,
				"https://api.app-server.example/SlowHot/UserController?", postParameters);
		if (requestResult != null) {
			try {
				makeToast(requestResult.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Cleared only after a post attempt. The early return for a missing image keeps the ID for
		// the next try.
		this.changeGalleryID = null;
	}
}
