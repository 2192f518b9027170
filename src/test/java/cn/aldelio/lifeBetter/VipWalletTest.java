/*
 * Covers the VIP upgrade screen and the wallet reached from the personal tab, with Backend holding
 * each person's level, hotspot, money and Alipay details. Each test opens its screen through
 * fromPersonalTab, then checks the screen's texts, the toasts after each payment or withdrawal,
 * and what Backend stored. In these tests an Alipay payment ends cancelled, so only hotspot
 * purchases and withdrawals change balances. The record lists are read through their adapters,
 * whose last row is a load-more footer.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.lifeBetter.activity.AlipayInfoActivity;
import cn.aldelio.lifeBetter.activity.AlipayInfoEditActivity;
import cn.aldelio.lifeBetter.activity.ListPayRecordActivity;
import cn.aldelio.lifeBetter.activity.ListRewardRecordActivity;
import cn.aldelio.lifeBetter.activity.ListWithdrawRecordActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.VIPActivity;
import cn.aldelio.lifeBetter.activity.WalletActivity;
import cn.aldelio.slowHot.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.backend.Backend;

public class VipWalletTest extends AppRun {

	/**
	 * The person the screen is opened for, set by the two-argument fromPersonalTab or by the test
	 * before it calls the three-argument one.
	 */
	Person alice;

	<T extends android.app.Activity> T fromPersonalTab(int entry, Class<T> screen) throws Exception {
		// Creates alice with a completed profile and keeps her in the field for later checks.
		alice = new Person("alice").complete("woman", "1995-03-01");
		return fromPersonalTab(alice, entry, screen);
	}

	<T extends android.app.Activity> T fromPersonalTab(Person person, int entry, Class<T> screen) throws Exception {
		// Because the helper waits for the nickname alice, only a person named alice can be passed
		// here.
		MainActivity main = mainScreen(person);
		tap(main, R.id.personal);
		waitForText(main, R.id.nickname, "alice");
		tap(main, entry);
		return next(screen);
	}

	@Test
	public void aNonMemberSeesLevelOneAndAlipayLeavesTheLevelUnchanged() throws Exception {
		VIPActivity vip = fromPersonalTab(R.id.upgrade_vip, VIPActivity.class);
		// A non-member sees 非会员 and an offer of the basic level with seven privileges listed.
		waitForText(vip, R.id.vip_level, "非会员");
		assertEquals("升级基础会员后你可以", text(vip, R.id.upgrade_text));
		assertEquals(7, ((ViewGroup) vip.findViewById(R.id.layout_privilege)).getChildCount());
		tap(vip, R.id.upgrade_vip);
		waitForToast("支付已取消！");
		// The cancelled Alipay payment leaves level 0 and an order marked 待支付.
		assertEquals(0, alice.state().level);
		assertEquals("待支付", new Person("alice").ask("https://www.server.example/SlowHot/Order?", "requestType", "payRecord")
				.getJSONArray("orderList").getJSONObject(0).getString("stateInfo"));
	}

	@Test
	public void theTopLevelIsBoughtWithHotspot() throws Exception {
		alice = new Person("alice").complete("woman", "1995-03-01");
		alice.state().level = 3;
		VIPActivity vip = fromPersonalTab(alice, R.id.upgrade_vip, VIPActivity.class);
		// At level 3 the button offers the top level, paid in hotspot.
		waitForText(vip, R.id.upgrade_vip, "马上升级殿堂会员");
		tap(vip, R.id.upgrade_vip);
		// With no hotspot, confirming both dialogs leads to the wallet instead of an upgrade.
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		next(WalletActivity.class);
		// With 100000 hotspot the same two confirmations buy the level and the balance drops to 0,
		// so the price is exactly 100000.
		alice.state().hotspot = 100000;
		tap(vip, R.id.upgrade_vip);
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForText(vip, R.id.vip_level, "殿堂会员");
		assertEquals(View.GONE, vip.findViewById(R.id.upgrade_vip).getVisibility());
		assertEquals(0, alice.state().hotspot);
	}

	@Test
	public void theWalletShowsBalancesAndWithdrawsToAlipay() throws Exception {
		alice = new Person("alice").complete("woman", "1995-03-01");
		alice.state().level = 2;
		alice.state().hotspot = 300;
		alice.state().money = 1500;
		WalletActivity wallet = fromPersonalTab(alice, R.id.wallet, WalletActivity.class);
		// Money 1500 shows as 1.5元, one thousandth of a yuan per unit.
		waitForText(wallet, R.id.bonus, "1.5元");
		assertEquals("300", text(wallet, R.id.hotspot));
		// Level 2 shows a bonus rate of + 5%.
		waitForText(wallet, R.id.bonus_plus, "+ 5%");
		tap(wallet, R.id.withdraw_bonus);
		waitForToast("请先填写支付宝信息");
		// A withdrawal needs both name and account; once both are set, the whole balance of 1500
		// is withdrawn, leaving 0.
		alice.user("requestType", "updateAlipayInfo", "name", "张三");
		alice.user("requestType", "updateAlipayInfo", "account", "zhangsan@example.com");
		tap(wallet, R.id.withdraw_bonus);
		waitForToast("提现申请已提交，请等待审核");
		assertEquals(0, alice.state().money);
		tap(wallet, R.id.hotspot_charge);
		popup().findViewById(R.id.charge_100).performClick();
		waitForToast("支付已取消！");
		// The cancelled charge of 100 leaves hotspot at 300.
		assertEquals(300, alice.state().hotspot);

		tap(wallet, R.id.withdraw_record);
		ListWithdrawRecordActivity records = nextAnsweredLater(ListWithdrawRecordActivity.class);
		rowsChangeOnTheMainThreadOnly((ListView) records.findViewById(R.id.list));
		waitFor("the record", () -> records(records) == 1);
		assertEquals("提现方式：支付宝（张三，zhangsan@example.com）", text(record(records, 0), R.id.account));
		assertEquals("提现金额：1.5元", text(record(records, 0), R.id.money));
		ListView list = (ListView) records.findViewById(R.id.list);
		// Position 1, one past the single record, is the footer; clicking it asks for another
		// page, and with none left it reports that all data is loaded.
		View more = list.getAdapter().getView(1, null, list);
		more.performClick();
		waitFor("the end of the list", () -> "已加载完全部数据".equals(((TextView) more).getText().toString()));
	}

	/**
	 * Counts the rows less the load-more footer that follows the records.
	 */
	static int records(ListWithdrawRecordActivity records) {
		return ((ListView) records.findViewById(R.id.list)).getAdapter().getCount() - 1;
	}

	/**
	 * Builds a fresh row with no view to reuse, so the result reflects only the record at that
	 * position.
	 */
	static View record(ListWithdrawRecordActivity records, int position) {
		ListView list = (ListView) records.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void rewardAndChargeRecordsAreListed() throws Exception {
		alice = new Person("alice").complete("woman", "1995-03-01");
		// The share bonus gives one reward record, and a hotspot10000 order by Alipay is listed at
		// ￥100.0.
		alice.ask("https://www.server.example/SlowHot/DrawMoney?", "requestType", "getShareBonus");
		alice.ask("https://www.server.example/SlowHot/Order?", "requestType", "createHotSpotOrder", "payType", "alipay",
				"hotspotNum", "hotspot10000");
		WalletActivity wallet = fromPersonalTab(alice, R.id.wallet, WalletActivity.class);
		tap(wallet, R.id.bonus_record);
		// The reward and charge lists are ListWithdrawRecordActivity subclasses, so the same
		// helpers count and build their rows.
		ListWithdrawRecordActivity rewards = next(ListRewardRecordActivity.class);
		waitFor("the reward", () -> records(rewards) == 1);
		assertEquals("奖励记录", text(rewards, R.id.title));
		assertEquals("奖励来源：分享奖励", text(record(rewards, 0), R.id.title));
		tap(wallet, R.id.charge_record);
		ListWithdrawRecordActivity charges = next(ListPayRecordActivity.class);
		waitFor("the order", () -> records(charges) == 1);
		assertEquals("订单金额：￥100.0", text(record(charges, 0), R.id.money));
	}

	@Test
	public void alipayInfoIsEditedFieldByField() throws Exception {
		WalletActivity wallet = fromPersonalTab(R.id.wallet, WalletActivity.class);
		tap(wallet, R.id.btn_right);
		AlipayInfoActivity info = next(AlipayInfoActivity.class);
		// Opening the info screen with nothing filled in shows the same prompt as a withdrawal
		// does.
		waitForToast("请先填写支付宝信息");
		assertEquals("未填写", text(info, R.id.name));
		tap(info, R.id.help_name);
		assertEquals(info.getString(R.string.alipay_name_help), ((TextView) popup()).getText().toString());
		tap(info, R.id.edit_name);
		AlipayInfoEditActivity edit = next(AlipayInfoEditActivity.class);
		((EditText) edit.findViewById(R.id.new_info)).setText("张三");
		tap(edit, R.id.btn_right);
		waitForToast("修改成功");
		waitFor("the edit screen to close", edit::isFinishing);
		// The info screen is re-entered before the new name is checked, and the account stays
		// unfilled.
		reenter(info);
		waitForText(info, R.id.name, "张三");
		assertEquals("未填写", text(info, R.id.account));

		// An edit screen opened with type phone refuses to save, closes and leaves the Alipay
		// account unset.
		AlipayInfoEditActivity unknown = Robolectric.buildActivity(AlipayInfoEditActivity.class,
				new Intent(app, AlipayInfoEditActivity.class).putExtra("type", "phone")).setup().get();
		tap(unknown, R.id.btn_right);
		waitForToast("类型错误！");
		waitFor("the screen to close", unknown::isFinishing);
		assertEquals(null, alice.state().alipayAccount);
	}
}
