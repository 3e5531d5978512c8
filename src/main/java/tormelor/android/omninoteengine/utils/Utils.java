/*
 * Static helpers for the note engine: decoding page images, including the rotated .dat byte
 * layout; copying folders and measuring their size recursively; looking up free space; rotating
 * bitmaps; and encrypting note.dat text. No method keeps state between calls, and the cipher is
 * built fresh for every encrypt or decrypt.
 */
package tormelor.android.omninoteengine.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * File, image and note.dat helpers shared by the note engine.
 */
public class Utils {

	/**
	 * Both directions get their cipher through cipher(), so text from encrypt decrypts with the
	 * same mode and padding.
	 */
	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	/**
	 * Reads a .png, or the .dat layout that PageInfo.saveImgToFile writes: byte 0 is the offset k,
	 * then PNG bytes k..end, then bytes 0..k-1. Without options the bitmap is mutable, so strokes
	 * can be drawn on it. Returns null when the file is missing or is no image.
	 */
	public static Bitmap getImageFromFile(File file, BitmapFactory.Options options) {
		if (file == null || !file.isFile()) {
			return null;
		}
		// Only these default options are set mutable; options passed in by the caller are used as
		// given.
		if (options == null) {
			options = new BitmapFactory.Options();
			options.inMutable = true;
		}
		if (!file.getName().toLowerCase().endsWith(".dat")) {
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			if (data.length < 2) {
				return null;
			}
			// Masking keeps the offset in 0..255, so a high first byte cannot make it negative.
			int offset = data[0] & 0xff;
			int length = data.length - 1;
			// length is the PNG size. An offset larger than that cannot be split, so the file is
			// refused.
			if (offset > length) {
				return null;
			}
			byte[] png = new byte[length];
			// Example: data [2, c, d, a, b] gives offset 2 and length 4. This copy puts c,d into
			// png[2..3], and the next copy moves data[3..4] (a,b) into png[0..1], giving a,b,c,d.
			System.arraycopy(data, 1, png, offset, length - offset);
			System.arraycopy(data, 1 + length - offset, png, 0, offset);
			return BitmapFactory.decodeByteArray(png, 0, length, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies a file, or a folder with everything in it, to targetPath.
	 */
	public static void copyFile(File sourcePath, File targetPath) throws FileNotFoundException, IOException {
		// A missing source throws before anything is created at the target.
		if (!sourcePath.exists()) {
			throw new FileNotFoundException(sourcePath.getAbsolutePath());
		}
		if (sourcePath.isDirectory()) {
			// Folders recurse child by child. Files already at the target are overwritten, and
			// extra files there are left in place.
			targetPath.mkdirs();
			for (File child : sourcePath.listFiles()) {
				copyFile(child, new File(targetPath, child.getName()));
			}
		} else {
			Files.copy(sourcePath.toPath(), targetPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Free bytes on the external storage.
	 */
	public static long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		return stat.getAvailableBytes();
	}

	/**
	 * Size of a file, or of everything in a folder.
	 */
	public static long getFileSize(File file) {
		// Recurses through subfolders; only file lengths are added, so a folder's own entry counts
		// for nothing.
		if (file.isDirectory()) {
			long size = 0;
			for (File child : file.listFiles()) {
				size += getFileSize(child);
			}
			return size;
		}
		return file.length();
	}

	/**
	 * A mutable copy of bitmap rotated by degrees.
	 */
	public static Bitmap imgRotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return an immutable bitmap, so it is copied to ARGB_8888 when needed;
		// the result is always mutable.
		return rotated.isMutable() ? rotated : rotated.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Encrypts note.dat text into one line of Base64.
	 */
	public static String encrypt(String text) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 on one line with no line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Reverses encrypt. Plain JSON is no Base64 and throws.
	 */
	public static String decrypt(String text) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		// The AES key is the first 16 bytes of a SHA-256 digest of a fixed string, so it is
		// AES-128 and the same on every call.
		byte[] key = MessageDigest.getInstance("SHA-256").digest("tormelor.android.omninoteengine".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}
}
