/*
 * Runs the launch sequence: each resume starts a background thread that fetches a base config and
 * stores its "payStatus" and "adStatus" fields locally. Whether or not that request succeeds, the
 * thread then posts SHOW_AD to msgHandler. On Android 6.0 and above, SHOW_AD first gets the
 * phone-state and storage permissions through a dialog and onRequestPermissionsResult. The INIT
 * message then registers the WeChat, Umeng and JPush SDKs, fills the shared CommonConfig and sends
 * the user to the right screen. FINISH closes the splash screen; the handler's message order is
 * SHOW_AD, then INIT, then FINISH.
 */
package cn.aldelio.lifeBetter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.aldelio.lifeBetter.utils.URLManager;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.config.CommonConfig;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	/**
	 * Gate used by next(): the first call only sets it and a later call finishes the screen.
	 * onPause clears it and onResume sets it again.
	 */
	public boolean canJump = false;
	public static IWXAPI weixinAPI;
	public static final String GDT_ID = "YOUR_GDT_APP_ID";
	public static final String GDT_POS_ID = "YOUR_GDT_POS_ID";
	private static final String SKIP_TEXT = "点击跳过 %d";
	/**
	 * Message codes handled by msgHandler. Each one moves the launch one step forward.
	 */
	public static final int FINISH = 1;
	public static final int SHOW_AD = 2;
	public static final int INIT = 3;
	private ViewGroup container;
	private TextView skipView;
	private FrameLayout splashHolder;
	private int permissionRequestTimes = 0;
	/**
	 * Set once FINISH is handled. After that, the config thread started in onResume no longer
	 * posts SHOW_AD, so a finished screen is not sent through permission checks and INIT again.
	 */
	public boolean isFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不能开启屏弊器
		supportAssistant = false;
		// supportAssistant is assigned before super.onCreate so the value is already set when the
		// base class's onCreate runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	/**
	 * 设置一个变量来控制当前开屏页面是否可以跳转；
	 * 可以跳转时，该变量设置为true；
	 * 
	 */
	private void next() {
		// Two-phase jump: with canJump false this call only arms the gate. With canJump already
		// true it posts FINISH through the handler instead of finishing directly.
		if (canJump) {
			msgHandler.sendEmptyMessage(FINISH);
		} else {
			canJump = true;
		}
	}

	/**
	 * Runs on the thread that created the activity, so background threads post message codes here
	 * rather than touching the UI or starting activities themselves.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH:
				isFinish = true;
				finish();
				break;
			case SHOW_AD:
				// 6.0及以上需要先检查运行时权限
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Below Marshmallow, permissions are granted at install, so INIT is posted
					// without asking.
					checkAndRequestPermission();
				} else {
					sendEmptyMessage(INIT);
				}
				break;
			case INIT:
				
				// The WeChat API handle is kept in a static field so other screens can reach it
				// after this activity finishes.
				weixinAPI = WXAPIFactory.createWXAPI(SplashActivity.this,
						"YOUR_WECHAT_APP_ID", false);
				weixinAPI.registerApp("YOUR_WECHAT_APP_ID");
				// 全局配置（分享用到应用名、微信ID，服务地址）
				CommonConfig.getCommonConfig().setAPP_NAME(getString(R.string.app_name));
				// The same app ID used for registration is stored in the global config, which
				// other screens read for sharing.
				CommonConfig.getCommonConfig().setWXID("YOUR_WECHAT_APP_ID");
				CommonConfig.getCommonConfig().setHost(URLManager.HOST_NAME);
				CommonConfig.getCommonConfig().setProjectName(URLManager.PROJECT_NAME);
				
				// 友盟统计
				UMConfigure.init(SplashActivity.this, UMConfigure.DEVICE_TYPE_PHONE, null);
				// Umeng must be initialised before setting the scenario type and before the
				// onResume/onPause page tracking of later screens.
				MobclickAgent.setScenarioType(SplashActivity.this,
						MobclickAgent.EScenarioType.E_UM_NORMAL);
				// JPush启动
				JPushInterface.setDebugMode(true);
				JPushInterface.init(SplashActivity.this);

				// Views are looked up here rather than in onCreate, so these fields stay null
				// until INIT has run.
				container = (ViewGroup) findViewById(R.id.splash_container);
				skipView = (TextView) findViewById(R.id.skip_view);
				splashHolder = (FrameLayout) findViewById(R.id.splash_holder);
				
				// 从启动参数中获取登录信息
				String userID = getIntent().getStringExtra("userID");
				String token = getIntent().getStringExtra("token");
				// Credentials from the launching intent are used only when both are present.
				// Clearing "step" means such a login never resumes a sign-up step and falls
				// through to MainActivity.
				if (userID != null && token != null) {
					MyUtils.setLocalParam("userID", userID);
					MyUtils.setLocalParam("token", token);
					MyUtils.setLocalParam("step", null);
				}

				// With no stored user ID the login screen is shown. Otherwise the stored "step"
				// picks the screen: for example, a step equal to SignUpActivity.SIGN_UP_2 reopens
				// SignUpActivity at that step.
				if (MyUtils.getUserID() != null) {
					if (MyUtils.getLocalParam("step") != null
							&& Integer.parseInt(MyUtils
									.getLocalParam("step")) == SignUpActivity.SIGN_UP_1) {
						Intent intent = new Intent(SplashActivity.this,
								SignUpActivity.class);
						intent.putExtra("step", SignUpActivity.SIGN_UP_1);
						startActivity(intent);
					} else if (MyUtils.getLocalParam("step") != null
							&& Integer.parseInt(MyUtils
									.getLocalParam("step")) == SignUpActivity.SIGN_UP_2) {
						Intent intent = new Intent(SplashActivity.this,
								SignUpActivity.class);
						intent.putExtra("step", SignUpActivity.SIGN_UP_2);
						startActivity(intent);
					} else if (MyUtils.getLocalParam("step") != null
							&& Integer.parseInt(MyUtils
									.getLocalParam("step")) == SignUpActivity.SIGN_UP_3) {
						Intent intent = new Intent(SplashActivity.this,
								SignUpActivity.class);
						intent.putExtra("step", SignUpActivity.SIGN_UP_3);
						startActivity(intent);
					} else if (MyUtils.getLocalParam("step") != null
							&& Integer.parseInt(MyUtils
									.getLocalParam("step")) == SignUpActivity.SIGN_UP_4) {
						// The fourth step goes to HomepageEditActivity rather than SignUpActivity,
						// still passing the step value.
						Intent intent = new Intent(SplashActivity.this,
								HomepageEditActivity.class);
						intent.putExtra("step", SignUpActivity.SIGN_UP_4);
						startActivity(intent);
					} else {
						// A null or unmatched step means sign-up is done, so the main screen
						// opens.
						startActivity(new Intent(SplashActivity.this,
								MainActivity.class));
					}
				}else {
					startActivity(new Intent(SplashActivity.this,
							LoginActivity.class));
				}
				// The splash closes right after the next screen starts, whichever branch was
				// taken.
				sendEmptyMessage(FINISH);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cleared so that next() called from the following onResume only re-arms the gate and does
		// not finish at once.
		canJump = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Network work runs off the UI thread. The finally block guarantees the launch proceeds
		// even when the request throws or returns null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("requestType", "getBaseConfig");
					JSONObject json = HTTPUtils
							.postSimple(
									SplashActivity.this,
									"https://www.app.example/SlowHot/GetConfig?",
									map);
					// A null response or missing keys leaves the previously stored values in
					// place.
					if (json != null) {
						try {
							if (json.has("payStatus")) {
								MyUtils.setLocalParam("payStatus",
										json.getString("payStatus"));
							}
							if (json.has("adStatus")) {
								MyUtils.setLocalParam("adStatus",
										json.getString("adStatus"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					// Skipped once FINISH has run, so a late response does not restart the flow.
					if(!isFinish) {
						msgHandler.sendEmptyMessage(SHOW_AD);
					}
				}
			}
		}).start();

		// Runs right after the thread is started, and independently of it.
		if (canJump) {
			next();
		}
		canJump = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes these keys, so they cannot close the splash during startup.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 1024 matches the code passed to requestPermissions below. An empty results array counts
		// as all granted, because the loop finds no denial. Any other outcome opens this app's
		// system settings page instead of continuing.
		if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
			msgHandler.sendEmptyMessage(INIT);
		} else {
			Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。",
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkAndRequestPermission() {
		// Collects only the missing permissions, so a user who already granted both skips the
		// explanation dialog.
		List<String> lackedPermission = new ArrayList<String>();
		if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
			lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		// 权限都已经有了，那么直接调用SDK
		if (lackedPermission.size() == 0) {
			msgHandler.sendEmptyMessage(INIT);
		} else {

			// 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
			makeAlert("提示", "《慢热》需要您对手机权限的授权方可正常运行，点击确定后开始授权",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The check is repeated when the dialog is confirmed, since
							// permissions may have changed while it was showing.
							List<String> lackedPermission = new ArrayList<String>();
							if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
								lackedPermission
										.add(Manifest.permission.READ_PHONE_STATE);
							}

							if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
								lackedPermission
										.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}

							// 权限都已经有了，那么直接调用SDK
							if (lackedPermission.size() == 0) {
								msgHandler.sendEmptyMessage(INIT);
							} else {
								String[] requestPermissions = new String[lackedPermission
										.size()];
								lackedPermission
										.toArray(requestPermissions);
								// The outcome arrives in onRequestPermissionsResult with request
								// code 1024.
								requestPermissions(requestPermissions, 1024);
								permissionRequestTimes++;
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining the dialog closes the splash without ever posting INIT.
							SplashActivity.this.finish();
						}
					}, "确定", "退出");
		}
	}

	/**
	 * Returns false on the first denied entry and true otherwise, including for an empty array.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
}
