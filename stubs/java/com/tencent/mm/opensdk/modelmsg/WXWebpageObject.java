// Stand-in for the WeChat OpenSDK (sign-in and share service, not rebuilt): a shared content kind.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	/**
	 * The OpenSDK's class also has a constructor taking the URL.
	 */
	public String webpageUrl;
}
