/*
 * Edits one Alipay field, name or account, chosen by the "type" extra and prefilled from the
 * "context" extra. Pressing btn_right runs loadData on a worker thread through startLoading. That
 * thread sends the new text under the field's own key together with requestType updateAlipayInfo.
 * When a reply with a message arrives, the message is shown and FINISH is posted to msgHandler,
 * which closes the screen on the main thread.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayInfoEditActivity extends BaseActivity {
	
	/**
	 * Posted from the worker thread to close the screen, because finish must be called on the main
	 * thread.
	 */
	private static final int FINISH = 2;
	
	private LinearLayout mLoadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay_edit);
		
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		// Swallow clicks while the loading overlay is shown
		mLoadingLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {}
		});
		
		findViewById(R.id.btn_right).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlipayInfoEditActivity.this.finish();
			}
		});
		
		((EditText)findViewById(R.id.new_info)).setText(getIntent().getStringExtra("context"));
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
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	public void loadData(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> param = new HashMap<String,String>();
				// The type extra decides the key of the single field sent. Any other value ends
				// the screen at once with an error toast and makes no request.
				if ("name".equals(getIntent().getStringExtra("type")))
					param.put("name", ((EditText)AlipayInfoEditActivity.this.findViewById(R.id.new_info)).getText().toString());
				else if("account".equals(getIntent().getStringExtra("type")))
					param.put("account", ((EditText)AlipayInfoEditActivity.this.findViewById(R.id.new_info)).getText().toString());
				else{
					makeToast("类型错误！");
					msgHandler.sendEmptyMessage(FINISH);
					return;
				}
				param.put("requestType", "updateAlipayInfo");
				// Any reply with a "message" closes the screen, whatever the outcome, and the
				// toast reports the result. A null reply leaves the screen open so the user can
				// try again. A reply without "message" throws, is caught, and also leaves it open.
				JSONObject result = HTTPUtils.postSimple(AlipayInfoEditActivity.this, "https://www.api.example/SlowHot/UserController?", param);
				if(result!=null){
					try {
						makeToast(result.getString("message"));
						msgHandler.sendEmptyMessage(FINISH);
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
     * The only message handled is FINISH; the caller's onResume then reloads the saved values.
     */
    private final Handler msgHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case FINISH:
					AlipayInfoEditActivity.this.finish();
					break;
				default:
					break;
			}
		}
    };

}
