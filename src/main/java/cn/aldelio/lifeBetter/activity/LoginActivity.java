/*
 * Shows the login screen, whose single button starts a WeChat login through WXTools using the API
 * object held in SplashActivity.weixinAPI; the result never comes back to this activity.
 */
package cn.aldelio.lifeBetter.activity;

import android.os.Bundle;
import android.view.View;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;
import com.torderia.utils.thrid.wx.WXTools;

/**
 * 登录页面，目前只支持微信登录，登录结果由WXEntryActivity处理
 */
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		findViewById(R.id.wx_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// weixinAPI is read at click time, not when the screen is created.
				WXTools.weixinLogin(SplashActivity.weixinAPI);
			}
		});
	}
}
