/*
 * Stand-in for the PDF writer's document (org.libharu.PdfDocument), handing the work on to
 * Apache PDFBox.
 */
package org.libharu;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

	final PDDocument document = new PDDocument();

	public static PdfDocument createPdf() {
		return new PdfDocument();
	}

	/** PDFBox compresses page content by itself; the mode is kept for the caller's sake only. */
	public void setCompressionMode(int mode) {
	}

	public PdfPage addPage() {
		return new PdfPage(this);
	}

	public void saveToFile(String path) {
		try {
			document.save(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			document.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
