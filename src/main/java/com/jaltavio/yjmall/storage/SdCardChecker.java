/*
 * Returns whether external storage is mounted, and when it is not, shows a short toast asking the
 * user to insert a storage card.
 */
package com.jaltavio.yjmall.storage;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

public class SdCardChecker {

	public static boolean isSdCardMounted(Context c) {
		String state = Environment.getExternalStorageState();
		boolean isMounted = state.equals(Environment.MEDIA_MOUNTED);
		if (!isMounted) {
			Toast.makeText(c, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
		}
		return isMounted;
	}
}
