/*
 * Stand-in for a pen device's SDK (PenGenerations): no device is reached here, and none reports itself
 * connected. What a touched printed hot-spot reports.
 */
package com.pengenerations.sdk.useraction;

import com.pengenerations.lib.useraction.UserActionItem;

public interface OnUserActionListener {

	void onUserActionClicked(UserActionItem item);

	void onUserActionNotFound();

	void onUserActionDBNotFound();
}
