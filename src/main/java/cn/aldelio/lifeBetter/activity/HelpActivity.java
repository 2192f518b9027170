/*
 * Shows the help and customer-service screen, whose only action is the back button closing this
 * activity; child is set before super.onCreate so BaseActivity's prompts use this page.
 */
package cn.aldelio.lifeBetter.activity;

import android.os.Bundle;
import android.view.View;

import cn.aldelio.slowHot.R;

import com.torderia.utils.activity.BaseActivity;

/**
 * 帮助与客服
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		child = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
