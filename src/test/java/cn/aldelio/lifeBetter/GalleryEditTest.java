/*
 * Tests the public and private picture galleries that open from the profile editor. gallery()
 * opens one of them and waits for its list, while pictureRows and pictureRow read the list through
 * its adapter. The tests add pictures, replace pictures, show review and bonus states, and reload
 * while rows change. Backend.pictures is read and changed directly to set up states and to check
 * uploads.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import cn.aldelio.lifeBetter.activity.GalleryPrivateActivity;
import cn.aldelio.lifeBetter.activity.GalleryPublicActivity;
import cn.aldelio.lifeBetter.activity.HomepageEditActivity;
import cn.aldelio.slowHot.R;

import com.torderia.utils.tools.MyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.backend.Backend;

public class GalleryEditTest extends AppRun {

	<T extends Activity> T gallery(Person person, int entry, Class<T> kind) throws Exception {
		// Step "104" makes the launch open the editor. The wait for "1张" ensures the profile, with
		// its one public picture, has loaded before the gallery entry is tapped.
		person.onThisPhone("104");
		launch();
		HomepageEditActivity editor = next(HomepageEditActivity.class);
		waitForText(editor, R.id.pub_size, "1张");
		tap(editor, entry);
		T gallery = next(kind);
		waitFor("the pictures", () -> pictureRows(gallery) > 0);
		return gallery;
	}

	static int pictureRows(Activity gallery) {
		ListView list = (ListView) gallery.findViewById(R.id.list);
		// Returns 0 until the first load has set an adapter, so waits can poll before any data
		// exists.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static View pictureRow(Activity gallery, int position) {
		ListView list = (ListView) gallery.findViewById(R.id.list);
		// Builds a fresh row with a null convertView, so each call shows the current data. A row
		// fetched earlier keeps the state it had then.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void publicPicturesShowTheirReviewAndAreAddedAndReplaced() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		// Status 2 on this picture makes its row show the rejected layout rather than the one
		// under review.
		Backend.pictures.get(1).status = 2;
		GalleryPublicActivity gallery = gallery(alice, R.id.public_gallery, GalleryPublicActivity.class);
		assertEquals(View.VISIBLE, pictureRow(gallery, 0).findViewById(R.id.layout_reject).getVisibility());
		assertEquals(View.GONE, pictureRow(gallery, 0).findViewById(R.id.layout_approving).getVisibility());
		pick(gallery, R.id.btn_right, "ic_house");
		waitForToast("上传成功，等待审核");
		// SignUpTest.pictures(alice, 0) counts alice's public pictures: the one already there plus
		// the upload.
		assertEquals(2, SignUpTest.pictures(alice, 0));
		waitFor("the added picture in the list", () -> pictureRows(gallery) == 2);

		int image = Backend.pictures.get(1).imageID;
		View row = pictureRow(gallery, 0);
		// Tapping the rejected layout replaces that picture. After the reload, the row shows as
		// under review and carries a new image ID.
		row.findViewById(R.id.layout_reject).performClick();
		answerPicker(gallery, "ic_car");
		waitForToast("照片已更换，等待审核");
		waitFor("the list again", () -> pictureRows(gallery) == 2
				&& pictureRow(gallery, 0).findViewById(R.id.layout_approving).getVisibility() == View.VISIBLE);
		assertNotEquals(image, Backend.pictures.get(1).imageID);

		// Calling the submit step directly on another thread, outside any pick, ends in the
		// no-picture toast.
		new Thread(() -> gallery.loadChangeImgSubmitData(Uri.parse("content://media/x/ic_car"), "public")).start();
		waitForToast("未选择照片");

		alice.complete("woman", "1995-03-01"); // one more picture, from another phone
		gallery.loadData();
		rowsChangeOnTheMainThreadOnly((ListView) gallery.findViewById(R.id.list));
	}

	@Test
	public void privatePicturesShowTheirBonusesAndAreAdded() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01");
		Person bob = new Person("bob");
		// Level 2 for alice and level 1 for bob let bob unlock and view alice's private picture.
		// Those actions give the bonus that her row shows.
		alice.state().level = 2;
		bob.state().level = 1;
		bob.user("requestType", "unlockImg", "viewUID", alice.uid, "galleryID", "2");
		bob.user("requestType", "viewImg", "viewUID", alice.uid, "galleryID", "2");
		GalleryPrivateActivity gallery = gallery(alice, R.id.private_gallery, GalleryPrivateActivity.class);
		View row = pictureRow(gallery, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_bonus).getVisibility());
		assertEquals("基础奖励：0.1", text(row, R.id.bonus_base));
		// The total bonus reads 0.105, above the base bonus of 0.1.
		assertEquals("0.105", text(row, R.id.bonus_total));
		synchronized (Backend.class) { // the new list comes after the pick
			pick(gallery, R.id.btn_right, "ic_house");
		}
		rowsChangeOnTheMainThreadOnly((ListView) gallery.findViewById(R.id.list));
		waitFor("the added picture", () -> pictureRows(gallery) == 2);
		// This row was built before the add but still replaces the picture it was built for.
		row.findViewById(R.id.layout_approving).performClick();
		answerPicker(gallery, "ic_car");
		waitForToast("照片已更换，等待审核");
		assertEquals(2, SignUpTest.pictures(alice, 1));
	}

	@Test
	public void aPrivatePictureIsAddedAfterTheListFailedToLoad() throws Exception {
		Person alice = new Person("alice").complete("woman", "1995-03-01").onThisPhone("105");
		// The token is changed to "expired" after onThisPhone, so the gallery's first load is
		// refused.
		MyUtils.setLocalParam("token", "expired"); // the first answer is a refusal
		GalleryPrivateActivity gallery = Robolectric.buildActivity(GalleryPrivateActivity.class).setup().get();
		waitFor("the failed load", () -> gallery.findViewById(R.id.fullscreen_loading_indicator).getVisibility() == View.GONE);
		// Saving alice on the phone again before the pick lets the upload and the following reload
		// succeed, despite the earlier failed load.
		alice.onThisPhone("105");
		pick(gallery, R.id.btn_right, "ic_house");
		waitFor("the list with the added picture", () -> pictureRows(gallery) == 2);
	}
}
