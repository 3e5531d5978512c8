/*
 * Stand-in for the PDF writer's page (org.libharu.PdfPage), handing the work on to Apache PDFBox.
 * Coordinates are PDF points, y up from the bottom-left corner.
 */
package org.libharu;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfPage {

	private final PdfDocument owner;
	private final PDPage page = new PDPage();

	PdfPage(PdfDocument owner) {
		this.owner = owner;
		owner.document.addPage(page);
	}

	public void setWidth(float width) {
		PDRectangle box = page.getMediaBox();
		page.setMediaBox(new PDRectangle(width, box.getHeight()));
	}

	public void setHeight(float height) {
		PDRectangle box = page.getMediaBox();
		page.setMediaBox(new PDRectangle(box.getWidth(), height));
	}

	public void drawPngImage(byte[] png, float x, float y, float width, float height) {
		try {
			PDImageXObject image = PDImageXObject.createFromByteArray(owner.document, png, "page.png");
			try (PDPageContentStream stream = new PDPageContentStream(owner.document, page,
					PDPageContentStream.AppendMode.APPEND, true)) {
				stream.drawImage(image, x, y, width, height);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
