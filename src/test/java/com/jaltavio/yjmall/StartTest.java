/*
 * Runs the whole start-up: the package's launcher intent opens the news splash, which reads the
 * news list and first image from a StoreServer serving stubs/news. The splash then finishes and
 * hands off to the store screen, whose WebView loads the home page. launch, awaitNextActivity and
 * shownColor are shared with MainActivityTest. The image and the handoff come from background
 * threads, so awaitNextActivity has to run before shownColor.
 */
package com.jaltavio.yjmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

/** The start: Android's launcher intent, MainActivity's news splash, then the store screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static final int FIRST_NEWS_COLOR = 0xFF1E88E5; // stubs/news/INDEX_TOP/1.png

	@Test
	public void launcherShowsNewsThenStoreScreen() throws Exception {
		StoreServer store = new StoreServer(new File("stubs/news"));
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The intent comes from the package manager, so the test follows the manifest's
			// launcher entry rather than naming a class.
			Activity main = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
			Intent next = awaitNextActivity(main);
			assertEquals(FIRST_NEWS_COLOR, shownColor(main));
			// The splash finishes itself after starting the next screen.
			assertTrue(main.isFinishing());

			// The handoff intent is launched as is; launch resolves its class by name.
			WebView web = launch(next).findViewById(R.id.web_main);
			assertEquals("https://app.store.example/m/#/home", shadowOf(web).getLastLoadedUrl());
			System.out.println("Splash showed stubs/news/INDEX_TOP/1.png; store screen: "
					+ next.getComponent().getShortClassName() + " at " + shadowOf(web).getLastLoadedUrl());
		} finally {
			store.stop();
		}
	}

	static Activity launch(Intent intent) throws Exception {
		// asSubclass makes a component that is not an Activity fail here. setup() runs the full
		// lifecycle so views can be read right away.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs the main looper while MainActivity's threads work; fails unless exactly one activity starts. */
	static Intent awaitNextActivity(Activity main) throws InterruptedException {
		Intent next = null;
		// This allows up to 100 rounds, about 5 s of real sleep plus 10 s of looper time. The real
		// sleep lets worker threads progress, and idleFor runs whatever they posted to the main
		// thread.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull(next);
		// After the first start, 5 more seconds of looper time let any delayed second start
		// surface, and the next line fails on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(main).getNextStartedActivity());
		return next;
	}

	static int shownColor(Activity main) {
		ImageView image = main.findViewById(R.id.imgBak);
		// Reads the top-left pixel. This assumes imgBak holds a BitmapDrawable by the time it is
		// called.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}
}
