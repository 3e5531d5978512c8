/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a pen's copy of a document.
 */
package com.pengenerations.lib.data.document;

public class DocumentData {

	public enum DocumentState {
		Normal, Backup
	}

	public int Idx;
	public int Document_Info_Idx;
	public int Pen_Info_Idx;
	public String Document_Name;
	public DocumentState Document_State;
}
