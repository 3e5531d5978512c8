/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a page written with a pen on a document.
 */
package com.pengenerations.lib.data.page;

import android.content.Context;

import com.pengenerations.lib.data.document.DocumentData;
import com.pengenerations.lib.data.pen.PenInfo;

import java.io.File;
import java.util.Date;

public class PageData {

	public enum PageState {
		Normal, Backup, Temporary
	}

	public int Idx;
	public int Document_Data_Idx;
	public int Pen_Info_Idx;
	public String Address;
	public long Address64;
	public String Guid;
	public String UserId;
	public String File_Path;
	public String Image_File_Path;
	public String Bg_File_Path;
	public float Page_Width;
	public float Page_Height;
	public int pageNum;
	public Date Create_Date;
	public PageState State;
	public String Evernote_Guid;

	/** <files>/pages/<document>/<user>/<address> */
	public static String getPageRawFilePath(Context context, DocumentData document, String userId, long address64, boolean temporary) {
		File folder = new File(context.getFilesDir(), temporary ? "temp_pages" : "pages");
		return new File(new File(new File(folder, String.valueOf(document.Document_Name)), String.valueOf(userId)),
				String.valueOf(address64)).getPath();
	}

	public static String getPageImageFilePath(Context context, PageData page) {
		return page.File_Path + ".png";
	}

	/** The image of the page that a pen wrote at address64 in a document. */
	public static String getPageImageFilePath(Context context, PenInfo pen, DocumentData document, long address64) {
		return getPageRawFilePath(context, document, pen == null ? null : pen.Serial, address64, false) + ".png";
	}

	public void deletePage(Context context) {
		for (String path : new String[] { File_Path, Image_File_Path }) {
			if (path != null) new File(path).delete();
		}
	}
}
