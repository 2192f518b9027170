/*
 * Handles WeChat SDK callbacks for both sharing and login. The share helpers and weixinLogin send
 * requests through an IWXAPI, and the SDK later delivers the result to this activity, where onResp
 * branches on the transaction prefix. A share result is reported to analytics, may trigger a bonus
 * request, and closes the activity. A login result exchanges the returned code with the server on
 * a worker thread and saves userID, token and sign-up step. It then posts one code to msgHandler,
 * which opens the matching next screen on the main thread.
 */
package cn.aldelio.slowHot.wxapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.aldelio.lifeBetter.activity.HomepageActivity;
import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.SignUpActivity;
import cn.aldelio.lifeBetter.activity.SplashActivity;
import cn.aldelio.lifeBetter.utils.URLManager;
import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信，登录、授权、分享。
 * */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	public static final String WEIXIN_ID = "YOUR_WEIXIN_APP_ID";
	
	LinearLayout mLinearLayout;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wx);
		
		// Passes the launching intent to the SDK with this activity as the handler, so the
		// callbacks arrive here. SplashActivity.weixinAPI must already be set up before this
		// activity starts.
		SplashActivity.weixinAPI.handleIntent(getIntent(), this);

		mLinearLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_indicator);
	}

	@Override
	public void onReq(BaseReq arg0) {
	}

	/**
	 * 分享或登录回叫
	 * */
	@Override
	public void onResp(BaseResp baseResp) {

		// The response is rebuilt from this activity's intent extras, not taken from the baseResp
		// argument. Its transaction string decides which branch runs below.
		final SendAuth.Resp resp = new SendAuth.Resp(getIntent().getExtras());
		if (resp == null) {
			makeToast("发生错误，请重试！");
			finish();
			return;
		}

		// For shares, the transaction is the order string passed to the share helpers. A shareF
		// prefix is counted as a friend share and shareC as a moments share in the analytics
		// events.
		if (resp.transaction.startsWith("share")) {
			findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				if (resp.transaction.startsWith("shareF")) {
					MobclickAgent.onEvent(this, "shareFail", "微信好友");
				} else if (resp.transaction.startsWith("shareC")) {
					MobclickAgent.onEvent(this, "shareFail", "微信朋友圈");
				}
				makeToast("授权失败！");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				if (resp.transaction.startsWith("shareF")) {
					MobclickAgent.onEvent(this, "shareCancel", "微信好友");
				} else if (resp.transaction.startsWith("shareC")) {
					MobclickAgent.onEvent(this, "shareCancel", "微信朋友圈");
				}
				makeToast("分享取消！");
				break;
			case BaseResp.ErrCode.ERR_OK:
				makeToast("分享成功！");
				if (resp.transaction.startsWith("shareF")) {
					MobclickAgent.onEvent(this, "shareSuccess", "微信好友");
				} else if (resp.transaction.startsWith("shareC")) {
					MobclickAgent.onEvent(this, "shareSuccess", "微信朋友圈");
				}
				
				// The bonus request runs off the main thread. A null result means the request
				// failed; otherwise the server's message field is shown to the user.
				new Thread(new Runnable() {
					public void run() {
						HashMap<String, String> value = new HashMap<String, String>();
						value.put("requestType", "getShareBonus");
						JSONObject result = HTTPUtils.postSimple(WXEntryActivity.this, URLManager.LOCAL_DRAW_MONEY, value);
						if(result != null){
							try {
								makeToast(result.getString("message"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							makeToast("网络异常！未能获取到分享奖励！");
						}
					}
				}).start();
				
				
				break;
			default:
				makeToast("分享失败！");
				if (resp.transaction.startsWith("shareF")) {
					MobclickAgent.onEvent(this, "shareFail", "微信好友");
				} else if (resp.transaction.startsWith("shareC")) {
					MobclickAgent.onEvent(this, "shareFail", "微信朋友圈");
				}
				break;
			}
			// Every share outcome, including success, closes this activity once it has been
			// reported.
			finish();
		} else if (resp.transaction.startsWith("login")) {
			if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
				makeToast("登录失败！请重试！");
				finish();
				return;
			}
			// A missing or empty code sends the user back to LoginActivity, and this path leaves
			// the activity open.
			if (resp.code == null || resp.code.length() <= 0) {
				makeToast("登录异常");
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
			// startLoading receives the worker and the loading indicator. Each path through the
			// worker posts exactly one code to msgHandler, either a success code or LOGIN_FAIL.
			// loadingOK in the finally block runs on every path, including early return and
			// exception.
			this.startLoading(new Thread() {
				public void run() {
					try {
						HashMap<String, String> value = new HashMap<String, String>();
						value.put("requestType", "WXLogin");
						value.put("code", resp.code);

						JSONObject result = HTTPUtils.postSimple(WXEntryActivity.this, URLManager.LOCAL_SIGN_IN, value);
						if (result == null) {
							makeToast("网络异常！");
							msgHandler.sendEmptyMessage(LOGIN_FAIL);
							return;
						}

						// The userID and token are saved before branching so the sign-up screens
						// can read them. If either key is missing, a JSONException jumps to the
						// catch block, which sends LOGIN_FAIL.
						MyUtils.setLocalParam("userID", result.getString("userID"));
						MyUtils.setLocalParam("token", result.getString("token"));
						makeToast((String) result.get("message"));
						// The checks run in order. With no info object the user goes to step 1.
						// With info holding headimg and an empty pubPicList the user goes to step
						// 2. With a non-empty priPicList sign-up is complete and MainActivity
						// opens. Anything else goes to step 3. Example: info without headimg and
						// an empty priPicList lands in step 3. A missing picture list throws and
						// ends in LOGIN_FAIL.
						if(!result.has("info")){
							MyUtils.setLocalParam("step", String.valueOf(SignUpActivity.SIGN_UP_1));
							msgHandler.sendEmptyMessage(LOGIN_SUCCESS_GENDER);
						}else if (result.has("info") && result.getJSONObject("info").has("headimg") && result.getJSONArray("pubPicList").length() == 0) {
							MyUtils.setLocalParam("step", String.valueOf(SignUpActivity.SIGN_UP_2));
							msgHandler.sendEmptyMessage(LOGIN_SUCCESS_HEADIMG);
						}else if(result.getJSONArray("priPicList").length() != 0){
							MyUtils.setLocalParam("step", String.valueOf(SignUpActivity.SIGN_UP_SUCCESS));
							msgHandler.sendEmptyMessage(LOGIN_SUCCESS_MAIN);
						} else{
							MyUtils.setLocalParam("step", String.valueOf(SignUpActivity.SIGN_UP_3));
							msgHandler.sendEmptyMessage(LOGIN_SUCCESS_PRIVATE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						makeToast("登录异常");
						msgHandler.sendEmptyMessage(LOGIN_FAIL);
					}finally{
						loadingOK();
					}
				}
			}, (LinearLayout) findViewById(R.id.fullscreen_loading_indicator));
		} else {
			makeToast("发生错误，请重试！");
			finish();
		}
	}

	/**
	 * These are the message codes posted to msgHandler by the login worker, and each one maps to a
	 * single target screen.
	 */
	protected static final int LOGIN_SUCCESS_HOMEPAGE = 4;
	protected static final int LOGIN_SUCCESS_MAIN = 5;
	protected static final int LOGIN_SUCCESS_PRIVATE = 3;
	protected static final int LOGIN_SUCCESS_HEADIMG = 2;
	protected static final int LOGIN_SUCCESS_GENDER = 1;
	protected static final int LOGIN_FAIL = 0;
	/**
	 * The handler is created while the activity is being constructed on the main thread, so
	 * handleMessage runs there and can start activities. Each case closes this activity and opens
	 * the next screen; the sign-up cases pass the step as the step extra.
	 */
	private final Handler msgHandler = new Handler() {

		@SuppressLint({ "HandlerLeak", "NewApi", "InflateParams" })
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_FAIL:
				finish();
				startActivity(new Intent(WXEntryActivity.this, LoginActivity.class));
				break;
			case LOGIN_SUCCESS_GENDER:
				finish();
				Intent gender= new Intent(WXEntryActivity.this, SignUpActivity.class);
				gender.putExtra("step",  SignUpActivity.SIGN_UP_1);
				startActivity(gender);
				break;
			case LOGIN_SUCCESS_HEADIMG:
				finish();
				Intent headimg = new Intent(WXEntryActivity.this, SignUpActivity.class);
				headimg.putExtra("step",  SignUpActivity.SIGN_UP_2);
				startActivity(headimg);
				break;
			case LOGIN_SUCCESS_PRIVATE:
				finish();
				Intent imgpri= new Intent(WXEntryActivity.this, SignUpActivity.class);
				imgpri.putExtra("step",  SignUpActivity.SIGN_UP_3);
				startActivity(imgpri);
				break;
			case LOGIN_SUCCESS_HOMEPAGE:
				finish();
				Intent app = new Intent(WXEntryActivity.this, HomepageActivity.class);
				startActivity(app);
				break;
			case LOGIN_SUCCESS_MAIN:
				finish();
				Intent home = new Intent(WXEntryActivity.this,MainActivity.class);
				startActivity(home);
				break;
			}
		};
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * @param weixin
	 *            是否分享到微信朋友圈
	 * */
	public static boolean shareWeb(IWXAPI api, Context context, int icon, String url, String title, String description, boolean weixin, String order, Bitmap head) {

		// Shares a web page link. When head is null, the icon resource is decoded as the
		// thumbnail. The bitmap is scaled by createBitmapThumbnail and PNG-encoded into thumbData.
		// order becomes the transaction echoed back to onResp. weixin true picks the moments
		// timeline, and false picks a chat session. The method always returns true and does not
		// check the result of sendReq.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if (head == null) {
			head = BitmapFactory.decodeResource(context.getResources(), icon);
		}
		Bitmap thumb = createBitmapThumbnail(head);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
		msg.thumbData = baos.toByteArray();
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = order;
		req.message = msg;
		req.scene = weixin ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		return true;
	}
	/**
	 * Follows the same flow as shareWeb for plain text, but the thumbnail is the icon resource
	 * PNG-encoded at its full size, without scaling.
	 */
	public static boolean shareText(IWXAPI api, Context context, int icon, String text, String title, String description, boolean weixin, String order) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = title;
		msg.description = description;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), icon);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		msg.thumbData = baos.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = order;
		req.message = msg;
		req.scene = weixin ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		return true;

	}

	/**
	 * Sends the given image bytes as the shared image. The thumbnail is the unscaled icon, as in
	 * shareText.
	 */
	public static boolean shareImage(IWXAPI api, Context context, int icon, byte[] img, String title, String description, boolean weixin, String order) {

		WXImageObject imgObj = new WXImageObject();
		imgObj.imageData = img;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = title;
		msg.description = description;

		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), icon);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		msg.thumbData = baos.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = order;
		req.message = msg;
		req.scene = weixin ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		return true;
	}

	/**
	 * Starts the SDK authorization with state set to login. The response later comes back to this
	 * activity through handleIntent and onResp.
	 */
	public static void weixinLogin(IWXAPI api) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo"; // Oauth2.0授权登录
		req.state = "login"; // 用于保持请求和回调的状态
		api.sendReq(req);
	}

	/**
	 * Scales width and height separately to 99 pixels, so the aspect ratio is not kept. Example: a
	 * 200x100 bitmap gets factors 0.495 and 0.99 and becomes about 99x99. The final argument turns
	 * on filtering during scaling.
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bitMap) {
		int width = bitMap.getWidth();
		int height = bitMap.getHeight();
		float thumbSize = 99;
		// 计算缩放比例
		float scaleWidth = thumbSize / width;
		float scaleHeight = thumbSize / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
		return newBitMap;
	}

}
