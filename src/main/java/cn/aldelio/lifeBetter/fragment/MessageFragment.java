/*
 * Shows the user's conversations as a paged list built from "messageUser" requests, and reloads
 * the first page every time the fragment resumes. Pull-to-refresh and scroll-to-bottom set page
 * and call loadData. loadData fetches on a background thread and then, on the main thread,
 * replaces data for page 0 or appends to it for later pages. MyAdapter draws rows straight from
 * data, and tapping a row opens MessageActivity for that row's receiver. The static helpers keep a
 * set of receiver IDs in one local parameter, stored as a single "·"-joined string.
 */
package cn.aldelio.lifeBetter.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.lifeBetter.activity.MessageActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.fragment.BaseFragment;
import com.torderia.utils.tools.DisplayTool;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.list.pulllist.PullRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MessageFragment extends BaseFragment {
	View mainView = null;
	HashMap<Integer, ImageView> imgMap = new HashMap<Integer, ImageView>();

	private static final int REFRESH_COMPLETE = 2;
	MyAdapter adapter;
	PullRefreshLayout layout;
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((BaseActivity)getActivity()).clearAssistantMessageCount();

		mainView = inflater.inflate(R.layout.fragment_message, container, false);
		// The overlay belongs to the host activity's layout; the empty listener below makes it
		// clickable, so it takes taps while it is shown.
		mLoadingLayout = (LinearLayout)getActivity().findViewById(R.id.fullscreen_loading_indicator);
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		final ListView listView = (ListView) mainView.findViewById(R.id.list);
		adapter = new MyAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);

		layout = (PullRefreshLayout) mainView.findViewById(R.id.swipeRefreshLayout);
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// After 3000 ms the array is replaced and page 0 is requested. Because the request
				// is for page 0, loadData also replaces data when the response arrives.
				layout.postDelayed(new Runnable() {
					@Override
					public void run() {
						data = new JSONArray();
						page = 0;
						loadData();
					}
				}, 3000);
			}
		});

		// Same rule as the user list: with count 10 and ten rows loaded, settling on row 9 with no
		// load running asks for page 1 and appends it.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (listView.getLastVisiblePosition() == listView.getCount() - 1
							&& !isLoading && page >= 0) {
						// 加载更多功能的代码
						((BaseActivity)getActivity()).makeToast("正在加载更多。。。");
						page++;
						loadData();
					}
					listView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		layout.setRefreshStyle(4);

		return mainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// 回到页面时从第一页重新加载
		page = 0;
		// onCreateView never calls loadData, so this is the only initial load; the list stays
		// empty until the fragment resumes, and each page-0 result replaces any pages appended
		// before it.
		loadData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@SuppressLint("NewApi")
	public void initInterface() {
		if (!this.isAdded())
			return;
	}

	protected static final int DATA_CHANGE = 0;
	private static final int DATA_CHANGED = 1;
	/**
	 * Rows shown by MyAdapter; loadData replaces it when a page-0 response arrives and appends to
	 * it otherwise.
	 */
	JSONArray data = new JSONArray();
	int page = 0;
	int count = 10;
	/**
	 * Set when a request starts and cleared on the worker thread; the scroll listener starts no
	 * other page while it is true.
	 */
	boolean isLoading = false;

	protected static final int DATA_END = 1;
	private static final int INIT_OK = 3;

	@SuppressLint({ "NewApi", "HandlerLeak" })
	private final Handler msgHandler = new Handler() {
		@Override
		@SuppressLint({ "HandlerLeak", "NewApi" })
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_CHANGED:
				adapter.notifyDataSetChanged();
				break;
			case REFRESH_COMPLETE:
				layout.setRefreshing(false);
				break;
			}
		}
	};
	LinearLayout mLoadingLayout;

	/**
	 * loadPage is fixed when loadData is called, so the request's pageNow and the choice between
	 * replace and append refer to the same page even if page changes before the worker runs.
	 */
	@SuppressLint("NewApi")
	public void loadData() {
		// 第一页替换列表，之后的页接在后面
		final int loadPage = page;
		isLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {

				HashMap<String, String> map = new HashMap<>();
				map.put("pageNow", "" + loadPage);
				map.put("pageSize", "" + count);
				map.put("requestType", "messageUser");

				// Runs on the worker thread; a null result counts as a failed request and shows a
				// toast if the fragment is still attached.
				JSONObject result = HTTPUtils.postSimple(getActivity(),
						"https://www.app-server.example/SlowHot/Message?",map);

				try {
					if (result != null) {
						// A response with no "messageList" throws JSONException, which is only
						// logged; the spinner is still stopped below.
						final JSONArray list = result.getJSONArray("messageList");
						msgHandler.post(new Runnable() {
							@Override
							public void run() {
								// A page-0 response always starts a new array. For example, with
								// 25 rows loaded from pages 0 to 2, a resume that gets a full
								// first page leaves just those 10 rows.
								if (loadPage == 0) {
									data = new JSONArray();
								}
								for (int i = 0; i < list.length(); i++) {
									data.put(list.opt(i));
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
					else {
						if(getActivity()!=null)
							((BaseActivity)getActivity()).makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after every request: INIT_OK is ignored, isLoading is cleared, and
				// REFRESH_COMPLETE stops the spinner after the append queued earlier on the same
				// handler has run.
				msgHandler.sendEmptyMessage(INIT_OK);
				isLoading = false;
				msgHandler.sendEmptyMessage(REFRESH_COMPLETE);
			}
		}).start();
	}

	@Override
	public String initContent() {
		return "首页";
	}

	@Override
	public void showAD() {
	}

	/**
	 * Backed directly by data; getItem returns null and getItemId returns 0, so rows are read from
	 * data by position.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				// Inflated with no parent, so the layout_* attributes on the root of
				// cell_user_message are not applied.
				convertView = mInflater.inflate(R.layout.cell_user_message,
						null);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.whatsup = (TextView) convertView
						.findViewById(R.id.whatsup);
				holder.loginTime = (TextView) convertView
						.findViewById(R.id.login_time);

				holder.img = (ImageView) convertView.findViewById(R.id.headimg);

				holder.unreadMark = (ImageView)convertView.findViewById(R.id.unread);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// nickname, content, messageTime and headimgurl are read without has checks, so a
				// missing key throws, and the fields after it in this row stay unbound.
				holder.nickname.setText(data.getJSONObject(position).getString(
						"nickname"));
				holder.whatsup.setText(data.getJSONObject(position).getString("content"));
				holder.loginTime.setText(data.getJSONObject(position).getString(
						"messageTime"));

				// A status of "0" shows the unread mark; any other status, or none, hides it,
				// which also resets recycled rows.
				if(data.getJSONObject(position).has("status")
						&& "0".equals(data.getJSONObject(position).getString("status")))
				{
					holder.unreadMark.setVisibility(View.VISIBLE);
				}
				else {
					holder.unreadMark.setVisibility(View.GONE);
				}

				DisplayTool.loadRoundImage(getActivity(), data.getJSONObject(position).getString("headimgurl"), holder.img);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Views of one message row, kept in the row's tag; unreadMark is the only one whose visibility
	 * changes.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView nickname;
		public TextView whatsup;
		public TextView loginTime;

		public ImageView unreadMark;
	}

	/**
	 * Passes the row's receiveUID as "rUID" together with its nickname. If either key is missing,
	 * the error is logged and MessageActivity still starts with the extras set before the failure.
	 */
	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(getActivity(),
					MessageActivity.class);
			try {
				intent.putExtra("rUID", data.getJSONObject(position).getString("receiveUID"));
				intent.putExtra("nickname", data.getJSONObject(position).getString("nickname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}
	};

	/**
	 * Splits the stored parameter on "·" and keeps the stored order, so "a·b" gives [a, b]; a
	 * missing or empty parameter gives an empty list. split takes a regex, but "·" has no special
	 * meaning there, so it matches literally.
	 */
	public static ArrayList<String> getReceiveID() {
		String tmp=MyUtils.getLocalParam("receiveUID");
		if(tmp!=null && tmp.length()>0) {
			String[] ids=tmp.split("·");

			ArrayList<String> tmpList=new ArrayList<>();
			for(int i=0;i<ids.length;i++) {
				tmpList.add(ids[i]);
			}
			return tmpList;
		}
		else {
			return new ArrayList<>();
		}
	}

	/**
	 * Rebuilds the stored list through a HashSet, so duplicates collapse and the order of IDs may
	 * change; for example, stored "a·b" plus "a" still stores two IDs. If nothing is stored yet,
	 * uid is saved on its own.
	 */
	public static void addReceiveUID(String uid) {
		String tmp=MyUtils.getLocalParam("receiveUID");
		if(tmp!=null && tmp.length()>0) {
			String[] ids=tmp.split("·");

			HashSet<String> tmpSet=new HashSet<String>();
			for(int i=0;i<ids.length;i++) {
				tmpSet.add(ids[i]);
			}
			tmpSet.add(uid);
			String results="";
			Iterator<String> iterator=tmpSet.iterator();
			while(iterator.hasNext()) {
				// Each ID gets a trailing "·" and the last one is trimmed below, so the set {a, b}
				// is written as "a·b" or "b·a", depending on iteration order.
				results+=iterator.next()+"·";
			}
			if(results.length()>0)
				results=results.substring(0, results.length()-1);
			MyUtils.setLocalParam("receiveUID", results);
		}
		else {
			MyUtils.setLocalParam("receiveUID", uid);
		}
	}

	/**
	 * Removes uid if it is present and writes the rest back joined by "·". Removing the last ID
	 * writes an empty string, and if nothing is stored, nothing is written.
	 */
	public static void removeReceiveUID(String uid) {
		String tmp=MyUtils.getLocalParam("receiveUID");
		if(tmp!=null && tmp.length()>0) {
			String[] ids=tmp.split("·");

			HashSet<String> tmpSet=new HashSet<String>();
			for(int i=0;i<ids.length;i++) {
				tmpSet.add(ids[i]);
			}
			if(tmpSet.contains(uid))
				tmpSet.remove(uid);
			String results="";
			Iterator<String> iterator=tmpSet.iterator();
			while(iterator.hasNext()) {
				results+=iterator.next()+"·";
			}
			if(results.length()>0)
				results=results.substring(0, results.length()-1);
			MyUtils.setLocalParam("receiveUID", results);
		}
	}
}
