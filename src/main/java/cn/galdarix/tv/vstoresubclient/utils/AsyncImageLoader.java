/*
 * Loads network images as Bitmaps, checking DrawableCache first and otherwise downloading on
 * AsyncTask's shared thread pool. Successful downloads are stored in the cache, and the result
 * goes to an ImageCallback on the main thread. loadDrawable returns a cached bitmap directly, or
 * null while the download runs. asyncLoadDrawable, loadAppDetailImg and loadIcon build on it so
 * that the bitmap always reaches the callback. A failed download reaches the callback as null.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载网络图片，已加载的图片放在DrawableCache中
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";
	private static AsyncImageLoader instance;

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}

	private AsyncImageLoader() {
	}

	public static synchronized AsyncImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	/**
	 * 缓存中有图片时直接返回；否则返回null，在后台下载，下载完后在主线程回调callback
	 */
	public Bitmap loadDrawable(final String imageUrl, final ImageCallback callback) {
		// On a cache hit the bitmap is returned synchronously and the callback is not invoked
		// here.
		Bitmap bitmap = DrawableCache.getInstance().getBitmap(imageUrl);
		if (bitmap != null) {
			return bitmap;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Checked again on the worker thread because another task for the same URL may
				// have filled the cache since the first check.
				Bitmap cached = DrawableCache.getInstance().getBitmap(imageUrl);
				if (cached != null) {
					return cached;
				}
				Bitmap loaded = loadImageFromUrl(imageUrl);
				if (loaded != null) {
					DrawableCache.getInstance().putBitmap(imageUrl, loaded);
				}
				return loaded;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// onPostExecute runs on the main thread, so the callback may touch views; result
				// is null when the download or the decode failed.
				callback.imageLoaded(result, imageUrl);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}

	/**
	 * 图片只通过callback交付（缓存中有时立即回调）
	 */
	public void asyncLoadDrawable(String imageUrl, ImageCallback callback) {
		// A cache hit is delivered directly on the caller's thread; a miss is delivered later from
		// onPostExecute.
		Bitmap bitmap = loadDrawable(imageUrl, callback);
		if (bitmap != null) {
			callback.imageLoaded(bitmap, imageUrl);
		}
	}

	/**
	 * 加载应用详情截图
	 */
	public void loadAppDetailImg(String imageUrl, ImageCallback callback) {
		asyncLoadDrawable(imageUrl, callback);
	}

	/**
	 * 加载图标并显示在imageView中
	 */
	public static void loadIcon(Context context, final ImageView imageView, String iconUrl) {
		getInstance(context).asyncLoadDrawable(iconUrl, new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
				// A null result leaves the view's current picture unchanged.
				if (imageDrawable != null) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		});
	}

	private static Bitmap loadImageFromUrl(String imageUrl) {
		InputStream in = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			// Connect and read each time out after 30 seconds (30 * 1000 ms).
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			in = conn.getInputStream();
			// decodeStream returns null for data that is not a decodable image, which callers see
			// the same way as a failed download.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			MLog.e(TAG, "下载图片失败:" + imageUrl + " " + e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
