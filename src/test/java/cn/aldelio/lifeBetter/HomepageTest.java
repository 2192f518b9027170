/*
 * Tests bob's homepage as alice sees it after tapping him in the main list. bobsHomepage creates
 * bob with a filled-in profile, stores him in the field, and returns his homepage once his
 * nickname shows. The tests check the profile fields, following, opening a chat, and in the
 * gallery, likes and unlocking a locked picture by VIP level.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import cn.aldelio.lifeBetter.activity.GalleryActivity;
import cn.aldelio.lifeBetter.activity.HomepageActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.MessageActivity;
import cn.aldelio.lifeBetter.activity.VIPActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.widget.imageViewer.PictureSlideLockedFragment;

import android.support.v4.app.Fragment;

import org.junit.Test;

import stubs.backend.Backend;

public class HomepageTest extends AppRun {

	private Person bob;

	/**
	 * Fills in bob's status, occupation and hobbies before the main screen loads, so that the list
	 * and the homepage both show them.
	 */
	private HomepageActivity bobsHomepage(Person me) throws Exception {
		bob = new Person("bob").complete("man", "1990-05-01");
		bob.user("requestType", "updateInfo", "whatsup", "今天很开心", "occupation", "1-2", "hobby", "旅行·音乐");
		MainActivity main = mainScreen(me);
		waitFor("bob in the list", () -> rows(main) == 1);
		tapRow(main, 0);
		HomepageActivity homepage = next(HomepageActivity.class);
		waitFor("bob's homepage", () -> "bob".equals(text(homepage, R.id.text_nickname)));
		return homepage;
	}

	@Test
	public void homepageShowsTheProfileFollowsAndOpensChat() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		HomepageActivity homepage = bobsHomepage(alice);
		assertEquals("今天很开心", text(homepage, R.id.text_status));
		assertEquals("IT", text(homepage, R.id.text_occupation));
		assertEquals("音乐", text(homepage, R.id.text_hobby_2));
		assertEquals(View.GONE, homepage.findViewById(R.id.text_hobby_3).getVisibility());
		// The picture indicator starts at the first of two pictures.
		assertEquals("1/2", text(homepage, R.id.tv_indicator));
		tap(homepage, R.id.follow);
		waitFor("the follow", () -> homepage.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
		assertTrue(alice.state().concerns.contains(bob.uid));
		tap(homepage, R.id.follow);
		// A second tap on follow undoes the first.
		waitFor("the unfollow", () -> !alice.state().concerns.contains(bob.uid));
		tap(homepage, R.id.chat);
		MessageActivity chat = next(MessageActivity.class);
		assertEquals(bob.uid, chat.getIntent().getStringExtra("rUID"));
		assertEquals("bob", chat.getIntent().getStringExtra("nickname"));
		// Opening bob's homepage has recorded alice as his viewer.
		assertTrue(bob.state().viewers.containsKey(alice.uid));
	}

	@Test
	public void galleryLikesAndUnlocksByVipLevel() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		tap(bobsHomepage(alice), R.id.tv_gallery);
		GalleryActivity gallery = next(GalleryActivity.class);
		tap(gallery, R.id.like);
		waitForText(gallery, R.id.like_num, "1");
		assertEquals(1, Backend.pictures.get(3).likeCount);
		Backend.pictures.remove(3);
		tap(gallery, R.id.like);
		// Liking a picture removed from the backend is refused, and the like count shown stays at
		// 1.
		waitForToast("照片不存在");
		assertEquals("1", text(gallery, R.id.like_num));

		PictureSlideLockedFragment locked = null;
		// The loop keeps the last locked fragment whose imgType is 1. The test relies on there
		// being one.
		for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PictureSlideLockedFragment && fragment.getArguments().getInt("imgType") == 1) {
				locked = (PictureSlideLockedFragment) fragment;
			}
		}
		View page = locked.getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.unclock_layout).getVisibility());
		page.findViewById(R.id.unlock).performClick();
		// At level 0, unlocking brings a dialog whose negative button leads to VIPActivity.
		click(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
		next(VIPActivity.class);

		alice.state().level = 1;
		page.findViewById(R.id.unlock).performClick();
		waitFor("the unlocked picture", () -> page.findViewById(R.id.unclock_layout).getVisibility() == View.GONE);
		// At level 1, the unlock succeeds, the lock overlay is hidden and picture 4 is recorded as
		// unlocked.
		assertTrue(alice.state().unlocked.contains(4));

		synchronized (Backend.class) { // the answer comes after the page is gone
			page.findViewById(R.id.unlock).performClick();
			gallery.getSupportFragmentManager().beginTransaction().remove(locked).commitNow();
		}
		// The screen must finish the request, and hide the loading overlay, even though the page
		// it was for was removed before the answer came back.
		waitFor("the answer for the page taken away", () -> gallery.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
	}
}
