/*
 * Keeps one page's metadata (name, size, background type and path) and its drawing, thumbnail and
 * background bitmaps. It moves them between a JSON description, files in the page's image folder
 * and the shared BitmapCache, which is keyed by absolute path. When a bitmap field differs from
 * the cached instance, the field switches to the cached one and the displaced bitmap is recycled,
 * so a bitmap handed in or returned may be recycled by a later call. Pages with a db version below
 * 3 use plain PNG files; later versions use .dat files in the layout written by saveImgToFile.
 * Edits go through setDrawImage, which marks the drawing changed so the next save writes the
 * drawing and thumbnail files.
 */
package tormelor.android.omninoteengine.db;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.JsonWriter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Random;

import tormelor.android.omninoteengine.utils.Utils;
import tormelor.android.omniutilengine.utils.StaticObject;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo implements Jsonable {
	public class Name {
		public static final String PAGE_NAME = "pageName";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String BACK_GROUND_IMAGE = "backgroundImage";
		public static final String BG_TYPE = "type";
		public static final String BG_PATH = "path";
	}

	private String name;
	private int width;
	private int height;
	/**
	 * The shown code handles "Style", "Image" and "PDF"; the type decides how backGroundPath is
	 * built, serialized and cached.
	 */
	private String backGroundType;
	/**
	 * For Style, a resource-style identifier (package name + ":drawable/" + name when read from
	 * JSON); for Image and PDF, an absolute file path. It is also the BitmapCache key for the
	 * background.
	 */
	private String backGroundPath;
	private Bitmap thumbImgBmp;
	private Bitmap bgImgBmp;
	private Bitmap drawImgBmp;

	/**
	 * These paths depend only on the page UUID and db version, so they serve as stable BitmapCache
	 * keys.
	 */
	private File drawImageFile;
	private File thumbImageFile;

	/**
	 * Upper bound for the random shift in saveImgToFile, giving offsets of 1 to 100.
	 */
	private static final int SHIFT_OFFSET_RANGE = 100;

	private static final String sDefaultDrawPngName = "drawImage.png";
	private static final String sDefaultDrawDataName = "drawImage.dat";
	private static final String sDefaultThumbPngName = "thumbnail.png";
	private static final String sDefaultThumbDataName = "thumbnail.dat";
	private static final String sDefaultBgPngName = "backImage.png";
	private static final String sDefaultBgDataName = "backImage.dat";

	private final Page page;

	/**
	 * Set by setDrawImage; save writes the drawing and thumbnail files only while this is true.
	 */
	private boolean isDrawImageChanged = false;

	/**
	 * Creates a brand-new page by writing a blank transparent width×height drawing to disk, so the
	 * file exists before any load, and then recycling the bitmap. The recycled field never equals
	 * a cached instance, so the next getDrawImage replaces it from the cache or the file.
	 */
	public PageInfo(Page page, String name, int width, int height,
			String backGroundPath) throws IOException {
		this.page = page;
		this.name = name;
		this.width = width;
		this.height = height;
		this.backGroundPath = backGroundPath;
		backGroundType = "Style";

		File imageFolder = JsonParser.getImageFolder(page.getUUID());

		if (page.getDbVersion() < 3) {
			drawImageFile = new File(imageFolder, sDefaultDrawPngName);
			thumbImageFile = new File(imageFolder, sDefaultThumbPngName);
		} else {
			drawImageFile = new File(imageFolder, sDefaultDrawDataName);
			thumbImageFile = new File(imageFolder, sDefaultThumbDataName);
		}

		// createNewFile does nothing if the file already exists; saveImgToFile below overwrites it
		// either way.
		drawImageFile.createNewFile();

		if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
			drawImgBmp.recycle();
			drawImgBmp = null;
		}

		drawImgBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (page.getDbVersion() < 3) {
			saveImgToFile(false, drawImgBmp, drawImageFile);
		} else {
			saveImgToFile(true, drawImgBmp, drawImageFile);
		}

		drawImgBmp.recycle();

		// The blank image is already on disk, so nothing is pending for save.
		isDrawImageChanged = false;
	}

	/**
	 * Restores a page from its JSON. The background path is rebuilt from the stored short name,
	 * and an existing drawing file is loaded and placed in the BitmapCache.
	 */
	public PageInfo(Page page, JSONObject jsonObject) throws JSONException {
		this.page = page;
		this.name = jsonObject.getString(Name.PAGE_NAME);
		this.width = jsonObject.getInt(Name.WIDTH);
		this.height = jsonObject.getInt(Name.HEIGHT);
		JSONObject bgImageJsonObject = jsonObject
				.getJSONObject(Name.BACK_GROUND_IMAGE);
		this.backGroundType = bgImageJsonObject.getString(Name.BG_TYPE);

		// Example: a stored path "grid" becomes package + ":drawable/grid", and an Image stored as
		// "backImage.dat" becomes that file's absolute path in the page's image folder. Any other
		// type value leaves backGroundPath unset.
		if (backGroundType.equals("Style")) {
			backGroundPath = JsonParser.getPackageName() + ":drawable/"
					+ bgImageJsonObject.getString(Name.BG_PATH);
		} else if (backGroundType.equals("Image") | backGroundType.equals("PDF")) {
			backGroundPath = new File(JsonParser.getImageFolder(page.getUUID()),
					bgImageJsonObject.getString(Name.BG_PATH))
					.getAbsolutePath();
		}

		File imageFolder = JsonParser.getImageFolder(page.getUUID());

		if (page.getDbVersion() < 3) {
			drawImageFile = new File(imageFolder, sDefaultDrawPngName);
			thumbImageFile = new File(imageFolder, sDefaultThumbPngName);
		} else {
			drawImageFile = new File(imageFolder, sDefaultDrawDataName);
			thumbImageFile = new File(imageFolder, sDefaultThumbDataName);
		}

		if (drawImageFile.exists()) {
			if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
				drawImgBmp.recycle();
				drawImgBmp = null;
			}

			drawImgBmp = Utils.getImageFromFile(drawImageFile, null);

			// Registers the loaded bitmap in the cache. This marks the drawing changed, which the
			// flag reset below undoes.
			setDrawImage(drawImgBmp);
		}

		isDrawImageChanged = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void save(JsonWriter jsonWriter) throws IOException {
		String tempBackgroundPath;

		// Only the text after the last "/" is stored, so ".../backImage.dat" becomes
		// "backImage.dat" and "<pkg>:drawable/grid" becomes "grid". The JSON constructor rebuilds
		// the full path from it.
		if (!backGroundType.equals("Image") && !backGroundType.equals("PDF")) {
			tempBackgroundPath = backGroundPath.substring(backGroundPath
					.lastIndexOf("/") + 1);
		} else {
			tempBackgroundPath = backGroundPath.substring(backGroundPath
					.lastIndexOf("/") + 1);
		}

		jsonWriter.beginObject().name(Name.PAGE_NAME).value(name)
				.name(Name.WIDTH).value(width).name(Name.HEIGHT).value(height)
				.name(Name.BACK_GROUND_IMAGE).beginObject().name(Name.BG_TYPE)
				.value(backGroundType).name(Name.BG_PATH)
				.value(tempBackgroundPath).endObject().endObject();

		// Re-fetching both bitmaps means the files receive the instances now in the cache, or ones
		// reloaded from disk or drawn from the background.
		drawImgBmp = getDrawImage();

		thumbImgBmp = getThumb();

		if (drawImgBmp != null && isDrawImageChanged) {
			if (page.getDbVersion() < 3) {
				saveImgToFile(false, drawImgBmp, drawImageFile);
				saveImgToFile(false, thumbImgBmp, thumbImageFile);
			} else {
				saveImgToFile(true, drawImgBmp, drawImageFile);
				saveImgToFile(true, thumbImgBmp, thumbImageFile);
			}
		}

		isDrawImageChanged = false;
	}

	@Override
	public JSONObject getObject() throws JSONException {
		String tempBackgroundPath;

		if (!backGroundType.equals("Image") && !backGroundType.equals("PDF")) {
			tempBackgroundPath = backGroundPath.substring(backGroundPath
					.lastIndexOf("/") + 1);
		} else {
			tempBackgroundPath = backGroundPath;
			JsonParser.getRelativePath(tempBackgroundPath);
			tempBackgroundPath = backGroundPath.substring(backGroundPath
					.lastIndexOf("/") + 1);
		}

		JSONObject bgImageJsonObject = new JSONObject().put(Name.BG_TYPE,
				backGroundType).put(Name.BG_PATH, tempBackgroundPath);

		return new JSONObject().put(Name.PAGE_NAME, name)
				.put(Name.WIDTH, width).put(Name.HEIGHT, height)
				.put(Name.BACK_GROUND_IMAGE, bgImageJsonObject);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void updateImage(Bitmap bm) {

	}

	/**
	 * Prefers the cached thumbnail, then the thumbnail file. With no file, it draws the background
	 * scaled into a new half-size bitmap, so 1000×1400 gives 500×700. Bitmaps loaded from the file
	 * or drawn here are not added to the cache.
	 */
	public Bitmap getThumb() {
		if (thumbImageFile.exists()) {
			Bitmap tempThumBmp = BitmapCache.getInstance().get(
					thumbImageFile.getAbsolutePath());

			if (tempThumBmp != null) {
				// Switches to the cached instance and recycles the one held before, so only the
				// cached one stays live.
				if (thumbImgBmp != tempThumBmp) {
					if (thumbImgBmp != null && !thumbImgBmp.isRecycled()) {
						thumbImgBmp.recycle();
						thumbImgBmp = null;
					}

					thumbImgBmp = tempThumBmp;
				}
			} else {
				thumbImgBmp = Utils.getImageFromFile(thumbImageFile, null);
			}
		} else {
			if (thumbImgBmp != null && !thumbImgBmp.isRecycled()) {
				thumbImgBmp.recycle();
				thumbImgBmp = null;
			}

			thumbImgBmp = Bitmap.createBitmap(width / 2, height / 2,
					Bitmap.Config.ARGB_8888);
			Rect thumbBounds = new Rect(0, 0, width / 2, height / 2);
			Canvas thumbCanvas = new Canvas(thumbImgBmp);

			thumbCanvas.drawBitmap(getBackground(), null, thumbBounds,
					StaticObject.getFilterPaint());
		}

		return thumbImgBmp;
	}

	/**
	 * Passes the sample size to Utils.getImageFromFile and returns the result without caching or
	 * storing it. With no thumbnail file, it returns the background bitmap itself, which this page
	 * still holds.
	 */
	public Bitmap getThumb(int inSampleSize) {
		Bitmap imageFromFile;

		if (thumbImageFile.exists()) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = inSampleSize;

			imageFromFile = Utils.getImageFromFile(thumbImageFile, op);
		} else {
			imageFromFile = getBackground();
		}

		return imageFromFile;
	}

	public File getThumbNailFile() {
		return thumbImageFile;
	}

	public String getBackgroundPath() {
		return backGroundPath;
	}

	public boolean isBackgroundStyle() {
		return backGroundType.equals("Style");
	}

	/**
	 * Caches a half-size copy of bm as the thumbnail under the thumbnail file path. The file is
	 * only created empty here and is written by save. If bm is already the current thumbnail, it
	 * is cached as is, without scaling.
	 */
	public void setThumb(Bitmap bm) {
		if (!thumbImageFile.exists()) {
			try {
				thumbImageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (thumbImgBmp != bm) {
			if (thumbImgBmp != null && !thumbImgBmp.isRecycled()) {
				thumbImgBmp.recycle();
				thumbImgBmp = null;
			}

			thumbImgBmp = Bitmap.createScaledBitmap(bm, width / 2, height / 2,
					false);
		}

		BitmapCache.getInstance().put(thumbImageFile.getAbsolutePath(),
				thumbImgBmp);
	}

	/**
	 * Returns the drawing. When the cached instance differs from the field, the field adopts it
	 * and the old bitmap is recycled. The returned bitmap is shared with the cache.
	 */
	public Bitmap getDrawImage() {
		Bitmap tempDrawBmp = BitmapCache.getInstance().get(
				drawImageFile.getAbsolutePath());

		if (drawImgBmp != tempDrawBmp) {
			if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
				drawImgBmp.recycle();
				drawImgBmp = null;
			}

			drawImgBmp = tempDrawBmp;
		}

		// Reached when the cache has no entry; the bitmap loaded from the file, possibly null, is
		// then cached under the file path.
		if (drawImgBmp == null) {
			drawImgBmp = Utils.getImageFromFile(drawImageFile, null);

			BitmapCache.getInstance().put(drawImageFile.getAbsolutePath(),
					drawImgBmp);
		}

		return drawImgBmp;
	}

	/**
	 * Takes ownership of bm: a different previous bitmap is recycled, so callers must not use it
	 * afterwards. Null is accepted and drops the cached image.
	 */
	public void setDrawImage(Bitmap bm) {
		// The drawing is marked changed even when bm is already the current bitmap, so re-setting
		// after drawing in place still gets saved.
		isDrawImageChanged = true;

		if (drawImgBmp != bm) {
			if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
				drawImgBmp.recycle();
				drawImgBmp = null;
			}

			drawImgBmp = bm;
		}

		if (drawImgBmp == null) {
			Log.i("Alex", "drawImgBmp is null");
			BitmapCache.getInstance().remove(drawImageFile.getAbsolutePath());
		} else {
			BitmapCache.getInstance().put(drawImageFile.getAbsolutePath(),
					drawImgBmp);
		}
	}

	/**
	 * Style backgrounds come only from the cache and are never stored in bgImgBmp, so the result
	 * is null until something caches them. Image and PDF backgrounds follow the cached instance,
	 * and the previously held bitmap is recycled when it changes.
	 */
	public Bitmap getBackground() {
		Bitmap bgBitmap = null;

		if (backGroundType.equals("Style")) {
			bgBitmap = BitmapCache.getInstance().get(backGroundPath);
		} else {
			Bitmap tempBgBmp = BitmapCache.getInstance().get(backGroundPath);

			if (bgImgBmp != tempBgBmp) {
				if (bgImgBmp != null && !bgImgBmp.isRecycled()) {
					bgImgBmp.recycle();
					bgImgBmp = null;
				}

				bgImgBmp = tempBgBmp;
			}

			bgBitmap = bgImgBmp;
		}

		return bgBitmap;
	}

	/**
	 * Switches to a style background and stores name as given. A previous Image background file is
	 * deleted and uncached; a PDF background file is left on disk.
	 */
	public void setBackgroundResource(String name) {
		if (backGroundType.equals("Image")) {
			BitmapCache.getInstance().remove(backGroundPath);
			File backGroundFile = new File(backGroundPath);
			backGroundFile.delete();
		}

		backGroundPath = name;
		backGroundType = "Style";
	}

	/**
	 * Writes bm to a temp file and then renames it over the background file, so a failed write
	 * leaves the old background file in place. On failure it deletes the temp file and returns
	 * false; below version 3 it also fails when the temp PNG does not decode. On success bm
	 * becomes the cached background and this page's bgImgBmp.
	 */
	public boolean setBackgroundBitmap(Bitmap bm) {
		File imageFolder = JsonParser.getImageFolder(page.getUUID());
		File backgroundFile;
		File tempBackgroundFile;

		if (page.getDbVersion() < 3) {
			backgroundFile = new File(imageFolder, sDefaultBgPngName);
			tempBackgroundFile = new File(imageFolder, "temp_" + sDefaultBgPngName);

			try {
				saveImgToFile(false, bm, tempBackgroundFile);
			} catch (FileNotFoundException e) {
				JsonParser.deleteFile(tempBackgroundFile);
				return false;
			} catch (IOException e) {
				JsonParser.deleteFile(tempBackgroundFile);
				return false;
			}

			// Decoding the written PNG checks that it is readable before it replaces the old file.
			Bitmap tempBgBmp = BitmapFactory
					.decodeFile(tempBackgroundFile.getAbsolutePath());

			if (tempBgBmp == null) {
				JsonParser.deleteFile(tempBackgroundFile);
				return false;
			}
		} else {
			backgroundFile = new File(imageFolder, sDefaultBgDataName);
			tempBackgroundFile = new File(imageFolder, "temp_" + sDefaultBgDataName);

			try {
				saveImgToFile(true, bm, tempBackgroundFile);
			} catch (FileNotFoundException e) {
				JsonParser.deleteFile(tempBackgroundFile);
				return false;
			} catch (IOException e) {
				JsonParser.deleteFile(tempBackgroundFile);
				return false;
			}
		}

		tempBackgroundFile.renameTo(backgroundFile);

		backGroundType = "Image";
		backGroundPath = backgroundFile.getAbsolutePath();

		// bm now belongs to this page, so a later background change or releaseResource may recycle
		// it.
		if (bgImgBmp != bm) {
			if (bgImgBmp != null && !bgImgBmp.isRecycled()) {
				bgImgBmp.recycle();
				bgImgBmp = null;
			}

			bgImgBmp = bm;
		}

		BitmapCache.getInstance().put(backGroundPath, bm);

		return true;
	}

	/**
	 * Drops all bitmaps and their cache entries, then installs a blank drawing marked changed, so
	 * the next save overwrites the drawing file. If a thumbnail file exists, a background-only
	 * half-size thumbnail is cached as well.
	 */
	public void resetImage() {
		releaseResource();

		if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
			drawImgBmp.recycle();
			drawImgBmp = null;
		}

		if (thumbImgBmp != null && !thumbImgBmp.isRecycled()) {
			thumbImgBmp.recycle();
			thumbImgBmp = null;
		}

		drawImgBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		setDrawImage(drawImgBmp);

		if (thumbImageFile.exists()) {
			thumbImgBmp = Bitmap.createBitmap(width / 2, height / 2,
					Bitmap.Config.ARGB_8888);

			Rect bounds = new Rect(0, 0, width / 2, height / 2);
			Canvas canvas = new Canvas(thumbImgBmp);

			canvas.drawBitmap(getBackground(), null, bounds,
					StaticObject.getFilterPaint());

			// thumbImgBmp is passed as itself, so setThumb caches it without rescaling.
			setThumb(thumbImgBmp);
		}
	}

	/**
	 * Recycles every bitmap this page holds and removes the drawing and thumbnail cache entries.
	 * The cache entry of a Style background is left in place.
	 */
	public void releaseResource() {
		if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
			drawImgBmp.recycle();
			drawImgBmp = null;
		}

		if (thumbImgBmp != null && !thumbImgBmp.isRecycled()) {
			thumbImgBmp.recycle();
			thumbImgBmp = null;
		}

		if (bgImgBmp != null && !bgImgBmp.isRecycled()) {
			bgImgBmp.recycle();
			bgImgBmp = null;
		}

		BitmapCache.getInstance().remove(drawImageFile.getAbsolutePath());
		BitmapCache.getInstance().remove(thumbImageFile.getAbsolutePath());

		if (!backGroundType.equals("Style")) {
			BitmapCache.getInstance().remove(backGroundPath);
		}
	}

	/**
	 * Clears the page on disk: deletes the drawing and thumbnail files, writes a blank drawing
	 * file and caches the blank bitmap. The flag is cleared because disk already matches. With the
	 * thumbnail file gone, getThumb draws from the background.
	 */
	public void resetData() throws IOException {
		drawImageFile.delete();
		thumbImageFile.delete();

		drawImageFile.createNewFile();

		if (drawImgBmp != null && !drawImgBmp.isRecycled()) {
			drawImgBmp.recycle();
			drawImgBmp = null;
		}

		drawImgBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (page.getDbVersion() < 3) {
			saveImgToFile(false, drawImgBmp, drawImageFile);
		} else {
			saveImgToFile(true, drawImgBmp, drawImageFile);
		}

		setDrawImage(drawImgBmp);

		isDrawImageChanged = false;
	}

	/**
	 * isData selects the .dat layout used from db version 3 on; otherwise a plain PNG is written.
	 * The quality value 100 has no effect on the lossless PNG format.
	 */
	private void saveImgToFile(boolean isData, Bitmap bmp, File targetFile)
			throws FileNotFoundException, IOException {
		if (isData) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

			RandomAccessFile file = new RandomAccessFile(targetFile, "rw");
			FileChannel inChannel = file.getChannel();

			Random random = new Random();
			// A fresh offset from 1 to 100 is chosen for each write.
			int offset = random.nextInt(SHIFT_OFFSET_RANGE) + 1;

			// 数据格式：首字节为偏移量，其后为按偏移量循环移位后的PNG数据
			file.writeByte(offset);

			byte[] imgData = outStream.toByteArray();

			// The PNG bytes are rotated left by offset. Example: with offset 3 and 10 PNG bytes,
			// bytes 3–9 are written after the offset byte, then bytes 0–2, making the file 11
			// bytes.
			file.write(imgData, offset, imgData.length - offset);
			file.write(imgData, 0, offset);
			// Truncates any longer earlier content, since "rw" mode does not empty an existing
			// file.
			file.setLength(imgData.length + 1);

			inChannel.close();
			file.close();
			outStream.close();
		} else {
			// FileOutputStream truncates the target, so no length adjustment is needed here.
			FileOutputStream fos = new FileOutputStream(targetFile);

			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.close();
		}
	}

	/**
	 * @param forRecord 为true时，将当前图像保存为之前的图像；为false时，不保留
	 * @return 保存成功时为true
	 */
	public boolean mergeDrawImgToPreDrawImg(boolean forRecord) {
		// Reads the saved drawing file, not the in-memory bitmap, and deletes any earlier copy
		// whose name has a "p" prefix. With forRecord, it writes the drawing again under that name
		// in the page's format. The result is true only when that write succeeds, so it is false
		// for forRecord false or when there is no readable drawing file.
		boolean result = false;
		if (drawImageFile.exists()) {
			Bitmap tempDrawImg = Utils.getImageFromFile(drawImageFile, null);

			if (tempDrawImg != null) {
				File tempPreDrawImgFile;

				if (page.getDbVersion() < 3) {
					tempPreDrawImgFile = new File(
							JsonParser.getImageFolder(page.getUUID()),
							"p" + sDefaultDrawPngName);
				} else {
					tempPreDrawImgFile = new File(
							JsonParser.getImageFolder(page.getUUID()),
							"p" + sDefaultDrawDataName);
				}

				if (tempPreDrawImgFile.exists()) {
					tempPreDrawImgFile.delete();
				}

				if (forRecord) {
					try {
						if (page.getDbVersion() < 3) {
							saveImgToFile(false, tempDrawImg,
									tempPreDrawImgFile);
						} else {
							saveImgToFile(true, tempDrawImg, tempPreDrawImgFile);
						}

						result = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The decoded copy is recycled whether or not the write succeeded.
						tempDrawImg.recycle();
					}
				} else {
					result = false;
				}
			}
		}

		return result;
	}
}
