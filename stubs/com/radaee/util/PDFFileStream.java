/*
 * Stand-in for the PDF renderer's file stream (com.radaee.util.PDFFileStream): it only names the
 * file that com.radaee.pdf.Document opens through Apache PDFBox.
 */
package com.radaee.util;

import java.io.File;

public class PDFFileStream {

	private File file;

	/** False when the path names no readable file. */
	public boolean open(String path) {
		file = new File(path);
		return file.isFile() && file.canRead();
	}

	public void close() {
		file = null;
	}

	public File getFile() {
		return file;
	}
}
