/*
 * Shows another user's profile screen. A background thread posts a "viewUserInfo" request, stores
 * the response's "info" object in data, and sends INIT_OK to msgHandler. On the main thread, the
 * handler merges the public and private pictures into picList, builds the picture pager and
 * gallery button, and fills the profile views. A separate "viewHomepage" request is sent at the
 * same time and its reply is ignored. Follow and unfollow run similar background requests; on the
 * expected status they post FOLLOW_OK or UNFOLLOW_OK, so the handler swaps the follow icon and
 * rebinds its click to the opposite action.
 */
package cn.aldelio.lifeBetter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.slowHot.R;

import com.bumptech.glide.Glide;
import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.widget.banner.CircleImageView;
import com.torderia.utils.widget.imageViewer.PictureSlideLockedFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageActivity extends BaseActivity {

	/**
	 * Message codes for msgHandler. Worker threads send them with sendEmptyMessage so that all
	 * view changes happen on the thread that created the handler, which is the main thread because
	 * the field is built with the activity.
	 */
	public static final int INIT_OK = 1;
	public static final int FOLLOW_OK = 2;
	public static final int UNFOLLOW_OK = 3;
	public static final int REFRESH_LIKE_COUNT = 4;

	LinearLayout mLoadingLayout;
	/**
	 * Set on the loading thread from the response's "info" object and read by the handler only
	 * after INIT_OK is sent. It is therefore non-null whenever the INIT_OK branch runs; the chat
	 * button also reads it later.
	 */
	JSONObject data = null;
	/**
	 * Holds the public pictures followed by the private ones. The pager adapter, the indicator
	 * text and the like-count lookup all index into it, so it must be filled before the adapter is
	 * constructed.
	 */
	JSONArray picList = null;
	private ViewPager viewPager;
	private TextView tvIndicator;
	private TextView tvLikeCount;
	private TextView tvGallery;

	private final Handler msgHandler = new Handler() {
		@SuppressLint({"HandlerLeak", "NewApi"})
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INIT_OK:
					try {
						// Rebuilt from scratch on each INIT_OK, so a repeated message does not
						// append duplicate pictures.
						picList = new JSONArray();
						JSONArray pubPicList = data.getJSONArray("pubPicList");
						JSONArray priPicList = data.getJSONArray("priPicList");
						// The three arrays run parallel to each other and to picList: private
						// entries are offset by the public count. For example, 3 public and 2
						// private pictures fill indexes 0-2 and then 3-4, so one pager position
						// picks the same picture in every array.
						final String[] galleryIDs = new String[pubPicList.length() + priPicList.length()];
						final String[] galleryURLs = new String[pubPicList.length() + priPicList.length()];
						final String[] galleryType = new String[pubPicList.length() + priPicList.length()];
						for (int i = 0; i < pubPicList.length(); i++) {
							picList.put(pubPicList.getJSONObject(i));
							// The galleryID and type values are read as ints from the JSON but
							// stored as strings, which is the form sent to GalleryActivity as
							// string-array extras.
							galleryIDs[i] = "" + pubPicList.getJSONObject(i).getInt("galleryID");
							galleryType[i] = "" + pubPicList.getJSONObject(i).getInt("type");
							galleryURLs[i] = pubPicList.getJSONObject(i).getString("url");
						}
						for (int i = 0; i < priPicList.length(); i++) {
							picList.put(priPicList.getJSONObject(i));
							galleryIDs[pubPicList.length() + i] = "" + priPicList.getJSONObject(i).getInt("galleryID");
							galleryType[pubPicList.length() + i] = "" + priPicList.getJSONObject(i).getInt("type");
							galleryURLs[pubPicList.length() + i] = priPicList.getJSONObject(i).getString("url");
						}

						// The listener captures the final arrays. The starting position comes from
						// tvGallery's tag, which onCreate seeds with "0" and the page listener
						// updates as the user swipes.
						tvGallery.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent gallery = new Intent(HomepageActivity.this, GalleryActivity.class);
								gallery.putExtra("galleryIDs", galleryIDs);
								gallery.putExtra("galleryType", galleryType);
								gallery.putExtra("galleryURLs", galleryURLs);
								gallery.putExtra("position", (String) v.getTag());
								gallery.putExtra("userID", getIntent().getStringExtra("userID"));
								startActivity(gallery);
							}
						});

						// The adapter constructor reads picList to set the indicator, so this line
						// must come after both merge loops.
						viewPager.setAdapter(new PictureSlidePagerAdapter(getSupportFragmentManager()));
						viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								// onPageScrolled fires repeatedly while dragging and reports the
								// first visible page, so the indicator is 1-based: position 2 of 5
								// pictures shows "3/5". The like count changes only when
								// LIKE_COUNT_MAP already has an entry for that page's galleryID;
								// otherwise the previous text stays.
								tvIndicator.setText((position + 1) + "/" + picList.length());
								tvGallery.setTag("" + position);

								try {
									String galleryID = picList.getJSONObject(position).getInt("galleryID") + "";
									if (PictureSlideLockedFragment.LIKE_COUNT_MAP.containsKey(galleryID)) {
										tvLikeCount.setText(PictureSlideLockedFragment.LIKE_COUNT_MAP.get(galleryID));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onPageSelected(int position) {
							}

							@Override
							public void onPageScrollStateChanged(int state) {
							}
						});

						//加载个人信息
						if (data.has("nickname") && data.getString("nickname").length() > 0)
							((TextView) findViewById(R.id.text_nickname)).setText(data.getString("nickname"));
						else
							((TextView) findViewById(R.id.text_nickname)).setText("昵称未填写");
						// The head image is requested only for a non-empty URL. Glide shows
						// ic_default_head if loading fails; with no URL, the layout's own image is
						// kept.
						if (data.has("headimgurl") && data.getString("headimgurl").length() > 0) {
							Glide.with(HomepageActivity.this).load(data.getString("headimgurl")).error(R.drawable.ic_default_head).into((CircleImageView) findViewById(R.id.headimg));
						}
						// Only gender 1 changes the icon; any other value or a missing key keeps
						// the layout's image.
						if (data.has("gender") && data.getInt("gender") == 1) {
							((ImageView) findViewById(R.id.gender)).setImageResource(R.drawable.ic_man);
						}
						// A missing age shows "0" rather than the "未填写" placeholder the other
						// fields use.
						if (data.has("age"))
							((TextView) findViewById(R.id.text_age)).setText(String.valueOf(data.getInt("age")));
						else
							((TextView) findViewById(R.id.text_age)).setText("0");
						// The location is built from country plus whichever of province, city and
						// area exist, joined with "·". For example, country A and city C with no
						// province give "A·C". Without a country, the other parts are ignored.
						if (data.has("country"))
							((TextView) findViewById(R.id.text_location)).setText(data.getString("country")
									+ (data.has("province") ? "·" + data.getString("province") : "")
									+ (data.has("city") ? "·" + data.getString("city") : "")
									+ (data.has("area") ? "·" + data.getString("area") : ""));
						else
							((TextView) findViewById(R.id.text_location)).setText("未填写");
						if (data.has("whatsup"))
							((TextView) findViewById(R.id.text_status)).setText(data.getString("whatsup"));
						else
							((TextView) findViewById(R.id.text_status)).setText("未填写");
						if (data.has("introduction"))
							((TextView) findViewById(R.id.text_introduction)).setText(data.getString("introduction"));
						else
							((TextView) findViewById(R.id.text_introduction)).setText("未填写");
						if (data.has("requirement"))
							((TextView) findViewById(R.id.text_relationship)).setText(data.getString("requirement"));
						else
							((TextView) findViewById(R.id.text_relationship)).setText("未填写");
						if (data.has("likeTa")) {
							// The value is split on "·" and at most the first four pieces fill the
							// four tags; unused tags are hidden. A value with two pieces shows
							// tags 1 and 2 and hides 3 and 4. Pieces beyond the fourth are
							// dropped.
							String[] likeTa = data.getString("likeTa").split("·");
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

						if (data.has("occupation"))
							((TextView) findViewById(R.id.text_occupation)).setText(data.getString("occupation"));
						else
							((TextView) findViewById(R.id.text_occupation)).setText("未填写");
						if (data.has("stature"))
							((TextView) findViewById(R.id.text_stature)).setText(data.getString("stature"));
						else
							((TextView) findViewById(R.id.text_stature)).setText("未填写");
						if (data.has("shape"))
							((TextView) findViewById(R.id.text_shape)).setText(data.getString("shape"));
						else
							((TextView) findViewById(R.id.text_shape)).setText("未填写");
						if (data.has("race"))
							((TextView) findViewById(R.id.text_race)).setText(data.getString("race"));
						else
							((TextView) findViewById(R.id.text_race)).setText("未填写");
						if (data.has("hairColor"))
							((TextView) findViewById(R.id.text_hair_color)).setText(data.getString("hairColor"));
						else
							((TextView) findViewById(R.id.text_hair_color)).setText("未填写");
						if (data.has("education"))
							((TextView) findViewById(R.id.text_education)).setText(data.getString("education"));
						else
							((TextView) findViewById(R.id.text_education)).setText("未填写");
						if (data.has("marriage"))
							((TextView) findViewById(R.id.text_marriage)).setText(data.getString("marriage"));
						else
							((TextView) findViewById(R.id.text_marriage)).setText("未填写");
						if (data.has("lifeStyle"))
							((TextView) findViewById(R.id.text_life_style)).setText(data.getString("lifeStyle"));
						else
							((TextView) findViewById(R.id.text_life_style)).setText("未填写");
						if (data.has("income"))
							((TextView) findViewById(R.id.text_income)).setText(data.getString("income"));
						else
							((TextView) findViewById(R.id.text_income)).setText("未填写");
						if (data.has("isSmoke"))
							((TextView) findViewById(R.id.text_issmoke)).setText(data.getString("isSmoke"));
						else
							((TextView) findViewById(R.id.text_issmoke)).setText("未填写");
						if (data.has("isDrink"))
							((TextView) findViewById(R.id.text_isdrink)).setText(data.getString("isDrink"));
						else
							((TextView) findViewById(R.id.text_isdrink)).setText("未填写");
						if (data.has("hobby")) {
							// Same pattern as likeTa, but with three hobby tags, so pieces beyond
							// the third are not shown.
							String[] hobbies = data.getString("hobby").split("·");
							if (hobbies.length > 0) {
								((TextView) findViewById(R.id.text_hobby_1)).setText(hobbies[0]);
								findViewById(R.id.text_hobby_1).setVisibility(View.VISIBLE);
							} else
								findViewById(R.id.text_hobby_1).setVisibility(View.GONE);
							if (hobbies.length > 1) {
								((TextView) findViewById(R.id.text_hobby_2)).setText(hobbies[1]);
								findViewById(R.id.text_hobby_2).setVisibility(View.VISIBLE);
							} else
								findViewById(R.id.text_hobby_2).setVisibility(View.GONE);
							if (hobbies.length > 2) {
								((TextView) findViewById(R.id.text_hobby_3)).setText(hobbies[2]);
								findViewById(R.id.text_hobby_3).setVisibility(View.VISIBLE);
							} else
								findViewById(R.id.text_hobby_3).setVisibility(View.GONE);
						} else {
							findViewById(R.id.text_hobby_1).setVisibility(View.GONE);
							findViewById(R.id.text_hobby_2).setVisibility(View.GONE);
							findViewById(R.id.text_hobby_3).setVisibility(View.GONE);
						}


						// When isFollow is 1, the red icon is shown and a click unfollows;
						// otherwise a click follows. FOLLOW_OK and UNFOLLOW_OK later flip both the
						// icon and the listener together, so they never disagree.
						if (data.has("isFollow") && data.getInt("isFollow") == 1) {
							((ImageView) findViewById(R.id.follow)).setImageResource(R.drawable.home_like_red);
							findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									unFollowUser();
								}
							});
						} else {
							((ImageView) findViewById(R.id.follow)).setImageResource(R.drawable.home_like);
							findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									followUser();
								}
							});
						}

						// Opens MessageActivity with the viewed user's id as "rUID". If nickname
						// is absent, the exception is printed and the screen still starts, just
						// without that extra.
						findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent message = new Intent(HomepageActivity.this, MessageActivity.class);
								message.putExtra("rUID", getIntent().getStringExtra("userID"));
								try {
									message.putExtra("nickname", data.getString("nickname"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startActivity(message);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Reached only after the server confirms a follow. The button is rebound so the
				// next tap unfollows.
				case FOLLOW_OK:
					findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unFollowUser();
						}
					});
					((ImageView) findViewById(R.id.follow)).setImageResource(R.drawable.home_like_red);
					break;
				// Reached only after the server confirms an unfollow. The button is rebound so the
				// next tap follows.
				case UNFOLLOW_OK:
					((ImageView) findViewById(R.id.follow)).setImageResource(R.drawable.home_like);
					findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							followUser();
						}
					});
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_homepage);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		// An empty listener still makes the overlay clickable, so it consumes taps and the views
		// beneath do not react while loading is shown.
		mLoadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tvIndicator = (TextView) findViewById(R.id.tv_indicator);
		tvLikeCount = (TextView) findViewById(R.id.like_num);
		tvGallery = (TextView) findViewById(R.id.tv_gallery);
		// Seeded so the gallery opens at the first picture if it is tapped before any page scroll
		// has happened.
		tvGallery.setTag("0");
		// Both requests start at creation. Only loadData drives the loading overlay; loadViewData
		// runs on its own thread with nothing waiting on it.
		loadData();
		loadViewData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics needs the onResume and onPause calls paired on every visible activity to
		// measure sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The request thread is handed to startLoading together with the overlay. loadingOK runs on
	 * every path after the request, including a null response or a parse failure. In those failure
	 * cases INIT_OK is never sent, so the profile views stay unfilled.
	 */
	public void loadData() {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("requestType", "viewUserInfo");
				params.put("viewUID", getIntent().getStringExtra("userID"));

				JSONObject json = HTTPUtils.postSimple(HomepageActivity.this, "https://www.server.example/SlowHot/UserController?", params);

				try {
					if (json != null) {
						// If "info" is missing, getJSONObject throws, the catch prints the trace,
						// and INIT_OK is skipped.
						data = json.getJSONObject("info");

						msgHandler.sendEmptyMessage(INIT_OK);
					} else {
						makeToast("数据异常");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingOK();
			}
		}), mLoadingLayout);
	}

	/**
	 * Sends a "viewHomepage" request for the shown user and discards the reply. It sends no
	 * handler message, shows no toast and uses no overlay.
	 */
	public void loadViewData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("requestType", "viewHomepage");
				params.put("showerUID", getIntent().getStringExtra("userID"));
				HTTPUtils.postSimple(HomepageActivity.this, "https://www.server.example/SlowHot/UserController?", params);
			}
		}).start();
	}

	/**
	 * Posts "follow" with the viewed user's id. The server's message is toasted whatever the
	 * outcome, and only status 1 counts as success and triggers FOLLOW_OK.
	 */
	public void followUser() {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("requestType", "follow");
				params.put("concernsUID", getIntent().getStringExtra("userID"));

				JSONObject json = HTTPUtils.postSimple(HomepageActivity.this, "https://www.server.example/SlowHot/UserController?", params);

				try {
					if (json != null) {
						// If "message" is missing, getString throws before the status is checked.
						// The broad catch then skips the UI update, but loadingOK still runs.
						makeToast(json.getString("message"));
						if (json.has("status") && json.getInt("status") == 1) {
							msgHandler.sendEmptyMessage(FOLLOW_OK);
						}
					} else {
						makeToast("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadingOK();
			}
		}), mLoadingLayout);
	}

	/**
	 * Mirrors followUser but posts "unfollow". Here success is status 0, not 1, so the two
	 * endpoints must keep these different codes.
	 */
	public void unFollowUser() {
		startLoading(new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("requestType", "unfollow");
				params.put("concernsUID", getIntent().getStringExtra("userID"));

				JSONObject json = HTTPUtils.postSimple(HomepageActivity.this, "https://www.server.example/SlowHot/UserController?", params);

				try {
					if (json != null) {
						makeToast(json.getString("message"));
						if (json.has("status") && json.getInt("status") == 0) {
							msgHandler.sendEmptyMessage(UNFOLLOW_OK);
						}
					} else {
						makeToast("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadingOK();
			}
		}), mLoadingLayout);
	}

	/**
	 * 适配器
	 */
	private class PictureSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Sets the indicator to "1/N" straight away, so it is correct before the first scroll
		 * callback arrives.
		 */
		public PictureSlidePagerAdapter(FragmentManager fm) {
			super(fm);

			tvIndicator.setText("1/" + picList.length());
		}

		@Override
		public Fragment getItem(int position) {
			try {
				return PictureSlideLockedFragment.newInstance(getIntent().getStringExtra("userID"), picList.getJSONObject(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public int getCount() {
			return picList.length();
		}
	}
}
