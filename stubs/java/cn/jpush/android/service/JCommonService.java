// Stand-in for the JPush SDK (push service, not rebuilt): deliver() hands a push to the app the way the
// push service does, as a broadcast to the app's JPushMessageReceiver.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void deliver(Context context, String kind, String title, String content, String extras) {
		Intent intent = new Intent(JPushMessageReceiver.ACTION);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("kind", kind);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("extras", extras);
		context.sendBroadcast(intent);
	}
}
