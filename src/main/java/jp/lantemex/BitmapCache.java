/*
 * Keeps decoded bitmaps in one process-wide static map keyed by string, and evicts them in
 * first-in order once the map grows past maxCacheSize.
 */
package jp.lantemex;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Vector;

public class BitmapCache {

	private static HashMap bitmapCache = new HashMap();
	public static int maxCacheSize = 130;
	/**
	 * Holds keys in first-insertion order, so index 0 is always the next key to evict.
	 */
	private static Vector insertionOrder = new Vector();

	public static Bitmap getBitmap(String bitmapKey){

		if( bitmapCache.containsKey(bitmapKey) ){
			return (Bitmap)bitmapCache.get(bitmapKey);
		}else{
			return null;
		}

	}

	public static void clear(){

		BitmapCache.bitmapCache = null;
		BitmapCache.bitmapCache = new HashMap();
		BitmapCache.insertionOrder = null;
		BitmapCache.insertionOrder = new Vector();

	}

	public static void putBitmap(String bitmapKey, Bitmap bit){

		bitmapCache.put(bitmapKey, bit);
		// 同じキーの再登録では順番を増やさない
		if( !insertionOrder.contains(bitmapKey) ){
			insertionOrder.add(bitmapKey);
		}

		// Only the oldest key is evicted, one per put; with the limit of 130, the 131st distinct
		// key pushes out the first.
		if( bitmapCache.size() > maxCacheSize ){
			String key = (String)insertionOrder.get(0);
			bitmapCache.remove(key);
			insertionOrder.remove(0);
		}

	}

}
