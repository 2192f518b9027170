/*
 * Walks the three sign-up steps, numbered 101 to 103, that SignUpActivity shows before the profile
 * editor. Each test saves a step for a person on this phone and launches the app, so the saved
 * step reopens that screen. It then drives the views and checks both the step extra of the next
 * screen and what Backend stored. Steps 102 and 103 upload pictures, so the checks wait for the
 * uploads to end before reading toasts or counting Backend.pictures by owner and type.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import cn.aldelio.lifeBetter.activity.HomepageEditActivity;
import cn.aldelio.lifeBetter.activity.SignUpActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.tools.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

public class SignUpTest extends AppRun {

	/**
	 * Collects every NumberPicker under a view depth first, in child order, so for the date dialog
	 * the year, month and day columns come back as entries 0, 1 and 2; the children of a
	 * NumberPicker itself are not searched.
	 */
	static List<NumberPicker> pickers(View view) {
		List<NumberPicker> found = new ArrayList<>();
		if (view instanceof NumberPicker) {
			found.add((NumberPicker) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(pickers(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/**
	 * The step is saved for the person before launching, so the first SignUpActivity opened
	 * carries that step.
	 */
	private SignUpActivity step(Person person, String step) throws Exception {
		person.onThisPhone(step);
		launch();
		return next(SignUpActivity.class);
	}

	@Test
	public void genderAndBirthdayAreStored() throws Exception {
		Person alice = new Person("alice");
		SignUpActivity signUp = step(alice, "101");
		// Before any choice, the birthday field shows 1990-01-01.
		assertEquals("1990-01-01", text(signUp, R.id.birthday));
		tap(signUp, R.id.woman);
		tap(signUp, R.id.birthday_layout);
		Dialog picker = waitForDialog();
		// Only the year column is changed, so month and day keep their first values.
		pickers(picker.getWindow().getDecorView()).get(0).setValue(1995);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1995-01-01", text(signUp, R.id.birthday));
		tap(signUp, R.id.next);
		assertEquals(102, next(SignUpActivity.class).getIntent().getIntExtra("step", 0));
		// Choosing woman is stored as gender 2.
		assertEquals(Integer.valueOf(2), alice.state().gender);
		assertEquals("1995-01-01", alice.state().birthday);
	}

	@Test
	public void noGenderIsRefused() throws Exception {
		SignUpActivity signUp = step(new Person("alice"), "101");
		tap(signUp, R.id.next);
		waitForToast("请选择你的性别");
	}

	@Test
	public void datePickerStaysWithinItsRange() throws Exception {
		SignUpActivity signUp = step(new Person("alice"), "101");
		tap(signUp, R.id.birthday_layout);
		Dialog picker = waitForDialog();
		List<NumberPicker> columns = pickers(picker.getWindow().getDecorView());
		assertEquals(1970, columns.get(0).getMinValue());
		assertEquals(2008, columns.get(0).getMaxValue());
		// A fourth column is hidden, so only year, month and day can be chosen.
		assertEquals(View.GONE, columns.get(3).getVisibility());
		columns.get(0).setValue(2008);
		columns.get(1).setValue(12);
		columns.get(2).setValue(31);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		// Choosing 2008-12-31 leaves 2008-01-01, so no date after the first day of the top year is
		// accepted.
		assertEquals("2008-01-01", text(signUp, R.id.birthday));
	}

	@Test
	public void headImageAndPublicPicturesAreUploaded() throws Exception {
		Person bob = new Person("bob");
		SignUpActivity signUp = step(bob, "102");
		// The third argument names the image chosen for that view; missing, used below, names
		// none, which gives an unreadable pick.
		pick(signUp, R.id.headimg, "ic_man");
		pick(signUp, R.id.pub_img_1, "ic_world");
		pick(signUp, R.id.pub_img_3, "ic_car");
		tap(signUp, R.id.submit);
		assertEquals(103, next(SignUpActivity.class).getIntent().getIntExtra("step", 0));
		assertTrue(bob.state().headimg.startsWith(Backend.IMAGE_URL));
		// The two public pictures, slots 1 and 3, are stored as type 0; the private ones from step
		// 103 are type 1.
		assertEquals(2, pictures(bob, 0));
	}

	/**
	 * The toast is read only after the loading indicator is gone, because the refusal comes after
	 * the uploads end and an earlier read could see an older toast.
	 */
	static void submitIsRefused(SignUpActivity signUp, String refusal) {
		tap(signUp, R.id.submit);
		waitFor("the uploads to end", () -> signUp.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noHeadImageOrAnUnreadablePictureKeepsStep2() throws Exception {
		SignUpActivity signUp = step(new Person("bob"), "102");
		submitIsRefused(signUp, "您还没有上传头像！");
		pick(signUp, R.id.headimg, "missing");
		submitIsRefused(signUp, "未收到头像");
		pick(signUp, R.id.headimg, "ic_man");
		pick(signUp, R.id.pub_img_1, "missing");
		submitIsRefused(signUp, "未收到照片");
		// A refused submit starts no activity and keeps 102 as the saved step.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("102", MyUtils.getLocalParam("step"));
	}

	@Test
	public void privatePicturesAreUploadedAndTheProfileEditorOpens() throws Exception {
		Person bob = new Person("bob");
		SignUpActivity signUp = step(bob, "103");
		pick(signUp, R.id.pri_img_2, "red_rose_one");
		tap(signUp, R.id.submit);
		assertEquals(104, next(HomepageEditActivity.class).getIntent().getIntExtra("step", 0));
		// Reaching the profile editor saves step 104 locally.
		assertEquals("104", MyUtils.getLocalParam("step"));
		assertEquals(1, pictures(bob, 1));
	}

	/**
	 * Counts the Backend pictures owned by the person's uid with the given type, which the tests
	 * above use as 0 for public and 1 for private.
	 */
	static int pictures(Person person, int type) {
		int count = 0;
		for (Backend.Picture picture : Backend.pictures.values()) {
			count += picture.owner.equals(person.uid) && picture.type == type ? 1 : 0;
		}
		return count;
	}
}
