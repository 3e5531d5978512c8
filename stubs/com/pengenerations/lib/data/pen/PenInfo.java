/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a pen known to the store.
 */
package com.pengenerations.lib.data.pen;

public class PenInfo {

	public int Idx;
	public String Serial;
	public long Serial64;
	public String Device_Name;
	public String Device_Address;
}
