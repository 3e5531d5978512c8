/*
 * Static helpers for a portrait-first layout built against an 800×1280 design. Calling init, and
 * for the base ratio also initBaseValueForPortrait, records the screen size in public static
 * fields. The ratio methods then scale design-space sizes to real pixels using those fields, so
 * before initialisation they return 0. The class also formats millisecond times, copies files and
 * folders recursively, checks and cleans file names against a reserved set, finds the device's
 * natural orientation, percent-encodes URLs and lists a folder with sub-folders first.
 */
package com.tormelor.omnilecturewidget.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;

import org.apache.http.client.utils.URIUtils;

public class Lib {
    /**
     * Design reference size in portrait; the ratio methods divide by these values.
     */
    private final static int BASE_BUILDWIDTH = 800;
    private final static int BASE_BUILDHEIGHT = 1280;
    /**
     * Design size in the current orientation; init swaps the pair for landscape.
     */
    public static int BUILDWIDTH = BASE_BUILDWIDTH;
    public static int BUILDHEIGHT = BASE_BUILDHEIGHT;
    
    /**
     * Raw display pixels, set by init.
     */
    public static int displayWidth = 0;
    public static int displayHeight = 0;
    
    /**
     * Usable window size, set by init; the height is cut by 48 on API 11 to 13.
     */
    public static int maxWindowWidth = 0;
    public static int maxWindowHeight = 0;
    
    /**
     * Portrait window size, set by initBaseValueForPortrait and used by intRatio(int) and
     * floatRatio(float).
     */
    public static int baseMaxWindowWidth = 0;
    public static int baseMaxWindowHeight = 0;
    
	/**
	 * Ten strings not allowed in a file name, shared by isValidFileName and makeValidFileName.
	 */
	private static String reservedChars[] = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "&" };
    
    /**
     * Decodes the resource at its own size, then scales it with filtering to exactly
     * bmWidth×bmHeight, so the aspect ratio is not kept.
     */
    public static Bitmap getBitmap(Context context, int bmResId, int bmWidth, int bmHeight) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), bmResId);
		bm = Bitmap.createScaledBitmap(bm, bmWidth, bmHeight, true);
		return bm;
	}
    
    public static void initBaseValueForPortrait(Activity mainActivity) {
    	// The requested orientation is saved so it can be put back at the end. The metrics read in
    	// between are taken from min and max, not from the orientation.
    	int backupOrientation = mainActivity.getRequestedOrientation();
    	mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        
        // The portrait request takes effect later, so the shorter side is the portrait width.
        baseMaxWindowWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        baseMaxWindowHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Same 48-pixel cut that init applies to maxWindowHeight.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) { //ANDROID 3.0
			baseMaxWindowHeight -= 48;
		}
        
        mainActivity.setRequestedOrientation(backupOrientation);

    }

    /**
     * Must run before the ratio methods that read maxWindow* or BUILD*; those fields start at 0.
     */
    public static void init(Context context) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;

		maxWindowWidth = displayWidth;

		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) { //ANDROID 3.0
			maxWindowHeight = displayHeight - 48;
		}
		else {
			maxWindowHeight = displayHeight;
		}

		// A square display (height equal to width) takes the landscape branch.
		if (displayHeight > displayWidth) {
			// Portrait
			BUILDWIDTH = BASE_BUILDWIDTH;
			BUILDHEIGHT = BASE_BUILDHEIGHT;
		}
		else {
			// Landscape
			BUILDWIDTH = BASE_BUILDHEIGHT;
			BUILDHEIGHT = BASE_BUILDWIDTH;
		}
    }
    
    
    public static int intRatio(int originalSize) {
    	
    	// The product is computed in int, then divided as a float and truncated. Example: a base
    	// width of 1080 and a size of 40 gives 43200 / 800 = 54.
    	return (int)(baseMaxWindowWidth * originalSize / (float)BASE_BUILDWIDTH);

    }

    public static float floatRatio(float originalSize) {

    	return (baseMaxWindowWidth * originalSize / (float)BASE_BUILDWIDTH);

    }

    /**
     * Scales by the orientation-aware design size. Example: a landscape 1920×1200 screen outside
     * API 11 to 13 has BUILDWIDTH = 1280, so a width of 100 becomes 1920×100/1280 = 150.
     */
    public static int intRatio(boolean isWidth, int originalSize) {
    	
    	return isWidth ? (int)(maxWindowWidth * originalSize / (float)BUILDWIDTH) 
    	               : (int)(maxWindowHeight * originalSize / (float)BUILDHEIGHT);

    }
    
    /**
     * Unlike intRatio(boolean, int), this always divides by the portrait 800 and 1280, whatever
     * orientation init found.
     */
    public static int intRatioByOrient(boolean isWidth, int originalSize) {
		return isWidth ? (int) (maxWindowWidth * originalSize / (float) BASE_BUILDWIDTH)
				: (int) (maxWindowHeight * originalSize / (float) BASE_BUILDHEIGHT);
	}
    
    public static float floatRatio(boolean isWidth, float originalSize) {
    	
    	return isWidth ? (maxWindowWidth * originalSize / (float)BUILDWIDTH) 
    	               : (maxWindowHeight * originalSize / (float)BUILDHEIGHT);

    }

	/**
	 * Clearing the builder only resets the output if mFormatter writes into mFormatBuilder.
	 * Example: 65,000 ms gives "01:05", and 3,723,000 ms gives "1:02:03".
	 */
	public static String timeToString(StringBuilder mFormatBuilder, Formatter mFormatter, long time) {
		long hours = time / 1000 / 3600;
		long minutes = time / 1000 / 60 % 60;
		long seconds = time / 1000 % 60;
		mFormatBuilder.setLength(0);

		return (hours > 0) 
				? mFormatter.format("%1d:%02d:%02d", hours, minutes, seconds).toString()
				: mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	public static String miliSecToTime(StringBuilder mFormatBuilder, Formatter mFormatter, long time) {
		long hours = time / 1000 / 3600;
		long minutes = time / 1000 / 60 % 60;
		long seconds = time / 1000 % 60;
		// Only the tenths digit is kept and a literal 0 follows it. Example: 3,723,456 ms gives
		// hours 1, minutes 2, seconds 3 and tenths 4, so "1:02:03.40".
		long tenths = time % 1000 / 100;
		mFormatBuilder.setLength(0);

		return (hours > 0) ? mFormatter.format("%1d:%02d:%02d.%1d0", 
									   hours, minutes, seconds, tenths).toString()
								  : mFormatter.format("%02d:%02d.%1d0", 
									   minutes, seconds, tenths).toString();
	}


	/**
	 * Recurses through folders, and each child keeps its name under targetPath. Plain files are
	 * copied through NIO channels.
	 */
	public static void copyFile(File sourcePath, File targetPath) throws FileNotFoundException, IOException {
	    
		if (sourcePath.isDirectory()) {
			if (!targetPath.exists()) {
				// mkdir creates only the last path level, so the parent of targetPath must already
				// exist.
				targetPath.mkdir();
			}

			File[] sourceFiles = sourcePath.listFiles();
			// A folder that cannot be listed fails the copy as a file that cannot be opened does.
			if (sourceFiles == null) {
				throw new FileNotFoundException(sourcePath.getPath());
			}
			
			for (File tempFile : sourceFiles) {
				copyFile(tempFile, new File(targetPath, tempFile.getName()));
			}
		} else {
		    RandomAccessFile sourceFile = new RandomAccessFile(sourcePath, "r");
		    RandomAccessFile targetFile = new RandomAccessFile(targetPath, "rw");
			
			FileChannel fcIn = sourceFile.getChannel();  
			FileChannel fcOut = targetFile.getChannel();  

			long inSize = fcIn.size();
			
		    // One transferTo call from position 0 for the whole source size. "rw" does not
		    // truncate, so a longer old target is cut to the source's size.
		    fcIn.transferTo(0, inSize, fcOut);
		    fcOut.truncate(inSize);

		    // Channels and files are closed only on this normal path; an exception above leaves
		    // them to the caller's process.
		    fcIn.close();
		    fcOut.close();
		    
			sourceFile.close();
			targetFile.close();
		}
	}

	/**
	 * True when none of the reserved strings appear, which includes the empty string.
	 */
	public static boolean isValidFileName(String fileName) {
        boolean rtn = true;
        
		for (String rChar : reservedChars) {
			if (fileName.contains(rChar)) {
                rtn = false;
				break;
			}
		}
		
		return rtn;
	}
	
	public static String makeValidFileName(String fileName) {
		String newFileName = fileName;
		
		for (String rChar : reservedChars) {
			if (fileName.contains(rChar)) {
                // Each reserved string becomes "_", so "a/b:c" becomes "a_b_c". Length is kept
                // because each is one character.
                newFileName = newFileName.replace(rChar, "_");
			}
		}
		
		return newFileName;
	}

	/*
	 * @return:int Configuration.ORIENTATION_PORTRAIT 1 Configuration.ORIENTATION_LANDSCAPE 2
	 */
	public static int getDeviceDefaultOrientation(Context context) {
		// Returns only ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT. Example: a phone upright at
		// rotation 0 in portrait gives false == true, so portrait. A tablet in landscape at
		// rotation 0 gives false == false, so landscape.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Configuration config = context.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// The current orientation turned back by the current rotation: landscape at 0 or 180, or
		// portrait at 90 or 270, means a device that is landscape by nature.
		boolean isTurned = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
		return (isTurned == (config.orientation == Configuration.ORIENTATION_PORTRAIT))
						? Configuration.ORIENTATION_LANDSCAPE 
						: Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns null if the string is not a valid URL, or if both URI builds throw. toASCIIString
	 * percent-encodes any non-ASCII characters.
	 */
	public static String encodeUrlAddress(String urlStr) {
		String encodeStr = null;
		try {
			URL url = new URL(urlStr);
			try {
				// This first build leaves out the URL's user info.
				URI uri = URIUtils.createURI(url.getProtocol(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
				encodeStr = uri.toASCIIString();
			} catch (URISyntaxException e) {
				try {
					// Fallback when the first build throws; this multi-argument constructor keeps
					// the user info and quotes characters illegal in each component.
					URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
					encodeStr = uri.toASCIIString();
				} catch (URISyntaxException ex) {
				}
			}
		} catch (MalformedURLException e) {
		}
		
		return encodeStr;
	}
	
	/**
	 * Returns sub-folders first, then files, each sorted by name ignoring case. Example: entries
	 * "c", "b.txt", "A", "a.png", where A and c are folders, give [A, c, a.png, b.txt]. A path
	 * that cannot be listed gives an empty array.
	 */
	public static File[] getListFiles(String selectedPath) {
		//Directory
		File dirs[] = new File(selectedPath).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		
		// Running total used to size the result array; reset below to become the write offset for
		// files.
		int fileCount = 0;
		
		if (dirs != null) {
			// 1. file name ascending
			Arrays.sort(dirs, new Comparator<File>() {
				public int compare(File o1, File o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});

			fileCount = dirs.length;
		}
		
		//File
		File files[] = new File(selectedPath).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		});

		if (files != null) {
			// 1. file name ascending
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File o1, File o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
			fileCount += files.length;
		}
		
		File results[] = new File[fileCount];
		// Reused as the index where the files start, equal to the folder count.
		fileCount = 0;
		
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				results[i] = dirs[i];
			}

			fileCount = dirs.length;
		}
		
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				results[fileCount + j] = files[j];
			}
		}

		// The result is never null, even when neither listing succeeded.
		return results;
	}
	
}
