package com.welritro.mtrussliband.lib;

import android.graphics.Bitmap;

/**
 * One entry of the options the server or the stored config gives.
 */
public class LicenseEntry {
    /**
     * Fields default to 0, empty text or a null icon, so an entry that lacks fields from its
     * source still holds no null text.
     */
    public int id = 0;
    public String name = "";
    public String description = "";
    public String link = "";
    public int type = 0;
    public Bitmap icon = null;
    public int licenseCode = 0;
    public String licenseLimits = "";
    public String price = "";
    public String shortCode = "";
    public String message = "";
    public int parentId = 0;
    public int menuId = 0;
    public String validMncList = "";
    public String licenseTypes = "";
}
