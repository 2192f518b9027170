/*
 * Checks where the splash screen sends the user: to login when nobody is saved, to the saved
 * sign-up step, or to the main screen when login extras are passed. The last test denies the two
 * runtime permissions, then walks through the request dialog, the refusal toast with its jump to
 * the app's settings, and the grant that lets start-up go on.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;

import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.SignUpActivity;
import cn.aldelio.lifeBetter.activity.SplashActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.tools.MyUtils;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void nobodyLoggedInLandsOnLogin() throws Exception {
		SplashActivity splash = (SplashActivity) launch();
		// Back is consumed on the splash screen, yet the splash screen still moves on to login and
		// finishes.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		LoginActivity login = next(LoginActivity.class);
		assertTrue(splash.isFinishing());
		// Start-up saves payStatus and adStatus locally as 1.
		assertEquals("1", MyUtils.getLocalParam("payStatus"));
		assertEquals("1", MyUtils.getLocalParam("adStatus"));
		assertEquals("微信登录", text(login, R.id.wx_login));
	}

	@Test
	public void theSavedStepOrTheLoginExtrasChooseTheScreen() throws Exception {
		Person bob = new Person("bob").onThisPhone("102");
		launch();
		assertEquals(102, next(SignUpActivity.class).getIntent().getIntExtra("step", 0));
		// userID and token extras take precedence over the saved step: they open the main screen
		// and clear the step.
		launch("userID", bob.uid, "token", bob.token);
		next(MainActivity.class);
		assertNull(MyUtils.getLocalParam("step"));
	}

	@Test
	public void permissionsAreAskedForAndARefusalLeadsToSettings() throws Exception {
		String[] needed = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		shadowOf(app).denyPermissions(needed);
		SplashActivity splash = (SplashActivity) launch();
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		// Accepting the explanation dialog requests both permissions with request code 1024, which
		// the results below must carry.
		assertEquals(1024, shadowOf(splash).getLastRequestedPermission().requestCode);
		// One denied result is enough for the refusal toast and a jump to this app's details
		// settings; start-up reaches login only once both are granted.
		splash.onRequestPermissionsResult(1024, needed, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		waitForToast("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		splash.onRequestPermissionsResult(1024, needed, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		next(LoginActivity.class);
	}
}
