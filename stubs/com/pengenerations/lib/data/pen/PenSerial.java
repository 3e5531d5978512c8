/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a pen serial number, written as 16 hex digits.
 */
package com.pengenerations.lib.data.pen;

public class PenSerial {

	private final long serial64;

	public PenSerial(long serial64) {
		this.serial64 = serial64;
	}

	@Override
	public String toString() {
		return String.format("%016X", serial64);
	}
}
