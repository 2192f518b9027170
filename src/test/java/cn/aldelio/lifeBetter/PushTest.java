/*
 * Tests how JPush notifications are handled. push() delivers a notification of a given kind with
 * JSON extras and runs pending main-thread work. The tests cover an arrival in an open chat, the
 * unread count and bonus dialog elsewhere, opening a notification, and a custom message broadcast
 * to the push handler.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.MessageActivity;
import cn.aldelio.slowHot.R;

import cn.jpush.android.service.JCommonService;
import cn.jpush.android.service.JPushMessageReceiver;

import com.torderia.utils.thrid.jpush.JpushReceiver;
import com.torderia.utils.tools.MyUtils;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppRun {

	void push(String kind, String activity, Person from, String more) {
		JCommonService.deliver(app, kind, from == null ? "系统" : "bob", "你有一条新消息", "{\"activity\":\"" + activity + "\""
				+ (from == null ? "" : ",\"userID\":\"" + from.uid + "\",\"nickname\":\"bob\"") + more + "}");
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aMessageNotificationAddsALineToTheOpenChat() throws Exception {
		MessageActivity chat = chat();
		// realContent carries the text that appears as bob's new line in the open chat.
		push(JPushMessageReceiver.KIND_ARRIVED, "messageActivity", bob, ",\"realContent\":\"在吗\"");
		waitFor("the pushed line", () -> lines(chat) == 2);
		assertEquals("在吗", text(line(chat, 1), R.id.whatsup_left));
	}

	@Test
	public void elsewhereTheAssistantCountsNewMessagesAndShowsBonuses() throws Exception {
		bob = new Person("bob");
		MainActivity main = mainScreen(new Person("alice").complete("woman", "1995-03-01"));
		push(JPushMessageReceiver.KIND_ARRIVED, "messageActivity", bob, "");
		push(JPushMessageReceiver.KIND_ARRIVED, "messageActivity", bob, "");
		// Two arrivals outside the chat raise the stored count and the badge to 2.
		assertEquals("2", MyUtils.getLocalParam("new_message_count"));
		assertEquals("2", text(main, R.id.message_count));
		push(JPushMessageReceiver.KIND_ARRIVED, "bonusActivity", bob, ",\"bonusAmount\":\"0.5\"");
		// The bonus dialog adds the amount to the message on a second line.
		assertEquals("你有一条新消息\n红包：0.5元", ((TextView) waitForDialog().findViewById(android.R.id.message)).getText().toString());
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Every broadcast sent while handling pushes must name this app's package.
			assertEquals("sent to this app only: " + intent, app.getPackageName(), intent.getPackage());
		}
		tap(main, R.id.message);
		// Opening the message tab removes the stored count and hides the badge.
		assertNull(MyUtils.getLocalParam("new_message_count"));
		assertEquals(View.GONE, main.findViewById(R.id.message_count).getVisibility());
	}

	@Test
	public void openingANotificationOpensTheChat() throws Exception {
		bob = new Person("bob");
		mainScreen(new Person("alice").complete("woman", "1995-03-01"));
		push(JPushMessageReceiver.KIND_OPENED, "messageActivity", bob, "");
		MessageActivity chat = next(MessageActivity.class);
		// An opened notification starts the chat with the sender's ID and nickname from the
		// extras.
		assertEquals(bob.uid, chat.getIntent().getStringExtra("rUID"));
		assertEquals("bob", text(chat, R.id.title));
	}

	@Test
	public void aCustomMessageReachesThePushHandler() throws Exception {
		mainScreen(new Person("alice").complete("woman", "1995-03-01"));
		push(JPushMessageReceiver.KIND_MESSAGE, "none", null, "");
		Intent handled = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last broadcast with the received-message action. The message and extras it
			// carries are then checked.
			handled = JpushReceiver.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) ? intent : handled;
		}
		assertEquals("你有一条新消息", handled.getStringExtra(JpushReceiver.KEY_MESSAGE));
		assertEquals("{\"activity\":\"none\"}", handled.getStringExtra(JpushReceiver.KEY_EXTRAS));
	}
}
