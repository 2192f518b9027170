/*
 * Shows the signed-in user's profile screen. onCreateView inflates the layout, wires the
 * navigation buttons, and hides the paid sections unless the locally stored payStatus is "1". It
 * then calls loadData, which sends a userInfo request on a worker thread, stores the response's
 * info object in the shared data field and sends INIT_OK to msgHandler. The handler fills the
 * nickname, location, membership name, daily bonus, remaining days and avatar from that field on
 * the thread that created it. The worker therefore writes data and the screen reads it only after
 * the message arrives.
 */
package cn.aldelio.lifeBetter.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.lifeBetter.activity.HelpActivity;
import cn.aldelio.lifeBetter.activity.HomepageEditActivity;
import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.VIPActivity;
import cn.aldelio.lifeBetter.activity.WalletActivity;
import cn.aldelio.lifeBetter.model.VIPModel;
import cn.aldelio.slowHot.R;

import com.bumptech.glide.Glide;
import com.torderia.utils.fragment.BaseFragment;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.banner.CircleImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends BaseFragment {

    /**
     * Root view inflated in onCreateView; the handler finds every field view through it, so it
     * must be set before INIT_OK is handled.
     */
    View mainView = null;
    private static final int INIT_OK = 1;

    /**
     * Starts as an empty object so the handler's has() checks simply fail before any response;
     * loadData replaces it with the response's info object.
     */
    JSONObject data = new JSONObject();

    LinearLayout mLoadingLayout;

    /**
     * Built in a field initializer with the no-argument constructor, so it binds to the Looper of
     * the thread that constructs the fragment, and handleMessage runs there rather than on the
     * worker thread started by loadData.
     */
    private final Handler msgHandler = new Handler() {

        @Override
        @SuppressLint({ "HandlerLeak", "NewApi" })
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_OK:
                    try {
                        if(data != null && data.has("nickname")) {
                            TextView nickname = (TextView) mainView.findViewById(R.id.nickname);
                            nickname.setText(data.getString("nickname"));
                        }
                        if(data != null && data.has("country")) {
                            TextView location = (TextView) mainView.findViewById(R.id.location);
                            // Optional parts are appended with a "·" separator only when present,
                            // e.g. country A and province B with no city or area give "A·B".
                            location.setText(data.getString("country")
                                    + ( data.has("province") ? ("·" + data.getString("province")) : "")
                                    + ( data.has("city") ? ("·" + data.getString("city")) : "")
                                    + ( data.has("area") ? ("·" + data.getString("area")) : ""));
                        }else {
                            // Without a country the fixed placeholder text is shown, even if
                            // province or city are present.
                            TextView location = (TextView) mainView.findViewById(R.id.location);
                            location.setText("未填写");
                        }

                        if(data != null && data.has("level")) {
                            Button vip_level = (Button) mainView.findViewById(R.id.vip_level);
                            // level is an int key into VIPModel.VIP_NAME, whose keys are 0 to 4.
                            vip_level.setText(VIPModel.VIP_NAME.get(data.getInt("level")));
                        }

                        // The upgrade listener is attached here, so the button only opens
                        // VIPActivity after a successful load; each INIT_OK attaches it again.
                        mainView.findViewById(R.id.upgrade_vip).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), VIPActivity.class);
                                startActivity(intent);
                            }
                        });

                        if(data != null && data.has("dailyBonus")) {
                                TextView daily_bonus = (TextView) mainView.findViewById(R.id.daily_bonus);
                            // The bonus is divided by 1000 as a float, e.g. 2500 shows "+2.5元" and
                            // 3000 shows "+3.0元".
                            daily_bonus.setText("+" + (data.getInt("dailyBonus") / 1000f) + "元");
                        }

                        if(data != null && data.has("expireTime")) {
                                TextView vip_lefttime = (TextView) mainView.findViewById(R.id.vip_lefttime);
                            // expireTime arrives as a string and is parsed to choose the text:
                            // "-1" shows the expired label, "30" shows "30天", and "0" still shows
                            // "0天".
                            vip_lefttime.setText(Integer.parseInt(data.getString("expireTime")) < 0 ? "已到期" : (data.getString("expireTime") + "天"));
                        }

                        // An empty headimgurl is skipped so the layout's own image stays; a failed
                        // download falls back to ic_default_head.
                        if(data.has("headimgurl") && data.getString("headimgurl").length() > 0) {
                            Glide.with(getActivity())
                                    .load(data.getString("headimgurl"))
                                    .error(R.drawable.ic_default_head)
                                    .into((CircleImageView)mainView.findViewById(R.id.headimg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void showAD() {
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_personal, container, false);

        // The full-screen loading indicator belongs to the host activity, not this fragment; its
        // empty click listener makes it consume taps so they do not reach views beneath it.
        mLoadingLayout = (LinearLayout) getActivity().findViewById(R.id.fullscreen_loading_indicator);
        mLoadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mainView.findViewById(R.id.edit_homepage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HomepageEditActivity.class);
                startActivity(intent);
            }
        });

        mainView.findViewById(R.id.wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WalletActivity.class);
                startActivity(intent);
            }
        });

        mainView.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        mainView.findViewById(R.id.log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: MyUtils.exit runs first, then LoginActivity is started and the
                // host activity finished, so Back does not return to this screen.
                MyUtils.exit(getActivity());

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);

                getActivity().finish();
            }
        });

        // Comparing with "1".equals avoids a NullPointerException when the parameter is absent;
        // the same check gates the VIP block, wallet and support entries separately.
        if ("1".equals(MyUtils.getLocalParam("payStatus"))) {
            mainView.findViewById(R.id.layout_vip).setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.layout_vip).setVisibility(View.GONE);
        }

        if ("1".equals(MyUtils.getLocalParam("payStatus"))) {
            mainView.findViewById(R.id.wallet).setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.wallet).setVisibility(View.GONE);
        }

        if ("1".equals(MyUtils.getLocalParam("payStatus"))) {
            mainView.findViewById(R.id.support).setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.support).setVisibility(View.GONE);
        }

        loadData();

        return mainView;
    }

    public void loadData() {

        // The request runs off the calling thread; results reach the UI only through msgHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> postParameters = new HashMap<>();
                postParameters.put("requestType", "userInfo");

                // A null result skips the update, so the screen keeps the layout's default texts.
                JSONObject result = HTTPUtils.postSimple(getActivity(), "https://www.app-server.example/SlowHot/UserController?", postParameters);
                if(result != null) {
                    try {
                        // A response without an info object throws JSONException here and no
                        // message is sent.
                        data = result.getJSONObject("info");
                        msgHandler.sendEmptyMessage(INIT_OK);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 初始化界面
     */
    @Override
    public void initInterface() {

    }


    @Override
    public String initContent() {
        // Label this fragment supplies through initContent.
        return "个人中心";
    }
}
