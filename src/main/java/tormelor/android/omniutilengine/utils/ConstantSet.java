/*
 * Looks up a string resource by name at run time in the app's own package. A name with no such
 * resource gives id 0, and getString then throws.
 */
package tormelor.android.omniutilengine.utils;

import android.content.Context;

public class ConstantSet {

	/**
	 * The string resource of the app's package with the given name.
	 */
	public static String getResourceString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}
}
