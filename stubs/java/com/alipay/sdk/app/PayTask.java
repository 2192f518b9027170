// Stand-in for the Alipay SDK (billing, not rebuilt): every order is answered unpaid ("6001", cancelled).
// Only a test's own call may set answerPaid to get "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	public static boolean answerPaid = false;

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		Map<String, String> result = new HashMap<>();
		// orderInfo is ignored and no Alipay screen opens. Only resultStatus is set, where the
		// SDK's map also carries result and memo.
		result.put("resultStatus", answerPaid ? "9000" : "6001");
		return result;
	}
}
