/*
 * Loads images into ImageViews from a disk cache named by the MD5 of each URL, downloading on a
 * new thread when the file is missing. Each url and path is recorded in an in-memory index, which
 * saveDataToDb writes to SharedPreferences. The index is locked on itself because download threads
 * and the saving caller can use it at the same time.
 */
package com.lanmerel.cloud.obd.two.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.common.tools.ToolsMD5;
import com.norroro.commons.log.LogUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存：按 URL 下载图片到应用缓存目录（cache/image_cache/，文件名为 URL 的 MD5），
 * 再次请求同一 URL 时直接读取缓存文件。
 */
public class ImageCache {

	/**
	 * Connect and read timeout for each download, in milliseconds.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * url → 缓存文件路径
	 */
	private final Map<String, String> index = new HashMap<String, String>();

	/**
	 * 在子线程中取得图片（缓存文件或下载），成功后在界面线程设置到控件
	 */
	public void get(final String url, final ImageView view) {
		// The cache file is chosen on the caller's thread from the URL's UTF-8 bytes. The same URL
		// always maps to the same file, which is what lets a later request find it.
		final File file = new File(new File(view.getContext().getCacheDir(), "image_cache"),
				ToolsMD5.Md5ByteToString(ToolsMD5.getFileDataMD5(url.getBytes(Charset.forName("UTF-8")))));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An existing file is reused without checking whether it is newer. Otherwise
					// copyURLToFile downloads it, creating the image_cache folder if needed.
					if (!file.exists()) {
						FileUtils.copyURLToFile(new URL(url), file, TIMEOUT, TIMEOUT);
					}
					synchronized (index) {
						index.put(url, file.getPath());
					}
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					if (bitmap == null) {
						LogUtils.e("图片解码失败:" + url);
						// A file that cannot be decoded is deleted, so the next request downloads
						// it again instead of reusing a bad copy.
						file.delete();
						return;
					}
					// The main looper's handler, not view.post: a post from this thread while the view
					// is being attached could land in a run queue that is never run.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					// Download and I/O errors are only logged; the view keeps the image it already
					// had.
					LogUtils.e("图片下载失败:" + url + " " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 保存缓存索引（url → 文件路径）到名为 name 的 SharedPreferences 文件
	 */
	public void saveDataToDb(Context context, String name) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		synchronized (index) {
			for (Map.Entry<String, String> entry : index.entrySet()) {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		// commit writes to disk synchronously, blocking the calling thread until the write
		// finishes. Index entries that share a URL were already merged by the map.
		editor.commit();
	}
}
