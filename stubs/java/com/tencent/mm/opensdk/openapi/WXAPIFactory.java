// Stand-in for the WeChat OpenSDK and the WeChat app (sign-in and share service, not rebuilt).
// sendReq answers as the WeChat app would: it starts the calling app's <package>.wxapi.WXEntryActivity
// with the request's transaction, the user's answer (answer: ERR_OK, ERR_USER_CANCEL, ERR_AUTH_DENIED)
// and, for an accepted sign-in, a fresh code naming the signed-in WeChat account (account).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {

	public static String account = "wechat-user";
	public static int answer = BaseResp.ErrCode.ERR_OK;

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		final Context app = context.getApplicationContext();
		return new IWXAPI() {
			private boolean registered;

			public boolean registerApp(String id) {
				// checkSignature is ignored. Registering only compares id with the appId given to
				// createWXAPI, and a failed call leaves sendReq refusing everything.
				registered = appId.equals(id);
				return registered;
			}

			public boolean sendReq(BaseReq req) {
				if (!registered) {
					return false;
				}
				Intent intent = new Intent();
				intent.setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(BaseResp.KEY_TRANSACTION, req.transaction);
				intent.putExtra(BaseResp.KEY_ERR_CODE, answer);
				if (req instanceof SendAuth.Req && answer == BaseResp.ErrCode.ERR_OK) {
					intent.putExtra(SendAuth.Resp.KEY_CODE, account + "." + UUID.randomUUID());
				}
				app.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent.getExtras();
				if (extras == null || !extras.containsKey(BaseResp.KEY_ERR_CODE)) {
					return false;
				}
				// Every answer, including one to a share request, is built as a SendAuth.Resp. The
				// OpenSDK instead picks the response class by the request's type.
				handler.onResp(new SendAuth.Resp(extras));
				return true;
			}
		};
	}
}
