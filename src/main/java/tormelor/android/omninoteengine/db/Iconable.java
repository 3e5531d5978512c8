package tormelor.android.omninoteengine.db;

import android.graphics.Bitmap;

/**
 * Objects that return an icon as a bitmap and take a new icon by resource ID.
 */
public interface Iconable {
    /**
     * Get the icon of the giving object.
     *
     * @return The bitmap form of this icon.
     */
    Bitmap getIcon();

    /**
     * Set the icon of the giving object.
     *
     * @param R The resource ID of the icon bitmap.
     */
    void setIcon(int R);
}
