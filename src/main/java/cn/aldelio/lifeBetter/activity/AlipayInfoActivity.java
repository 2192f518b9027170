/*
 * Shows the user's saved Alipay name and account and lets each be edited or explained. Every
 * onResume calls loadData, which hands a worker thread and the loading overlay to the inherited
 * startLoading. The thread posts the server reply to msgHandler, which fills the two TextViews on
 * the main thread. The edit buttons open AlipayInfoEditActivity for one field, so coming back from
 * that screen resumes this one and reloads the fresh values.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.widget.popwindow.CommonPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayInfoActivity extends BaseActivity {
	
	/**
	 * Message code that the worker thread in loadData posts and msgHandler switches on; the two
	 * sides must use the same value.
	 */
	private static final int LOAD_DATA_OK = 1;
	
	private LinearLayout mLoadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// child is set before super.onCreate runs, so it already holds this activity during the
		// base class's own setup.
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay_info);
		
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		// Swallow clicks while the loading overlay is shown
		mLoadingLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {}
		});
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlipayInfoActivity.this.finish();
			}
		});
		
		findViewById(R.id.edit_name).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// "type" tells the edit screen which field to send, and "context" carries the text
				// shown now so the edit box opens prefilled.
				Intent intent = new Intent(AlipayInfoActivity.this,AlipayInfoEditActivity.class);
				intent.putExtra("type", "name");
				intent.putExtra("context", ((TextView) AlipayInfoActivity.this.findViewById(R.id.name)).getText());
				AlipayInfoActivity.this.startActivity(intent);
			}
		});
		
		findViewById(R.id.edit_account).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlipayInfoActivity.this,AlipayInfoEditActivity.class);
				intent.putExtra("type", "account");
				intent.putExtra("context", ((TextView) AlipayInfoActivity.this.findViewById(R.id.account)).getText());
				AlipayInfoActivity.this.startActivity(intent);
			}
		});
		
		findViewById(R.id.help_name).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The popup layout is static, so getChildView wires nothing; the popup opens as a
				// drop-down anchored under the tapped help icon.
				CommonPopupWindow.Builder builder = new CommonPopupWindow.Builder(AlipayInfoActivity.this);
		    	CommonPopupWindow popupWindow = builder.setView(R.layout.popup_alipay_name)
					.setWidthAndHeight(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).setAnimationStyle(R.style.popup_window_anim)
					.setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
						@Override
						public void getChildView(View view, int layoutResId) {}
					}).setOutsideTouchable(true).create();
		    	popupWindow.showAsDropDown(v);
			}
		});
		
		findViewById(R.id.help_account).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CommonPopupWindow.Builder builder = new CommonPopupWindow.Builder(AlipayInfoActivity.this);
		    	CommonPopupWindow popupWindow = builder.setView(R.layout.popup_alipay_account)
					.setWidthAndHeight(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).setAnimationStyle(R.style.popup_window_anim)
					.setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
						@Override
						public void getChildView(View view, int layoutResId) {}
					}).setOutsideTouchable(true).create();
		    	popupWindow.showAsDropDown(v);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Loading here rather than in onCreate means the values are fetched again after returning
		// from the edit screen.
		loadData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	/**
	 * The worker thread posts only replies that contain "name"; any other parsed reply has its
	 * "message" shown as a toast, and a null reply means the request failed. loadingOK runs after
	 * each of these paths, including after a caught JSONException.
	 */
	public void loadData(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> param = new HashMap<String,String>();
				param.put("requestType", "getAlipayInfo");
				JSONObject result = HTTPUtils.postSimple(AlipayInfoActivity.this, "https://www.api.example/SlowHot/UserController?", param);
				if(result!=null){
					try {
						if(result.has("name")){
							// Views may only be touched on the main thread, so the reply goes
							// through msgHandler instead of being applied here.
							Message msg = msgHandler.obtainMessage();
							msg.what = LOAD_DATA_OK;
							msg.obj = result;
							msgHandler.sendMessage(msg);
						}else 
							makeToast(result.getString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else
					makeToast("网络异常");
				loadingOK();
			}
		});
		startLoading(thread, mLoadingLayout);
	}
	
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there. A
     * missing field shows the placeholder text. For example, a reply {"name":"A"} shows "A" as the
     * name and the placeholder as the account.
     */
    private final Handler msgHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case LOAD_DATA_OK:{
					try {
						JSONObject result = (JSONObject)msg.obj;
						((TextView)findViewById(R.id.name)).setText(result.has("name")?result.getString("name"):"未填写");
						((TextView)findViewById(R.id.account)).setText(result.has("account")?result.getString("account"):"未填写");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				default:
					break;
			}
		}
    };
    
    
}
