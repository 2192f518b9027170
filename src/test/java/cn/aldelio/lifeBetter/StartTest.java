package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.SplashActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.tools.MyUtils;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void nobodyLoggedInLandsOnLogin() throws Exception {
		SplashActivity splash = (SplashActivity) launch();
		LoginActivity login = next(LoginActivity.class);
		assertTrue(splash.isFinishing());
		assertEquals("1", MyUtils.getLocalParam("payStatus"));
		assertEquals("微信登录", text(login, R.id.wx_login));
	}
}
