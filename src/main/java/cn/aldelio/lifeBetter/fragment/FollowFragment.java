/*
 * Shows a grid of users for one of three lists, chosen by tab: followed users, followers or
 * viewers. Each tab click and each pull-to-refresh clears data, resets page and calls loadData,
 * and scrolling to the bottom moves to the next page. loadData posts the request on a worker
 * thread and adds the returned page to data on the main thread through msgHandler. MyAdapter reads
 * rows straight from data, and the item click opens that row's homepage.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.lifeBetter.activity.HomepageActivity;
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

/**
 * 关注的界面
 */
@SuppressLint("NewApi")
public class FollowFragment extends BaseFragment {

    /**
     * The inflated fragment layout, kept so the tab listeners can switch the underline views.
     */
    View mainView = null;
    MyAdapter adapter;
    /**
     * Not read or written anywhere in this class.
     */
    HashMap<Integer, ImageView> imgMap = new HashMap<>();
    /**
     * The rows shown so far, across all loaded pages. A tab switch or refresh swaps in a new array
     * instead of clearing this one, which is how loadData can tell its results are stale.
     */
    JSONArray data = new JSONArray();
    // 查看的页数
    int page = 0;
    // 一次显示的数量
    int count = 10;
    // 是否正在加载
    boolean isLoading = false;
    /**
     * Looked up in the host activity, not in this fragment's layout.
     */
    LinearLayout mLoadingLayout;
    /**
     * Tells loadData which requestType to send; set only by the tab listeners.
     */
    int dataType = DATA_TYPE_CONCERNS;

    private static final int DATA_TYPE_CONCERNS = 0;
    private static final int DATA_TYPE_FOLLOWER = 1;
    private static final int DATA_TYPE_VIEWER = 2;

    PullRefreshLayout layout;

    /**
     * Only DATA_CHANGED and REFRESH_COMPLETE have a case in msgHandler; other codes fall through
     * and do nothing.
     */
    private static final int DATA_CHANGED = 1;
    private static final int REFRESH_COMPLETE = 2;
    private static final int INIT_OK = 3;

    @SuppressLint({"HandlerLeak", "NewApi"})
    private final Handler msgHandler = new Handler() {
        @Override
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

    /**
     * The grid position indexes data directly; the row's "uid" goes to HomepageActivity as
     * "userID". If the row has no uid, the exception is printed and the activity opens without
     * that extra.
     */
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            Intent intent = new Intent(getActivity(), HomepageActivity.class);
            try {
                intent.putExtra("userID", data.getJSONObject(position).getString("uid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    };

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_follow, container, false);
        mLoadingLayout = (LinearLayout) getActivity().findViewById(R.id.fullscreen_loading_indicator);
        // The empty listener makes the shared overlay clickable so taps on it do not fall through.
        mLoadingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final GridView listView = (GridView) mainView.findViewById(R.id.list);
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

        layout = (PullRefreshLayout) mainView.findViewById(R.id.swipeRefreshLayout);
        // After a pull, the reload starts three seconds later, when the delayed runnable swaps
        // data and reloads page 0.
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

        // Each tab shows only its own underline, then restarts the list at page 0 with a new
        // array. line_private is hidden by every tab and has no listener of its own here.
        mainView.findViewById(R.id.layout_concerns).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.findViewById(R.id.line_concerns).setVisibility(View.VISIBLE);
                mainView.findViewById(R.id.line_followers).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_private).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_viewers).setVisibility(View.INVISIBLE);

                dataType = DATA_TYPE_CONCERNS;
                data = new JSONArray();
                page = 0;
                loadData();
            }
        });

        mainView.findViewById(R.id.layout_followers).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.findViewById(R.id.line_concerns).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_followers).setVisibility(View.VISIBLE);
                mainView.findViewById(R.id.line_private).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_viewers).setVisibility(View.INVISIBLE);

                dataType = DATA_TYPE_FOLLOWER;
                data = new JSONArray();
                page = 0;
                loadData();
            }
        });

        mainView.findViewById(R.id.layout_viewers).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.findViewById(R.id.line_concerns).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_followers).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_private).setVisibility(View.INVISIBLE);
                mainView.findViewById(R.id.line_viewers).setVisibility(View.VISIBLE);

                dataType = DATA_TYPE_VIEWER;
                data = new JSONArray();
                page = 0;
                loadData();
            }
        });

        // Pages load only once scrolling has stopped with the last item in view.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                        // isLoading stops a second request while one is running; for example, with
                        // page 0 loaded, reaching the end sends page 1 with a pageSize of 10.
                        if (!isLoading && page >= 0) {
                            ((BaseActivity) getActivity()).makeToast("正在加载更多。。。");
                            page++;
                            loadData();
                        }
                    }
                    listView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // Set after the listeners and before the first load.
        layout.setRefreshStyle(4);

        // The first load uses the default concerns list at page 0.
        loadData();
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
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void showAD() {
    }

    @SuppressLint("NewApi")
    @Override
    public void initInterface() {
        if (!isAdded())
            return;
    }

    @Override
    public String initContent() {
        return "首页";
    }

    // 获取用户列表数据
    @SuppressLint("NewApi")
    public void loadData() {
        // 切换或刷新会换一个新列表；旧的加载结果不再加进去
        final JSONArray target = data;
        // For example, if page 2 is still loading when the user switches tabs, data becomes a new
        // array, target still holds the old one, and the page-2 rows are dropped.
        isLoading = true;
        Thread loadDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> param = new HashMap<>();
                // page and count are read when the worker runs, so they carry whatever values the
                // fields hold at that moment.
                param.put("pageNow", "" + page);
                param.put("pageSize", "" + count);
                // With no known dataType no requestType is sent, although the request still goes
                // out.
                if (dataType == DATA_TYPE_CONCERNS)
                    param.put("requestType", "getConcernsList");
                else if (dataType == DATA_TYPE_FOLLOWER)
                    param.put("requestType", "getFollowerList");
                else if (dataType == DATA_TYPE_VIEWER)
                    param.put("requestType", "getViewerList");
                JSONObject result = HTTPUtils.postSimple(getActivity(),
                        "https://api.example/SlowHot/UserController?",
                        param);
                try {
                    if (result != null) {
                        final JSONArray list;
                        // A reply without "userList" shows the server's "message" and goes on with
                        // an empty page, so the adapter is still refreshed.
                        if (result.has("userList")) {
                            list = result.getJSONArray("userList");
                        } else {
                            if (getActivity() != null)
                                ((BaseActivity) getActivity()).makeToast(result.getString("message"));
                            list = new JSONArray();
                        }
                        // 在主线程把这一页加入列表并刷新
                        msgHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The target == data test is checked on every pass, so rows stop
                                // being added as soon as a newer list has replaced the one this
                                // load began with.
                                for (int i = 0; i < list.length() && target == data; i++) {
                                    data.put(list.opt(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // getActivity() is checked because the fragment may be detached by the
                        // time the reply arrives.
                        if (getActivity() != null)
                            (((BaseActivity) getActivity())).makeToast("数据异常");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // isLoading is cleared right here on the worker thread, before the main thread has
                // added the new rows.
                msgHandler.sendEmptyMessage(INIT_OK);
                isLoading = false;
                msgHandler.sendEmptyMessage(REFRESH_COMPLETE);
            }
        });
        loadDataThread.start();
    }

    /**
     * Reads rows straight from the enclosing fragment's data by position, so notifyDataSetChanged
     * must follow every change to data.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // When data is a new empty array after a tab switch, the count is 0 and the grid shows
            // nothing until rows arrive.
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressLint("CutPasteId")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are reused; their child views are looked up once and kept in a ViewHolder on
            // the cell's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cell_concerns, null);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.whatsup = (TextView) convertView.findViewById(R.id.whatsup);
                holder.loginTime = (TextView) convertView.findViewById(R.id.login_time);
                holder.img = (ImageView) convertView.findViewById(R.id.headimg);
                holder.vipIcon = (ImageView) convertView.findViewById(R.id.vip_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                if (data.getJSONObject(position).has("nickname")) {
                    holder.nickname.setText(data.getJSONObject(position).getString("nickname"));
                }
                // whatsup is cleared when missing, so a reused cell does not keep the previous
                // row's text.
                if (data.getJSONObject(position).has("whatsup")) {
                    holder.whatsup.setText(data.getJSONObject(position).getString("whatsup"));
                } else {
                    holder.whatsup.setText("");
                }
                if (data.getJSONObject(position).has("time")) {
                    holder.loginTime.setText(data.getJSONObject(position).getString("time"));
                }
                // The VIP icon shows only for a level greater than 0 and is hidden in every other
                // case, including a missing level.
                if (data.getJSONObject(position).has("level") && data.getJSONObject(position).getInt("level") > 0) {
                    holder.vipIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.vipIcon.setVisibility(View.GONE);
                }

                // A missing "headimgurl" throws here and is caught, so the image view is left as
                // it was.
                DisplayTool.loadRoundImage(getActivity(), data.getJSONObject(position).getString("headimgurl"), holder.img);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Holds one cell's child views so getView skips findViewById on reused cells.
     */
    public final class ViewHolder {
        public TextView nickname;
        public TextView whatsup;
        public TextView loginTime;
        public ImageView img;
        public ImageView vipIcon;
    }

}
