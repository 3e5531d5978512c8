/*
 * Stand-in for the PDF renderer's document (com.radaee.pdf.Document), handing the work on to
 * Apache PDFBox. OpenStream answers 0 when opened, -1 when a password is needed, -2 for an
 * encryption PDFBox cannot open, -3 for a damaged file or no PDF, -10 for a path it cannot read.
 */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class Document {

	PDDocument document;

	public int OpenStream(PDFFileStream stream, String password) {
		File file = stream.getFile();
		if (file == null || !file.canRead()) {
			return -10;
		}
		try {
			document = PDDocument.load(file, password == null ? "" : password);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			String message = String.valueOf(e.getMessage());
			return message.contains("security handler") || message.contains("ncrypt") ? -2 : -3;
		}
	}

	public int GetPageCount() {
		return document.getNumberOfPages();
	}

	/** Width in points, as the page is shown (its rotation applied). */
	public float GetPageWidth(int pageIndex) {
		return size(pageIndex)[0];
	}

	public float GetPageHeight(int pageIndex) {
		return size(pageIndex)[1];
	}

	private float[] size(int pageIndex) {
		PDRectangle box = document.getPage(pageIndex).getCropBox();
		int rotation = document.getPage(pageIndex).getRotation();
		return rotation % 180 == 0 ? new float[] { box.getWidth(), box.getHeight() }
				: new float[] { box.getHeight(), box.getWidth() };
	}

	public Page GetPage(int pageIndex) {
		return new Page(this, pageIndex);
	}

	public void Close() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = null;
		}
	}
}
