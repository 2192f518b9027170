// Stand-in for the WeChat OpenSDK (sign-in and share service, not rebuilt): a request to the WeChat app.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
	/**
	 * Only transaction is kept. The OpenSDK's BaseReq also has openId, getType and checkArgs.
	 */
	public String transaction;
}
