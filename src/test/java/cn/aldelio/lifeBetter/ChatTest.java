/*
 * Drives the chat screen between alice and bob through the UI and checks both the screen and the
 * stub backend. Each test starts from chat(), which opens a chat titled bob whose first line is
 * bob's greeting. The tests cover sending, refused input, the member check that leads to
 * VIPActivity, paying for gifts, and showing a gift bob sends. Later steps in a test depend on
 * backend state that earlier steps leave behind.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.aldelio.lifeBetter.activity.MessageActivity;
import cn.aldelio.lifeBetter.activity.VIPActivity;
import cn.aldelio.lifeBetter.activity.WalletActivity;
import cn.aldelio.slowHot.R;


import org.junit.Test;

import stubs.backend.Backend;

public class ChatTest extends AppRun {

	/**
	 * Types the text into the content field and taps the send button, which is the same path a
	 * user takes. Validation therefore runs exactly as it does for typed input.
	 */
	static void send(MessageActivity chat, String content) {
		((EditText) chat.findViewById(R.id.content)).setText(content);
		tap(chat, R.id.sent);
	}

	@Test
	public void aMemberRepliesAndTheOtherSideSeesIt() throws Exception {
		MessageActivity chat = chat();
		assertEquals("bob", text(chat, R.id.title));
		assertEquals("你好", text(line(chat, 0), R.id.whatsup_left));
		// Without this level, sending a valid line brings up the member dialog instead, as the
		// second test shows.
		alice.state().level = 1;
		send(chat, "很高兴认识你");
		waitFor("the sent line", () -> lines(chat) == 2);
		assertEquals("很高兴认识你", text(line(chat, 1), R.id.whatsup_right));
		// A successful send clears the input field.
		assertEquals("", text(chat, R.id.content));
		assertEquals("很高兴认识你", bob.ask("https://www.app-server.example/SlowHot/Message?", "requestType", "messageUser")
				.getJSONArray("messageList").getJSONObject(0).getString("content"));
		bob.say(alice, "周末有空吗");
		// The reload must be started before the list check so that the check covers the reload
		// that adds bob's line as the third row.
		chat.loadData();
		rowsChangeOnTheMainThreadOnly((ListView) chat.findViewById(R.id.list));
		waitFor("bob's new line", () -> lines(chat) == 3);
	}

	@Test
	public void wrongInputsAreRefusedAndANonMemberIsSentToVip() throws Exception {
		MessageActivity chat = chat();
		// A text made only of spaces counts as empty.
		send(chat, "  ");
		waitForToast("发送内容不得为空");
		// This uses the same @gift~key~count# form that a real gift produces, but typed text in
		// that form is refused.
		send(chat, "@gift~rose~9#");
		waitForToast("不支持的消息类型，请重新输入");
		// This builds 900 copies of one character, which is over the length limit. The 900 NUL
		// chars of a fresh array are each replaced.
		send(chat, new String(new char[900]).replace('\0', '长'));
		waitForToast("发送的消息太长了，请分两条发送！");
		send(chat, "在吗");
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		next(VIPActivity.class);
		// Only the greeting that opened the chat is stored, so none of the refused or diverted
		// sends reached the backend.
		assertEquals(1, Backend.chats.size());
	}

	@Test
	public void giftsArePaidInHotspotOrThroughAlipay() throws Exception {
		MessageActivity chat = chat();
		tap(chat, R.id.gift);
		View gifts = popup();
		assertEquals("￥1.0", text(gifts, R.id.price_rose));
		assertEquals("热点5000", text(gifts, R.id.price_house));
		gifts.findViewById(R.id.house).performClick();
		// With too little hotspot, two confirmations lead to the wallet.
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		next(WalletActivity.class);

		alice.state().hotspot = 6000;
		gifts.findViewById(R.id.house).performClick();
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the gift", () -> Backend.chats.size() == 2);
		assertEquals("@gift~house~1#", Backend.chats.get(1).content);
		// The house costs 5000 hotspot, so 6000 − 5000 leaves 1000.
		assertEquals(1000, alice.state().hotspot);

		gifts.findViewById(R.id.rose).performClick();
		waitForToast("支付已取消！");
		// A cancelled Alipay payment stores no gift message, so the count stays at 2.
		assertEquals(2, Backend.chats.size());
	}

	@Test
	public void aGiftShowsAsItsPicture() throws Exception {
		MessageActivity chat = chat();
		bob.state().hotspot = 100000;
		bob.ask("https://www.app-server.example/SlowHot/Order?", "requestType", "createGiftOrder", "payType", "hotspot",
				"giftKey", "world", "receiveUID", alice.uid, "quantity", "2");
		chat.loadData();
		waitFor("the gift line", () -> lines(chat) == 2);
		assertEquals(View.VISIBLE, line(chat, 1).findViewById(R.id.gift_left).getVisibility());
		// The gift line shows its picture with the quantity text " x 2" in place of message text.
		assertEquals(" x 2", text(line(chat, 1), R.id.whatsup_left));
	}
}
