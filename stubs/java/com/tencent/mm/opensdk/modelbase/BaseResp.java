// Stand-in for the WeChat OpenSDK (sign-in and share service, not rebuilt): the WeChat app's answer,
// carried in the extras of the intent that starts the app's WXEntryActivity.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	public static final String KEY_ERR_CODE = "wx_err_code";
	public static final String KEY_TRANSACTION = "wx_transaction";

	/**
	 * Only three codes are defined. The OpenSDK's ErrCode also has ERR_COMM, ERR_SENT_FAILED and
	 * ERR_UNSUPPORT.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String transaction;

	protected BaseResp(Bundle bundle) {
		if (bundle != null) {
			errCode = bundle.getInt(KEY_ERR_CODE);
			transaction = bundle.getString(KEY_TRANSACTION);
		}
	}
}
