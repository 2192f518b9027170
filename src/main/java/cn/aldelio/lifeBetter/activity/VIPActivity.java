/*
 * Shows the user's VIP tier and starts upgrades. loadData posts "baseUserInfo" on a background
 * thread under the loading overlay, stores the reply's "info" object in data and signals
 * msgHandler. The handler lists the privileges of the next tier and tags the upgrade button with
 * that tier's name. Clicking the button reads the tag: the last upgrade ("vip4") is paid with
 * hotspot points through a direct order request, and every other tier goes through choosePayWay
 * with alipay. A successful hotspot order calls loadData again.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.lifeBetter.model.VIPModel;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VIPActivity extends BaseActivity {

    /**
     * Written by the loadData thread and read by the handler. The INIT_OK message is sent only
     * after the assignment, so the handler sees the new value.
     */
    JSONObject data = null;
	LinearLayout mLoadingLayout;
	public static final int INIT_OK = 1;
	private static final int SELECT_PIC = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set when the base class's
		// onCreate runs.
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		// The empty listener makes the overlay consume taps, so the views beneath cannot be
		// pressed while a request is running.
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		
		findViewById(R.id.upgrade_vip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is set by the INIT_OK handler, so it reflects the level from the last
				// loadData. For example, level 3 sets it to "vip4", which takes this hotspot path.
				if("vip4".equals(findViewById(R.id.upgrade_vip).getTag())) {
					makeAlert("提示", "升级殿堂会员需要用热点进行支付", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The order request runs on the thread given to startLoading, shown
							// with the overlay. loadingOK at the end of that thread releases it.
							startLoading(new Thread(new Runnable() {
								@Override
								public void run() {
									HashMap<String, String> map = new HashMap<>();
									map.put("payType", "hotspot");
									map.put("requestType", "createVIPOrder");
									// Sends the tier name taken from the button's tag, such as
									// "vip4", as the requested level.
									map.put("upgradeLevel", (String)findViewById(R.id.upgrade_vip).getTag());
									JSONObject result = HTTPUtils.postSimple(VIPActivity.this, "https://www.app.example/SlowHot/Order?", map);
									try {
										if (result != null && result.has("status") && result.has("message")) {
											// Status "-2" offers a jump to WalletActivity to top
											// up. "1" reloads the page to show the new level. Any
											// other status shows the server's message.
											if("-2".equals(result.getString("status"))) {
												makeAlert("提示", result.getString("message"), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Intent intent = new Intent(VIPActivity.this, WalletActivity.class);
														startActivity(intent);
														dialog.dismiss();
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}, "去充值", "取消");
											} else if("1".equals(result.getString("status"))) {
												// Both buttons reload, so the tier display is
												// refreshed however the alert is closed.
												makeAlert("提示", result.getString("message"), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														loadData();
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														loadData();
													}
												});
											} else {
												makeToast(result.getString("message"));
											}
										} else {
											// Shown when the response is null or lacks "status" or
											// "message".
											makeToast("数据异常");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Reached after success, a failed status or a JSONException,
									// so the overlay is always released.
									loadingOK();
								}
							}), mLoadingLayout);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, "升级", "取消");
					return;
				}
				// Every tag other than "vip4" takes this alipay path. For example, a level-1 user
				// sends upgradeLevel "vip2".
				Runnable payRunnable  = new Runnable() {
					@Override
					public void run() {
						HashMap<String, String> map = new HashMap<>();
						map.put("payType", "alipay");
						map.put("requestType", "createVIPOrder");
						map.put("upgradeLevel", (String)findViewById(R.id.upgrade_vip).getTag());
						// choosePayWay receives the same order endpoint and request type as the
						// hotspot path, differing only in payType.
						choosePayWay("https://www.app.example/SlowHot/Order?", map, null);
					}
				};
				// 在子线程中发起支付
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
		});

		// The first load starts as soon as the views and listeners are set up.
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
	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INIT_OK:
					try {
                        // Without a "level" field nothing is drawn, and the button keeps no tag.
                        if(null != data && data.has("level")) {
                            int level = data.getInt("level");
                            ViewGroup layoutPrivilege = (ViewGroup) findViewById(R.id.layout_privilege);
                            LayoutInflater mInflater = getLayoutInflater();
                            // Each level shows the privileges of the level above it: level 0 lists
                            // VIP_1_PrivilegeList and tags the button "vip1", up to level 3, which
                            // lists VIP_4_PrivilegeList and tags it "vip4".
                            switch (level) {
                                case VIPModel.VIP_0_LEVEL://0为非会员
                                    // Each entry supplies an "icon" resource ID and a
                                    // "description" text for one inflated row.
                                    for (int i = 0; i < VIPModel.VIP_1_PrivilegeList.length(); i++) {
                                        LinearLayout cellLayout = (LinearLayout)mInflater.inflate(R.layout.cell_vip_privilege, null);
                                        ((ImageView)cellLayout.findViewById(R.id.icon)).setImageResource(VIPModel.VIP_1_PrivilegeList.getJSONObject(i).getInt("icon"));
                                        ((TextView)cellLayout.findViewById(R.id.content)).setText(VIPModel.VIP_1_PrivilegeList.getJSONObject(i).getString("description"));
                                        layoutPrivilege.addView(cellLayout);
                                    }
									findViewById(R.id.upgrade_vip).setTag("vip1");
                                    ((Button)findViewById(R.id.upgrade_vip)).setText("马上升级基础会员");
                                    ((TextView)findViewById(R.id.upgrade_text)).setText("升级基础会员后你可以");
                                    ((Button)findViewById(R.id.vip_level)).setText("非会员");
                                    break;
                                case VIPModel.VIP_1_LEVEL://1为基础会员
									for (int i = 0; i < VIPModel.VIP_2_PrivilegeList.length(); i++) {
										LinearLayout cellLayout = (LinearLayout)mInflater.inflate(R.layout.cell_vip_privilege, null);
										((ImageView)cellLayout.findViewById(R.id.icon)).setImageResource(VIPModel.VIP_2_PrivilegeList.getJSONObject(i).getInt("icon"));
										((TextView)cellLayout.findViewById(R.id.content)).setText(VIPModel.VIP_2_PrivilegeList.getJSONObject(i).getString("description"));
										layoutPrivilege.addView(cellLayout);
									}
									findViewById(R.id.upgrade_vip).setTag("vip2");
									((Button)findViewById(R.id.upgrade_vip)).setText("马上升级中级会员");
									((TextView)findViewById(R.id.upgrade_text)).setText("升级中级会员后你可以");
									((Button)findViewById(R.id.vip_level)).setText("基础会员");
                                    break;
                                case VIPModel.VIP_2_LEVEL://2为中级
									for (int i = 0; i < VIPModel.VIP_3_PrivilegeList.length(); i++) {
										LinearLayout cellLayout = (LinearLayout)mInflater.inflate(R.layout.cell_vip_privilege, null);
										((ImageView)cellLayout.findViewById(R.id.icon)).setImageResource(VIPModel.VIP_3_PrivilegeList.getJSONObject(i).getInt("icon"));
										((TextView)cellLayout.findViewById(R.id.content)).setText(VIPModel.VIP_3_PrivilegeList.getJSONObject(i).getString("description"));
										layoutPrivilege.addView(cellLayout);
									}
									findViewById(R.id.upgrade_vip).setTag("vip3");
									((Button)findViewById(R.id.upgrade_vip)).setText("马上升级高级会员");
									((TextView)findViewById(R.id.upgrade_text)).setText("升级高级会员后你可以");
									((Button)findViewById(R.id.vip_level)).setText("中级会员");
                                    break;
                                case VIPModel.VIP_3_LEVEL://3为高级
									for (int i = 0; i < VIPModel.VIP_4_PrivilegeList.length(); i++) {
										LinearLayout cellLayout = (LinearLayout)mInflater.inflate(R.layout.cell_vip_privilege, null);
										((ImageView)cellLayout.findViewById(R.id.icon)).setImageResource(VIPModel.VIP_4_PrivilegeList.getJSONObject(i).getInt("icon"));
										((TextView)cellLayout.findViewById(R.id.content)).setText(VIPModel.VIP_4_PrivilegeList.getJSONObject(i).getString("description"));
										layoutPrivilege.addView(cellLayout);
									}
									findViewById(R.id.upgrade_vip).setTag("vip4");
									((Button)findViewById(R.id.upgrade_vip)).setText("马上升级殿堂会员");
									((TextView)findViewById(R.id.upgrade_text)).setText("升级殿堂会员后你可以");
									((Button)findViewById(R.id.vip_level)).setText("高级会员");
									break;
								// The top level has no next tier, so the privilege list and the
								// upgrade button are hidden instead of filled.
								case VIPModel.VIP_4_LEVEL:
									((Button)findViewById(R.id.vip_level)).setText("殿堂会员");
									findViewById(R.id.layout_privilege).setVisibility(View.GONE);
									findViewById(R.id.upgrade_vip).setVisibility(View.GONE);
									((TextView)findViewById(R.id.upgrade_text)).setText("恭喜！您已经是最高级VIP会员！");
									break;
                            }
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	public void loadData() {
		startLoading(new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> map = new HashMap<>();
				map.put("requestType", "baseUserInfo");
				JSONObject result = HTTPUtils.postSimple(VIPActivity.this, "https://www.app.example/SlowHot/UserController?", map);
                try {
                    // A null result means the request returned nothing, so no UI update is posted.
                    if(null != result) {
                        // A reply without an "info" object throws here, skipping INIT_OK and
                        // ending in the catch below.
                        data = result.getJSONObject("info");
						msgHandler.sendEmptyMessage(INIT_OK);
                    } else {
                        makeToast("数据异常");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Here the response exists but lacks "info", so its own "message" is shown if
                    // present, with the fallback text otherwise.
                    makeToast(result.optString("message", "数据异常"));
                }
                // Always runs after either branch, so the overlay is removed whether or not the
                // data loaded.
                loadingOK();
			}
		}), mLoadingLayout);
	}
}
