/*
 * Tests the profile editor screen, which is reached by launching with the person saved locally at
 * step "104". They cover a free-text field edited on its own screen, single and multiple choice
 * dialogs, a location chosen level by level in a popup, and replacing the head image before
 * submitting. Each test checks both what the editor shows and what the stub backend stored for
 * alice.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cn.aldelio.lifeBetter.activity.HomepageEditActivity;
import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.SingleItemEditActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.tools.MyUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EditTest extends AppRun {

	/**
	 * Saves the person as this phone's user at step "104" and launches the app, which should open
	 * the editor. It then waits until the nickname reads alice, so the profile has loaded before
	 * the test acts. Callers pass alice.
	 */
	HomepageEditActivity editor(Person person) throws Exception {
		person.onThisPhone("104");
		launch();
		HomepageEditActivity editor = next(HomepageEditActivity.class);
		waitForText(editor, R.id.text_nickname, "alice");
		return editor;
	}

	@Test
	public void aTextFieldIsEditedOnItsOwnScreen() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		HomepageEditActivity editor = editor(alice);
		// An unset status shows the placeholder text.
		assertEquals("未填写", text(editor, R.id.text_status));
		tap(editor, R.id.edit_status);
		SingleItemEditActivity edit = next(SingleItemEditActivity.class);
		assertEquals("修改心情", text(edit, R.id.title));
		// Saving with the field still empty is refused with a toast, and the screen stays open.
		tap(edit, R.id.btn_right);
		waitForToast("修改内容不得为空！");
		((EditText) edit.findViewById(R.id.new_info)).setText("周末去爬山");
		tap(edit, R.id.btn_right);
		waitFor("the edit screen to close", edit::isFinishing);
		waitForToast("修改成功");
		// The editor only shows the new status after it is entered again.
		reenter(editor);
		waitForText(editor, R.id.text_status, "周末去爬山");
	}

	@Test
	public void singleAndMultipleChoicesAreSaved() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		HomepageEditActivity editor = editor(alice);
		tap(editor, R.id.edit_occupation);
		choose(waitForDialog(), 1);
		// Row 1 is shown as "IT" but is stored as the code "1-2".
		waitForText(editor, R.id.text_occupation, "IT");
		assertEquals("1-2", alice.state().attributes.get("occupation"));
		tap(editor, R.id.edit_hobby);
		Dialog hobbies = waitForDialog();
		choose(hobbies, 0);
		choose(hobbies, 2);
		click(hobbies, DialogInterface.BUTTON_POSITIVE);
		waitForText(editor, R.id.text_hobby_2, "电影");
		// Rows 0 and 2 are stored joined by "·". With two hobbies chosen, the third hobby slot is
		// hidden.
		assertEquals("旅行·电影", alice.state().hobby);
		assertEquals(View.GONE, editor.findViewById(R.id.text_hobby_3).getVisibility());
	}

	@Test
	public void theLocationIsChosenLevelByLevel() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		HomepageEditActivity editor = editor(alice);
		tap(editor, R.id.edit_location);
		View popup = popup();
		waitFor("the country", () -> "中国".equals(text(popup, R.id.country)));
		popup.findViewById(R.id.edit_city).performClick();
		// Choosing a city before a province is refused.
		waitForToast("请先选择省份");
		waitFor("the overlay to go", () -> editor.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
		// Index 0 of both arrays is unused, so that level 1 to 3 (province, city, area) index them
		// directly. The rows picked are 0, 1 and 0.
		int[] buttons = { 0, R.id.edit_province, R.id.edit_city, R.id.edit_area };
		int[] rows = { 0, 0, 1, 0 };
		for (int level = 1; level < 4; level++) {
			// Counting the dialogs before the click lets the wait tell the new list apart from
			// dialogs shown earlier.
			int shown = ShadowDialog.getShownDialogs().size();
			popup.findViewById(buttons[level]).performClick();
			waitFor("the list", () -> ShadowDialog.getShownDialogs().size() > shown);
			choose(waitForDialog(), rows[level]);
		}
		assertEquals("南山区", text(popup, R.id.area));
		popup.findViewById(R.id.save).performClick();
		waitForText(editor, R.id.text_location, "中国·广东·深圳·南山区");
		// Both the area and the city IDs are stored along with the joined name.
		assertEquals("440305", alice.state().areaID);
		assertEquals("440300", alice.state().cityID);
	}

	@Test
	public void theHeadImageIsReplacedAndSubmitEndsTheSignUp() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		String before = alice.state().headimg;
		HomepageEditActivity editor = editor(alice);
		tap(editor, R.id.edit_nickname_headimg);
		popup().findViewById(R.id.edit_headimg).performClick();
		answerPicker(editor, "ic_woman");
		// The picker answer uploads a new picture, and the stored head image changes once that
		// upload is done.
		waitFor("the new head image", () -> !before.equals(alice.state().headimg));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.submit).getVisibility());
		tap(editor, R.id.submit);
		next(MainActivity.class);
		// Submitting ends sign-up: step "105" is saved, MainActivity opens and the editor
		// finishes.
		assertEquals("105", MyUtils.getLocalParam("step"));
		assertNotEquals(before, alice.state().headimg);
		assertTrue(editor.isFinishing());
	}
}
