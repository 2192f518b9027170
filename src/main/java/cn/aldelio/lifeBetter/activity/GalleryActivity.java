/*
 * Shows pictures in a swipeable full-screen pager and lets the viewer like the current picture.
 * onCreate zips three parallel string-array extras (ids, types, urls) into picList, and the pager
 * adapter builds one PictureSlideLockedFragment per entry. The page-scroll listener updates the
 * "n/total" indicator and stores the current picture's galleryID as the like icon's tag. It also
 * shows that picture's cached like count from PictureSlideLockedFragment.LIKE_COUNT_MAP. Tapping
 * like posts that tag in likePic, and on success msgHandler adds one to the shown count.
 */
package cn.aldelio.lifeBetter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.lifeBetter.utils.URLManager;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.widget.imageViewer.PictureSlideLockedFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity {

	private ViewPager viewPager;
	private TextView tv_indicator,tv_like,tv_comment;
	private ImageView iv_like,iv_comment;
	LinearLayout mLoadingLayout;

	/**
	 * Built once in onCreate and then only read: by the adapter for fragments and count, and by
	 * the scroll listener for the indicator and the like tag.
	 */
	JSONArray picList = null;
	
	public static final int INIT_OK = 1;
	public static final int LIKE_IMAGE_OK = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GalleryActivity.this.finish();
			}
		});
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
		// Swallow clicks while the loading overlay is shown
		mLoadingLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {}
		});
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tv_indicator = (TextView) findViewById(R.id.tv_indicator);
		// The three arrays must line up by index: entry i of each describes one picture.
		// galleryIDs sets the loop length, so a shorter type or URL array throws out of bounds. A
		// non-numeric id or type makes parseInt throw NumberFormatException, which the
		// JSONException catch does not handle.
		String[] galleryIDs = getIntent().getStringArrayExtra("galleryIDs");
		String[] galleryType = getIntent().getStringArrayExtra("galleryType");
		String[] galleryURLs = getIntent().getStringArrayExtra("galleryURLs");
		
		iv_like = (ImageView)findViewById(R.id.like);	
		iv_comment = (ImageView)findViewById(R.id.comment);	
		tv_like = (TextView)findViewById(R.id.like_num);	
		tv_comment = (TextView)findViewById(R.id.comment_num);	
		iv_like.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				likePic();
			}
		});
		
		try {
			picList = new JSONArray();
			for(int i = 0 ; i < galleryIDs.length ; i++){
				JSONObject pic = new JSONObject();
				// Stored as a number, but read back with getString, which converts it, e.g. 42
				// becomes "42". The tag and LIKE_COUNT_MAP keys are therefore strings.
				pic.put("galleryID", Integer.parseInt(galleryIDs[i]));
				pic.put("type", Integer.parseInt(galleryType[i]));
				pic.put("url", galleryURLs[i]);
				picList.put(pic);
			}
			// Tags the first picture so a like works before any scroll event. With empty arrays
			// getJSONObject(0) throws, the error is caught, and the tag stays null.
			try {
				String galleryID = picList.getJSONObject(0).getString("galleryID");
				iv_like.setTag(galleryID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			viewPager.setAdapter(new PictureSlidePagerAdapter(getSupportFragmentManager()));
			viewPager.addOnPageChangeListener(new OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int arg0) {}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// arg0 is the 0-based position of the page being shown, so position 2 of 5
					// shows "3/5". The like count is replaced only when the map has an entry for
					// that picture; otherwise the previous number stays.
					tv_indicator.setText(String.valueOf(arg0 + 1) + "/"+ picList.length());
					try {
						String galleryID = picList.getJSONObject(arg0).getString("galleryID");
						iv_like.setTag(galleryID);
						if(PictureSlideLockedFragment.LIKE_COUNT_MAP.containsKey(galleryID))
							tv_like.setText(PictureSlideLockedFragment.LIKE_COUNT_MAP.get(galleryID));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onPageSelected(int arg0) {}
			});
			// The start page comes as a string extra and must parse as an int within the pager's
			// range.
			viewPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("position")));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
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
	
	private class PictureSlidePagerAdapter extends FragmentStatePagerAdapter {
		public PictureSlidePagerAdapter(FragmentManager manager) {
			super(manager);
			// Sets the initial "1/n" text; the scroll listener overwrites it once the pager
			// reports a position.
			tv_indicator.setText("1/" + picList.length());
		}
		@Override
		public Fragment getItem(int i) {
			try {
				// Each fragment gets the viewed user's ID and its own picture object with
				// galleryID, type and url.
				return PictureSlideLockedFragment.newInstance(getIntent().getStringExtra("userID"),picList.getJSONObject(i));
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

	/**
	 * The galleryID sent is the like icon's tag, which holds the page last reported by
	 * onPageScrolled. viewUID is the userID extra of the profile being viewed.
	 */
	public void likePic(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> param = new HashMap<String,String>();
				param.put("requestType", "likePic");
				param.put("viewUID", getIntent().getStringExtra("userID"));
				param.put("galleryID", (String) iv_like.getTag());
				JSONObject result = HTTPUtils.postSimple(GalleryActivity.this, "https://www.api.example/SlowHot/UserController?", param);
				// Only a reply whose result is success counts as a like; a refusal shows its message.
				if(result!=null && URLManager.RESPONSE_SUCCESS.equals(result.optString("result")))
					msgHandler.sendEmptyMessage(LIKE_IMAGE_OK);
				else
					makeToast(result != null ? result.optString("message", "数据异常") : "数据异常");
				// Reached after both the success and the failure branch, so the loading overlay is
				// cleared either way.
				loadingOK();
			}
		});
		startLoading(thread, mLoadingLayout);
	}
	

    /**
     * Built on the main thread during construction, so it can safely update tv_like after
     * likePic's worker thread reports success.
     */
    private final Handler msgHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case LIKE_IMAGE_OK:{
					// The shown number goes up by one, for example "7" becomes "8". Non-numeric
					// text would make parseInt throw.
					tv_like.setText("" + (Integer.parseInt(tv_like.getText().toString())+1));
					makeToast("点赞成功");
					break;
				}
				default:
					break;
			}
		}
    };

}
