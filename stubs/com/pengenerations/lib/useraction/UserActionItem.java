/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a printed hot-spot, its
 * page address, rectangle and action.
 */
package com.pengenerations.lib.useraction;

public class UserActionItem {

	public String m_pageAddress;
	public float m_ltX;
	public float m_ltY;
	public float m_rbX;
	public float m_rbY;
	public int m_shape;
	public String m_code;
	public String m_name;
	public String m_link1;
	public String m_link2;
	public String m_link3;
	public String m_link4;
}
