/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): moves a file or folder.
 */
package com.pengenerations.lib.util;

import java.io.File;

public class FileHelper {

	public static boolean doMoveFile(File src, File dest) {
		if (!src.exists()) return false;
		if (dest.isDirectory()) dest = new File(dest, src.getName());
		dest.getParentFile().mkdirs();
		return src.renameTo(dest);
	}
}
