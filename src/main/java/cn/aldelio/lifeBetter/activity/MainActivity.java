/*
 * Main screen behind login. A user without a stored userID is sent to LoginActivity; otherwise a
 * tab fragment is swapped into R.id.content whenever the RadioGroup selection changes, and the
 * initial tab is shown directly. Background threads register the push ID and check for updates on
 * every resume. Until the stored step equals SignUpActivity.SIGN_UP_SUCCESS, they also fetch user
 * info, which msgHandler turns into a prompt naming the sign-up step to resume. onResume also sets
 * the unread-message badge, and the back key needs two presses within two seconds to quit.
 */
package cn.aldelio.lifeBetter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.aldelio.lifeBetter.fragment.FragmentFactory;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.tools.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 * 
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
	/**
	 * Time of the last back press that showed the exit hint; because it starts at 0, the first
	 * press always shows the hint.
	 */
	private long mExitTime;
	private RadioGroup radioGroup;
	private FragmentManager fragmentManager;
	/**
	 * Keyed by the checked radio button's id as a string; on a miss FragmentFactory builds the
	 * fragment for that id.
	 */
	private Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
	public Fragment currentFragment = null;
	public static JSONArray adList;
	public static JSONObject signInResult;// 签到结果
	private LinearLayout mLoadingLayout;
	public static final int REQUEST_READ_PHONE_STATE = 1;
	public static final int LOAD_USER_INFO_OK = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 获取权限
		 if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			 // Asks for READ_PHONE_STATE only when it is not yet granted; the setup below goes on
			 // without waiting for the answer.
			 ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
		 }
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Without a stored userID the activity opens login and finishes, and the return keeps tab
		// and network setup from running.
		if (MyUtils.getLocalParam("userID") == null) {
			makeToast("用户ID为空，请先登录");
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			MainActivity.this.finish();
			return;
		}
		fragmentManager = this.getFragmentManager();
		radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				int index = group.getCheckedRadioButtonId();
				if (fragmentMap.containsKey(Integer.toString(index))) {
					currentFragment = fragmentMap.get(Integer.toString(index));
					fragmentTransaction.replace(R.id.content, currentFragment);
					fragmentTransaction.commit();
				} else {
					currentFragment = FragmentFactory.getInstanceByIndex(index);
					fragmentTransaction.replace(R.id.content, currentFragment);
					fragmentTransaction.commit();
				}

			}
		});

		// A "page" extra of "message_user" selects the message tab; check fires the change
		// listener, which already replaces the content.
		if (getIntent().getStringExtra("page") != null) {
			String info = getIntent().getStringExtra("page");
			if ("message_user".equals(info)) {
				radioGroup.check(R.id.message);
			}
		}

		// Shows whichever tab is checked now, which covers the layout's default selection when the
		// listener never fired.
		int index = radioGroup.getCheckedRadioButtonId();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (fragmentMap.containsKey(Integer.toString(index))) {
			currentFragment = fragmentMap.get(Integer.toString(index));
			fragmentTransaction.replace(R.id.content, currentFragment);
			fragmentTransaction.commit();
		} else {
			currentFragment = FragmentFactory.getInstanceByIndex(index);
			fragmentTransaction.replace(R.id.content, currentFragment);
			fragmentTransaction.commit();
		}

		// 推送
		if (JPushInterface.getRegistrationID(this) != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("requestType", "updatePushDevice");
					// The registration ID is read again on the worker thread; when the reply
					// carries pushID, it is saved locally.
					params.put("pushID", JPushInterface.getRegistrationID(MainActivity.this));
					JSONObject json = HTTPUtils.postSimple(MainActivity.this, "https://www.server.example/SlowHot/UserController?", params);
					if (json != null) {
						try {
							if (json.has("pushID")) {
								MyUtils.setLocalParam("pushID", json.getString("pushID"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		// The step value that msgHandler writes once the profile is complete stops this request on
		// later launches.
		if (MyUtils.getLocalParam("step") == null || Integer.parseInt(MyUtils.getLocalParam("step")) != SignUpActivity.SIGN_UP_SUCCESS) {// 未完善个人信息，则进行判断
			// 判断是否有未完善资料（五步完善）
			loadUserInfo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 显示未读站内信
		String new_message_count = MyUtils.getLocalParam("new_message_count");
		if (new_message_count != null) {
			// The badge is capped at 99: a stored count of 150 shows as "99", while 0 or a missing
			// value hides the badge.
			if (Integer.parseInt(new_message_count) > 99) {
				new_message_count = "99";
			}
		}
		if (new_message_count != null && Integer.parseInt(new_message_count) > 0) {
			((TextView) (this.findViewById(R.id.message_count))).setText(new_message_count);
			findViewById(R.id.message_count).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.message_count).setVisibility(View.GONE);
		}

		// 检查更新
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on every resume, so the update check repeats each time the screen returns
				// to the foreground.
				new UpdateManager(MainActivity.this, "https://www.server.example/SlowHot/SignIn?requestType=update").checkUpdate(false, false);
			}
		}).start();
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

	public void loadUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("requestType", "userInfo");
				JSONObject json = HTTPUtils.postSimple(MainActivity.this, "https://www.server.example/SlowHot/UserController?", params);
				if (json != null) {
					try {
						Message msg = msgHandler.obtainMessage();
						// A reply without "info" throws JSONException here and is only logged, so
						// no prompt appears.
						msg.obj = json.getJSONObject("info");
						msg.what = LOAD_USER_INFO_OK;
						msgHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@SuppressLint({ "HandlerLeak", "NewApi" })
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_USER_INFO_OK:
				if (msg.obj != null) {
					final JSONObject info = (JSONObject) msg.obj;
					// Picks the sign-up step to resume. Missing or negative gender or age leads to
					// SIGN_UP_1, and a missing headimgurl or empty pubPicList leads to SIGN_UP_2.
					// An empty priPicList leads to SIGN_UP_3. Otherwise the step is stored as
					// SIGN_UP_SUCCESS and no dialog is shown.
					if (info.has("gender") && info.has("age")) {
						try {
							int gender = info.getInt("gender");
							int age = info.getInt("age");
							if (gender >= 0 && age >= 0) {
								// If pubPicList or priPicList is absent, getJSONArray throws
								// JSONException, which is caught below with no dialog.
								if (info.has("headimgurl") && info.getJSONArray("pubPicList").length() != 0) {
									if (info.getJSONArray("priPicList").length() == 0) {
										makeAlert("提示", "您还没有填写完成个人信息，请先完善个人信息", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
												intent.putExtra("step", SignUpActivity.SIGN_UP_3);
												startActivity(intent);
											}
										}, null, "去完善信息", null);
									} else {
										MyUtils.setLocalParam("step", String.valueOf(SignUpActivity.SIGN_UP_SUCCESS));// 设置已完成完善资料了。
									}
								} else {
									makeAlert("提示", "您还没有填写完成个人信息，请先完善个人信息", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
											intent.putExtra("step", SignUpActivity.SIGN_UP_2);
											startActivity(intent);
										}
									}, null, "去完善信息", null);
								}
							} else {
								makeAlert("提示", "您还没有填写完成个人信息，请先完善个人信息", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
										intent.putExtra("step", SignUpActivity.SIGN_UP_1);
										startActivity(intent);
									}
								}, null, "去完善信息", null);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						makeAlert("提示", "您还没有填写完成个人信息，请先完善个人信息", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
								intent.putExtra("step", SignUpActivity.SIGN_UP_1);
								startActivity(intent);
							}
						}, null, "去完善信息", null);
					}

				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 ignores auto-repeats from a held key, so only distinct presses
		// count toward the double-press exit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		// With the 2000 ms window, a press at 2500 ms after one at 1000 ms quits, while a press at
		// 4000 ms shows the hint again and restarts the window.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			makeToast("再按一次退出应用");
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
			// finish only closes this activity; System.exit also ends the process.
			System.exit(0);
		}
	}
}
