/*
 * Carries an id, text and optional icon as a row, with enabled set to false.
 */
package com.welritro.mtrussliband.wid;

import android.graphics.Bitmap;

/**
 * A plain label row.
 */
public class MenuItem extends LicenseOption {

    public MenuItem(int id, String text, Bitmap icon) {
        this.id = id;
        this.name = text;
        this.icon = icon;
        this.enabled = false;
    }
}
