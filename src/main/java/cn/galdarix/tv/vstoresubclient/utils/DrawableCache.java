/*
 * In-memory image cache keyed by URL and shared as a singleton. Each Bitmap is held through a
 * SoftReference, so the garbage collector may reclaim it under memory pressure. The map entry
 * stays until it is replaced or cleanImgCache runs. Every accessor is synchronized, so loader
 * worker threads and the main thread can use it together.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片内存缓存，以图片url为键；内存不足时由系统回收
 */
public class DrawableCache {
	private static DrawableCache instance;
	private Map<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();

	private DrawableCache() {
	}

	public static synchronized DrawableCache getInstance() {
		if (instance == null) {
			instance = new DrawableCache();
		}
		return instance;
	}

	public synchronized Bitmap getBitmap(String url) {
		SoftReference<Bitmap> ref = imgCache.get(url);
		// Returns null both for an unknown URL and for an entry whose bitmap has been reclaimed.
		return ref == null ? null : ref.get();
	}

	public synchronized void putBitmap(String url, Bitmap bitmap) {
		imgCache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * 清空图片缓存
	 */
	public synchronized void cleanImgCache() {
		imgCache.clear();
	}
}
