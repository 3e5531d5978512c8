/*
 * Holds one note's name, page size and background drawable reference, and converts it to and from
 * JSON. In memory the background reference is package-qualified, while JSON holds a bare name. The
 * JSON constructor strips the text up to the last '/' and prefixes the package name plus
 * :drawable/, and save and getObject strip it again under the same keys.
 */
package tormelor.android.omninoteengine.db;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.JsonWriter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 노트 메타 정보를 나타내는 클래스
 */
public class NoteInfo implements Jsonable {

	/**
	 * JSON keys shared by the JSON constructor, save and getObject, so the three read and write
	 * the same fields.
	 */
	public class Name {
		public static final String NOTE_NAME = "noteName";
		public static final String PAGE_WIDTH = "pageWidth";
		public static final String PAGE_HEIGHT = "pageHeight";
		public static final String PAGE_RESOURCE = "pageResource";
	}

	private String noteName;
	private final int pageWidth;
	private final int pageHeight;
	private String pageResource;

	/**
	 * Stores pageResource as given; save and getObject later keep only the part after its last
	 * '/'.
	 */
	public NoteInfo(String noteName, int pageWidth, int pageHeight,
					String pageResource) {
		this.noteName = noteName;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.pageResource = pageResource;
	}

	public NoteInfo(JSONObject object) throws JSONException {
		this.noteName = object.getString(Name.NOTE_NAME);
		this.pageWidth = object.getInt(Name.PAGE_WIDTH);
		this.pageHeight = object.getInt(Name.PAGE_HEIGHT);
		String pageResource = object.getString(Name.PAGE_RESOURCE);
		// Example: foo/bg_grid with package com.x becomes com.x:drawable/bg_grid; a value without
		// '/' is kept whole before the prefix is added, because lastIndexOf gives -1.
		pageResource = pageResource.substring(pageResource.lastIndexOf("/") + 1);
		this.pageResource = JsonParser.getPackageName() + ":drawable/" + pageResource;
	}

	/**
	 * note object 내용을 json 파일로 작성
	 */

	@SuppressLint("NewApi")
	@Override
	public void save(JsonWriter jsonWriter) throws IOException {

		jsonWriter.beginObject();
		jsonWriter.name(NoteInfo.Name.NOTE_NAME).value(this.noteName);
		jsonWriter.name(NoteInfo.Name.PAGE_WIDTH).value(this.pageWidth);
		jsonWriter.name(NoteInfo.Name.PAGE_HEIGHT).value(this.pageHeight);
		// Strips the package prefix, so com.x:drawable/bg_grid is written as bg_grid, the bare
		// form that the JSON constructor reads back.
		String tempPageResource = pageResource.substring(pageResource.lastIndexOf("/") + 1);
		jsonWriter.name(NoteInfo.Name.PAGE_RESOURCE).value(tempPageResource);
		jsonWriter.endObject();
	}

	/**
	 * note object 내용을 JSONObject로 변환
	 */
	@Override
	public JSONObject getObject() throws JSONException {
		String tempPageResource = pageResource.substring(pageResource.lastIndexOf("/") + 1);
		return new JSONObject()
				.put(Name.NOTE_NAME, this.noteName)
				.put(Name.PAGE_WIDTH, this.pageWidth)
				.put(Name.PAGE_HEIGHT, this.pageHeight)
				.put(Name.PAGE_RESOURCE, tempPageResource);
	}

	public String getNoteName() {
		return noteName;
	}

	public void setNoteName(String noteName) {
		this.noteName = noteName;
	}

	public String getPageResource() {
		return pageResource;
	}

	/**
	 * The value is stored as given; only the text after its last '/' is saved.
	 */
	public void setPageResource(String pageResource) {
		this.pageResource = pageResource;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * Looks up the cache using the full package-qualified string as the key.
	 */
	public Bitmap getDefaultBackgroundBitmap() {
		return BitmapCache.getInstance().get(pageResource);
	}
}
