/*
 * Lists rewards on the withdrawal-record list screen: onCreate assigns request type, list key and
 * title (url is not assigned here) before super.onCreate, and bindRow turns each reward object
 * into five text lines.
 */
package cn.aldelio.lifeBetter.activity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 奖励记录页面
 */
public class ListRewardRecordActivity extends ListWithdrawRecordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestType = "rewardRecord";
		listKey = "rewardList";
		title = "奖励记录";
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindRow(ViewHolder holder, int position) throws JSONException {
		JSONObject row = data.getJSONObject(position);
		holder.title.setText("奖励来源：" + row.getString("typeInfo"));
		// The amount fields are integers divided by 1000f, so a count of 1500 shows as "奖励金额：1.5元"
		// and 20 as "0.02元".
		holder.info1.setText("奖励金额：" + row.getInt("count") / 1000f + "元");
		holder.info2.setText("基础奖励：" + row.getInt("bonus") / 1000f + "元");
		holder.info3.setText("VIP额外奖励：" + row.getInt("extraBonus") / 1000f + "元");
		holder.info4.setText(row.getString("createTime"));
	}
}
