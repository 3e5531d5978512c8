/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): what a doc-info XML is read for.
 */
package com.pengenerations.lib.api;

public class SaxGetDocInfoHandler {

	public enum info_type {
		Document_Info, Image_Info, Xml_Doc_Info
	}
}
