/*
 * Edits one profile field, described entirely by intent extras: "title" for the heading, "origin"
 * for the current value, "param" for the form key and "url" for the endpoint. The trimmed input is
 * posted on a worker thread. The JSON reply is passed to msgHandler, which shows the server
 * message and closes the screen only when "result" reports success.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.lifeBetter.utils.URLManager;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleItemEditActivity extends BaseActivity{
	public static final int EDIT_TYPE_TEXT = 101, EDIT_TYPE_SINGLE_CHOICE = 102,
			EDIT_TYPE_MULTIPLE_CHOICE = 103;
	/**
	 * Posted by the worker thread once any JSON reply has arrived, whether or not it reports
	 * success.
	 */
	public static final int INIT_OK = 1;
	LinearLayout mLoadingLayout;
	
	private final Handler msgHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INIT_OK:
				try {
					JSONObject jsonObj = (JSONObject) msg.obj;

					// A reply without "result", or with any other value, keeps the screen open so
					// the user can correct the input. A missing "message" throws JSONException,
					// which is only printed.
					if (!jsonObj.has("result")
							|| !URLManager.RESPONSE_SUCCESS.equals(jsonObj.getString("result"))) {
						makeToast(jsonObj.getString("message"));
					} else {
						makeToast(jsonObj.getString("message"));
						SingleItemEditActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_edit);

			findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		((TextView) findViewById(android.support.v4.R.id.title)).setText(getIntent().getStringExtra("title"));
		if (null != getIntent().getStringExtra("origin"))
			((EditText) findViewById(R.id.new_info)).setText(getIntent().getStringExtra("origin"));
		// Only the "stature" field switches the keyboard to digits; every other field keeps the
		// default text input from the layout.
		if ("stature".equals(getIntent().getStringExtra("param")))
			((EditText) findViewById(R.id.new_info)).setInputType(InputType.TYPE_CLASS_NUMBER);
		findViewById(R.id.btn_right).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String userEdit = ((EditText) 
								findViewById(R.id.new_info)).getEditableText().toString().trim();
						// The value is trimmed first, so input that is only spaces counts as empty
						// and is never sent.
						if (userEdit.length() > 0) {
							loadData(userEdit);
						} else
							makeToast("修改内容不得为空！");
					}
				});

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
	 * The network call runs on a worker thread, and loadingOK is called whether or not a reply
	 * came back.
	 */
	public void loadData(final String userEdit) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				// The form has exactly one entry, keyed by the "param" extra and holding the new
				// value.
				params.put(getIntent().getStringExtra("param"), userEdit);
				JSONObject jsonObj = HTTPUtils.postSimple(
						SingleItemEditActivity.this, getIntent().getStringExtra("url"), params);
				// A null reply sends no message, so the screen stays open and only the error toast
				// is shown.
				if (null != jsonObj) {
					Message message = msgHandler.obtainMessage();
					message.obj = jsonObj;
					message.what = INIT_OK;
					msgHandler.sendMessage(message);
				} else {
					makeToast("数据异常");
				}
				loadingOK();
			}
		});

		startLoading(thread, mLoadingLayout);
	}
}
