/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): reads a doc-info XML. The root element's attributes name DocumentInfo fields
 * (File_Name, Start_Address64, Stop_Address64, Page_Count, ...); an image_info element's attributes
 * name DocumentImageData fields.
 */
package com.pengenerations.lib.resource;

import android.content.Context;

import com.pengenerations.lib.api.SaxGetDocInfoHandler.info_type;
import com.pengenerations.lib.data.document.DocumentImageData;
import com.pengenerations.lib.data.document.DocumentInfo;
import com.pengenerations.lib.util.pageaddress.PageAddress;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentInfoParser {

	protected final Context context;
	protected final info_type type;

	public DocumentInfoParser(Context context, info_type type) {
		this.context = context;
		this.type = type;
	}

	public DocumentInfo getDocInfoFromXml(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return readDocInfo(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public DocumentImageData getImageInfo(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return readImageInfo(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected static DocumentInfo readDocInfo(InputStream in) throws Exception {
		DocumentInfo info = new DocumentInfo();
		fill(info, root(in));
		if (info.Start_Address == null) info.Start_Address = new PageAddress(info.Start_Address64).toString();
		if (info.Stop_Address == null) info.Stop_Address = new PageAddress(info.Stop_Address64).toString();
		info.State = DocumentInfo.FileState.Use;
		return info;
	}

	protected static DocumentImageData readImageInfo(InputStream in) throws Exception {
		NodeList images = root(in).getElementsByTagName("image_info");
		if (images.getLength() == 0) return null;
		DocumentImageData data = new DocumentImageData();
		fill(data, (Element) images.item(0));
		return data;
	}

	private static Element root(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	private static void fill(Object target, Element element) throws Exception {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			Field field;
			try {
				field = target.getClass().getField(attribute.getNodeName());
			} catch (NoSuchFieldException e) {
				continue;
			}
			String value = attribute.getNodeValue();
			Class<?> fieldType = field.getType();
			if (fieldType == int.class) field.setInt(target, Integer.parseInt(value));
			else if (fieldType == long.class) field.setLong(target, Long.parseLong(value));
			else if (fieldType == float.class) field.setFloat(target, Float.parseFloat(value));
			else if (fieldType == String.class) field.set(target, value);
		}
	}
}
