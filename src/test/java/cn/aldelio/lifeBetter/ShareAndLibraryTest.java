/*
 * Checks the WeChat share flow and several helpers from the utility library in the running app,
 * each test first building the state it needs through AppRun's helpers. The share tests call
 * WXEntryActivity's static share methods with the API object the splash screen set up, then follow
 * the WXEntryActivity the share opens and read the toast it shows. The value set in
 * WXAPIFactory.answer decides which reply the share gets, and so which message appears. The other
 * tests drive CommonShare, URLManager, MyDialog, MyRandom and WXTools directly against the app
 * context and Robolectric shadows.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.SplashActivity;
import cn.aldelio.lifeBetter.utils.URLManager;
import cn.aldelio.slowHot.R;
import cn.aldelio.slowHot.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torderia.utils.math.MyRandom;
import com.torderia.utils.thrid.wx.WXTools;
import com.torderia.utils.tools.CommonShare;
import com.torderia.utils.tools.PhoneTool;
import com.torderia.utils.widget.dialog.MyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareAndLibraryTest extends AppRun {

	@Test
	public void aSharedPageEarnsTheShareBonusOnce() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		mainScreen(alice);
		WXEntryActivity.shareWeb(SplashActivity.weixinAPI, app, R.drawable.ic_world, "http://www.app-server.example/", "慢热",
				"来慢热认识新朋友", false, "shareF1", null);
		next(WXEntryActivity.class);
		waitForToast("分享奖励0.1元已到账");
		// A bonus of 0.1 yuan appears as 100 in the stored money, the same scale as 1500 showing
		// as 1.5元 in the wallet, so money is kept in thousandths of a yuan.
		assertEquals(100, alice.state().money);
		// A second share on the same day is not paid again: WXEntryActivity finishes and only the
		// already-claimed toast appears.
		WXEntryActivity.shareText(SplashActivity.weixinAPI, app, R.drawable.ic_world, "来慢热", "慢热", "认识新朋友", true, "shareC2");
		assertTrue(next(WXEntryActivity.class).isFinishing());
		waitForToast("今天已领取过分享奖励");
	}

	@Test
	public void cancelledAndRefusedSharesAreReported() throws Exception {
		mainScreen(new Person("alice").complete("woman", "1995-03-01"));
		// The error code set here is what the next share gets back, and the entry screen maps
		// cancel and denied authorisation to their own toasts.
		WXAPIFactory.answer = BaseResp.ErrCode.ERR_USER_CANCEL;
		WXEntryActivity.shareImage(SplashActivity.weixinAPI, app, R.drawable.ic_world, new byte[] { 1 }, "慢热", "照片", false, "shareF3");
		next(WXEntryActivity.class);
		waitForToast("分享取消！");
		WXAPIFactory.answer = BaseResp.ErrCode.ERR_AUTH_DENIED;
		WXEntryActivity.shareText(SplashActivity.weixinAPI, app, R.drawable.ic_world, "来慢热", "慢热", "认识新朋友", false, "shareF4");
		next(WXEntryActivity.class);
		waitForToast("授权失败！");
	}

	@Test
	public void commonShareNeedsWeChatInstalled() throws Exception {
		launch();
		next(LoginActivity.class);
		CommonShare share = new CommonShare(app);
		// With no package named com.tencent.mm known to the shadow package manager, the share
		// stops at a toast that ends with the title passed in.
		share.shareWeChatFriend("慢热", "来慢热认识新朋友", CommonShare.TEXT, null);
		waitForToast("没有安装微信，无法分享！慢热");
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Once that package is registered, the text share becomes an explicit intent to the WeChat
		// share screen carrying the text as EXTRA_TEXT with type text/plain.
		shadowOf(app.getPackageManager()).installPackage(weChat);
		share.shareWeChatFriend("慢热", "来慢热认识新朋友", CommonShare.TEXT, null);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
		assertEquals("来慢热认识新朋友", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", sent.getType());
	}

	@Test
	public void packageUrlCarriesTheDeviceValues() {
		PhoneTool phone = new PhoneTool(app);
		// The exact string fixes the parameter order, and because the URL already ends in ?, the
		// parameters follow it with no & before udid.
		assertEquals("http://a/p?udid=" + phone.getIMEI()
				+ "&platform=android&mac=" + phone.getMAC()
				+ "&platformVersion=35&channel=official&versionName=1.0&versionCode=1", URLManager.packageURL("http://a/p?", app));
		// A URL that already holds a parameter gets & before the appended ones.
		assertTrue(URLManager.packageURL("http://a/p?x=1", app).startsWith("http://a/p?x=1&udid="));
	}

	@Test
	public void myDialogShowsItsTextsAndButtons() {
		int[] clicked = new int[1];
		MyDialog dialog = new MyDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.setContent("提示", "确定要退出吗？");
		// The first listener belongs to the OK button and the second to the cancel button, as the
		// clicks below show; the one-element array lets the lambdas record which one ran.
		dialog.setOnClickListener(v -> clicked[0] = 1, v -> clicked[0] = 2);
		dialog.show();
		assertEquals("确定要退出吗？", text(dialog.getWindow().getDecorView(), R.id.dialog_content));
		dialog.findViewById(R.id.dialog_button_cancel).performClick();
		assertEquals(2, clicked[0]);
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		assertEquals(1, clicked[0]);
	}

	@Test
	public void randomNumbersStayWithinTheirBounds() {
		for (int i = 0; i < 50; i++) {
			// getNumber(3) stays within 1 to 3, and getNumberBetween includes both bounds; the
			// loop varies the first argument across 50 values.
			int number = MyRandom.getNumber(3);
			assertTrue(number >= 1 && number <= 3);
			int between = MyRandom.getNumberBetween(i, 5, 7);
			assertTrue(between >= 5 && between <= 7);
		}
		// The same first argument, 42, gives the same number twice.
		assertEquals(MyRandom.getNumberBetween(42L, 0, 100), MyRandom.getNumberBetween(42L, 0, 100));
	}

	@Test
	public void qqIsSetUpAndThumbnailsAre99Pixels() {
		WXTools.initQQ(app);
		assertNotNull(WXTools.mTencent);
		// A 300 by 150 source still gives a 99 by 99 thumbnail, so the aspect ratio is not kept.
		Bitmap thumb = WXTools.createBitmapThumbnail(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888));
		assertEquals(99, thumb.getWidth());
		assertEquals(99, thumb.getHeight());
	}
}
