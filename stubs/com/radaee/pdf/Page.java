/*
 * Stand-in for the PDF renderer's page (com.radaee.pdf.Page): PDFBox renders the page, and the
 * pixels are drawn into the Android bitmap where the Matrix puts the page.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Page {

	private Document document;
	private final int pageIndex;

	Page(Document document, int pageIndex) {
		this.document = document;
		this.pageIndex = pageIndex;
	}

	public boolean RenderToBmp(Bitmap bitmap, Matrix matrix) {
		if (document == null || document.document == null) {
			return false;
		}
		try {
			float scale = Math.abs(matrix.scaleX);
			BufferedImage image = new PDFRenderer(document.document).renderImage(pageIndex, scale, ImageType.ARGB);
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			Bitmap rendered = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			// With a y scale below 0 the page's top (y = page height) lands at offsetY + scaleY * height.
			float top = matrix.scaleY < 0 ? matrix.offsetY + matrix.scaleY * document.GetPageHeight(pageIndex) : matrix.offsetY;
			new Canvas(bitmap).drawBitmap(rendered, matrix.offsetX, top, null);
			rendered.recycle();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void Close() {
		document = null;
	}
}
