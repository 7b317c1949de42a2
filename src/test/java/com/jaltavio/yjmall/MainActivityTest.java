/*
 * Checks that MainActivity keeps its default splash image when the news list has no items or its
 * request fails, and that fetchBitmap gives null for responses that are not images. The first test
 * relies on StartTest's shared helpers. awaitNextActivity must finish before shownColor reads the
 * pixel.
 */
package com.jaltavio.yjmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final int SPLASH_COLOR = 0xFFE65C00; // res/drawable/splash.png

	@Rule
	public TemporaryFolder emptyStore = new TemporaryFolder();

	private Activity start() throws Exception {
		// Goes through StartTest.launch so the full activity lifecycle runs, just as in the
		// launcher test.
		return StartTest.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	@Test
	public void emptyCatalogOrFailedRequestKeepsDefaultSplash() throws Exception {
		// The temporary folder is empty, so the news list answers "[]" and there is no image to
		// show.
		StoreServer store = new StoreServer(emptyStore.getRoot());
		Activity main = start();
		StartTest.awaitNextActivity(main);
		assertEquals(SPLASH_COLOR, StartTest.shownColor(main));

		// Once the server stops, requests to its port fail, which covers the failed-request case.
		store.stop();
		main = start();
		StartTest.awaitNextActivity(main);
		assertEquals(SPLASH_COLOR, StartTest.shownColor(main));
	}

	@Test
	public void fetchBitmapGivesNullForWhatIsNoImage() throws Exception {
		StoreServer store = new StoreServer(new File("stubs/news"));
		try {
			// Built without setup(), so fetchBitmap runs without onCreate.
			MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
			// This URL answers JSON, not image bytes.
			assertNull(main.fetchBitmap("https://www.store.example/frontWeb/api/news_doQueryNewsList.do?newsCatalog=INDEX_TOP"));
			// stubs/news has no none.png, so the server answers 404 with an empty body.
			assertNull(main.fetchBitmap("https://www.store.example/frontWeb/frontWebImages/none.png"));
		} finally {
			store.stop();
		}
	}
}
