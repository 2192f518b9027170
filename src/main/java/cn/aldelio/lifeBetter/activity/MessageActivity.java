/*
 * Shows a one-to-one chat with the user whose id arrives as the "rUID" intent extra, and lets the
 * current user send text or buy gifts for that user. onCreate wires the views and starts three
 * background requests: the current user's profile, the other user's profile and a page of
 * messages. Their results land in userInfo, receiveUserInfo and data. The JSONArray data is the
 * only source MyAdapter reads, so every path that adds a message (a sent reply through
 * CLEAR_INPUT, a pushed one through MessageReceiver) appends to it and posts DATA_CHANGED to
 * msgHandler to redraw the list. Buying a gift runs in order: loadGiftListData fills giftData,
 * SHOW_GIFT builds the popup, and each gift button calls loadBuyGiftData with its tag as the gift
 * key.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.thrid.jpush.JpushReceiver;
import com.torderia.utils.tools.DisplayTool;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.list.pulllist.PullRefreshLayout;
import com.torderia.utils.widget.popwindow.CommonPopupWindow;
import com.vdurmont.emoji.EmojiParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MessageActivity extends BaseActivity {

    /**
     * Created in onCreate and refreshed from msgHandler and from the runnable that loadData posts,
     * so the list is always redrawn on the main thread.
     */
    MyAdapter adapter;

    HashMap<Integer, ImageView> imgMap = new HashMap<Integer, ImageView>();

    LinearLayout mLoadingLayout;

    PullRefreshLayout layout;

    /**
     * Rows shown in the list, one JSON object per message with sUID, rUID, headimg, content,
     * status and cteateTime. loadData replaces the whole array; sending and push receipt append
     * one row each.
     */
    JSONArray data = new JSONArray();

    /**
     * What codes handled by msgHandler. They must not collide with DATA_CHANGE (0) and
     * DATA_CHANGED (1), which are declared near the end of the class.
     */
    private final static int CLEAR_INPUT = 3;

    private final static int SHOW_GIFT = 4;

    private final static int INIT_OK = 2;

    /**
     * Filled by loadUserInfo on a worker thread. While it is still null, CLEAR_INPUT clears the
     * input but adds no echo row, because the row needs this profile's headimgurl.
     */
    JSONObject userInfo = null;

    /**
     * Filled by loadReceiveUserInfo. While it is null, MessageReceiver ignores incoming pushes,
     * since each pushed row takes its avatar from this profile.
     */
    JSONObject receiveUserInfo = null;

    /**
     * loadData sends page and count as pageNow and pageSize, so with these values one request asks
     * for 10 messages of page 0.
     */
    int page = 0;

    int count = 10;

    boolean isLoading = false;

    /**
     * Built on the first SHOW_GIFT and reused for every later one, so the gift list and prices are
     * set up only once per activity.
     */
    CommonPopupWindow giftPopWindow = null;

    /**
     * Whole gift-list response as stored by loadGiftListData; the popup reads the entries under
     * the keys "1" to "5".
     */
    JSONObject giftData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These two fields are set before super.onCreate, so they already hold their values while
        // the base class's onCreate runs.
        child = this;
        supportAssistant = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        clearAssistantMessageCount();

        // 初始化加载层，拦截点击
        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
        mLoadingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // 注册消息接收广播
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onDestroy; the two calls must stay paired on the
        // same mReceiver instance.
        filter.addAction(JpushReceiver.ACTION_NOTIFICATION_RECEIVED);
        registerReceiver(mReceiver, filter);

        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new MyAdapter(MessageActivity.this);
        listView.setAdapter(adapter);

        // 标题栏点击事件
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setAdapter(adapter);


        // The title is changed only when a nickname extra is present; otherwise the layout's own
        // title text stays.
        if (getIntent().getStringExtra("nickname") != null) {
            ((TextView) findViewById(android.support.v4.R.id.title)).setText(getIntent().getStringExtra("nickname"));
        }

        // 如果充值状态开启则显示礼物按钮
        if ("1".equals(MyUtils.getLocalParam("payStatus"))) {
            // The gift button is shown only when the locally stored payStatus is "1". Its click
            // listener below is attached either way.
            findViewById(R.id.gift).setVisibility(View.VISIBLE);
        }

        // 礼物列表点击按钮
        findViewById(R.id.gift).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 去后台加载礼物列表数据
                loadGiftListData();
            }
        });


        // 发送按钮点击事件
        findViewById(R.id.sent).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input is checked in this order: length, then emptiness, then the gift prefix.
                // The length counts the text after EmojiParser turns each emoji into its alias
                // text, so one emoji counts as several characters. A text of 900 or more such
                // characters is rejected, and one of 899 passes.
                EditText et = (EditText) findViewById(R.id.content);

                if (EmojiParser.parseToAliases(et.getEditableText().toString().trim()).length() > 899) {
                    // 消息过长，提示分条发送
                    makeToast("发送的消息太长了，请分两条发送！");
                } else {
                    if (et.getEditableText().toString().trim().length() <= 0) {
                        makeToast("发送内容不得为空");
                    } else {
                        // 礼物消息格式不允许手动输入
                        if (et.getEditableText().toString().trim().startsWith("@gift")) {
                            makeToast("不支持的消息类型，请重新输入");
                        } else {
                            // The trimmed text is what is sent, and the same text later comes back
                            // in CLEAR_INPUT as the echo row.
                            submitMessage(et.getEditableText().toString().trim());
                        }
                    }
                }
            }
        });

        // 加载当前用户的用户信息
        loadUserInfo();

        // 加载接收信息的用户信息
        loadReceiveUserInfo();

        // 加载数据
        loadData();
    }

    /**
     * Only defers to the base class; nothing in the chat is reloaded on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the receiver stops adding rows once the
        // activity is gone.
        unregisterReceiver(mReceiver);
    }

    /**
     * 创建handler 和列表绑定
     */
    @SuppressLint("HandlerLeak")
    private final Handler msgHandler = new Handler() {

        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // The Handler is created during field initialisation with the no-argument constructor,
            // so it is bound to the main looper and every case below runs on the UI thread. That
            // is why worker threads send their results here.
            switch (msg.what) {
                // loadData and submitMessage send this when they finish; nothing is done here, and
                // the list is redrawn only by DATA_CHANGED.
                case DATA_CHANGE:
                    break;
                case DATA_CHANGED:
                    adapter.notifyDataSetChanged();
                    break;
                // msg.obj is the text that submitMessage just sent. The echo row uses the current
                // user as sUID, so getView draws it on the right. It also uses "刚刚" as its time
                // text, since no server time is at hand.
                case CLEAR_INPUT:
                    if (userInfo != null) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("sUID", MyUtils.getUserID());
                            json.put("rUID", getIntent().getStringExtra("rUID"));
                            json.put("headimg", userInfo.getString("headimgurl"));
                            json.put("content", msg.obj);
                            json.put("status", "1");
                            json.put("cteateTime", "刚刚");

                            data.put(json);
                            // Redrawing is queued as a separate message instead of being called
                            // inline, so it runs after this case has finished.
                            msgHandler.sendEmptyMessage(DATA_CHANGED);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // 清除输入框
                    ((EditText) findViewById(R.id.content)).setText("");
                    break;
                // giftData is checked only while the popup has not been built yet. Once it exists,
                // each later SHOW_GIFT shows the same window again without reading giftData.
                case SHOW_GIFT:
                    // 礼物窗口
                    if (giftPopWindow == null) {
                        // An empty response object, with no keys at all, counts as no gift list,
                        // so the popup is not built and a toast is shown instead.
                        if (giftData == null || !giftData.keys().hasNext()) {
                            makeToast("未加载到礼物列表！");
                            return;
                        }

                        if (giftPopWindow != null && giftPopWindow.isShowing()) {
                            return;
                        }

                        giftPopWindow = new CommonPopupWindow.Builder(MessageActivity.this)
                                .setView(R.layout.popup_gift_list)
                                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                .setAnimationStyle(R.style.popup_window_anim)
                                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                                    @Override
                                    public void getChildView(View view, int layoutResId) {
                                        // One listener serves all five buttons. The tag set next
                                        // to each button is the gift key that loadBuyGiftData
                                        // sends and checks.
                                        final View.OnClickListener buyGiftListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // 购买礼物
                                                loadBuyGiftData(v);
                                            }
                                        };

                                        view.findViewById(R.id.rose).setOnClickListener(buyGiftListener);
                                        view.findViewById(R.id.rose).setTag("rose");

                                        view.findViewById(R.id.diamond).setOnClickListener(buyGiftListener);
                                        view.findViewById(R.id.diamond).setTag("diamond");

                                        view.findViewById(R.id.car).setOnClickListener(buyGiftListener);
                                        view.findViewById(R.id.car).setTag("car");

                                        view.findViewById(R.id.house).setOnClickListener(buyGiftListener);
                                        view.findViewById(R.id.house).setTag("house");

                                        view.findViewById(R.id.world).setOnClickListener(buyGiftListener);
                                        view.findViewById(R.id.world).setTag("world");

                                        // Keys "1" to "5" belong to rose, diamond, car, house and
                                        // world in that order, and a missing key hides its button.
                                        // The first three show price divided by 1000 with "￥": a
                                        // price of 5000 shows "￥5.0". The last two show
                                        // hotspotPrice as a whole number after "热点". If one entry
                                        // lacks its field, the JSONException stops the later
                                        // prices from being set, but their buttons stay visible.
                                        try {
                                            if (!giftData.has("1")) {
                                                view.findViewById(R.id.rose).setVisibility(View.GONE);
                                            } else {
                                                ((TextView) view.findViewById(R.id.price_rose)).setText("￥" + (giftData.getJSONObject("1").getInt("price") / 1000.0f));
                                            }

                                            if (!giftData.has("2")) {
                                                view.findViewById(R.id.diamond).setVisibility(View.GONE);
                                            } else {
                                                ((TextView) view.findViewById(R.id.price_diamond)).setText("￥" + (giftData.getJSONObject("2").getInt("price") / 1000.0f));
                                            }

                                            if (!giftData.has("3")) {
                                                view.findViewById(R.id.car).setVisibility(View.GONE);
                                            } else {
                                                ((TextView) view.findViewById(R.id.price_car)).setText("￥" + (giftData.getJSONObject("3").getInt("price") / 1000.0f));
                                            }

                                            if (!giftData.has("4")) {
                                                view.findViewById(R.id.house).setVisibility(View.GONE);
                                            } else {
                                                ((TextView) view.findViewById(R.id.price_house)).setText("热点" + giftData.getJSONObject("4").getInt("hotspotPrice"));
                                            }

                                            if (!giftData.has("5")) {
                                                view.findViewById(R.id.world).setVisibility(View.GONE);
                                            } else {
                                                ((TextView) view.findViewById(R.id.price_world)).setText("热点" + giftData.getJSONObject("5").getInt("hotspotPrice"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // 点击关闭窗口
                                        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The dismissal is posted rather than done inside
                                                // the click, and the field is checked again when the
                                                // runnable runs.
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (giftPopWindow != null) {
                                                            giftPopWindow.dismiss();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .setOutsideTouchable(true)
                                .create();
                    }

                    // 底部居中显示
                    giftPopWindow.showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }
        }
    };

    public void showAD() {
    }

    /**
     * The request runs on a new thread. Only the swap of data and the redraw are posted to
     * msgHandler, so the adapter never sees the array change off the main thread. A null response
     * gives a toast. A response without messageList throws, so the stack trace is printed and the
     * current list stays as it was.
     */
    public void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("requestType", "messageList");
                params.put("receiveUID", getIntent().getStringExtra("rUID"));
                params.put("pageNow", page + "");
                params.put("pageSize",  count + "");

                JSONObject jsonDATA = HTTPUtils.postSimple(MessageActivity.this, "https://api.chat-service.example/SlowHot/Message?", params);
                try {
                    if (jsonDATA != null) {
                        final JSONArray list = jsonDATA.getJSONArray("messageList");
                        msgHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The array is replaced, not merged, so any echo or pushed rows
                                // appended before this runs are no longer shown afterwards.
                                data = list;
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        makeToast("数据异常");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent whether the request succeeded, returned null or failed to parse.
                msgHandler.sendEmptyMessage(DATA_CHANGE);

                isLoading = false;
            }
        }).start();
    }

    /**
     * Only requestType is sent. The info object of the reply becomes userInfo, and CLEAR_INPUT
     * later reads its headimgurl.
     */
    public void loadUserInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("requestType", "userInfo");


                JSONObject jsonDATA = HTTPUtils.postSimple(MessageActivity.this, "https://api.chat-service.example/SlowHot/UserController?", params);
                try {
                    if (jsonDATA != null) {
                        userInfo = jsonDATA.getJSONObject("info");
                    } else {
                        makeToast("数据异常");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Asks for the profile of the chat partner by passing rUID as viewUID. MessageReceiver uses
     * the result's headimgurl for incoming rows.
     */
    public void loadReceiveUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("requestType", "viewUserInfo");
                params.put("viewUID", getIntent().getStringExtra("rUID"));

                JSONObject jsonDATA = HTTPUtils.postSimple(MessageActivity.this, "https://api.chat-service.example/SlowHot/UserController?", params);
                try {
                    if (jsonDATA != null) {
                        receiveUserInfo = jsonDATA.getJSONObject("info");
                    } else {
                        makeToast("数据异常");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 加载礼物列表
     */
    public void loadGiftListData() {
        // The worker thread and the loading overlay are both handed to startLoading. loadingOK is
        // called at the end of the run on every path, including the null-response path.
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("requestType", "getGiftList");

                JSONObject jsonDATA = HTTPUtils.postSimple(MessageActivity.this, "https://api.chat-service.example/SlowHot/Message?", params);
                if (jsonDATA != null) {
                    Message msg = msgHandler.obtainMessage();

                    // giftData is assigned before SHOW_GIFT is sent, so the handler finds the new
                    // data when it runs. The whole response is kept, not a sub-object.
                    giftData = jsonDATA;

                    msg.what = SHOW_GIFT;
                    msgHandler.sendMessage(msg);

                } else {
                    makeToast("数据异常");
                }

                // 加载结束，关闭layout
                loadingOK();

            }
        }), mLoadingLayout);
    }

    /**
     * The view's tag ("rose", "diamond", "car", "house" or "world") chooses the payment path and
     * is sent as giftKey. house and world are paid in hotspot and go through a confirmation dialog
     * first. The others are ordered straight away through choosePayWay. The same view is read
     * again inside the inner threads, so its tag must not change between the click and the
     * request.
     */
    public void loadBuyGiftData(View view) {
        // 热点兑换的
        if ("house".equals(view.getTag()) || "world".equals(view.getTag())) {
            makeAlert("提示", "当前礼物需要用热点进行支付", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startLoading(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("payType", "hotspot");
                            params.put("requestType", "createGiftOrder");
                            params.put("giftKey", (String) view.getTag());
                            params.put("receiveUID", getIntent().getStringExtra("rUID"));
                            params.put("quantity", "1");

                            JSONObject jsonDATA = HTTPUtils.postSimple(MessageActivity.this, "https://api.chat-service.example/SlowHot/Order?", params);
                            try {
                                // A reply counts as usable only when it has both status and
                                // message. Otherwise the generic "数据异常" toast is shown.
                                if (jsonDATA != null && jsonDATA.has("status") && jsonDATA.has("message")) {
                                    // Status "-2" offers a dialog that opens WalletActivity.
                                    // Status "1" shows the message in a dialog whose two buttons
                                    // both just close it. Any other status shows the message only
                                    // as a toast.
                                    if ("-2".equals(jsonDATA.getString("status"))) {
                                        makeAlert("提示", jsonDATA.getString("message"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(MessageActivity.this, WalletActivity.class);
                                                startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, "去充值", "取消");
                                    } else if ("1".equals(jsonDATA.getString("status"))) {
                                        makeAlert("提示", jsonDATA.getString("message"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else {
                                        makeToast(jsonDATA.getString("message"));
                                    }
                                } else {
                                    makeToast("数据异常");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // 加载结束关闭layout
                            loadingOK();
                        }
                    }), mLoadingLayout);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, "确定赠送", "取消");
        } else {
            // 人民币支付的
            startLoading(new Thread(new Runnable() {
                @Override
                public void run() {

                    // The order is built and handed to choosePayWay on a second, inner thread. The
                    // outer thread calls loadingOK right after starting it, so the overlay is
                    // released without waiting for choosePayWay to return.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("payType", "alipay");
                            params.put("requestType", "createGiftOrder");
                            params.put("giftKey", (String) view.getTag());
                            params.put("receiveUID", getIntent().getStringExtra("rUID"));
                            params.put("quantity", "1");

                            // 选择充值方式
                            choosePayWay("https://api.chat-service.example/SlowHot/Order?", params, null);
                        }
                    }).start();

                    // 加载结束，关闭layout
                    loadingOK();
                }
            }), mLoadingLayout);
        }
    }

    /**
     * Sends the text on a worker thread. Status "-2" shows a dialog that can open VIPActivity.
     * Status "-1" only toasts the message, so the input keeps its text. Any other status toasts
     * the message and sends CLEAR_INPUT, which both adds the echo row and empties the input. A
     * reply without status gives the generic toast.
     */
    public void submitMessage(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("requestType", "sentMessage");
                params.put("receiveUID", getIntent().getStringExtra("rUID"));
                params.put("content", content);

                JSONObject jsonDATA = HTTPUtils.postSimple(MessageActivity.this, "https://api.chat-service.example/SlowHot/Message?", params);
                try {
                    if (jsonDATA != null && jsonDATA.has("status")) {
                        if ("-2".equals(jsonDATA.getString("status"))) {
                            makeAlert("升级高级VIP后才能给对方发送消息", "，您今日的发送受限，升级更高的VIP可以解除限制，更可获得更多VIP权益！", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(MessageActivity.this, VIPActivity.class);
                                    startActivity(intent);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, "去升级VIP", "放弃发送消息");
                        } else if ("-1".equals(jsonDATA.getString("status"))) {
                            makeToast(jsonDATA.getString("message"));
                        } else {
                            makeToast(jsonDATA.getString("message"));
                            // The sent text travels as msg.obj, which is why CLEAR_INPUT can build
                            // the echo row without reading the input box again.
                            msgHandler.obtainMessage(CLEAR_INPUT, content).sendToTarget();
                        }
                    } else {
                        makeToast("数据异常");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                msgHandler.sendEmptyMessage(DATA_CHANGE);

                isLoading = false;
            }
        }).start();
    }

    /**
     * Rows come straight from the activity's data array by index. getItem and getItemId return
     * fixed values, so a caller that relies on them gets no row data.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return data.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every row inflates the same layout, which holds both a left and a right bubble, and
         * shows one of them. The holder keeps only the outer layout. Its other fields are looked
         * up again on each call, because a recycled view may switch sides. Any JSON error is
         * printed and the view is returned partly filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            try {
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = mInflater.inflate(R.layout.cell_message_right, null);

                    // 气泡布局
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_main);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }


                // 判断左右气泡  left right
                if (MyUtils.getUserID().equals(data.getJSONObject(position).getString("sUID"))) {
                    holder.layout.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
                    holder.layout.findViewById(R.id.layout_left).setVisibility(View.GONE);

                    holder.gift= (ImageView) holder.layout.findViewById(R.id.layout_right).findViewById(R.id.gift_right);
                    holder.content = (TextView) holder.layout.findViewById(R.id.layout_right).findViewById(R.id.whatsup_right);
                    holder.messageTime = (TextView) holder.layout.findViewById(R.id.layout_right).findViewById(R.id.login_time_right);
                    holder.img = (ImageView) holder.layout.findViewById(R.id.layout_right).findViewById(R.id.headimg_right);
                } else {
                    holder.layout.findViewById(R.id.layout_left).setVisibility(View.VISIBLE);
                    holder.layout.findViewById(R.id.layout_right).setVisibility(View.GONE);

                    holder.gift= (ImageView) holder.layout.findViewById(R.id.layout_left).findViewById(R.id.gift_left);
                    holder.content = (TextView) holder.layout.findViewById(R.id.layout_left).findViewById(R.id.whatsup_left);
                    holder.messageTime = (TextView) holder.layout.findViewById(R.id.layout_left).findViewById(R.id.login_time_left);
                    holder.img = (ImageView) holder.layout.findViewById(R.id.layout_left).findViewById(R.id.headimg_left);
                }

                // 礼物消息格式：@gift~礼物~数量#
                String content = data.getJSONObject(position).getString("content");
                // Example: "@gift~rose~3#" loses its first 6 characters and the final "#", which
                // leaves "rose~3". Splitting that gives ["rose", "3"], so the row shows the rose
                // image and the text " x 3".
                if (content.startsWith("@gift~") && content.endsWith("#")) {
                    String giftInfo[] = content.substring(6, content.length() - 1).split("~");

                    switch (giftInfo[0]) {
                        case "rose":
                            holder.gift.setVisibility(View.VISIBLE);
                            holder.gift.setImageResource(R.drawable.red_rose_one);
                            holder.content.setText(" x " + giftInfo[1]);
                            break;
                        case "diamond":
                            holder.gift.setVisibility(View.VISIBLE);
                            holder.gift.setImageResource(R.drawable.ic_diamond);
                            holder.content.setText(" x " + giftInfo[1]);
                            break;
                        case "car":
                            holder.gift.setVisibility(View.VISIBLE);
                            holder.gift.setImageResource(R.drawable.ic_car);
                            holder.content.setText(" x " + giftInfo[1]);
                            break;
                        case "house":
                            holder.gift.setVisibility(View.VISIBLE);
                            holder.gift.setImageResource(R.drawable.ic_house);
                            holder.content.setText(" x " + giftInfo[1]);
                            break;
                        case "world":
                            holder.gift.setVisibility(View.VISIBLE);
                            holder.gift.setImageResource(R.drawable.ic_world);
                            holder.content.setText(" x " + giftInfo[1]);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Plain text rows hide the gift image, which a recycled gift row may have left
                    // visible.
                    holder.content.setText(data.getJSONObject(position).getString("content"));

                    holder.gift.setVisibility(View.GONE);
                }

                // Rows are read with the key "cteateTime", spelled the way the server rows and the
                // locally built echo and push rows both store it.
                holder.messageTime.setText(data.getJSONObject(position).getString("cteateTime"));

                // 加载用户头像
                DisplayTool.loadRoundImage(MessageActivity.this, data.getJSONObject(position).getString("headimg"), holder.img);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * layout is set once, when the view is inflated. img, gift, content and messageTime are
     * reassigned in every getView call, depending on which bubble is shown.
     */
    public final class ViewHolder {
        public LinearLayout layout;
        public ImageView img;
        public ImageView gift;
        public TextView content;
        public TextView messageTime;
    }

    /**
     * DATA_CHANGE marks a finished loader and does nothing in msgHandler; DATA_CHANGED is what
     * triggers notifyDataSetChanged.
     */
    protected static final int DATA_CHANGE = 0;

    private static final int DATA_CHANGED = 1;

    protected static final int DATA_END = 1;

    /**
     * 接收推送广播
     */
    MessageReceiver mReceiver = new MessageReceiver();


    /**
     * Gets the push-notification broadcasts registered in onCreate and appends each one as a row
     * from the chat partner: sUID is rUID, so getView draws it on the left. The text comes from
     * the "message" extra. A receiver registered this way runs onReceive on the main thread, so
     * data is changed on the same thread the adapter reads it from.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (receiveUserInfo != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("sUID", getIntent().getStringExtra("rUID"));
                    json.put("rUID", MyUtils.getUserID());
                    json.put("headimg", receiveUserInfo.getString("headimgurl"));
                    json.put("content", intent.getStringExtra("message"));
                    json.put("status", "1");
                    json.put("cteateTime", "刚刚");

                    data.put(json);
                    // A redraw is queued through msgHandler, so the new row shows up once the
                    // current main-thread work has finished.
                    msgHandler.sendEmptyMessage(DATA_CHANGED);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
