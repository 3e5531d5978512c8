/*
 * Stand-in for the PDF renderer's matrix (com.radaee.pdf.Matrix): maps page points (y up) to
 * bitmap pixels as x' = scaleX * x + offsetX, y' = scaleY * y + offsetY.
 */
package com.radaee.pdf;

public class Matrix {

	final float scaleX;
	final float scaleY;
	final float offsetX;
	final float offsetY;

	public Matrix(float scaleX, float scaleY, float offsetX, float offsetY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
