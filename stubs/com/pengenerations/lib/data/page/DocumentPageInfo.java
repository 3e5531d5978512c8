/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a page of a document as printed.
 */
package com.pengenerations.lib.data.page;

public class DocumentPageInfo {

	public int Document_Info_Idx;
	public long Page_Address64;
}
