/*
 * Shows the user's public pictures from the server and lets the user add a picture or replace one
 * already listed. Loading, adding and replacing each run their network requests on a worker
 * thread, handed with the full-screen loading layout to startLoading. Results reach msgHandler,
 * which runs on the main thread, stores the JSON array in the shared data field and builds a new
 * MyAdapter over it. Pictures come from the system content chooser, and onActivityResult sends
 * SELECT_PIC results to addPic and CHANGE_PIC results to changePic. A replacement depends on
 * changeGalleryID having been set from the tapped cell before the chooser returns.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.DisplayTool;
import com.torderia.utils.tools.HTTPUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPublicActivity extends BaseActivity {
	/**
	 * Request codes that let onActivityResult tell a new picture apart from a replacement.
	 */
	private static final int SELECT_PIC = 3;
	private static final int CHANGE_PIC = 4;
	LinearLayout mLoadingLayout; 
	/**
	 * Written only by the INIT_OK case of msgHandler and read by MyAdapter; while it is null,
	 * getCount reports 0 rows.
	 */
	JSONArray data = null;
	public final static int INIT_OK = 1;
	public final static int DATA_CHANGED = 2;

	MyAdapter adapter;
	/**
	 * The galleryID of the cell tapped for replacement: onClickListenerChangePic sets it, and
	 * loadChangeImgSubmitData reads it and then clears it.
	 */
	String changeGalleryID = null;
	/**
	 * INIT_OK is handled on the main thread because the list view can only be touched there. Each
	 * time it stores the list the worker thread hands over and builds a fresh adapter over it.
	 * DATA_CHANGED, sent after a picture is added, loads the list again.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_OK:
				data = (JSONArray) msg.obj;
				ListView list = (ListView) findViewById(R.id.list);
				adapter = new MyAdapter(GalleryPublicActivity.this);
				list.setAdapter(adapter);
			break;
			case DATA_CHANGED:
				loadData();
			break;
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_gallery);

		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GalleryPublicActivity.this.finish();
			}
		});
	    mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		// A view with a click listener consumes taps, so the overlay blocks the list underneath it
		// while a load runs.
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});
		
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
		        /* 开启Pictures画面Type设定为image */  
		        intent.setType("image/*");  
		        /* 使用Intent.ACTION_GET_CONTENT这个Action */  
		        intent.setAction(Intent.ACTION_GET_CONTENT);   	
		        /* 取得相片后返回本画面 */  
		        startActivityForResult(intent, SELECT_PIC);  
			}
		});
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Posts a userInfo request and takes the array at info.pubPicList, handing it to the main
	 * thread through INIT_OK. A null reply only shows a toast, and a missing key throws a
	 * JSONException that is printed; in both cases data keeps its old contents. loadingOK sits
	 * after the try/catch, so it runs however the parse ends.
	 */
	public void loadData(){
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("requestType", "userInfo");
				JSONObject res = HTTPUtils.postSimple(
						GalleryPublicActivity.this,
						"https://www.server.example/SlowHot/UserController?",
						postData);
				try {
					if (res != null) {
						msgHandler.obtainMessage(INIT_OK, res.getJSONObject("info").getJSONArray("pubPicList")).sendToTarget();
					}else{
						makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingOK();
			}	
		});
		startLoading(t, mLoadingLayout);		
	}
	
	/**
	 * After the upload, DATA_CHANGED makes the handler call loadData, which starts a second
	 * loading cycle; the list is reloaded even when the upload failed.
	 */
	public void addPic(final Uri imgUri){
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				loadPubImgSubmitData(imgUri, "public");
				loadingOK();
				msgHandler.sendEmptyMessage(DATA_CHANGED);
			}
		});
		startLoading(t, mLoadingLayout);
		
	}
	/**
	 * Runs on the caller's worker thread. It sends an addPic request with the given type and the
	 * compressed Base64 image, then shows the server's message field. If the image cannot be
	 * encoded, nothing is sent and only the retry toast appears.
	 */
	public void loadPubImgSubmitData(Uri imgUri, String action) {
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("requestType", "addPic");
		postData.put("type", action);
        String code = getCompressedBase64ImageCode(imgUri);
		if(code != null){
	        postData.put("imageCode", code);
			JSONObject res = HTTPUtils.postSimple(
					this, "https://www.server.example/SlowHot/UserController?",
					postData);
			if (res != null) {
				try {
					makeToast(res.getString("message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			makeToast("获取图片失败，请重试");
		}
	}
	
	/**
	 * Unlike addPic, this method reloads the list inside the same worker thread instead of going
	 * through DATA_CHANGED, so the whole replacement uses a single loading cycle. The reload steps
	 * repeat the body of loadData.
	 */
	public void changePic(final Uri imgUri){
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				loadChangeImgSubmitData(imgUri, "public");
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("requestType", "userInfo");
				JSONObject res = HTTPUtils.postSimple(
						GalleryPublicActivity.this,
						"https://www.server.example/SlowHot/UserController?",
						postData);
				try {
					if (res != null) {
						msgHandler.obtainMessage(INIT_OK, res.getJSONObject("info").getJSONArray("pubPicList")).sendToTarget();
					}else{
						makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingOK();	
			}	
		});	
		startLoading(t, mLoadingLayout);
	}
	public void loadChangeImgSubmitData(Uri imgUri, String action) {
		// With no cell selected, the method returns before any request is built, but changePic
		// still goes on to reload the list.
		if(changeGalleryID == null){
			makeToast("未选择照片");
			return;
		}
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("requestType", "changePic");
		postData.put("type", action);
		postData.put("galleryID", changeGalleryID);
        String code = getCompressedBase64ImageCode(imgUri);
		if(code != null){
	        postData.put("imageCode", code);
			JSONObject res = HTTPUtils.postSimple(
					this, "https://www.server.example/SlowHot/UserController?",
					postData);
			if (res != null) {
				try {
					makeToast(res.getString("message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The selection is cleared only when the image could be encoded, so after a failed
			// encode the same galleryID stays selected for another try.
			changeGalleryID = null;
		}else{
			makeToast("获取图片失败，请重试");
		}
	}
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled picks and null intents are ignored, and any changeGalleryID set for them stays
		// in place.
		if ( resultCode == RESULT_OK ) {
			switch (requestCode) {
			case SELECT_PIC:
				if(intent != null){
		           Uri uri = intent.getData();  	               		               
	               this.addPic(uri);
				}
				break;
			case CHANGE_PIC:
				if(intent != null){
			           Uri uri = intent.getData();  	               		               
		               this.changePic(uri);
					}
				break;
			}
		}
    }
	  View.OnClickListener onClickListenerChangePic = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
		        /* 开启Pictures画面Type设定为image */  
		        intent.setType("image/*");  
		        /* 使用Intent.ACTION_GET_CONTENT这个Action */  
		        intent.setAction(Intent.ACTION_GET_CONTENT);   	
		        /* 取得相片后返回本画面 */  
		        startActivityForResult(intent, CHANGE_PIC);  
		        // The tag is the cell's galleryID, set in getView, and it is stored here before
		        // the chooser returns.
		        changeGalleryID = (String) v.getTag();
			}
		};
	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageView img;	
		public TextView messageTime;	
		public LinearLayout layoutApproved;	
		public LinearLayout layoutApproving;	
		public LinearLayout layoutReject;
		public TextView bonusTotal;
		public TextView bonusBase;
		public TextView bonusExtra;
		public TextView content;
		public TextView likeCount;
		public FrameLayout layoutBonus;	
		public Button btnShare;	
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// The count follows whichever array data held when the list asked for it, since the
			// adapter reads the field and does not keep a copy.
			return data == null? 0 : data.length();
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
		public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder = null;
			// New rows inflate cell_gallery and keep their holder in the view tag. Recycled rows
			// get their holder back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.cell_gallery, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.layoutApproved = (LinearLayout)convertView.findViewById(R.id.layout_approved);
				holder.layoutApproving = (LinearLayout)convertView.findViewById(R.id.layout_approving);
				holder.layoutReject = (LinearLayout)convertView.findViewById(R.id.layout_reject);
				holder.bonusTotal = (TextView)convertView.findViewById(R.id.bonus_total);
				holder.bonusBase = (TextView)convertView.findViewById(R.id.bonus_base);
				holder.bonusExtra = (TextView)convertView.findViewById(R.id.bonus_extra);
				holder.likeCount = (TextView)convertView.findViewById(R.id.like_num);
				holder.layoutBonus = (FrameLayout)convertView.findViewById(R.id.layout_bonus);
				holder.btnShare = (Button)convertView.findViewById(R.id.share);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Listeners and tags are set on every call, not only at inflation, because a recycled
			// row must carry the galleryID of its new position.
			holder.layoutApproved.setOnClickListener(onClickListenerChangePic);
			holder.layoutReject.setOnClickListener(onClickListenerChangePic);
			holder.layoutApproving.setOnClickListener(onClickListenerChangePic);
			holder.layoutApproved.setTag(data.getJSONObject(position).getString("galleryID"));
			holder.layoutReject.setTag(data.getJSONObject(position).getString("galleryID"));
			holder.layoutApproving.setTag(data.getJSONObject(position).getString("galleryID"));
			// Status 0 shows only the approving layout, 1 hides both the approving and reject
			// layouts, and 2 shows only the reject layout. Any other value, or a missing key,
			// leaves the visibility that the recycled row already had.
			if(data.getJSONObject(position).has("status")){
				switch(data.getJSONObject(position).getInt("status")){
				case 0://待审核
					holder.layoutApproving.setVisibility(View.VISIBLE);
					holder.layoutReject.setVisibility(View.GONE);
					break;
				case 1://共享
					holder.layoutApproving.setVisibility(View.GONE);
					holder.layoutReject.setVisibility(View.GONE);
					break;
				case 2://被拒绝
					holder.layoutApproving.setVisibility(View.GONE);
					holder.layoutReject.setVisibility(View.VISIBLE);
					break;
				}
			}
			// With no likeCount, the row keeps whatever text it showed at its earlier position.
			if(data.getJSONObject(position).has("likeCount")){
				holder.likeCount.setText(data.getJSONObject(position).getInt("likeCount") + "");
			}
			holder.btnShare.setText("分享给好友");
			// INVISIBLE hides the bonus area but keeps its space in the layout.
			holder.layoutBonus.setVisibility(View.INVISIBLE);
			DisplayTool.loadRoundImage(GalleryPublicActivity.this, data.getJSONObject(position).getString("url"), holder.img);
			return convertView;
		} catch (JSONException e) {
			e.printStackTrace();
			return convertView;
		}
	}

	}
}
