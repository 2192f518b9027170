// Stand-in for the Tencent QQ SDK (sign-in service, not rebuilt): only the instance the app creates.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		// Both arguments are ignored and a new bare instance is returned each call, without the QQ
		// SDK's login or other methods.
		return new Tencent();
	}
}
