/*
 * Shows the user's wallet: a hotspot balance, a bonus amount and a VIP bonus rate, with entry
 * points to charge hotspots, withdraw the bonus, learn about VIP and open the record lists.
 * loadData and loadwithdrawMoneyData do their HTTP posts on worker threads passed to startLoading
 * together with the loading overlay. Results reach the screen through msgHandler, which applies
 * them on the thread that created it. The charge popup is built once in onCreate and opened
 * through the same handler, and each of its buttons starts its own thread that hands a hotspot
 * order to choosePayWay.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.widget.popwindow.CommonPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends BaseActivity {
    /**
     * Full-screen loading overlay, handed to startLoading by both loaders; it is found in onCreate
     * before any load begins.
     */
    private LinearLayout mLoadingLayout;

    /**
     * Message codes for msgHandler's `what`; INIT_OK and LOAD_BASE_INFO_OK carry load results,
     * SHOW_CHARGE_HOTSPOT opens the popup.
     */
    public static final int INIT_OK = 1;
    public static final int SHOW_CHARGE_HOTSPOT = 2;
    public static final int LOAD_BASE_INFO_OK = 3;

    /**
     * The "info" object from the accountInfo reply. loadData's worker replaces it before it sends
     * INIT_OK, and the handler reads it on the main thread; until then it is empty.
     */
    JSONObject data = new JSONObject();

    /**
     * Null until onCreate builds it, so SHOW_CHARGE_HOTSPOT must not be sent before onCreate has
     * run.
     */
    CommonPopupWindow chargeHotspotHolderPopWindow = null;

    @SuppressLint("HandlerLeak")
    private final Handler msgHandler = new Handler() {

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_OK:
                    // moneyRmb arrives as a string, is parsed as a float and divided by 1000
                    // before "元" is appended; for example "12500" becomes 12.5 and shows as
                    // "12.5元".
                    try {
                        ((TextView) findViewById(R.id.hotspot)).setText(data.getString("hotSpot"));
                        ((TextView) findViewById(R.id.bonus)).setText(Float.parseFloat(data.getString("moneyRmb")) / 1000 + "元");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case LOAD_BASE_INFO_OK:
                    // obj is the "info" object from the baseUserInfo reply, set in loadData.
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // vipExtraRate is shown as given with a sign and percent, for example "15"
                    // shows as "+ 15%".
                    try {
                        ((TextView) findViewById(R.id.bonus_plus)).setText("+ " + jsonObject.getString("vipExtraRate") + "%");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_CHARGE_HOTSPOT:
                    // Anchored to main_layout and shown at its bottom centre with no offset.
                    chargeHotspotHolderPopWindow.showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class field already refers to this activity
        // while the base onCreate runs.
        child = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
        // The empty listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the views underneath during a load.
        mLoadingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getChildView wires the popup's three charge buttons and its close button once the popup
        // layout is inflated.
        chargeHotspotHolderPopWindow = new CommonPopupWindow.Builder(this)
                .setView(R.layout.popup_charge_hotspot)
                .setWidthAndHeight(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        // One listener serves all three charge buttons; the package it orders
                        // comes only from the clicked view's tag.
                        OnClickListener onClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String hotspotNum = (String) view.getTag();
                                // Runs on a new thread; inside run, `data` is this local map, not
                                // the activity's JSONObject field.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, String> data = new HashMap<>();
                                        data.put("payType", "alipay");
                                        data.put("requestType", "createHotSpotOrder");
                                        data.put("hotspotNum", hotspotNum);
                                        // Passes the order URL, the request parameters and null on
                                        // to choosePayWay.
                                        choosePayWay("https://api.example/SlowHot/Order?", data, null);
                                    }
                                };

                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }
                        };

                        // Setting the tag after the listener is fine because the tag is read only
                        // when a click arrives.
                        view.findViewById(R.id.charge_100).setOnClickListener(onClickListener);
                        view.findViewById(R.id.charge_100).setTag("hotspot10000");
                        view.findViewById(R.id.charge_1000).setOnClickListener(onClickListener);
                        view.findViewById(R.id.charge_1000).setTag("hotspot100000");
                        view.findViewById(R.id.charge_10000).setOnClickListener(onClickListener);
                        view.findViewById(R.id.charge_10000).setTag("hotspot1000000");

                        view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chargeHotspotHolderPopWindow.dismiss();
                            }
                        });
                    }
                })
                .setOutsideTouchable(true)
                .create();

        findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, AlipayInfoActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.hotspot_charge).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the popup through msgHandler rather than calling showAtLocation here
                // directly.
                msgHandler.sendEmptyMessage(SHOW_CHARGE_HOTSPOT);
            }
        });
        findViewById(R.id.withdraw_bonus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadwithdrawMoneyData();
            }
        });
        findViewById(R.id.add_plus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener goes with the "去升级VIP" button and opens VIPActivity; the
                // second goes with "放弃更高奖励" and only closes the dialog.
                makeAlert("如何提高奖励加成？", "升级更高的VIP可以获得更高的奖励加成，更可获得更多照片的展示机会！", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(WalletActivity.this, VIPActivity.class);
                        startActivity(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, "去升级VIP", "放弃更高奖励");
            }
        });
        findViewById(R.id.bonus_record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, ListRewardRecordActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.withdraw_record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, ListWithdrawRecordActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.charge_record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, ListPayRecordActivity.class);
                startActivity(intent);
            }
        });
        // Loading starts as soon as the view and listeners are set up, on every creation of the
        // activity.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, so the analytics session matches the time
        // the activity is in the foreground.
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

    /**
     * Two requests run one after the other on the same worker thread: accountInfo fills the
     * balances and baseUserInfo fills the VIP rate. A failure of the first does not stop the
     * second, and loadingOK runs once after both.
     */
    public void loadData() {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> data = new HashMap<>();
                data.put("requestType", "accountInfo");
                // A null reply is treated as a network error and reported with a toast.
                JSONObject jsonObject = HTTPUtils.postSimple(WalletActivity.this, "https://api.example/SlowHot/UserController?", data);

                if (jsonObject != null) {
                    try {
                        // The field is replaced before INIT_OK is sent, so the handler always
                        // reads the newly loaded object.
                        WalletActivity.this.data = jsonObject.getJSONObject("info");
                        msgHandler.sendEmptyMessage(INIT_OK);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without "info" shows the server's "message", or "数据异常" when that
                        // key is absent.
                        makeToast(jsonObject.optString("message", "数据异常"));
                    }
                } else {
                    makeToast("网络异常！");
                }
                HashMap<String, String> baseInfoData = new HashMap<>();
                baseInfoData.put("requestType", "baseUserInfo");
                JSONObject baseInfoObject = HTTPUtils.postSimple(WalletActivity.this, "https://api.example/SlowHot/UserController?", baseInfoData);

                // A reply that has no "info" key is reported the same way as no reply at all.
                if (baseInfoObject != null && baseInfoObject.has("info")) {
                    try {
                        Message msg = msgHandler.obtainMessage();
                        msg.obj = baseInfoObject.getJSONObject("info");
                        msg.what = LOAD_BASE_INFO_OK;
                        msgHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    makeToast("网络异常！");
                }
                // Runs after both requests whatever their outcome, so the loading state always
                // ends.
                loadingOK();
            }
        }), mLoadingLayout);
    }

    /**
     * Sends one withdrawal request and shows the server's "message" as a toast; the page's
     * balances are not reloaded afterwards.
     */
    public void loadwithdrawMoneyData() {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> data = new HashMap<>();
                data.put("requestType", "drawMoneyAlipay");
                JSONObject jsonObject = HTTPUtils.postSimple(WalletActivity.this, "https://api.example/SlowHot/DrawMoney?", data);
                if (jsonObject != null) {
                    try {
                        // A reply without "message" throws here, and then only a stack trace is
                        // printed.
                        makeToast(jsonObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    makeToast("网络异常！");
                }
                loadingOK();
            }
        }), mLoadingLayout);
    }
}
