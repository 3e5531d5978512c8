/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the background image of a document page.
 */
package com.pengenerations.lib.data.document;

public class DocumentImageData {

	public int Idx;
	public int Document_Info_Idx;
	public String File_Path;
	public String Thumb_File_Path;
	public String Page_Address;
	public long Page_Address64;
}
