/*
 * Exercises the four tabs of MainActivity against Backend: the home lists of latest and nearby
 * users, conversations, follow lists and the personal page. Each test creates people and their
 * Backend state, opens the main screen as one of them and waits for the lists to fill, since the
 * answers arrive later. Paging is driven by scrolling to the end and reporting an idle scroll.
 * Races between tab taps and late answers are forced by holding the Backend class lock while
 * tapping.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.aldelio.lifeBetter.activity.HelpActivity;
import cn.aldelio.lifeBetter.activity.HomepageActivity;
import cn.aldelio.lifeBetter.activity.LoginActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.MessageActivity;
import cn.aldelio.slowHot.R;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.torderia.utils.tools.MyUtils;
import com.torderia.utils.widget.list.pulllist.PullRefreshLayout;

import java.time.Duration;

import org.junit.Test;

import stubs.backend.Backend;

public class TabsTest extends AppRun {

	/** Scrolls the list to its last row and lets it come to rest, as a finger does. */
	static void scrollToEnd(MainActivity main) {
		AbsListView list = (AbsListView) main.findViewById(R.id.list);
		list.setSelection(list.getCount() - 1);
		// Running the queued main-thread work lays the list out at its last row. The list's
		// private scroll listener is then told directly that the scroll has come to rest, since
		// setSelection reports no scroll state of its own.
		shadowOf(Looper.getMainLooper()).idle();
		((AbsListView.OnScrollListener) field(list, AbsListView.class, "mOnScrollListener")).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void homeTabListsLatestAndNearbyUsersAndOpensTheirHomepage() throws Exception {
		Person bob = new Person("bob").complete("man", "1990-05-01");
		Person carl = new Person("carl").complete("man", "1988-05-01");
		// carl and alice share country 37, province 440000 and city 440300, which the nearby list
		// below shows as 深圳.
		carl.user("requestType", "updateInfo", "country", "37", "province", "440000", "city", "440300");
		carl.state().level = 2;
		carl.state().whatsup = "在线";
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		alice.user("requestType", "updateInfo", "country", "37", "province", "440000", "city", "440300");
		alice.onThisPhone("105");
		launch();
		MainActivity main = nextAnsweredLater(MainActivity.class);
		rowsChangeOnTheMainThreadOnly((AbsListView) main.findViewById(R.id.list));
		waitFor("two users", () -> rows(main) == 2);
		assertEquals("carl", text(row(main, 0), R.id.nickname));
		// Level 2 shows as 中级会员, and a whatsup of 在线 shows the online mark; bob, with no level
		// set, has no VIP badge.
		assertEquals("中级会员", text(row(main, 0), R.id.level));
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.online_status).getVisibility());
		assertEquals(View.GONE, row(main, 1).findViewById(R.id.layout_vip).getVisibility());
		AbsListView list = (AbsListView) main.findViewById(R.id.list);
		// Binding bob's position into carl's row view checks that a reused row drops carl's
		// whatsup instead of keeping it.
		assertEquals("", text(list.getAdapter().getView(1, row(main, 0), list), R.id.whatsup));
		PullRefreshLayout pull = (PullRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
		// The refresh listener is private, so it is fetched by reflection and called as a
		// pull-down would call it; idling 3 seconds runs timed main-thread work due in that span.
		pull.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) field(pull, SwipeRefreshLayout.class, "mListener")).onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor("the refreshed list", () -> !pull.isRefreshing() && rows(main) == 2);
		// With the refresh indicator on, an idle scroll asks for the next page, which comes back
		// empty and turns the indicator off.
		pull.setRefreshing(true);
		((AbsListView.OnScrollListener) field(list, AbsListView.class, "mOnScrollListener")).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForToast("正在加载更多。。。");
		waitFor("the next, empty page", () -> !pull.isRefreshing());
		synchronized (Backend.class) { // both lists are answered after both taps
			tap(main, R.id.layout_new);
			tap(main, R.id.layout_nearby);
		}
		// The nearby answer has arrived once the first row carries 深圳.
		waitFor("nearby users", () -> rows(main) == 2 && "深圳".equals(text(row(main, 0), R.id.location)));
		// Half a second and an idle main looper give the latest-users answer, held back by the
		// lock, time to land.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the latest users' late answer is not added", 2, rows(main));
		tapRow(main, 1);
		assertEquals(bob.uid, next(HomepageActivity.class).getIntent().getStringExtra("userID"));
	}

	@Test
	public void messagesTabMarksUnreadConversations() throws Exception {
		Person bob = new Person("bob").complete("man", "1990-05-01");
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		bob.state().level = 1;
		// Ten friends each open a conversation with alice before bob does, so bob's is the
		// eleventh and newest.
		for (int i = 0; i < 10; i++) {
			Person friend = new Person("friend" + i);
			friend.state().level = 1;
			friend.say(alice, "早");
		}
		bob.say(alice, "你好");
		MainActivity main = mainScreen(alice);
		tap(main, R.id.message);
		// The first page holds ten conversations, and the eleventh appears only after scrolling to
		// the end.
		waitFor("the first page of conversations", () -> rows(main) == 10);
		scrollToEnd(main);
		rowsChangeOnTheMainThreadOnly((AbsListView) main.findViewById(R.id.list));
		waitFor("the next page added below", () -> rows(main) == 11);
		// Bob's conversation, the newest, sits on top with its last message and the unread mark.
		assertEquals("你好", text(row(main, 0), R.id.whatsup));
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.unread).getVisibility());
		tapRow(main, 0);
		MessageActivity chat = next(MessageActivity.class);
		assertEquals(bob.uid, chat.getIntent().getStringExtra("rUID"));
	}

	@Test
	public void followTabShowsWhomIFollowWhoViewedMeAndMyFollowers() throws Exception {
		Person bob = new Person("bob").complete("man", "1990-05-01");
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		// Eleven follows plus bob's below make twelve, more than the first page of ten.
		for (int i = 0; i < 11; i++) {
			alice.user("requestType", "follow", "concernsUID", new Person("friend" + i).uid);
		}
		bob.state().whatsup = "在线";
		MainActivity main = mainScreen(alice);
		waitFor("bob", () -> rows(main) == 1);
		tapRow(main, 0);
		HomepageActivity homepage = next(HomepageActivity.class);
		waitFor("bob's homepage", () -> "bob".equals(text(homepage, R.id.text_nickname)));
		tap(homepage, R.id.follow);
		// The follow from bob's homepage is stored for alice, and opening that homepage recorded
		// alice as one of bob's viewers.
		waitFor("the follow", () -> alice.state().concerns.contains(bob.uid));
		waitFor("bob's viewers", () -> bob.state().viewers.containsKey(alice.uid));
		tap(main, R.id.follow);
		// Bob, followed last, is listed first.
		waitFor("whom alice follows", () -> rows(main) == 10 && "bob".equals(text(row(main, 0), R.id.nickname)));
		scrollToEnd(main);
		rowsChangeOnTheMainThreadOnly((AbsListView) main.findViewById(R.id.list));
		waitFor("the next page added below", () -> rows(main) == 12);
		assertEquals("bob", text(row(main, 0), R.id.nickname));
		AbsListView list = (AbsListView) main.findViewById(R.id.list);
		// As on the home tab, reusing bob's row for a friend with no whatsup must clear bob's 在线.
		assertEquals("", text(list.getAdapter().getView(1, row(main, 0), list), R.id.whatsup));
		tap(main, R.id.layout_viewers);
		// At level 0 the viewers list is refused with a toast; at level 1 it loads.
		waitForToast("升级VIP后才能查看谁浏览过我");
		alice.state().level = 1;
		// bob views alice's homepage, so she has exactly one viewer.
		bob.user("requestType", "viewHomepage", "showerUID", alice.uid);
		tap(main, R.id.layout_viewers);
		waitFor("alice's viewers", () -> rows(main) == 1 && "bob".equals(text(row(main, 0), R.id.nickname)));
		new Person("carl").user("requestType", "follow", "concernsUID", alice.uid);
		tap(main, R.id.layout_followers);
		// The test waits for any row and then asserts exactly one, so a longer list fails instead
		// of being waited out.
		waitFor("alice's followers", () -> rows(main) > 0);
		assertEquals(1, rows(main));
		assertEquals("carl", text(row(main, 0), R.id.nickname));

		alice.state().level = 0;
		Throwable[] crash = new Throwable[1];
		// A crash on any thread while the late refusal is handled is caught here instead of ending
		// the run; the old handler is put back in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			synchronized (Backend.class) { // the refusal comes after alice has left the tab
				tap(main, R.id.layout_viewers);
				tap(main, R.id.personal);
			}
			// One second gives the held-back refusal time to arrive after the tab change.
			Thread.sleep(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
	}

	@Test
	public void personalTabShowsTheProfileAndLogsOut() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		alice.user("requestType", "updateInfo", "country", "37", "province", "440000");
		alice.state().level = 1;
		// 431999 seconds left still shows as 5天, so a remaining part of a day is not dropped.
		alice.state().vipExpire = System.currentTimeMillis() + 5 * 86400000L - 1000;
		MainActivity main = mainScreen(alice);
		tap(main, R.id.personal);
		waitForText(main, R.id.nickname, "alice");
		ImageView head = (ImageView) main.findViewById(R.id.headimg);
		// The head image counts as loaded only once Glide has set its drawable.
		waitFor("the head image from the server", () -> head.getDrawable() instanceof GlideDrawable);
		// Country 37 and province 440000 show as 中国·广东; with no city set, only those two parts
		// appear.
		assertEquals("中国·广东", text(main, R.id.location));
		assertEquals("基础会员", text(main, R.id.vip_level));
		assertEquals("5天", text(main, R.id.vip_lefttime));
		assertEquals("+0.0元", text(main, R.id.daily_bonus));
		assertEquals(View.VISIBLE, main.findViewById(R.id.wallet).getVisibility());
		tap(main, R.id.support);
		HelpActivity help = next(HelpActivity.class);
		assertEquals("如有问题，请联系客服。", text(help, R.id.help_text));
		tap(help, R.id.back);
		assertTrue(help.isFinishing());
		tap(main, R.id.log_out);
		next(LoginActivity.class);
		// Logging out clears the saved user id, opens login and finishes the main screen.
		assertNull(MyUtils.getUserID());
		assertTrue(main.isFinishing());
	}
}
