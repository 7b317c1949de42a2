/*
 * Shows a splash image while it looks up a promotional picture, then hands off to SplashActivity.
 * onCreate puts up the bundled splash drawable and calls queryNews. queryNews fetches a JSON news
 * list on a worker thread and posts message 1 with the first item's image URL, or null. The
 * handler either downloads that image on another thread, which posts message 0 with the Bitmap, or
 * falls back to the bundled drawable. Every path ends in startSplash, which opens SplashActivity
 * after splashDelay milliseconds and finishes this activity.
 */
package com.jaltavio.yjmall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;

public class MainActivity extends Activity {

	private final String newsUrl = "https://www.store.example/frontWeb/api/news_doQueryNewsList.do?newsCatalog=INDEX_TOP";
	private final String imageBaseUrl = "https://www.store.example/frontWeb/frontWebImages/";
	private ImageView backgroundView;
	// 实现Splash延时跳转
	private static int splashDelay = 1000; // 1 seconds

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				System.out.println("0000");
				// 更新UI
				Bitmap fetchedImage = (Bitmap) msg.obj;
				// A failed download or undecodable data gives null, so the bundled image stays and
				// the splash still moves on.
				if (fetchedImage == null) {
					backgroundView.setImageResource(R.drawable.splash);
				} else {
					backgroundView.setImageBitmap(fetchedImage);
				}
				startSplash();
				
				break;
			case 1:
				System.out.println("1111");

				String imageUrl = (String) msg.obj;

				if (imageUrl == null) {
					// 显示默认的背景图片
					backgroundView.setImageResource(R.drawable.splash);
					// With no URL there is nothing to download, so the delayed hand-off starts at
					// once; otherwise it starts later, from case 0.
					startSplash();
				
				} else {
					//下载图片
					downloadImage(imageUrl);
				}
				break;

			}
		}
	};

	// 实现跳转
	private void startSplash() {
		// Posted on the main thread with a 1000 ms delay. finish() removes this activity, so Back
		// from SplashActivity does not return here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 在此方法中实现执行 SplashActivity跳转
				Intent intent = new Intent(MainActivity.this,
						SplashActivity.class);
				startActivity(intent);
				finish();
			}
		}, splashDelay);
	}

	

	// Asks newsUrl off the UI thread. Message 1 carries the first item's image URL, or null when the
	// request fails or the list is empty.
	private void queryNews() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String imageUrl = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(newsUrl).openConnection();
					conn.setConnectTimeout(6000);
					// The "\\A" delimiter matches only at the start of the input, so next()
					// returns the whole response body as one token. An empty body throws, and the
					// catch below leaves imageUrl null.
					Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
					JSONArray news = new JSONArray(scanner.next());
					scanner.close();
					if (news.length() > 0) {
						// Only element 0 is used; for example, a newsImage of "a.jpg" becomes
						// imageBaseUrl followed by "a.jpg".
						imageUrl = imageBaseUrl + news.getJSONObject(0).getString("newsImage");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.what = 1;
				msg.obj = imageUrl;
				handler.sendMessage(msg);
			}
		}).start();

	}

	private void downloadImage(final String url) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = fetchBitmap(url);

				Message msg = new Message();
				msg.what = 0;
				msg.obj = bitmap;
				System.out.println("000");
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Blocks on network I/O, so it must run off the UI thread, as downloadImage does. Any
	 * exception is printed and null is returned.
	 */
	public Bitmap fetchBitmap(String imgUrl) {

		Bitmap fetchedImage = null;
		try {
			URL url = new URL(imgUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			// 开如连接
			conn.connect();
			InputStream inputStream = conn.getInputStream();
			fetchedImage = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fetchedImage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// backgroundView is assigned before queryNews starts, because the handler uses it when the
		// first message arrives.
		backgroundView = findViewById(R.id.imgBak);
		backgroundView.setImageResource(R.drawable.splash);

		queryNews();
	}
}
