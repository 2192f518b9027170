/*
 * Robolectric base class for end-to-end tests that drive the real app against the stub Backend.
 * Each test starts the backend fresh, resets Glide and local parameters, and registers a content
 * provider serving drawables as picked pictures; afterwards it checks that no request went over
 * plain HTTP. Helpers start the launcher, follow each started activity through next, and wait on
 * the main looper with waitFor while app worker threads and the backend reply. Person creates
 * other users by sending the same HTTPUtils requests as the app, swapping the saved login in and
 * out around each call.
 */
package cn.aldelio.lifeBetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.aldelio.lifeBetter.activity.MainActivity;
import cn.aldelio.lifeBetter.activity.MessageActivity;
import cn.aldelio.slowHot.R;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torderia.utils.tools.HTTPUtils;
import com.torderia.utils.tools.MyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/**
 * Runs the app as a phone would: the launcher started with its permissions granted, each activity the app
 * starts is started in turn, worker threads' replies are awaited on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	/**
	 * The Robolectric application shared by helpers that read started activities, popups and
	 * permissions.
	 */
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		// Both calls run before every test, so backend state never carries over from one test to
		// the next.
		Backend.start();
		Backend.reset();
		// Glide outlives a test, and picture URLs repeat after the reset: each test starts a new one
		java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
		app = RuntimeEnvironment.getApplication();
		// Uses the same preferences file as the app, so logins saved here are the ones HTTPUtils
		// sends.
		MyUtils.init(app);
		// Registers Pictures under the authority "media", which answerPicker's content URIs name.
		Robolectric.setupContentProvider(Pictures.class, "media");
		// Set before each test; a test may change it, and the next test starts from ERR_OK again.
		WXAPIFactory.answer = BaseResp.ErrCode.ERR_OK;
		// Grants the phone-state and storage permissions up front, so no permission prompt blocks
		// the launch.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void nothingWentInCleartext() {
		// Compared as lists so that a failure prints the cleartext requests themselves.
		assertEquals("requests sent over plain HTTP", new ArrayList<String>(), new ArrayList<>(Backend.cleartext));
	}

	/** Idles the main looper until the condition holds (worker threads answer meanwhile). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 15 seconds; the condition is checked after each idle so results posted
		// from worker threads are already applied.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Short sleeps let worker threads and the backend progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the app to start an activity, checks which, and starts it. */
	public <T extends Activity> T next(Class<T> expected) {
		// One-element array so the lambda can hand back the intent it pulled.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// consumed once.
		waitFor("an activity to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		// setup runs create, start, resume and visible, so the activity is on screen when
		// returned.
		ActivityController<T> controller = Robolectric.buildActivity(expected, started[0]).setup();
		// Kept so reenter can drive the same controller later.
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** As next, with the backend held until the activity is up, so that its first answers come later. */
	public <T extends Activity> T nextAnsweredLater(Class<T> expected) {
		// peek leaves the intent queued for next to consume.
		waitFor("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The monitor on Backend.class is held for the whole of next, including setup, and
		// released on return or on a failed assertion.
		synchronized (Backend.class) {
			return next(expected);
		}
	}

	/** Lets the worker threads answer while the main thread stands still: rows change on the main thread only. */
	public static void rowsChangeOnTheMainThreadOnly(AdapterView<?> list) throws InterruptedException {
		// Sleeps without idling the main looper, so nothing posted to the main thread runs
		// meanwhile.
		Thread.sleep(1000);
		// AdapterView.getCount is updated only when the main thread handles a data change, so a
		// different adapter count means the rows changed on another thread.
		assertEquals("rows changed off the main thread", list.getCount(), list.getAdapter().getCount());
	}

	/** Comes back to an activity that another one covered, as Back does. */
	public <T extends Activity> T reenter(T activity) {
		// The lifecycle a covered activity goes through when it comes back to the front; only
		// activities started by next are recorded.
		controllers.get(activity).pause().stop().restart().start().resume();
		return activity;
	}

	/** Taps a row of a dialog's list. */
	public static void choose(Dialog dialog, int position) {
		ListView list = ((AlertDialog) dialog).getListView();
		// The row view comes from the adapter and the id passed is the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the manifest's launcher, as the home screen does. */
	public Activity launch(String... extras) throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Extras come in key-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The launcher is not recorded in controllers, so reenter cannot be used on it.
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** The phone of a person with a complete profile, started from the launcher to the main screen. */
	public MainActivity mainScreen(Person person) throws Exception {
		// Saves this person's login with sign-up step "105" before the launcher starts.
		person.onThisPhone("105");
		launch();
		return next(MainActivity.class);
	}

	protected Person alice, bob;

	/** Alice's chat with bob, opened from her messages tab after bob wrote to her. */
	public MessageActivity chat() throws Exception {
		bob = new Person("bob").complete("man", "1990-05-01");
		alice = new Person("alice").complete("woman", "1995-03-01");
		// Changes the backend's record directly, without a request.
		bob.state().level = 1;
		bob.say(alice, "你好");
		MainActivity main = mainScreen(alice);
		// Opens the messages tab and waits for its one conversation row before tapping it.
		tap(main, R.id.message);
		waitFor("the conversation", () -> rows(main) == 1);
		tapRow(main, 0);
		MessageActivity chat = next(MessageActivity.class);
		// The profile fields are private, so they are read by reflection on MessageActivity.
		waitFor("bob's message and both profiles", () -> lines(chat) == 1 && field(chat, "receiveUserInfo") != null && field(chat, "userInfo") != null);
		return chat;
	}

	static int lines(MessageActivity chat) {
		return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount();
	}

	static View line(MessageActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	static Object field(Object owner, String name) {
		// Looks up the field on the object's runtime class; fields inherited from a superclass
		// need the three-argument form.
		return field(owner, owner.getClass(), name);
	}

	static Object field(Object owner, Class<?> declaring, String name) {
		try {
			java.lang.reflect.Field field = declaring.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test as an AssertionError rather than a checked exception.
			throw new AssertionError(e);
		}
	}

	/** The row the list shows at a position, as its adapter builds it. */
	static View row(MainActivity main, int position) {
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.list);
		// Builds a fresh row view from the adapter, so it reflects the data even for rows not on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	static int rows(MainActivity main) {
		ListAdapter adapter = (ListAdapter) ((AdapterView<?>) main.findViewById(R.id.list)).getAdapter();
		return adapter.getCount();
	}

	static void tapRow(MainActivity main, int position) {
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.list);
		// Passes id 0 whatever the row.
		list.performItemClick(row(main, position), position, 0);
	}

	public static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view fails with its resource id rather than a NullPointerException.
		assertNotNull("view " + id, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		// Searches the whole window, so views outside the content view are found too.
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View view, int id) {
		// The view with that id must be a TextView, or the cast fails.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static void waitForText(Activity activity, int id, String expected) {
		waitFor("text " + expected, () -> expected.equals(text(activity, id)));
	}

	public static void waitForToast(String expected) {
		// Only the latest toast is compared, so an earlier toast with the text does not count.
		waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static Dialog waitForDialog() {
		Dialog[] dialog = new Dialog[1];
		// Only the most recent dialog is checked, and it must still be showing.
		waitFor("a dialog", () -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
		return dialog[0];
	}

	/** Answers the picker the activity opened with a picture: a drawable's PNG, as the media provider serves it. */
	public void pick(Activity activity, int viewId, String drawable) {
		tap(activity, viewId);
		answerPicker(activity, drawable);
	}

	public void answerPicker(Activity activity, String drawable) {
		// Takes the activity's pending for-result request, whose intent carries the request code
		// the result is matched to.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Also consumes the picker intent from the application's queue, so a later next does not
		// see it.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivity().getAction());
		// The last path segment names the drawable Pictures will serve, e.g. ".../media/ic_world"
		// opens src/main/res/drawable/ic_world.png.
		Uri uri = Uri.parse("content://media/external/images/media/" + drawable);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static class Pictures extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The path is relative to the test's working directory; a missing file throws
			// FileNotFoundException to the reader.
			File file = new File("src/main/res/drawable/" + uri.getLastPathSegment() + ".png");
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Only openFile is needed for reading a picked picture through the content resolver; the
		 * other operations return empty answers.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The content of the popup window the app shows. */
	public View popup() {
		// Waits until the latest popup window exists and is showing.
		waitFor("a popup", () -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	public static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> found = new ArrayList<>();
		// A view counts only when it is itself visible and has non-empty text.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		// Children of a hidden group are skipped even if they are visible; visible groups are
		// walked depth-first in child order.
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/**
	 * Another person, made through the same requests the app sends (HTTPUtils with their login).
	 */
	public static class Person {
		public final String uid, token;

		public Person(String wechatAccount) throws Exception {
			// The login reply must contain userID and token; otherwise getString throws and the
			// Person is not created.
			JSONObject login = ask("https://www.app-server.example/SlowHot/SignIn?", "requestType", "WXLogin", "code", wechatAccount + ".x");
			uid = login.getString("userID");
			token = login.getString("token");
		}

		/** Makes this person the one logged in on the phone, at a saved sign-up step (or none). */
		public Person onThisPhone(String step) {
			// A null step removes the key, like any null value given to setLocalParam.
			MyUtils.setLocalParam("userID", uid);
			MyUtils.setLocalParam("token", token);
			MyUtils.setLocalParam("step", step);
			return this;
		}

		/** Fills the profile the way the sign-up does: gender, birthday, head image, a public and a private picture. */
		public Person complete(String gender, String birthday) throws Exception {
			// Reads the drawable from the source tree relative to the working directory.
			String picture = java.util.Base64.getUrlEncoder().encodeToString(
					java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/ic_world.png").toPath()));
			user("requestType", "updateInfo", "gender", gender, "birthday", birthday);
			user("requestType", "updateHeadImg", "imageCode", picture);
			user("requestType", "addPic", "type", "public", "imageCode", picture);
			user("requestType", "addPic", "type", "private", "imageCode", picture);
			return this;
		}

		public JSONObject ask(String url, String... params) {
			// Saves the phone's current login so it can be restored; if none was saved, restoring
			// with null removes the keys again.
			String userID = MyUtils.getUserID(), userToken = MyUtils.getToken();
			MyUtils.setLocalParam("userID", uid);
			MyUtils.setLocalParam("token", token);
			HashMap<String, String> map = new HashMap<>();
			// Arguments are key-value pairs, turned into the form map in order.
			for (int i = 0; i < params.length; i += 2) {
				map.put(params[i], params[i + 1]);
			}
			try {
				// postSimple sends this person's login because it was just saved as the phone's
				// own.
				return HTTPUtils.postSimple(RuntimeEnvironment.getApplication(), url, map);
			} finally {
				// Runs even when the request throws, so the phone's login is never left as this
				// person's.
				MyUtils.setLocalParam("userID", userID);
				MyUtils.setLocalParam("token", userToken);
			}
		}

		public JSONObject say(Person to, String content) {
			return ask("https://www.app-server.example/SlowHot/Message?", "requestType", "sentMessage", "receiveUID", to.uid, "content", content);
		}

		public JSONObject user(String... params) {
			return ask("https://www.app-server.example/SlowHot/UserController?", params);
		}

		public Backend.User state() {
			// Returns null when the backend has no user with this uid.
			return Backend.users.get(uid);
		}
	}
}
