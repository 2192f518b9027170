/*
 * Lists top-up orders on the withdrawal-record list screen: onCreate assigns the request URL,
 * request type, JSON list key and title before super.onCreate runs, and bindRow fills each row's
 * five text views from one order object.
 */
package cn.aldelio.lifeBetter.activity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值记录页面
 */
public class ListPayRecordActivity extends ListWithdrawRecordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		url = "https://www.server.example/SlowHot/Order?";
		requestType = "payRecord";
		listKey = "orderList";
		title = "充值记录";
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindRow(ViewHolder holder, int position) throws JSONException {
		// row is the position-th object of data; any missing key makes getString throw a
		// JSONException, which bindRow passes on to its caller.
		JSONObject row = data.getJSONObject(position);
		holder.title.setText("订单状态：" + row.getString("stateInfo"));
		holder.info1.setText("订单金额：" + row.getString("price"));
		holder.info2.setText("订单号：" + row.getString("code"));
		holder.info3.setText("商品：" + row.getString("subject"));
		holder.info4.setText(row.getString("createTime"));
	}
}
