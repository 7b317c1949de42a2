/*
 * Drives SplashActivity's WebView screen under Robolectric. Before each test, start() builds the
 * activity and takes the WebView client and chrome client that setup registered. Tests then call
 * those callbacks directly and check loads, visibility, toasts, back handling and file-picker
 * results. goOffline and the storage state are per-test switches that make the activity take its
 * offline or no-storage paths. answerPicker must follow an upload call that actually opened a
 * picker.
 */
package com.jaltavio.yjmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltavio.yjmall.storage.SdCardChecker;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	static final String HOME = "https://app.store.example/m/#/home";
	static final String OFFLINE = "网络连接不可用，请检查网络后再试";

	private SplashActivity activity;
	private WebView web;
	private WebViewClient client;
	private WebChromeClient chrome;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the WebView and its clients exist before they
		// are read below.
		activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		web = activity.findViewById(R.id.web_main);
		client = shadowOf(web).getWebViewClient();
		chrome = shadowOf(web).getWebChromeClient();
		// Each test starts with storage mounted, so uploads open a picker unless a test changes
		// the state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void goOffline() {
		// A null active network is what the offline toasts in later tests depend on.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Answers the picker (request 2) that the last upload opened: a picked path, or a cancel for null. */
	private void answerPicker(String path) {
		// This consumes the recorded start, so each call answers exactly one picker, the oldest
		// one not yet answered.
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, picker.requestCode);
		// A cancel delivers no data intent; a pick wraps the path as the intent's data Uri.
		shadowOf(activity).receiveResult(picker.intent, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				path == null ? null : new Intent().setData(Uri.parse(path)));
	}

	@Test
	public void loadsStorePageWithItsSettings() {
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		WebSettings ws = web.getSettings();
		assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled() && ws.getAllowFileAccess()
				&& ws.supportMultipleWindows() && ((RoboWebSettings) ws).getAppCacheEnabled());
		// The database path lies under the app's own data folder, named by its package.
		assertEquals("/data/data/com.jaltavio.yjmall/databases/", ws.getDatabasePath());
	}

	@Test
	public void firstPageFadesInAndOfflineGivesToast() {
		// The WebView stays invisible until the first page starts loading.
		assertEquals(View.INVISIBLE, web.getVisibility());
		client.onPageStarted(web, HOME, null);
		assertEquals(View.VISIBLE, web.getVisibility());
		// Going offline before onPageFinished makes the finish both hide the launcher image and
		// show the offline toast.
		goOffline();
		client.onPageFinished(web, HOME);
		assertEquals(View.GONE, activity.findViewById(R.id.image_launcher).getVisibility());
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksLoadInWebViewAndOfflineGivesToast() {
		// Returning true means the activity loads the link into the same WebView itself; while
		// online, no toast appears.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://app.store.example/m/#/cart"));
		assertEquals("https://app.store.example/m/#/cart", shadowOf(web).getLastLoadedUrl());
		assertNull(ShadowToast.getLatestToast());
		goOffline();
		// Only the toast is checked here, not the return value.
		client.shouldOverrideUrlLoading(web, HOME);
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullToRefreshReloadsAndStopsOnFinish() throws Exception {
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
		// SwipeRefreshLayout has no public way to fire its listener, so the private field is read
		// by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Calling onRefresh directly doesn't set the spinner, so it is set by hand to prove that
		// onPageFinished clears it.
		swipe.setRefreshing(true);
		client.onPageFinished(web, HOME);
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void backGoesBackInHistoryOrFinishes() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history, back calls goBack and the activity stays open; without history, the same
		// key finishes it.
		shadowOf(web).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadOnNewWebViews() {
		Answer<Uri[]> picked = new Answer<Uri[]>();
		chrome.onShowFileChooser(web, picked, null);
		answerPicker("content://media/1.gif");
		// A picked file arrives as a one-element Uri array.
		assertEquals(Uri.parse("content://media/1.gif"), picked.value[0]);

		Answer<Uri[]> cancelled = new Answer<Uri[]>();
		chrome.onShowFileChooser(web, cancelled, null);
		answerPicker(null);
		// answered tells a null answer (cancel) apart from a callback that never fired.
		assertTrue(cancelled.answered && cancelled.value == null);

		// With storage removed, no picker opens, and the callback is left pending.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Answer<Uri[]> pending = new Answer<Uri[]>();
		chrome.onShowFileChooser(web, pending, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Answer<Uri[]> next = new Answer<Uri[]>();
		// Opening the next chooser answers the pending callback with null before starting a new
		// picker, so the next answer reaches only the new callback.
		chrome.onShowFileChooser(web, next, null);
		assertTrue(pending.answered && pending.value == null);
		answerPicker("content://media/2.png");
		assertEquals(Uri.parse("content://media/2.png"), next.value[0]);
	}

	@Test
	public void uploadOnOldWebViewsTakesPngOrJpgOnly() {
		Answer<Uri> png = new Answer<Uri>();
		// This is the older chooser form, which takes a single-Uri callback and an accept type.
		chrome.openFileChooser(png, "image/*", "");
		// The uppercase extension is accepted, so the png/jpg check ignores case.
		answerPicker("content://media/1.PNG");
		assertEquals(Uri.parse("content://media/1.PNG"), png.value);

		Answer<Uri> gif = new Answer<Uri>();
		chrome.openFileChooser(gif, "image/*", "");
		// A gif is refused: the callback gets null, and the format toast is shown.
		answerPicker("content://media/1.gif");
		assertTrue(gif.answered && gif.value == null);
		assertEquals("上传的图片仅支持png或jpg格式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sdCardCheckPassesOnlyMountedStorage() {
		assertTrue(SdCardChecker.isSdCardMounted(activity));
		// Read-only storage counts as not mounted and brings up the storage-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(SdCardChecker.isSdCardMounted(activity));
		assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Records whether the callback fired and with what, so tests can check both cancels and picks.
	 */
	static class Answer<T> implements ValueCallback<T> {
		boolean answered;
		T value;

		public void onReceiveValue(T value) {
			answered = true;
			this.value = value;
		}
	}
}
