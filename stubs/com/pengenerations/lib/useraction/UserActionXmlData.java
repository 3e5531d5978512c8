/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): reads a hot-spot XML,
 * <useraction table="L1_2_3" book="name"><item pageAddress="..." ltX=".." ltY=".." rbX=".." rbY=".."
 * shape=".." code=".." name=".." link1=".." .. link4=".."/></useraction>.
 */
package com.pengenerations.lib.useraction;

import com.pengenerations.lib.serialize.SerializeObject.StopObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserActionXmlData {

	public static class UserActionElementList {
		private final String tableName;
		private final String bookName;
		private final List<UserActionItem> items = new ArrayList<UserActionItem>();

		UserActionElementList(String tableName, String bookName) {
			this.tableName = tableName;
			this.bookName = bookName;
		}

		public String getTableName() {
			return tableName;
		}

		public String getBookName() {
			return bookName;
		}

		public List<UserActionItem> getLists() {
			return items;
		}
	}

	public UserActionElementList mPenlinkerElementList;

	public boolean LoadXmlDoc(Document xmlDoc, StopObject stop) {
		Element root = xmlDoc.getDocumentElement();
		if (root.getAttribute("table").isEmpty()) return false;
		UserActionElementList list = new UserActionElementList(root.getAttribute("table"), root.getAttribute("book"));
		NodeList nodes = root.getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength() && !stop.stop; i++) {
			Element e = (Element) nodes.item(i);
			UserActionItem item = new UserActionItem();
			item.m_pageAddress = e.getAttribute("pageAddress");
			item.m_ltX = Float.parseFloat(e.getAttribute("ltX"));
			item.m_ltY = Float.parseFloat(e.getAttribute("ltY"));
			item.m_rbX = Float.parseFloat(e.getAttribute("rbX"));
			item.m_rbY = Float.parseFloat(e.getAttribute("rbY"));
			item.m_shape = e.getAttribute("shape").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("shape"));
			item.m_code = e.getAttribute("code");
			item.m_name = e.getAttribute("name");
			item.m_link1 = e.getAttribute("link1");
			item.m_link2 = e.getAttribute("link2");
			item.m_link3 = e.getAttribute("link3");
			item.m_link4 = e.getAttribute("link4");
			list.items.add(item);
		}
		mPenlinkerElementList = list;
		return true;
	}
}
