/*
 * Prints and saves what a fresh start shows, as one test with no assertions, so it fails only if
 * start-up or the capture throws.
 */
package cn.aldelio.lifeBetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: the backend stand-in up, the launcher started with its permissions granted, each
 * activity the app starts followed, and the screen it lands on printed and saved as target/start.png.
 */
public class Start extends AppRun {

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		// Each newly started activity is built, becomes the screen and pushes the deadline 3
		// seconds on, so the loop ends only after 3 quiet seconds.
		for (long settled = System.currentTimeMillis() + 3000; System.currentTimeMillis() < settled;) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
						started).setup().get();
				settled = System.currentTimeMillis() + 3000;
			}
			waitFor("the app", () -> true);
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getName() + "\nTexts: " + texts(root) + "\nSaved: target/start.png");
	}
}
