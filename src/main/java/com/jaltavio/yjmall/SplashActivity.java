/*
 * Hosts the store's mobile web page in a WebView inside a pull-to-refresh layout. A launcher image
 * covers the screen until the first page finishes, and then it fades out. File inputs on the page
 * reach ChooserChromeClient, which keeps the page's callback and opens a system image picker with
 * request code 2 when external storage is mounted. onActivityResult sends the result to whichever
 * callback is pending and clears it. The Back key steps through web history before the activity
 * closes.
 */
package com.jaltavio.yjmall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaltavio.yjmall.storage.SdCardChecker;

public class SplashActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private WebView webView;
	private ImageView launcherImage;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Limits the fade animations and the network toast to the first page load; onPageFinished sets
	 * it to false.
	 */
	private boolean firstLoad = true;
	// 相机图片uri
	private Uri cameraImageUri;
	/**
	 * The file chooser that passes a single Uri. The page's file input waits until the pending
	 * callback receives a value, even null.
	 */
	ValueCallback<Uri> uploadCallback;
	ValueCallback<Uri[]> fileChooserCallback;

	private class ChooserChromeClient extends WebChromeClient {

		@Override
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				final FileChooserParams fileChooserParams) {

			// 判断回调对象是否为空，不为空则清空
			if (fileChooserCallback != null) {
				// A callback still pending gets null, and the new request takes its place.
				fileChooserCallback.onReceiveValue(null);
			}
			fileChooserCallback = filePathCallback;
			// Returning true tells the WebView the app will answer. If storage is not mounted, no
			// picker opens and the callback stays pending until the next request replaces it with
			// null.
			openChooserIfStorageReady();
			return true;
		}

		// 5.0以下WebView的文件选择
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			// Stored without clearing an earlier pending callback, unlike onShowFileChooser.
			uploadCallback = uploadMsg;
			openChooserIfStorageReady();
		}
	}

	/**
	 * Request code 1 maps to cameraImageUri and code 2 to the picked content. A cancelled result
	 * or any other code delivers null, which releases the page's input. The callback is cleared
	 * afterwards so that the next onShowFileChooser does not cancel a callback that has already
	 * been answered.
	 */
	private void handleChooserResult(int requestCode, int resultCode,
			Intent data) {

		Uri[] results = null;

		if (requestCode == 1 && resultCode == RESULT_OK) {
			results = new Uri[] { cameraImageUri };
		}
		if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data != null) {
				String dataString = data.getDataString();
				if (dataString != null) {
					results = new Uri[] { Uri.parse(dataString) };
				}
			}
		}
		fileChooserCallback.onReceiveValue(results);
		fileChooserCallback = null;
	}

	private void openImagePicker() {

		Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickImageIntent.setType("image/*");
		// Request code 2 is the value checked in handleChooserResult and onActivityResult.
		startActivityForResult(Intent.createChooser(pickImageIntent, null), 2);

	}

	private void openChooserIfStorageReady() {

		if (!SdCardChecker.isSdCardMounted(this)) {
			return;
		}
		openImagePicker();
	}

	// 处理上传图片
	private Uri getSelectedImageUri(Intent intent) {

		Uri uri = null;
		if (intent != null) {

			String imagePath = intent.getData().getPath();
			if (imagePath != null
					&& (imagePath.endsWith(".png")
							|| imagePath.endsWith(".PNG")
							|| imagePath.endsWith(".jpg") || imagePath
								.endsWith(".JPG"))) {

				uri = intent.getData();
			} else {
				Toast.makeText(this, "上传的图片仅支持png或jpg格式",
						Toast.LENGTH_SHORT).show();
			}
		}
		return uri;
	}

	@Override
	public void onRefresh() {
			// Reloads the current page; onPageFinished then stops the refresh spinner.
			webView.reload();
	}

	// 检测网络是否连接
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// unavailable.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5.0以上文件选择使用
		if (fileChooserCallback != null) {
			// Runs only while a callback from onShowFileChooser is pending; the single-Uri check
			// below is separate.
			handleChooserResult(requestCode, resultCode, data);
		}

		// 5.0以下文件选择，只需要返回一个Uri即可
		if (uploadCallback != null) {
			Uri resultUri = null;
			if (requestCode == 1 && resultCode == RESULT_OK) {
				resultUri = cameraImageUri;
			}
			if (requestCode == 2 && resultCode == RESULT_OK) {
				Uri uri = getSelectedImageUri(data);
				if (uri != null) {
					resultUri = uri;
				}
			}
			// A null value still has to be delivered, so that a cancelled pick releases the page's
			// input.
			uploadCallback.onReceiveValue(resultUri);
			uploadCallback = null;
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splash);

		// 加载数据 显示 webview
		webView = findViewById(R.id.web_main);

		// 闪图
		launcherImage = findViewById(R.id.image_launcher);

		// 下拉刷新
		swipeRefresh = findViewById(R.id.swipe_refresh);
		swipeRefresh.setOnRefreshListener(this);

		// setAcceptThirdPartyCookies exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}

		WebViewClient webclient = new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (firstLoad) {
					Animation anim = AnimationUtils.loadAnimation(
							SplashActivity.this, android.R.anim.fade_in);
					webView.startAnimation(anim);
					webView.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Clears the spinner after every load, including reloads started by onRefresh.
				swipeRefresh.setRefreshing(false);
				if (firstLoad) {
					Animation anim = AnimationUtils.loadAnimation(
							SplashActivity.this, android.R.anim.fade_out);
					launcherImage.startAnimation(anim);
					launcherImage.setVisibility(View.GONE);
					// After the first load, later navigations skip the animations and the network
					// check.
					firstLoad = false;

					// 检测网络是否连接
					if (!isNetworkAvailable()) {
						Toast.makeText(SplashActivity.this, "网络连接不可用，请检查网络后再试",
								Toast.LENGTH_SHORT).show();
					}

				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 检测网络是否连接
				if (!isNetworkAvailable()) {
					Toast.makeText(SplashActivity.this, "网络连接不可用，请检查网络后再试",
							Toast.LENGTH_SHORT).show();
					return false;
				}
				view.loadUrl(url);
				return true;
			}
		};

		webView.setWebViewClient(webclient);

		webView.setWebChromeClient(new ChooserChromeClient());

		WebSettings ws = webView.getSettings();
		ws.setDomStorageEnabled(true);
		ws.setJavaScriptEnabled(true);
		// 设置APP缓存路径
		ws.setAppCachePath(getApplicationContext().getCacheDir()
				.getAbsolutePath());
		ws.setAllowFileAccess(true);
		ws.setAppCacheEnabled(true);
		// 支持启动多个窗口
		ws.setSupportMultipleWindows(true);

		// setDatabasePath 只能是程序包下
		String dbPath = "/data/data/" + webView.getContext().getPackageName()
				+ "/databases/";
		// For package com.jaltavio.yjmall this is "/data/data/com.jaltavio.yjmall/databases/".
		ws.setDatabasePath(dbPath);

		// This first load triggers the onPageStarted and onPageFinished logic above.
		webView.loadUrl("https://app.store.example/m/#/home");
	}

	// 响应back键 退回 app是web 不响应浏览器的backc
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key-down: it goes back in web history when possible, and otherwise
		// finishes the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()) {
					webView.goBack(); // 后退按钮键盘码
				} else {
					finish();
				}
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

}
