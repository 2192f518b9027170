/*
 * Tests the main screen. It covers switching between the four tabs, sending the push registration
 * ID, sending an incomplete profile back to sign-up, remembering step 105, the update dialog for a
 * newer version, the unread badge and back key, and the redirect to login when no user is stored.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.SignUpActivity;
import cn.aldelio.lifeBetter.fragment.FollowFragment;
import cn.aldelio.lifeBetter.fragment.MainFragment;
import cn.aldelio.lifeBetter.fragment.MessageFragment;
import cn.aldelio.lifeBetter.fragment.PersonalFragment;
import cn.aldelio.slowHot.R;

import cn.jpush.android.api.JPushInterface;

import com.torderia.utils.tools.MyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.backend.Backend;

public class MainTest extends AppRun {

	@Test
	public void tabsSwitchAndThePushIdIsSent() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		MainActivity main = mainScreen(alice);
		assertTrue(main.currentFragment instanceof MainFragment);
		tap(main, R.id.message);
		assertTrue(main.currentFragment instanceof MessageFragment);
		tap(main, R.id.follow);
		assertTrue(main.currentFragment instanceof FollowFragment);
		tap(main, R.id.personal);
		assertTrue(main.currentFragment instanceof PersonalFragment);
		// The backend's push ID must end up equal to JPush's registration ID, and the same value
		// is stored locally.
		waitFor("the push id", () -> JPushInterface.getRegistrationID(app).equals(alice.state().pushID));
		assertEquals(alice.state().pushID, MyUtils.getLocalParam("pushID"));
	}

	@Test
	public void anIncompleteProfileIsSentToItsSignUpStep() throws Exception {
		Person bob = new Person("bob");
		bob.user("requestType", "updateInfo", "gender", "man", "birthday", "1990-05-01");
		// No local step is stored, so the main screen has to ask the backend how far the profile
		// goes.
		bob.onThisPhone(null);
		launch();
		next(MainActivity.class);
		Dialog alert = waitForDialog();
		assertEquals("您还没有填写完成个人信息，请先完善个人信息", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		// The dialog's positive button opens sign-up at step 102, the step this profile lacks.
		assertEquals(102, next(SignUpActivity.class).getIntent().getIntExtra("step", 0));
	}

	@Test
	public void aCompleteProfileIsRememberedAsStep105() throws Exception {
		new Person("alice").complete("woman", "1995-03-01").onThisPhone(null);
		launch();
		next(MainActivity.class);
		waitFor("step 105", () -> "105".equals(MyUtils.getLocalParam("step")));
	}

	@Test
	public void aNewerVersionBringsTheUpdateDialog() throws Exception {
		// A backend version code of 2 counts as newer than the app, so the dialog names version
		// "1.1".
		Backend.newestVersionCode = 2;
		Backend.newestVersionName = "1.1";
		mainScreen(new Person("alice").complete("woman", "1995-03-01"));
		Dialog dialog = waitForDialog();
		assertEquals("新版本1.1，修复了一些问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void theUnreadBadgeShowsTheCountAndBackAsksTwice() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		alice.onThisPhone("105");
		// Setting the count locally before the screen is built makes the badge read it on
		// creation.
		MyUtils.setLocalParam("new_message_count", "120");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A count of 120 is shown as "99".
		assertEquals("99", text(main, R.id.message_count));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForToast("再按一次退出应用");
		// A single back press only warns and leaves the app running.
		assertTrue(!main.isFinishing());
	}

	@Test
	public void withoutAUserItGoesToLogin() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no stored user, the main screen starts LoginActivity and finishes itself.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
