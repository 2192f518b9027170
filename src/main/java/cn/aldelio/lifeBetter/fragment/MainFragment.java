/*
 * Shows a paged list of users fetched from the server, switchable between two request types,
 * "latestUser" and "nearByUser". The tab clicks, pull-to-refresh and scroll-to-bottom listeners
 * all work through the shared fields data, page, dataType and isLoading: they set these fields and
 * call loadData. loadData fetches one page on a background thread and appends it to data on the
 * main thread through msgHandler. MyAdapter reads data directly for its row count and its row
 * contents, so data is only replaced or grown on the main thread, followed by
 * notifyDataSetChanged. Tapping a row opens HomepageActivity for the user at that position.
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

import cn.aldelio.lifeBetter.activity.HomepageActivity;
import cn.aldelio.lifeBetter.model.VIPModel;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.fragment.BaseFragment;
import com.torderia.utils.tools.DisplayTool;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.widget.list.pulllist.PullRefreshLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainFragment extends BaseFragment {
	/**
	 * Root view inflated in onCreateView; the tab click handlers find their underline views
	 * through it.
	 */
	View mainView=null;
	HashMap<Integer, ImageView> imgMap = new HashMap<Integer, ImageView>();

	/**
	 * Message code that makes msgHandler stop the pull-to-refresh spinner; loadData sends it after
	 * every request, whether the request worked or not.
	 */
	private static final int REFRESH_COMPLETE = 2;
	MyAdapter adapter;
	PullRefreshLayout layout;
	/**
	 * Full-screen loading overlay that belongs to the host activity's layout, not to this
	 * fragment's layout.
	 */
	LinearLayout mLoadingLayout;
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		mainView=inflater.inflate(R.layout.fragment_main, container,false);
		// Looked up through getActivity(), so the activity's layout must already contain
		// fullscreen_loading_indicator here; otherwise findViewById returns null and the
		// setOnClickListener call below throws.
		mLoadingLayout = (LinearLayout)getActivity().findViewById(R.id.fullscreen_loading_indicator);
		// An empty click listener makes the overlay clickable, so while it is shown it takes taps
		// instead of passing them to the list underneath.
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		final ListView listView = (ListView) mainView.findViewById(R.id.list);
		adapter=new MyAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		layout = (PullRefreshLayout) mainView.findViewById(R.id.swipeRefreshLayout);
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The reload starts 3000 ms after the pull gesture, and the spinner keeps showing
				// until loadData's REFRESH_COMPLETE message is handled.
				layout.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Replacing data with a new array, instead of clearing the old one, is
						// what lets a load still in flight see that its results are stale and drop
						// them.
						data = new JSONArray();
						page = 0;
						loadData();
					}
				}, 3000);
			}
		});

		mainView.findViewById(R.id.layout_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Switching tabs restarts from page 0 with a new array; loadData picks the request
				// type from dataType.
				dataType = DATA_TYPE_USER_NEW;

				mainView.findViewById(R.id.user_nearby_underline).setVisibility(View.INVISIBLE);
				mainView.findViewById(R.id.user_new_underline).setVisibility(View.VISIBLE);

				data = new JSONArray();
				page = 0;
				loadData();
			}
		});
		mainView.findViewById(R.id.layout_nearby).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dataType = DATA_TYPE_USER_NEARBY;

				mainView.findViewById(R.id.user_nearby_underline).setVisibility(View.VISIBLE);
				mainView.findViewById(R.id.user_new_underline).setVisibility(View.INVISIBLE);

				data = new JSONArray();
				page = 0;
				loadData();
			}
		});

		// Infinite scrolling: with count 10 the first page fills rows 0 to 9. When the list
		// settles with row 9 as the last visible row and no load is running, page becomes 1 and
		// loadData asks for pageNow "1".
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (listView.getLastVisiblePosition() == listView.getCount() - 1
							&& !isLoading && page >= 0) {
						// 加载更多功能的代码
						page++;
						((BaseActivity)getActivity()).makeToast("正在加载更多。。。");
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
		// The first page for the default dataType, newest users, is requested as soon as the view
		// is built.
		loadData();

		return mainView;
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onPause()
	{
		super.onPause();
	}

	public void onResume()
	{
		super.onResume();
	}

	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@SuppressLint("NewApi")
	public void initInterface()
	{
		if(!this.isAdded()) return; 
	}
	
	/**
	 * Handler code that triggers notifyDataSetChanged; loadData does not send it and instead
	 * notifies the adapter inside its posted runnable.
	 */
	private static final int DATA_CHANGED=1;
	/**
	 * Rows shown by MyAdapter, in the order the server sent them; replaced with a new array on a
	 * tab switch or a refresh rather than cleared.
	 */
	JSONArray data=new JSONArray();
	/**
	 * Zero-based page index sent as pageNow; raised by one before each load-more request and reset
	 * to 0 whenever data is replaced.
	 */
	int page=0;
	/**
	 * Page size sent as pageSize with every request.
	 */
	int count=10;
	int dataType=DATA_TYPE_USER_NEW;
	private static final int DATA_TYPE_USER_NEW=0;
	private static final int DATA_TYPE_USER_NEARBY=1;
	/**
	 * Set on the calling thread when a request starts and cleared on the worker thread once the
	 * response is handled; the scroll listener starts no other page while it is true.
	 */
	boolean isLoading=false;
	private static final int INIT_OK=3;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * fragment, so the messages and runnables it gets run there; INIT_OK also arrives but has no
	 * case and is ignored.
	 */
	@SuppressLint({ "NewApi", "HandlerLeak" })
	private final Handler msgHandler=new Handler()
	{
		@Override
		@SuppressLint({ "HandlerLeak", "NewApi" })  
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case DATA_CHANGED:
				adapter.notifyDataSetChanged();
				break;
			case REFRESH_COMPLETE:
				layout.setRefreshing(false);
				break;
			}
		}
	};

	/**
	 * The worker reads page, count and dataType when it runs, not when loadData is called.
	 */
	@SuppressLint("NewApi")
	public void loadData()
	{
		// 切换或刷新会换一个新列表；旧的加载结果不再加进去
		final JSONArray target=data;
		isLoading=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, String>map=new HashMap<>();
					map.put("pageNow", ""+page);
					map.put("pageSize", ""+count);
					if(dataType==DATA_TYPE_USER_NEW) {
						map.put("requestType", "latestUser");
					}
					else {
						map.put("requestType", "nearByUser");
					}
					// A null result from HTTPUtils.postSimple is treated as a failed request.
					JSONObject result=HTTPUtils.postSimple(getActivity(), "https://www.app-server.example/SlowHot/UserController?",map);
					if(result!=null)
					{
						// getJSONArray throws JSONException when the response has no "userList";
						// the catch below only logs it, and the spinner is still stopped
						// afterwards.
						final JSONArray userList= result.getJSONArray("userList");
						// The append runs on the main thread through msgHandler because the
						// adapter reads data there during layout.
						msgHandler.post(new Runnable() {
							@Override
							public void run() {
								// 在主线程加入列表
								for(int i=0;i<userList.length() && target==data;i++) {
									data.put(userList.opt(i));
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
					else {
						// getActivity() returns null once the fragment is detached, so the toast
						// appears only while it is still attached.
						if(getActivity()!=null)
							((BaseActivity)getActivity()).makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// These three steps run after success, failure and JSON errors alike. The append
				// runnable was queued earlier on the same handler, so it runs before
				// REFRESH_COMPLETE is handled.
				msgHandler.sendEmptyMessage(INIT_OK);
				isLoading=false;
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
	 * Holds a row's child views in the row's tag, so getView calls findViewById only when it
	 * inflates a new row.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView nickname;
		public TextView age;
		public ImageView gender;
		public ImageView onlineStatus;
		public TextView location;
		public TextView whatsup;
		public TextView picCount;
		public TextView loginTime;

		public LinearLayout layoutVIP;
		public TextView level;


	}

	/**
	 * The clicked position indexes data directly. If that entry has no "uid", the exception is
	 * logged and HomepageActivity still starts, without the userID extra.
	 */
	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(getActivity(),
					HomepageActivity.class);
			try {
				intent.putExtra("userID", data.getJSONObject(position).getString("uid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}
	};

	/**
	 * Backed directly by the fragment's data array; getItem returns null and getItemId returns 0,
	 * so callers read rows from data by position.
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
				// Inflated with no parent, so the layout_* attributes on cell_user's root view are
				// not applied.
				convertView = mInflater.inflate(R.layout.cell_user, null);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.age =(TextView) convertView
						.findViewById(R.id.age);
				holder.gender = (ImageView) convertView
						.findViewById(R.id.gender);
				holder.location=(TextView) convertView
						.findViewById(R.id.location);
				holder.whatsup=(TextView) convertView
						.findViewById(R.id.whatsup);
				holder.picCount=(TextView) convertView
						.findViewById(R.id.pic_count);
				holder.loginTime=(TextView)convertView
						.findViewById(R.id.login_time);
				holder.level = (TextView)convertView.findViewById(R.id.level);

				holder.img = (ImageView) convertView.findViewById(R.id.headimg);

				holder.layoutVIP = (LinearLayout)convertView.findViewById(R.id.layout_vip);

				holder.onlineStatus=(ImageView)convertView.findViewById(R.id.online_status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// A field is bound only when its key is present. The whatsup text, online
				// indicator and VIP block are also reset in their else branches; otherwise a
				// recycled row would keep the previous user's values.
				if(data.getJSONObject(position).has("nickname")) {
					holder.nickname.setText(data.getJSONObject(position).getString("nickname"));
				}
				if(data.getJSONObject(position).has("age")) {
					holder.age.setText(data.getJSONObject(position).getString("age"));
				}
				if(data.getJSONObject(position).has("whatsup")) {
					holder.whatsup.setText(data.getJSONObject(position).getString("whatsup"));
				} else {
					holder.whatsup.setText("");
				}
				if(data.getJSONObject(position).has("gender")) {
					// A gender of 1 selects the man icon; any other value, such as 0 or 2, selects
					// the woman icon.
					if(data.getJSONObject(position).getInt("gender")==1) {
						holder.gender.setImageResource(R.drawable.ic_man);
					}
					else {
						holder.gender.setImageResource(R.drawable.ic_woman);
					}
				}
				// Compared as a string, so the indicator shows for "1", and also for the number 1,
				// which getString turns into "1".
				if(data.getJSONObject(position).has("onlineStatus")
						&& "1".equals(data.getJSONObject(position).getString("onlineStatus")))
				{
					holder.onlineStatus.setVisibility(View.VISIBLE);
				}
				else {
					holder.onlineStatus.setVisibility(View.GONE);
				}
				// A level of 0 or below, or no level at all, hides the VIP block. A positive level
				// shows its name from VIPModel.VIP_NAME and chooses the badge background from the
				// VIP level constants.
				if(data.getJSONObject(position).has("level")) {
					if(data.getJSONObject(position).getInt("level")>0) {
						holder.level.setText(
								VIPModel.VIP_NAME.get(data.getJSONObject(position).getInt("level")));
						holder.layoutVIP.setVisibility(View.VISIBLE);

						switch (data.getJSONObject(position).getInt("level")) {
							case VIPModel.VIP_1_LEVEL:
								holder.level.setBackgroundResource(R.drawable.background_circle_v1);
								break;
							case VIPModel.VIP_2_LEVEL:
								holder.level.setBackgroundResource(R.drawable.background_circle_v2);
								break;
							case VIPModel.VIP_3_LEVEL:
								holder.level.setBackgroundResource(R.drawable.background_circle_v3);
								break;
							case VIPModel.VIP_4_LEVEL:
								holder.level.setBackgroundResource(R.drawable.background_circle_v4);
								break;
						}
					}
					else {
						holder.layoutVIP.setVisibility(View.GONE);
					}
				} else {
					holder.layoutVIP.setVisibility(View.GONE);
				}

				// The location falls back from most to least specific. City "A" with area "B"
				// gives "A·B", area alone gives "B", and after that it tries city, then province,
				// then country. With none of these the label is cleared.
				String city="";
				if(data.getJSONObject(position).has("area")) {
					if(data.getJSONObject(position).has("city")) {
						city=data.getJSONObject(position).getString("city")+"·"+data.getJSONObject(position).getString("area");
					}
					else {
						city=data.getJSONObject(position).getString("area");
					}
				}
				else if(data.getJSONObject(position).has("city")) {
					city=data.getJSONObject(position).getString("city");
				}
				else if(data.getJSONObject(position).has("province")) {
					city=data.getJSONObject(position).getString("province");
				}
				else if(data.getJSONObject(position).has("country")) {
					city=data.getJSONObject(position).getString("country");
				}
				holder.location.setText(city);

				if(data.getJSONObject(position).has("loginTime")) {
					holder.loginTime.setText(data.getJSONObject(position).getString("loginTime"));
				}
				if(data.getJSONObject(position).has("picCount")) {
					holder.picCount.setText(data.getJSONObject(position).getString("picCount"));
				}
				// With no headimgurl the loader still gets this row's image view, with an empty
				// URL.
				if(data.getJSONObject(position).has("headimgurl")) {
					DisplayTool.loadRoundImage(getActivity(),data.getJSONObject(position).getString("headimgurl"),holder.img);
				}
				else {
					DisplayTool.loadRoundImage(getActivity(),"",holder.img);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
			return convertView;
		}
	}
}
