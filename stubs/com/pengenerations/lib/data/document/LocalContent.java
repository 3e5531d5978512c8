/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a bundled content folder under the app's assets.
 */
package com.pengenerations.lib.data.document;

public class LocalContent {

	public String mContentName;
}
