/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a page address: five numbers, written dotted ("a.b.c.book.page") and packed into 64 bits as 16, 16, 8, 12 and 12 bits.
 */
package com.pengenerations.lib.util.pageaddress;

public class PageAddress {

	private static final int[] BITS = { 16, 16, 8, 12, 12 };
	private final long[] elements = new long[BITS.length];

	public PageAddress(long address64) {
		int shift = 64;
		for (int i = 0; i < BITS.length; i++) {
			shift -= BITS[i];
			elements[i] = (address64 >>> shift) & ((1L << BITS[i]) - 1);
		}
	}

	public void setElementValue(int index, int value) {
		elements[index] = value & ((1L << BITS[index]) - 1);
	}

	public int getBook() {
		return (int) elements[3];
	}

	public int getPage() {
		return (int) elements[4];
	}

	public long longValue() {
		long value = 0;
		for (int i = 0; i < BITS.length; i++) {
			value = (value << BITS[i]) | elements[i];
		}
		return value;
	}

	/** The address count pages after address64. */
	public static long increaseAddress(long address64, int count) {
		return address64 + count;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < BITS.length; i++) {
			text.append(i == 0 ? "" : ".").append(elements[i]);
		}
		return text.toString();
	}
}
