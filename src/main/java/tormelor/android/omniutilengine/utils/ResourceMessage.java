/*
 * Serializable holder of a string resource name, so a message can pass between components and
 * become text only where a Context is available, through ConstantSet's lookup by name.
 */
package tormelor.android.omniutilengine.utils;

import android.content.Context;

import java.io.Serializable;

/**
 * A message kept as the name of its string resource, read in the user's language when shown.
 */
public class ResourceMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String resourceName;

	public ResourceMessage(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceString(Context context) {
		return ConstantSet.getResourceString(context, resourceName);
	}

	/**
	 * Gives the raw resource name, not the localized text.
	 */
	@Override
	public String toString() {
		return resourceName;
	}
}
