/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a printed document: its name, size and the page addresses it covers.
 */
package com.pengenerations.lib.data.document;

import com.pengenerations.lib.data.page.DocumentPageInfo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentInfo {

	public enum FileState {
		Use
	}

	public int Idx;
	public String Book_Code;
	public String Content_Name;
	public String File_Guid;
	public String File_Name;
	public String Version;
	public String Type;
	public int Page_Count;
	public int Page_Width;
	public int Page_Height;
	public int Print_Margin_X;
	public int Print_Margin_Y;
	public int Start_Offset;
	public int Stop_Offset;
	public String License_Address;
	public String Start_Address;
	public long Start_Address64;
	public String Stop_Address;
	public long Stop_Address64;
	public FileState State;
	public Date Create_Date;

	private final Map<Long, DocumentPageInfo> pageInfos = new LinkedHashMap<Long, DocumentPageInfo>();

	public String GetDisplayName() {
		return File_Name;
	}

	/** The page's number in the document, counted from its start address. */
	public int getPageNum(long address64) {
		return (int) (address64 - Start_Address64);
	}

	/** A document of type "single_image" has one background for all its pages. */
	public boolean IsSingleImagenote() {
		return "single_image".equals(Type);
	}

	public void AddPageInfo(long address64, DocumentPageInfo pageInfo) {
		pageInfos.put(address64, pageInfo);
	}

	public boolean covers(long address64) {
		return Start_Address64 <= address64 && address64 <= Math.max(Start_Address64, Stop_Address64);
	}
}
