/*
 * Tests WeChat login from launch through WXEntryActivity. WXAPIFactory.account chooses the WeChat
 * account that signs in, and WXAPIFactory.answer sets the result code of the authorisation. Each
 * test checks which sign-up step follows, or that the failure is reported and nothing is stored.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.SignUpActivity;
import cn.aldelio.slowHot.R;
import cn.aldelio.slowHot.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torderia.utils.tools.MyUtils;

import org.junit.Test;

import stubs.backend.Backend;

public class LoginTest extends AppRun {

	@Test
	public void newWeChatUserLogsInAndStartsSignUp() throws Exception {
		WXAPIFactory.account = "alice";
		launch();
		tap(next(LoginActivity.class), R.id.wx_login);
		next(WXEntryActivity.class);
		SignUpActivity signUp = next(SignUpActivity.class);
		// A brand new account starts sign-up at step 101 and also saves "101" locally.
		assertEquals(101, signUp.getIntent().getIntExtra("step", 0));
		Backend.User alice = Backend.users.get(MyUtils.getUserID());
		assertEquals("alice", alice.openid);
		// The token the backend gave the new user is stored locally.
		assertEquals(alice.token, MyUtils.getToken());
		assertEquals("101", MyUtils.getLocalParam("step"));
	}

	@Test
	public void refusedAuthorisationIsReported() throws Exception {
		WXAPIFactory.answer = BaseResp.ErrCode.ERR_AUTH_DENIED;
		launch();
		tap(next(LoginActivity.class), R.id.wx_login);
		WXEntryActivity entry = next(WXEntryActivity.class);
		waitForToast("登录失败！请重试！");
		assertTrue(entry.isFinishing());
		// After a refusal, no user ID is stored.
		assertNull(MyUtils.getUserID());
	}

	@Test
	public void returningUserIsSentToTheStepTheirProfileLacks() throws Exception {
		Person bob = new Person("bob");
		// A profile with gender and birthday but nothing more resumes sign-up at step 102.
		bob.user("requestType", "updateInfo", "gender", "man", "birthday", "1990-05-01");
		WXAPIFactory.account = "bob";
		launch();
		tap(next(LoginActivity.class), R.id.wx_login);
		next(WXEntryActivity.class);
		assertEquals(102, next(SignUpActivity.class).getIntent().getIntExtra("step", 0));
	}
}
