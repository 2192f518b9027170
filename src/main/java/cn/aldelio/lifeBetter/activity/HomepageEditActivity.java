/*
 * Shows the signed-in user's profile for editing and sends each change back to the server one
 * field at a time. onResume calls loadData, whose worker thread fetches the profile into data and
 * posts INIT_OK. msgHandler runs on the main thread and then fills every label and wires the edit
 * buttons. Fields picked from a server list fetch their options on a worker thread and return as
 * LOAD_ATTRIBUTE_OK to open a dialog. The location popup builds its pending selection in location
 * and redraws through LOAD_LOCATION_OK and REFRESH_POPUP_LOCATION. Submits end in a message that
 * calls loadData again, so the screen is redrawn from fresh server data instead of being patched
 * locally.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.bumptech.glide.Glide;
import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.banner.CircleImageView;
import com.torderia.utils.widget.popwindow.CommonPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

/**
 * Worker threads fill data and the location_* fields and then post a message. msgHandler reads
 * those fields on the main thread when the message arrives. Each field is therefore written before
 * the message that reads it is sent, and a new write path must keep that order.
 */
public class HomepageEditActivity extends BaseActivity {

    /**
     * Separator for multi-value fields. Multi-choice picks for likeTa and hobby are joined with it
     * before upload and split on it for display. String.split takes a regex, and this single
     * character has no special regex meaning, so the split is literal. The location label joins
     * its parts with the same character written inline.
     */
    public static final String SPLIT_CHAR = "·";

    /**
     * 整体数据加载完毕
     */
    public static final int INIT_OK = 1;

    /**
     * 按类别加载数据完毕，跳弹窗
     */
    public static final int LOAD_ATTRIBUTE_OK = 2;

    /**
     * 地区加载完毕
     */
    public static final int LOAD_LOCATION_OK = 3;

    /**
     * 更新地址文本
     */
    public static final int REFRESH_POPUP_LOCATION = 4;

    /**
     * 从系统图库中取得指定图片
     */
    public static final int SELECT_PIC_BY_PICK_HEADIMG = 101;

    /**
     * 更新headImg成功
     */
    public static final int SUBMIT_HEAD_PIC_SUCCESS = 201;

    /**
     * Sent after an updateInfo request gets a non-null reply with showMsg true. Its obj carries
     * that reply, whose message is toasted before the profile is reloaded.
     */
    public static final int SUBMIT_SINGLE_ATTRIBUTE_SUCCESS = 202;

    private ViewPager viewPager;

    /**
     * Latest profile, taken from the "info" object of the userInfo reply and replaced on each
     * successful refreshData. INIT_OK and the location popup read it. It stays null until the
     * first load succeeds.
     */
    JSONObject data = null;

    JSONArray picList = null;

    /**
     * Option lists for the four location levels, each an array of objects with id and name.
     * loadLocationData fills them on a worker thread, LOAD_LOCATION_OK reads them to build the
     * picker, and submitLocation clears them after saving.
     */
    JSONArray location_country = null;
    JSONArray location_province = null;
    JSONArray location_city = null;
    JSONArray location_area = null;

    /**
     * Pending selection for the open location popup, keyed country, province, city and area, each
     * holding an id and a name. It is rebuilt from data whenever the popup opens, edited by the
     * picker dialogs, and read by submitLocation.
     */
    JSONObject location = null;

    /**
     * Checked items of the open multi-choice dialog, keyed by item index, plus a "type" entry
     * naming the profile field. It is recreated each time such a dialog is built.
     */
    JSONObject multipleChoice = null;

    /**
     * Full-screen loading overlay that is passed to every startLoading call in this activity.
     */
    LinearLayout mLoadingLayout;

    /**
     * The location popup currently on screen. REFRESH_POPUP_LOCATION writes into its content view,
     * so this field must be set before that message is handled. submitLocation dismisses the popup
     * and clears this field.
     */
    CommonPopupWindow locationHolderPopWindow = null;

    /**
     * Built without an explicit Looper on the thread that constructs the activity, so every case
     * below runs on the UI thread and may touch views. Worker threads hand their results to it
     * through messages or posted runnables.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        @SuppressLint({"HandlerLeak", "NewApi"})
        public void handleMessage(Message msg) {
            JSONObject result = null;
            switch (msg.what) {
                // Runs after every successful refreshData, so all labels are refilled and all
                // listeners re-attached on each reload. setOnClickListener replaces the previous
                // listener, so repeated reloads do not stack handlers.
                case INIT_OK:
                    try {
                        // Shared by every field that is picked from a server list.
                        // loadSingleChoiceData maps the clicked view's id to the attribute id it
                        // requests.
                        View.OnClickListener singleChoiceListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadSingleChoiceData(v.getId());
                            }
                        };
                        // An empty or missing nickname shows the placeholder 昵称未填写. The nickname
                        // editor below checks for this placeholder so it is not passed on as the
                        // current value.
                        if (data.has("nickname") && data.getString("nickname").length() > 0) {
                            ((TextView) findViewById(R.id.text_nickname)).setText(data.getString("nickname"));
                        } else {
                            ((TextView) findViewById(R.id.text_nickname)).setText("昵称未填写");
                        }
                        // The head image is requested only when a URL is present, and a failed
                        // load shows ic_default_head. With no URL the view keeps whatever it
                        // already shows.
                        if (data.has("headimgurl") && data.getString("headimgurl").length() > 0) {
                            Glide.with(HomepageEditActivity.this).load(data.getString("headimgurl")).error(R.drawable.ic_default_head).into((CircleImageView) findViewById(R.id.headimg));
                        }
                        // Only gender 1 switches the icon to ic_man. Any other value, or no
                        // gender, leaves the image view unchanged.
                        if (data.has("gender") && data.getInt("gender") == 1) {
                            ((ImageView) findViewById(R.id.gender)).setImageResource(R.drawable.ic_man);
                        }
                        // Age is read as an int. A missing age shows 0 rather than a placeholder.
                        if (data.has("age")) {
                            ((TextView) findViewById(R.id.text_age)).setText(String.valueOf(data.getInt("age")));
                        } else {
                            ((TextView) findViewById(R.id.text_age)).setText("0");
                        }
                        // Opens a bottom popup with two actions: edit the nickname in
                        // SingleItemEditActivity, or pick a new head image from the system picker.
                        findViewById(R.id.edit_nickname_headimg).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new CommonPopupWindow.Builder(HomepageEditActivity.this)
                                        .setView(R.layout.popup_edit_nickname_headimg)
                                        .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                        //设置动画
                                        .setAnimationStyle(R.style.popup_window_anim)
                                        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                                            @Override
                                            public void getChildView(View view, int layoutResId) {
                                                view.findViewById(R.id.edit_nickname).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The editor receives four extras: the update URL
                                                        // with userID, token and requestType=updateInfo
                                                        // already in the query, the field name as param, a
                                                        // title, and the current text as origin. The new
                                                        // value appears here because onResume reloads the
                                                        // profile on return.
                                                        Intent intent = new Intent(HomepageEditActivity.this, SingleItemEditActivity.class);
                                                        String url = "https://api.example/SlowHot/UserController?userID=" + MyUtils.getUserID() + "&token=" + MyUtils.getToken() + "&requestType=updateInfo";
                                                        intent.putExtra("title", "修改昵称");
                                                        intent.putExtra("param", "nickname");
                                                        if (!"昵称未填写".equals(((TextView) findViewById(R.id.text_nickname)).getText())) {
                                                            intent.putExtra("origin", ((TextView) findViewById(R.id.text_nickname)).getText());
                                                        }
                                                        intent.putExtra("url", url);
                                                        startActivity(intent);
                                                    }
                                                });

                                                view.findViewById(R.id.edit_headimg).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent();
                                                        intent.setType("image/*");
                                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                                        startActivityForResult(intent, SELECT_PIC_BY_PICK_HEADIMG);
                                                    }
                                                });
                                            }
                                        }).setOutsideTouchable(true)
                                        .create()
                                        .showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                        });
                        // The length of pubPicList drives the count label, so 3 entries show 3张.
                        // When the list is non-empty, the first entry's url is loaded as a
                        // preview, with default_image on failure. With no list at all, both views
                        // are left untouched.
                        if (data.has("pubPicList")) {
                            ((TextView) findViewById(R.id.pub_size)).setText(data.getJSONArray("pubPicList").length() + "张");
                            if (data.getJSONArray("pubPicList").length() > 0) {
                                Glide.with(HomepageEditActivity.this).load(data.getJSONArray("pubPicList").getJSONObject(0).getString("url")).error(R.drawable.default_image)
                                        .into((ImageView) findViewById(R.id.pub_preview));
                            }
                        }
                        findViewById(R.id.public_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(HomepageEditActivity.this, GalleryPublicActivity.class);
                                startActivity(intent);
                            }
                        });
                        // Same handling as the public gallery, applied to priPicList and the
                        // private count and preview views.
                        if (data.has("priPicList")) {
                            ((TextView) findViewById(R.id.pri_size)).setText(data.getJSONArray("priPicList").length() + "张");
                            if (data.getJSONArray("priPicList").length() > 0) {
                                Glide.with(HomepageEditActivity.this).load(data.getJSONArray("priPicList").getJSONObject(0).getString("url")).error(R.drawable.default_image)
                                        .into((ImageView) findViewById(R.id.pri_preview));
                            }
                        }
                        findViewById(R.id.private_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(HomepageEditActivity.this, GalleryPrivateActivity.class);
                                startActivity(intent);
                            }
                        });
                        // The country is shown first, followed by each lower level whose key is
                        // present, joined with the SPLIT_CHAR character. Country X with province Y
                        // and no city or area gives X·Y. Without a country the label shows 未填写,
                        // even if lower levels exist.
                        if (data.has("country")) {
                            ((TextView) findViewById(R.id.text_location)).setText(data.getString("country") + (data.has("province") ? "·" + data.getString("province") : "") + (data.has("city") ? "·" + data.getString("city") : "") + (data.has("area") ? "·" + data.getString("area") : ""));
                        } else {
                            ((TextView) findViewById(R.id.text_location)).setText("未填写");
                        }
                        // Opens the location popup. Each level is picked through loadLocationData
                        // and a dialog, and the popup's save button sends the whole selection.
                        findViewById(R.id.edit_location).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonPopupWindow popup = new CommonPopupWindow.Builder(HomepageEditActivity.this)
                                        .setView(R.layout.popup_choose_location)
                                        .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                        //设置动画
                                        .setAnimationStyle(R.style.popup_window_anim)
                                        //设置PopupWindow里的子View及事件
                                        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                                            @Override
                                            public void getChildView(View view, int layoutResId) {
                                                // All four row buttons share one listener. The
                                                // clicked view id tells loadLocationData which
                                                // level's list to fetch.
                                                View.OnClickListener locationClickListener = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        loadLocationData(v.getId());
                                                    }
                                                };
                                                view.findViewById(R.id.edit_country).setOnClickListener(locationClickListener);
                                                view.findViewById(R.id.edit_province).setOnClickListener(locationClickListener);
                                                view.findViewById(R.id.edit_city).setOnClickListener(locationClickListener);
                                                view.findViewById(R.id.edit_area).setOnClickListener(locationClickListener);

                                                // The pending selection restarts from the saved
                                                // profile each time the popup opens. Picks made in a
                                                // popup that was closed without saving are therefore
                                                // discarded.
                                                location = new JSONObject();

                                                try {
                                                    // An empty or missing country falls back to id 37
                                                    // paired with the name 中国. The popup therefore
                                                    // starts with a country, which submitLocation
                                                    // requires.
                                                    if (data.has("country") && data.getString("country").length() > 0) {
                                                        JSONObject country = new JSONObject();
                                                        country.put("id", data.getString("countryID"));
                                                        country.put("name", data.getString("country"));
                                                        location.put("country", country);
                                                    } else {
                                                        // 中国
                                                        JSONObject obj = new JSONObject();
                                                        obj.put("id", "37");
                                                        obj.put("name", "中国");
                                                        location.put("country", obj);
                                                    }

                                                    // A lower level is copied only when its name is
                                                    // present and non-empty. Its id is taken from the
                                                    // matching provinceID, cityID or areaID field.
                                                    if (data.has("province") && data.getString("province").length() > 0) {
                                                        JSONObject province = new JSONObject();
                                                        province.put("id", data.getString("provinceID"));
                                                        province.put("name", data.getString("province"));
                                                        location.put("province", province);
                                                    }

                                                    if (data.has("city") && data.getString("city").length() > 0) {
                                                        JSONObject city = new JSONObject();
                                                        city.put("id", data.getString("cityID"));
                                                        city.put("name", data.getString("city"));
                                                        location.put("city", city);
                                                    }

                                                    if (data.has("area") && data.getString("area").length() > 0) {
                                                        JSONObject area = new JSONObject();
                                                        area.put("id", data.getString("areaID"));
                                                        area.put("name", data.getString("area"));
                                                        location.put("area", area);
                                                    }
                                                    // Sent as a message instead of updating views
                                                    // directly. The handler reads
                                                    // locationHolderPopWindow, which is assigned only
                                                    // after create() and showAtLocation return. The
                                                    // queued message is handled after this click
                                                    // finishes, when the field is already set.
                                                    msgHandler.sendEmptyMessage(REFRESH_POPUP_LOCATION);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // Save hands the whole pending selection to
                                                // submitLocation, which also closes the popup when
                                                // it finishes.
                                                view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        submitLocation();
                                                    }
                                                });
                                            }
                                        }).setOutsideTouchable(true)
                                        .create();
                                // Stored so the handler cases and submitLocation can reach the
                                // popup's content view and dismiss the popup.
                                popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                locationHolderPopWindow = popup;
                            }
                        });
                        // whatsup and the other plain text fields show 未填写 only when the key is
                        // missing. Unlike the nickname, an empty string is shown as it is.
                        if (data.has("whatsup")) {
                            ((TextView) findViewById(R.id.text_status)).setText(data.getString("whatsup"));
                        } else {
                            ((TextView) findViewById(R.id.text_status)).setText("未填写");
                        }
                        findViewById(R.id.edit_status).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses the same editor as the nickname, with param whatsup. origin
                                // is omitted while the label still shows 未填写.
                                Intent intent = new Intent(HomepageEditActivity.this, SingleItemEditActivity.class);
                                String url = "https://api.example/SlowHot/UserController?userID=" + MyUtils.getUserID() + "&token=" + MyUtils.getToken() + "&requestType=updateInfo";
                                intent.putExtra("title", "修改心情");
                                intent.putExtra("param", "whatsup");
                                if (!"未填写".equals(((TextView) findViewById(R.id.text_status)).getText())) {
                                    intent.putExtra("origin", ((TextView) findViewById(R.id.text_status)).getText());
                                }
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        });
                        if (data.has("introduction")) {
                            ((TextView) findViewById(R.id.text_introduction)).setText(data.getString("introduction"));
                        } else {
                            ((TextView) findViewById(R.id.text_introduction)).setText("未填写");
                        }
                        // Free-text field edited in SingleItemEditActivity with param
                        // introduction, following the same origin rule.
                        findViewById(R.id.edit_introduction).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(HomepageEditActivity.this, SingleItemEditActivity.class);
                                String url = "https://api.example/SlowHot/UserController?userID=" + MyUtils.getUserID() + "&token=" + MyUtils.getToken() + "&requestType=updateInfo";
                                intent.putExtra("title", "修改自我介绍");
                                intent.putExtra("param", "introduction");
                                if (!"未填写".equals(((TextView) findViewById(R.id.text_introduction)).getText())) {
                                    intent.putExtra("origin", ((TextView) findViewById(R.id.text_introduction)).getText());
                                }
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        });
                        // requirement is displayed here but edited through the list dialog as
                        // attribute 11, not through the free-text editor.
                        if (data.has("requirement")) {
                            ((TextView) findViewById(R.id.text_relationship)).setText(data.getString("requirement"));
                        } else {
                            ((TextView) findViewById(R.id.text_relationship)).setText("未填写");
                        }
                        findViewById(R.id.edit_relationship).setOnClickListener(singleChoiceListener);
                        // likeTa holds several values joined by SPLIT_CHAR, and each of the four
                        // labels shows one part or is hidden. For A·B, labels 1 and 2 show A and
                        // B, and labels 3 and 4 are hidden. Parts past the fourth are not shown.
                        // An empty string splits into one empty part, so label 1 is shown blank.
                        if (data.has("likeTa")) {
                            String[] likeTa = data.getString("likeTa").split(SPLIT_CHAR);
                            if (likeTa.length > 0) {
                                ((TextView) findViewById(R.id.text_like_ta_1)).setText(likeTa[0]);
                                findViewById(R.id.text_like_ta_1).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_like_ta_1).setVisibility(View.GONE);
                            }
                            if (likeTa.length > 1) {
                                ((TextView) findViewById(R.id.text_like_ta_2)).setText(likeTa[1]);
                                findViewById(R.id.text_like_ta_2).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_like_ta_2).setVisibility(View.GONE);
                            }
                            if (likeTa.length > 2) {
                                ((TextView) findViewById(R.id.text_like_ta_3)).setText(likeTa[2]);
                                findViewById(R.id.text_like_ta_3).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_like_ta_3).setVisibility(View.GONE);
                            }
                            if (likeTa.length > 3) {
                                ((TextView) findViewById(R.id.text_like_ta_4)).setText(likeTa[3]);
                                findViewById(R.id.text_like_ta_4).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_like_ta_4).setVisibility(View.GONE);
                            }
                        } else {
                            findViewById(R.id.text_like_ta_1).setVisibility(View.GONE);
                            findViewById(R.id.text_like_ta_2).setVisibility(View.GONE);
                            findViewById(R.id.text_like_ta_3).setVisibility(View.GONE);
                            findViewById(R.id.text_like_ta_4).setVisibility(View.GONE);
                        }
                        findViewById(R.id.edit_like_ta).setOnClickListener(singleChoiceListener);
                        if (data.has("occupation")) {
                            ((TextView) findViewById(R.id.text_occupation)).setText(data.getString("occupation"));
                        } else {
                            ((TextView) findViewById(R.id.text_occupation)).setText("未填写");
                        }
                        findViewById(R.id.edit_occupation).setOnClickListener(singleChoiceListener);
                        // stature is typed freely in SingleItemEditActivity, while the fields
                        // after it use the list dialog.
                        if (data.has("stature")) {
                            ((TextView) findViewById(R.id.text_stature)).setText(data.getString("stature"));
                        } else {
                            ((TextView) findViewById(R.id.text_stature)).setText("未填写");
                        }
                        findViewById(R.id.edit_stature).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same editor flow with param stature. origin is left out while
                                // the label still shows 未填写.
                                Intent intent = new Intent(HomepageEditActivity.this, SingleItemEditActivity.class);
                                String url = "https://api.example/SlowHot/UserController?userID=" + MyUtils.getUserID() + "&token=" + MyUtils.getToken() + "&requestType=updateInfo";
                                intent.putExtra("title", "修改身高");
                                intent.putExtra("param", "stature");
                                if (!"未填写".equals(((TextView) findViewById(R.id.text_stature)).getText())) {
                                    intent.putExtra("origin", ((TextView) findViewById(R.id.text_stature)).getText());
                                }
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        });
                        if (data.has("shape")) {
                            ((TextView) findViewById(R.id.text_shape)).setText(data.getString("shape"));
                        } else {
                            ((TextView) findViewById(R.id.text_shape)).setText("未填写");
                        }
                        findViewById(R.id.edit_shape).setOnClickListener(singleChoiceListener);
                        if (data.has("race")) {
                            ((TextView) findViewById(R.id.text_race)).setText(data.getString("race"));
                        } else {
                            ((TextView) findViewById(R.id.text_race)).setText("未填写");
                        }
                        findViewById(R.id.edit_race).setOnClickListener(singleChoiceListener);
                        if (data.has("hairColor")) {
                            ((TextView) findViewById(R.id.text_hair_color)).setText(data.getString("hairColor"));
                        } else {
                            ((TextView) findViewById(R.id.text_hair_color)).setText("未填写");
                        }
                        findViewById(R.id.edit_hair_color).setOnClickListener(singleChoiceListener);
                        if (data.has("education")) {
                            ((TextView) findViewById(R.id.text_education)).setText(data.getString("education"));
                        } else {
                            ((TextView) findViewById(R.id.text_education)).setText("未填写");
                        }
                        findViewById(R.id.edit_education).setOnClickListener(singleChoiceListener);
                        if (data.has("marriage")) {
                            ((TextView) findViewById(R.id.text_marriage)).setText(data.getString("marriage"));
                        } else {
                            ((TextView) findViewById(R.id.text_marriage)).setText("未填写");
                        }
                        findViewById(R.id.edit_marriage).setOnClickListener(singleChoiceListener);
                        if (data.has("lifeStyle")) {
                            ((TextView) findViewById(R.id.text_life_style)).setText(data.getString("lifeStyle"));
                        } else {
                            ((TextView) findViewById(R.id.text_life_style)).setText("未填写");
                        }
                        findViewById(R.id.edit_life_style).setOnClickListener(singleChoiceListener);
                        if (data.has("income")) {
                            ((TextView) findViewById(R.id.text_income)).setText(data.getString("income"));
                        } else {
                            ((TextView) findViewById(R.id.text_income)).setText("未填写");
                        }
                        findViewById(R.id.edit_income).setOnClickListener(singleChoiceListener);
                        if (data.has("isSmoke")) {
                            ((TextView) findViewById(R.id.text_issmoke)).setText(data.getString("isSmoke"));
                        } else {
                            ((TextView) findViewById(R.id.text_issmoke)).setText("未填写");
                        }
                        findViewById(R.id.edit_issmoke).setOnClickListener(singleChoiceListener);
                        if (data.has("isDrink")) {
                            ((TextView) findViewById(R.id.text_isdrink)).setText(data.getString("isDrink"));
                        } else {
                            ((TextView) findViewById(R.id.text_isdrink)).setText("未填写");
                        }
                        findViewById(R.id.edit_isdrink).setOnClickListener(singleChoiceListener);
                        // hobby works like likeTa but has only three labels, so a fourth part and
                        // any after it are not displayed.
                        if (data.has("hobby")) {
                            String[] hobby = data.getString("hobby").split(SPLIT_CHAR);
                            if (hobby.length > 0) {
                                ((TextView) findViewById(R.id.text_hobby_1)).setText(hobby[0]);
                                findViewById(R.id.text_hobby_1).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_hobby_1).setVisibility(View.GONE);
                            }
                            if (hobby.length > 1) {
                                ((TextView) findViewById(R.id.text_hobby_2)).setText(hobby[1]);
                                findViewById(R.id.text_hobby_2).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_hobby_2).setVisibility(View.GONE);
                            }
                            if (hobby.length > 2) {
                                ((TextView) findViewById(R.id.text_hobby_3)).setText(hobby[2]);
                                findViewById(R.id.text_hobby_3).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.text_hobby_3).setVisibility(View.GONE);
                            }
                        } else {
                            findViewById(R.id.text_hobby_1).setVisibility(View.GONE);
                            findViewById(R.id.text_hobby_2).setVisibility(View.GONE);
                            findViewById(R.id.text_hobby_3).setVisibility(View.GONE);
                        }
                        findViewById(R.id.edit_hobby).setOnClickListener(singleChoiceListener);

                        // onCreate makes this button visible when the activity was opened with a
                        // positive step extra. It ends this screen, records SIGN_UP_SUCCESS as the
                        // local step and opens MainActivity.
                        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // finish() only schedules the close. The lines after it still run,
                                // so the step is saved and MainActivity is started.
                                finish();
                                Intent intent = new Intent(HomepageEditActivity.this, MainActivity.class);
                                MyUtils.setLocalParam("step", String.valueOf(SignUpActivity.SIGN_UP_SUCCESS));
                                startActivity(intent);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj is the getAttributeList reply, with "type" added by loadSingleChoiceData
                // to hold the requested attribute id.
                case LOAD_ATTRIBUTE_OK:
                    result = (JSONObject) msg.obj;
                    try {
                        final String attributeID = result.getString("type");
                        // This local data shadows the profile field for the rest of this case.
                        JSONArray data = result.getJSONArray("attributeList");
                        // Parallel arrays indexed by list position. Codes are what single choice
                        // submits. Names are what the dialog shows and what multi-choice submits.
                        // states are all false, so the dialog never pre-checks the saved values.
                        final String[] attributeCode = new String[data.length()];
                        final String[] attributeName = new String[data.length()];
                        final boolean[] states = new boolean[data.length()];
                        for (int index = 0; index < data.length(); index++) {
                            attributeCode[index] = data.getJSONObject(index).getString("attributeCode");
                            attributeName[index] = data.getJSONObject(index).getString("attributeName");
                            states[index] = false;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomepageEditActivity.this);
                        builder.setTitle("修改");
                        // Attributes 12 and 13 allow several picks with an OK button. Every other
                        // attribute submits on the first tap.
                        if ("12".equals(attributeID) || "13".equals(attributeID)) {
                            // A fresh object is made for each dialog, so confirming uploads only
                            // what was checked in this dialog. The previously saved list is not
                            // merged in.
                            multipleChoice = new JSONObject();
                            builder.setMultiChoiceItems(attributeName, states, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    String paramName = null;
                                    switch (attributeID) {
                                        case "12":
                                            paramName = "likeTa";
                                            break;
                                        case "13":
                                            paramName = "hobby";
                                            break;
                                    }
                                    String value = attributeName[which];
                                    if (paramName != null && value != null) {
                                        try {
                                            // type is written on every toggle, so it exists only
                                            // once the user has touched at least one item.
                                            multipleChoice.put("type", paramName);
                                            if (isChecked) {
                                                // Keys are item indexes, so checking, unchecking and
                                                // re-checking the same item leaves at most one entry
                                                // for it.
                                                multipleChoice.put(String.valueOf(which), value);
                                            } else {
                                                if (multipleChoice.has(String.valueOf(which))) {
                                                    multipleChoice.remove(String.valueOf(which));
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        // With nothing toggled there is no "type" key. getString
                                        // then throws and the catch skips the submit. type is
                                        // removed before the loop so the field name is not joined
                                        // into the value.
                                        String type = multipleChoice.getString("type");
                                        multipleChoice.remove("type");
                                        String value = "";
                                        Iterator<String> iterator = multipleChoice.keys();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            value += multipleChoice.getString(key) + SPLIT_CHAR;
                                        }
                                        // Strips the trailing separator, so picks A and C give
                                        // A·C· and then A·C. If every pick was unchecked again,
                                        // the value stays empty and an empty string is submitted.
                                        if (value.length() > 1) {
                                            value = value.substring(0, value.length() - 1);
                                        }
                                        submitSingleAttribute(type, value);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // -1 means no item starts selected. A tap submits at once, and there
                            // is no OK button.
                            builder.setSingleChoiceItems(attributeName, -1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Maps the attribute id back to the profile field name, the
                                    // reverse of the mapping in loadSingleChoiceData. An unmapped
                                    // id leaves paramName null, so the tap neither submits nor
                                    // closes the dialog.
                                    String paramName = null;
                                    switch (attributeID) {
                                        case "1":
                                            paramName = "occupation";
                                            break;
                                        case "2":
                                            paramName = "shape";
                                            break;
                                        case "3":
                                            paramName = "race";
                                            break;
                                        case "4":
                                            paramName = "hairColor";
                                            break;
                                        case "5":
                                            paramName = "education";
                                            break;
                                        case "6":
                                            paramName = "marriage";
                                            break;
                                        case "7":
                                            paramName = "lifeStyle";
                                            break;
                                        case "8":
                                            paramName = "income";
                                            break;
                                        case "9":
                                            paramName = "isSmoke";
                                            break;
                                        case "10":
                                            paramName = "isDrink";
                                            break;
                                        case "11":
                                            paramName = "requirement";
                                            break;
                                    }
                                    // Single choice submits the option's attributeCode, not its
                                    // visible name.
                                    String value = attributeCode[which];
                                    if (paramName != null && value != null) {
                                        dialog.dismiss();
                                        submitSingleAttribute(paramName, value);
                                    }
                                }

                            });
                        }
                        // The cancel listener is empty because AlertDialog buttons dismiss the
                        // dialog on their own.
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj is the boxed view id from loadLocationData. It selects the cached list
                // that was filled just before the message was sent.
                case LOAD_LOCATION_OK:
                    final int viewID = (Integer) msg.obj;
                    JSONArray locationList = null;
                    try {
                        switch (viewID) {
                            case R.id.edit_country:
                                locationList = location_country;
                                break;
                            case R.id.edit_province:
                                locationList = location_province;
                                break;
                            case R.id.edit_city:
                                locationList = location_city;
                                break;
                            case R.id.edit_area:
                                locationList = location_area;
                                break;
                        }
                        // Parallel arrays of ids and names, in list order. The tapped index picks
                        // both of them.
                        final String[] locationID = new String[locationList.length()];
                        final String[] locationName = new String[locationList.length()];
                        for (int index = 0; index < locationList.length(); index++) {
                            locationID[index] = locationList.getJSONObject(index).getString("id");
                            locationName[index] = locationList.getJSONObject(index).getString("name");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomepageEditActivity.this);
                        builder.setTitle("修改");
                        builder.setSingleChoiceItems(locationName, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String paramName = null;
                                String id = null;
                                String name = null;
                                // A pick at one level removes every level below it, because those
                                // were chosen under the old parent. Choosing a new province drops
                                // city and area, and choosing a country drops all three.
                                if (location != null) {
                                    switch (viewID) {
                                        case R.id.edit_country:
                                            paramName = "country";
                                            if (location.has("province")) {
                                                location.remove("province");
                                            }
                                            if (location.has("city")) {
                                                location.remove("city");
                                            }
                                            if (location.has("area")) {
                                                location.remove("area");
                                            }
                                            break;
                                        case R.id.edit_province:
                                            paramName = "province";
                                            if (location.has("city")) {
                                                location.remove("city");
                                            }
                                            if (location.has("area")) {
                                                location.remove("area");
                                            }
                                            break;
                                        case R.id.edit_city:
                                            paramName = "city";
                                            if (location.has("area")) {
                                                location.remove("area");
                                            }
                                            break;
                                        case R.id.edit_area:
                                            paramName = "area";
                                            break;
                                    }
                                    id = locationID[which];
                                    name = locationName[which];
                                }
                                if (paramName != null && id != null && name != null) {
                                    // The pick is stored with the same id and name shape that the
                                    // popup init and submitLocation use.
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("id", id);
                                        obj.put("name", name);
                                        location.put(paramName, obj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The popup is refreshed through the handler so its labels
                                    // show the new pick, with the cleared lower levels shown as
                                    // 未填写.
                                    dialog.dismiss();
                                    msgHandler.sendEmptyMessage(REFRESH_POPUP_LOCATION);
                                }
                            }

                        });
                        // Cancel leaves location unchanged.
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Redraws the popup labels from location. It needs locationHolderPopWindow to be
                // set, which holds for messages sent while the popup is open.
                case REFRESH_POPUP_LOCATION:
                    if (location != null) {
                        try {
                            // A country without a name shows 未填写. When the country has a name, its
                            // id decides whether the province, city and area rows are visible.
                            if (location.has("country") && location.getJSONObject("country").has("name")) {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.country)).setText(location.getJSONObject("country").getString("name"));
                                // 省市区只对中国显示
                                if ("37".equals(location.getJSONObject("country").getString("id"))) {
                                    locationHolderPopWindow.getContentView().findViewById(R.id.layout_province).setVisibility(View.VISIBLE);
                                    locationHolderPopWindow.getContentView().findViewById(R.id.layout_city).setVisibility(View.VISIBLE);
                                    locationHolderPopWindow.getContentView().findViewById(R.id.layout_area).setVisibility(View.VISIBLE);
                                } else {
                                    locationHolderPopWindow.getContentView().findViewById(R.id.layout_province).setVisibility(View.GONE);
                                    locationHolderPopWindow.getContentView().findViewById(R.id.layout_city).setVisibility(View.GONE);
                                    locationHolderPopWindow.getContentView().findViewById(R.id.layout_area).setVisibility(View.GONE);
                                }
                            } else {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.country)).setText("未填写");
                            }
                            // Each lower level shows its name or 未填写, even while its row is
                            // hidden.
                            if (location.has("province") && location.getJSONObject("province").has("name")) {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.province)).setText(location.getJSONObject("province").getString("name"));
                            } else {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.province)).setText("未填写");
                            }
                            if (location.has("city") && location.getJSONObject("city").has("name")) {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.city)).setText(location.getJSONObject("city").getString("name"));
                            } else {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.city)).setText("未填写");
                            }
                            if (location.has("area") && location.getJSONObject("area").has("name")) {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.area)).setText(location.getJSONObject("area").getString("name"));
                            } else {
                                ((TextView) locationHolderPopWindow.getContentView().findViewById(R.id.area)).setText("未填写");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Reloads the profile to show the new head image. submitHeadImg sends this once
                // the upload request returns, whatever its outcome.
                case SUBMIT_HEAD_PIC_SUCCESS:
                    loadData();
                    break;
                // obj is the updateInfo reply. Its message is toasted and the profile is reloaded
                // so the new value appears.
                case SUBMIT_SINGLE_ATTRIBUTE_SUCCESS:
                    if (msg.obj != null) {
                        result = (JSONObject) msg.obj;
                        try {
                            makeToast(result.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    loadData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already assigned when the base class's onCreate
        // runs.
        child = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_edit);

        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);

        // A click listener makes the overlay clickable. Taps made while it is showing are consumed
        // instead of reaching the views underneath.
        mLoadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A positive step extra hides back and shows submit. The user then leaves through submit,
        // which moves on to MainActivity.
        if (getIntent().getIntExtra("step", 0) > 0) {
            findViewById(R.id.back).setVisibility(View.GONE);
            findViewById(R.id.submit).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloading on every resume refreshes the screen after the user returns from
        // SingleItemEditActivity, the galleries or the image picker.
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Hands a worker thread that runs refreshData to startLoading, together with the overlay.
     * loadingOK is called once refreshData returns, whether or not the request succeeded.
     */
    public void loadData() {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                refreshData();
                loadingOK();
            }
        }), mLoadingLayout);
    }

    /**
     * Called on loadData's worker thread. INIT_OK is sent only after data has been replaced, so
     * the handler sees the new profile. A null reply shows 数据异常 and keeps the previous data. A
     * reply without "info" throws, is logged, and also keeps it.
     */
    public void refreshData() {
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "userInfo");
        JSONObject result = HTTPUtils.postSimple(this, "https://api.example/SlowHot/UserController?", params);
        try {
            if (result != null) {
                data = result.getJSONObject("info");
                msgHandler.sendEmptyMessage(INIT_OK);
            } else {
                makeToast("数据异常");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Translates the clicked view into attribute ids 1 to 13 and requests that attribute's option
     * list. It tags the reply with the id under "type" and posts it as LOAD_ATTRIBUTE_OK.
     */
    public void loadSingleChoiceData(final int viewID) {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                String attributeID = null;
                switch (viewID) {
                    case R.id.edit_occupation:
                        attributeID = "1";
                        break;
                    case R.id.edit_shape:
                        attributeID = "2";
                        break;
                    case R.id.edit_race:
                        attributeID = "3";
                        break;
                    case R.id.edit_hair_color:
                        attributeID = "4";
                        break;
                    case R.id.edit_education:
                        attributeID = "5";
                        break;
                    case R.id.edit_marriage:
                        attributeID = "6";
                        break;
                    case R.id.edit_life_style:
                        attributeID = "7";
                        break;
                    case R.id.edit_income:
                        attributeID = "8";
                        break;
                    case R.id.edit_issmoke:
                        attributeID = "9";
                        break;
                    case R.id.edit_isdrink:
                        attributeID = "10";
                        break;
                    case R.id.edit_relationship:
                        attributeID = "11";
                        break;
                    case R.id.edit_like_ta:
                        attributeID = "12";
                        break;
                    case R.id.edit_hobby:
                        attributeID = "13";
                        break;
                }
                // An unknown view id shows 类型有误 without sending any request.
                if (attributeID != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("requestType", "getAttributeList");
                    params.put("attributeID", attributeID);
                    JSONObject result = HTTPUtils.postSimple(HomepageEditActivity.this, "https://api.example/SlowHot/GetConfig?", params);
                    try {
                        if (result != null) {
                            // The handler needs the id to choose single or multiple choice and the
                            // field name, so it is added to the reply here.
                            result.put("type", attributeID);
                            Message message = msgHandler.obtainMessage();
                            message.obj = result;
                            message.what = LOAD_ATTRIBUTE_OK;
                            msgHandler.sendMessage(message);
                        } else {
                            makeToast("数据异常");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    makeToast("类型有误");
                }
                // Every path reaches this call, including failed requests and unknown ids.
                loadingOK();
            }
        }), mLoadingLayout);
    }

    /**
     * Fetches one location level's list, caches it in the matching location_* field, then posts
     * LOAD_LOCATION_OK with the view id. Country and province lists are requested without a
     * parentID. City and area lists send the id of the chosen province or city.
     */
    public void loadLocationData(final int viewID) {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                String method = null, parentID = null;
                switch (viewID) {
                    case R.id.edit_country:
                        method = "getCountryList";
                        break;
                    case R.id.edit_province:
                        method = "getProvinceList";
                        break;
                    case R.id.edit_city:
                        method = "getCityList";
                        // Reads location, so the popup must be open. With no province chosen it
                        // toasts 请先选择省份 and returns early. It calls loadingOK itself because the
                        // final call below is skipped.
                        if (location.has("province")) {
                            try {
                                parentID = location.getJSONObject("province").getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            makeToast("请先选择省份");
                            loadingOK();
                            return;
                        }
                        break;
                    case R.id.edit_area:
                        method = "getAreaList";
                        // Same rule one level down: without a chosen city it toasts 请先选择城市,
                        // releases the overlay and returns.
                        if (location.has("city")) {
                            try {
                                parentID = location.getJSONObject("city").getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            makeToast("请先选择城市");
                            loadingOK();
                            return;
                        }
                        break;
                }
                if (method != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("requestType", method);
                    if (parentID != null) {
                        params.put("parentID", parentID);
                    }
                    JSONObject result = HTTPUtils.postSimple(HomepageEditActivity.this, "https://api.example/SlowHot/GetConfig?", params);
                    try {
                        if (result != null) {
                            switch (viewID) {
                                case R.id.edit_country:
                                    // The list is stored before the message is sent, so the
                                    // handler reads the fresh list.
                                    location_country = result.getJSONArray("list");
                                    break;
                                case R.id.edit_province:
                                    location_province = result.getJSONArray("list");
                                    break;
                                case R.id.edit_city:
                                    location_city = result.getJSONArray("list");
                                    break;
                                case R.id.edit_area:
                                    location_area = result.getJSONArray("list");
                                    break;
                            }
                            Message message = msgHandler.obtainMessage();
                            // The id is autoboxed to Integer here, and the handler casts it back.
                            message.obj = viewID;
                            message.what = LOAD_LOCATION_OK;
                            msgHandler.sendMessage(message);
                        } else {
                            makeToast("数据异常");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    makeToast("类型有误");
                }
                loadingOK();
            }

        }), mLoadingLayout);
    }

    /**
     * Uploads the picked image on a worker thread, then posts SUBMIT_HEAD_PIC_SUCCESS
     * unconditionally, so the profile reloads even if the upload failed.
     */
    public void submitHeadImg(final Uri imgPath) {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                loadHeadImgSubmitData(imgPath);
                msgHandler.sendEmptyMessage(SUBMIT_HEAD_PIC_SUCCESS);
                loadingOK();
            }
        }), mLoadingLayout);
    }

    /**
     * Decodes the file found by getImageAbsolutePath and limits each side to 500 pixels in two
     * passes. A 2000-pixel-wide image gets factor 0.25 from its width. The height check then uses
     * the bitmap that scaleBitmap returned, so a second factor applies only if that height is
     * still over 500.
     */
    public void loadHeadImgSubmitData(Uri headImgPath) {
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "updateHeadImg");
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(getImageAbsolutePath(this, headImgPath));
            if (bitmap != null && bitmap.getWidth() > 500) {
                float scale = (float) 500 / bitmap.getWidth();
                bitmap = scaleBitmap(bitmap, scale);
            }
            if (bitmap != null && bitmap.getHeight() > 500) {
                float scale = (float) 500 / bitmap.getHeight();
                bitmap = scaleBitmap(bitmap, scale);
            }
            // Encodes the image as JPEG at quality 70 and sends it as URL-safe Base64 under
            // imageCode. If decoding returned null, the request is still sent, with no imageCode.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                params.put("imageCode", Base64.encodeBase64URLSafeString(baos.toByteArray()));
            }
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject result = HTTPUtils.postSimple(this, "https://api.example/SlowHot/UserController?", params);
        if (result != null) {
            try {
                // The server's message is toasted when a reply arrives. A null reply shows nothing
                // here.
                makeToast(result.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one field update with showMsg true, so the reply is toasted and the profile reloads.
     */
    public void submitSingleAttribute(final String type, final String value) {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                loadSubmitSingleAttributeData(type, value, true);
                loadingOK();
            }
        }), mLoadingLayout);
    }

    /**
     * Sends country, province, city and area as four separate updateInfo requests, in that order.
     * Only the last passes showMsg true, so one toast and one reload follow. Missing lower levels
     * are sent as empty strings rather than skipped.
     */
    public void submitLocation() {
        startLoading(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a country id, nothing is sent and 修改失败，国家不得为空 is shown.
                    if (location.has("country") && location.getJSONObject("country").has("id")) {
                        String countryID = location.getJSONObject("country").getString("id");
                        loadSubmitSingleAttributeData("country", countryID, false);
                        String provinceID = "";
                        if (location.has("province")) {
                            provinceID = location.getJSONObject("province").getString("id");
                        }
                        loadSubmitSingleAttributeData("province", provinceID, false);
                        String cityID = "";
                        if (location.has("city")) {
                            cityID = location.getJSONObject("city").getString("id");
                        }
                        loadSubmitSingleAttributeData("city", cityID, false);
                        String areaID = "";
                        if (location.has("area")) {
                            areaID = location.getJSONObject("area").getString("id");
                        }
                        loadSubmitSingleAttributeData("area", areaID, true);
                        // Cleanup runs on the main thread because it dismisses the popup. It is
                        // queued after the reload message sent by the area update. Resetting
                        // location and the lists makes the next popup start fresh.
                        msgHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                locationHolderPopWindow.dismiss();
                                locationHolderPopWindow = null;
                                location = null;
                                location_country = null;
                                location_province = null;
                                location_city = null;
                                location_area = null;
                            }
                        });
                    } else {
                        makeToast("修改失败，国家不得为空");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadingOK();
            }
        }), mLoadingLayout);
    }

    /**
     * Posts one field as updateInfo. A non-null reply is forwarded as
     * SUBMIT_SINGLE_ATTRIBUTE_SUCCESS only when showMsg is true. A null reply shows 数据异常
     * regardless, including during the silent steps of submitLocation.
     */
    public void loadSubmitSingleAttributeData(String type, String value, boolean showMsg) {
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "updateInfo");
        params.put(type, value);
        JSONObject result = HTTPUtils.postSimple(this, "https://api.example/SlowHot/UserController?", params);
        if (result != null) {
            if (showMsg) {
                Message message = msgHandler.obtainMessage();
                message.obj = result;
                message.what = SUBMIT_SINGLE_ATTRIBUTE_SUCCESS;
                msgHandler.sendMessage(message);
            }
        } else {
            makeToast("数据异常");
        }
    }
    /**
     * Only a successful pick that returns data is uploaded. Cancelling, or any other request code,
     * does nothing.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_PIC_BY_PICK_HEADIMG:
                if (resultCode == RESULT_OK && data != null) {
                    submitHeadImg(data.getData());
                }
                break;
            default:
                break;
        }
    }
}
