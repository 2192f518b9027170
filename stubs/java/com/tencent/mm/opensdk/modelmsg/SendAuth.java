// Stand-in for the WeChat OpenSDK (sign-in and share service, not rebuilt): sign-in request and answer.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public static final String KEY_CODE = "wx_auth_code";
		public String code;

		public Resp(Bundle bundle) {
			super(bundle);
			// Only code is read, so the state sent in SendAuth.Req never comes back, as the
			// OpenSDK's Resp.state would.
			code = bundle == null ? null : bundle.getString(KEY_CODE);
		}
	}
}
