/*
 * Caches decoded bitmaps process-wide, keyed by drawable resource name or file path. init must run
 * before getInstance returns a cache, and it replaces any earlier instance. Misses are decoded in
 * create, sizeOf charges bytes against a quarter-heap budget, and entryRemoved recycles bitmaps
 * that leave the cache.
 */
package tormelor.android.omninoteengine.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

import tormelor.android.omninoteengine.utils.Utils;

public class BitmapCache extends LruCache<String, Bitmap> {

	private Context mContext;
	private Resources mResources;
	
	private static volatile BitmapCache single = null;
	private final static int sMaxMemoryDivided = 4; 
	
	public static BitmapCache getInstance() {
		return single;
	}
	
	public static synchronized void init(Context context) {
		if (single != null) {
			destroy();
		}
		
		// With a 256 MB heap limit the budget is 64 MB, counted in bytes through sizeOf.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / sMaxMemoryDivided); // 1/4 maximum
		
		single = new BitmapCache(context, maxMemory);
	}
	public static synchronized void destroy() {
		single = null;
	}
	
	private BitmapCache(Context context, int maxMemory) {
		super(maxMemory);
		
		mContext = context;
		mResources = context.getResources();
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
			Bitmap newValue) {
		// Putting the same bitmap again under its key must not recycle the object that is still
		// cached.
		if (oldValue != newValue) {
			oldValue.recycle();
		}
	}

	@Override
	protected Bitmap create(String key) {
		final int resourceId;
		
		resourceId = mResources.getIdentifier(key, "drawable", mContext.getPackageName());
		
		// Zero means no drawable has that name, so the key is read as a file path instead.
		if (resourceId != 0) {
			return BitmapFactory.decodeResource(mResources, resourceId);
		} else {
			final File imageFile;
			final BitmapFactory.Options bitmapOptions;
			
			imageFile = new File(key);
			bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inMutable = true;
			
			return Utils.getImageFromFile(imageFile, bitmapOptions);
		}
	}

	public String getResourceName(int id) {
		return mResources.getResourceName(id);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}
}
