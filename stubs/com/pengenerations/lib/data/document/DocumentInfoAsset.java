/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): reads the doc-info XMLs bundled under the app's assets, doc_data/<content>/doc_info.xml.
 */
package com.pengenerations.lib.data.document;

import android.content.Context;

import com.pengenerations.lib.api.SaxGetDocInfoHandler.info_type;
import com.pengenerations.lib.resource.DocumentInfoParser;

import java.io.IOException;
import java.io.InputStream;

public class DocumentInfoAsset extends DocumentInfoParser {

	public DocumentInfoAsset(Context context, info_type type) {
		super(context, type);
	}

	/** The bundled content whose document covers the address, or null. */
	public LocalContent getLocalContentsInfo(long address64) {
		try {
			for (String name : context.getAssets().list("doc_data")) {
				DocumentInfo info = getDocInfoFromAsset("doc_data/" + name + "/doc_info.xml");
				if (info != null && info.covers(address64)) {
					LocalContent content = new LocalContent();
					content.mContentName = name;
					return content;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public DocumentInfo getDocInfoFromAsset(String assetPath) {
		try (InputStream in = context.getAssets().open(assetPath)) {
			return readDocInfo(in);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public DocumentImageData getImageInfo(String assetPath) {
		try (InputStream in = context.getAssets().open(assetPath)) {
			return readImageInfo(in);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isFileExisted(String assetPath) {
		try (InputStream in = context.getAssets().open(assetPath)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
