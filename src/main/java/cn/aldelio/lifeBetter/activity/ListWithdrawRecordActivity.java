/*
 * Shows a paged list of withdrawal records fetched from the server, with a footer button that
 * fetches the next page. loadData posts requestType, pageNow and pageSize on a worker thread and
 * hands the page it gets to msgHandler. msgHandler appends that page to the shared data array on
 * the main thread, advances page and refreshes MyAdapter. MyAdapter reads the same array and
 * leaves each row's text to bindRow, so subclasses can swap the endpoint, list key, title and row
 * content and keep the paging flow. An empty page puts the footer into a finished state.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现记录页面
 */
public class ListWithdrawRecordActivity extends BaseActivity {
	MyAdapter adapter;
	JSONArray data = new JSONArray();
	/**
	 * Zero-based index of the next page to request; it advances only after a non-empty page is
	 * appended, so a failed or empty response leaves it unchanged and the next tap asks for the
	 * same page.
	 */
	int page = 0;
	/**
	 * Sent as pageSize; with 10, the third request sends pageNow=2 once 20 rows are shown.
	 */
	int count = 10;
	Button btnMoreData;// 加载更多按钮
	protected static final int DATA_CHANGE = 0;
	protected static final int DATA_END = 1;// 加载完全部数据
	LinearLayout mLoadingLayout;
	// 充值记录、奖励记录沿用本页面，只换接口、列表字段、标题和每行内容
	protected String url = "https://www.server.example/SlowHot/DrawMoney?";
	protected String requestType = "withdrawRecord";
	protected String listKey = "drawMoneyList";
	protected String title = "提现记录";

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_base);
		// The empty click listener makes the loading overlay consume taps, so they do not reach
		// the list underneath while it is shown.
		mLoadingLayout = (LinearLayout) this.findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ListView listView = (ListView) this.findViewById(R.id.list);
		adapter = new MyAdapter(this);

		// Inflated without a parent and added as a footer before setAdapter, the order older
		// ListView versions require for footer views.
		btnMoreData = (Button) getLayoutInflater().inflate(R.layout.button_footer, null);
		btnMoreData.setText("加载更多");
		btnMoreData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadData();
			}
		});
		listView.addFooterView(btnMoreData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);

		Button btnBack = (Button) this.findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListWithdrawRecordActivity.this.finish();
			}
		});

		TextView tv = (TextView) this.findViewById(android.support.v4.R.id.title);
		tv.setText(title);

		// Requests the first page, pageNow=0, as soon as the screen is built.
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

	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		}
	};

	public void loadData() {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("requestType", requestType);
				params.put("pageNow", page + "");
				params.put("pageSize", count + "");
				// On the worker thread, a null result is reported as a network error. A response
				// without listKey shows the server's message or a parse error. A JSONException is
				// only logged, and in every case loadingOK still runs afterwards.
				JSONObject json = HTTPUtils.postSimple(ListWithdrawRecordActivity.this, url,
						params);
				if (json != null) {
					try {
						if (json.has(listKey)) {
							JSONArray list = json.getJSONArray(listKey);
							if (list.length() > 0) {
								// The page goes to the main thread instead of being appended here,
								// so data and the adapter are only changed from msgHandler.
								msgHandler.obtainMessage(DATA_CHANGE, list).sendToTarget();
							} else {
								msgHandler.sendEmptyMessage(DATA_END);
							}
						} else {
							if (json.has("message")) {
								makeToast(json.getString("message"));
							} else {
								makeToast("解析异常");
							}
						}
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

	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_CHANGE:
				// 新一页在主线程加入列表
				JSONArray list = (JSONArray) msg.obj;
				// Each element is copied so that data grows across pages; with 10 rows shown and a
				// 10-row page, data becomes 20 rows and page goes from 1 to 2.
				for (int i = 0; i < list.length(); i++) {
					data.put(list.opt(i));
				}
				page++;
				adapter.notifyDataSetChanged();
				break;
			case DATA_END:
				btnMoreData.setText("已加载完全部数据");
				// Disabling the footer stops further requests from it.
				btnMoreData.setClickable(false);
				break;
			}
		}
	};

	public final class ViewHolder {
		public ImageView img;
		public TextView title;// 提现状态
		public TextView info1;// 提现金额
		public TextView info2;// 提现码
		public TextView info3;// 提现方式
		public TextView info4;// 提现时间
	}

	/**
	 * Fills one row from data at position; a missing key throws JSONException, which getView
	 * catches, leaving that row partly filled.
	 */
	protected void bindRow(ViewHolder holder, int position) throws JSONException {
		holder.title.setText("提现状态：" + data.getJSONObject(position).getString("stateInfo"));
		// The integer count is divided by 1000 as a float, so 2500 is shown as 2.5元.
		holder.info1.setText("提现金额：" + data.getJSONObject(position).getInt("count") / 1000f + "元");
		holder.info2.setText("提现码：" + data.getJSONObject(position).getString("code"));
		holder.info3.setText("提现方式：" + data.getJSONObject(position).getString("type") + "（"
				+ data.getJSONObject(position).getString("name") + "，" + data.getJSONObject(position).getString("account") + ""
				+ "）");
		holder.info4.setText(data.getJSONObject(position).getString("createTime"));
	}

	@SuppressLint("InflateParams")
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private JSONArray pData;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Re-points pData at data whenever the lengths differ, so the count follows the pages
			// that msgHandler appends.
			if (pData == null || pData.length() != data.length()) {
				pData = data;
				this.notifyDataSetChanged();
			}
			if (pData != null) {
				return pData.length();
			} else {
				return 0;
			}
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.cell_draw_money, null);
				holder.title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
				holder.info1 = (TextView) convertView.findViewById(R.id.money);
				holder.info2 = (TextView) convertView.findViewById(R.id.code);
				holder.info3 = (TextView) convertView.findViewById(R.id.account);
				holder.info4 = (TextView) convertView.findViewById(android.support.v4.R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				bindRow(holder, position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
