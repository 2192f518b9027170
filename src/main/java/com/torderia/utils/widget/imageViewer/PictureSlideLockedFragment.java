/*
 * Shows one gallery picture full screen with pinch zoom, and shows an unlock overlay when the
 * picture is locked. newInstance copies the gallery ID, viewer ID, URL and type into the fragment
 * arguments, and every later step reads them from there. onCreateView starts a background request
 * that caches the picture's like count in a shared static map. It then either loads the open
 * picture and records a view, or shows the overlay and asks the server whether this viewer already
 * has access. Worker threads report back through msgHandler, which loads the unlocked URL and
 * hides the overlay, or shows an alert.
 */
package com.torderia.utils.widget.imageViewer;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.aldelio.lifeBetter.activity.VIPActivity;
import cn.aldelio.slowHot.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen fragment that shows a single gallery picture, which may need
 * to be unlocked before it is displayed.
 */
public class PictureSlideLockedFragment extends Fragment {
    private ImageView imageView;
    private String url;
    /**
     * A new attacher is made each time imageView is looked up again, and update() runs after each
     * Glide load so the zoom matches the new drawable.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * Keys are gallery IDs as strings and values are like counts as strings. It is concurrent
     * because worker threads from every instance write to it.
     */
    public static final ConcurrentHashMap<String, String> LIKE_COUNT_MAP = new ConcurrentHashMap<>();
    /**
     * These are the Message.what codes for msgHandler. UNLOCK_COMPLETE carries a reply with a url,
     * and INSUFFICIENT_VIEW_TIMES carries a reply whose message goes into an alert.
     */
    public static final int UNLOCK_COMPLETE = 0;
    public static final int INSUFFICIENT_VIEW_TIMES = 1;

    /**
     * Expects galleryID, url and type in jsonObject. If one is missing, the exception is printed
     * and only the arguments put before it are kept. For example, if url is missing, imgType is
     * never stored, getInt then returns 0, and the picture takes the open path.
     */
    public static PictureSlideLockedFragment newInstance(String viewUID, JSONObject jsonObject) {
        PictureSlideLockedFragment fragment = new PictureSlideLockedFragment();
        Bundle args = new Bundle();
        try {
            args.putInt("galleryID", jsonObject.getInt("galleryID"));
            args.putString("viewUID", viewUID);
            args.putString("url", jsonObject.getString("url"));
            args.putInt("imgType", jsonObject.getInt("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments() != null ? getArguments().getString("url") : "http://www.zhagame.com/wp-content/uploads/2016/01/JarvanIV_6.jpg";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.pictrue_slide_fragment, container, false);
        // 工作线程用创建时的activity：页面被移走后getActivity()为null
        final BaseActivity activity = (BaseActivity) getActivity();
        imageView = (ImageView) rootView.findViewById(R.id.iv_main_pic);
        // The attacher wraps the ImageView before any drawable arrives, and onResourceReady
        // refreshes it later.
        mAttacher = new PhotoViewAttacher(imageView);

        // Fetches the like count whatever the lock state is. A null reply, or one without
        // likeCount, leaves the map unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> argsMap = new HashMap<>();
                argsMap.put("requestType", "imageInfo");
                argsMap.put("galleryID", getArguments().getInt("galleryID") + "");
                JSONObject jsonObject = HTTPUtils.postSimple(getActivity(), "https://www.server.example/SlowHot/UserController?",
                        argsMap);
                if (jsonObject != null && jsonObject.has("likeCount")) {
                    try {
                        // Both sides are turned into strings by concatenation: galleryID 42 with
                        // likeCount 7 stores "42" -> "7".
                        LIKE_COUNT_MAP.put(getArguments().getInt("galleryID") + "", jsonObject.getInt("likeCount") + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // An imgType of 0 means an open picture, and any other value takes the locked path.
        if (getArguments().getInt("imgType") == 0) {
            Glide.with(getActivity())
                    .load(url)
                    .crossFade()
                    .into(new GlideDrawableImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                            super.onResourceReady(drawable, anim);

                            // Recomputes the attacher's matrix for the drawable that just loaded,
                            // so zooming works on the real image bounds.
                            mAttacher.update();
                        }
                    });
            // Records this view on the server, and the reply is ignored.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> argsMap = new HashMap<>();
                    argsMap.put("requestType", "viewImg");
                    argsMap.put("viewUID", getArguments().getString("viewUID"));
                    argsMap.put("galleryID", getArguments().getInt("galleryID") + "");
                    HTTPUtils.postSimple(getActivity(), "https://www.server.example/SlowHot/UserController?",
                            argsMap);
                }
            }).start();
        } else {
            // Locked picture: show the unlock overlay
            rootView.findViewById(R.id.unclock_layout).setVisibility(View.VISIBLE);
            // Each tap hands the unlock request thread to the activity's startLoading, together
            // with the full-screen loading indicator.
            rootView.findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).startLoading(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> argsMap = new HashMap<>();
                            argsMap.put("requestType", "unlockImg");
                            argsMap.put("viewUID", getArguments().getString("viewUID"));
                            argsMap.put("galleryID", getArguments().getInt("galleryID") + "");
                            JSONObject jsonObject = HTTPUtils.postSimple(getActivity(), "https://www.server.example/SlowHot/UserController?",
                                    argsMap);
                            try {
                                if (jsonObject != null) {
                                    // The result goes through msgHandler because this code runs on
                                    // a worker thread, while the views are changed in
                                    // handleMessage.
                                    Message message = msgHandler.obtainMessage();
                                    message.obj = jsonObject;
                                    // A non-empty url means the unlock worked. A missing or empty
                                    // url is treated as too few remaining views.
                                    if (jsonObject.has("url") && jsonObject.getString("url").length() > 0) {
                                        message.what = UNLOCK_COMPLETE;
                                    } else {
                                        message.what = INSUFFICIENT_VIEW_TIMES;
                                    }
                                    msgHandler.sendMessage(message);
                                } else {
                                    activity.makeToast("数据异常");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached after the success branch, after the null-reply toast, and
                            // after a caught JSONException.
                            activity.loadingOK();
                        }
                    }), (LinearLayout) getActivity().findViewById(R.id.fullscreen_loading_indicator));
                }
            });

            // Show the picture right away if it was already unlocked before
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> argsMap = new HashMap<>();
                    argsMap.put("requestType", "viewImg");
                    argsMap.put("viewUID", getArguments().getString("viewUID"));
                    argsMap.put("galleryID", getArguments().getInt("galleryID") + "");
                    JSONObject jsonObject = HTTPUtils.postSimple(getActivity(), "https://www.server.example/SlowHot/UserController?",
                            argsMap);
                    if (jsonObject != null) {
                        try {
                            // A reply without status, or with any status other than "-1", is
                            // passed on as already unlocked, and "-1" leaves the overlay in place.
                            // handleMessage checks the url again and shows the message as a toast
                            // if the url is absent.
                            if (!jsonObject.has("status") || !"-1".equals(jsonObject.getString("status"))) {
                                Message message = msgHandler.obtainMessage();
                                message.what = UNLOCK_COMPLETE;
                                // 这次查看已经记录过了
                                message.arg1 = 1;
                                message.obj = jsonObject;
                                msgHandler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.makeToast("数据异常");
                    }
                }
            }).start();
        }
        return rootView;
    }

    /**
     * The Handler takes the looper of the thread that builds the fragment, so handleMessage runs
     * there. Both codes read the server JSON from msg.obj.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        @SuppressLint({"HandlerLeak", "NewApi"})
        public void handleMessage(Message msg) {
            // 回复到达时页面可能已被移走
            if (getView() == null) {
                return;
            }
            switch (msg.what) {
                case UNLOCK_COMPLETE:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    try {
                        if (jsonObject.has("url") && jsonObject.getString("url").length() > 0) {
                            // Looks the ImageView up again in the current view and pairs it with a
                            // fresh attacher, so the image goes into the view that is shown now.
                            imageView = (ImageView) getView().findViewById(R.id.iv_main_pic);
                            mAttacher = new PhotoViewAttacher(imageView);
                            Glide.with(getActivity())
                                    .load(jsonObject.getString("url"))
                                    .crossFade()
                                    .into(new GlideDrawableImageViewTarget(imageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                                            super.onResourceReady(drawable, anim);

                                            mAttacher.update();
                                        }
                                    });
                            // obtainMessage leaves arg1 at 0, so a tap-to-unlock reply still sends
                            // a viewImg record here. The viewImg check path sets arg1 to 1 and
                            // skips it, so the view is not recorded twice.
                            if (msg.arg1 == 0) new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, String> argsMap = new HashMap<>();
                                    argsMap.put("requestType", "viewImg");
                                    argsMap.put("viewUID", getArguments().getString("viewUID"));
                                    argsMap.put("galleryID", getArguments().getInt("galleryID") + "");
                                    HTTPUtils.postSimple(getActivity(), "https://www.server.example/SlowHot/UserController?",
                                            argsMap);
                                }
                            }).start();
                            // The overlay is hidden only when a url was present, after the load
                            // has started.
                            getView().findViewById(R.id.unclock_layout).setVisibility(View.GONE);
                        } else {
                            ((BaseActivity) getActivity()).makeToast(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case INSUFFICIENT_VIEW_TIMES:
                    jsonObject = (JSONObject) msg.obj;
                    try {
                        ((BaseActivity) getActivity()).makeAlert("提示", jsonObject.getString("message"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(getActivity(), VIPActivity.class);
                                startActivity(intent);
                            }
                        }, "取消", "升级VIP");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
