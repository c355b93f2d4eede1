/*
 * A MenuItem subtype whose name PageItemView draws in bold; it passes id, text and icon up.
 */
package com.welritro.mtrussliband.wid;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * A section header row.
 */
public class MenuListHeader extends MenuItem {

    public MenuListHeader(int id, String text, Bitmap icon, Activity activity) {
        super(id, text, icon);
    }
}
