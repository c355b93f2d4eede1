package com.welritro.mtrussliband.wid;

import android.graphics.Bitmap;

/**
 * The data of one menu row. The action says what a tap does (a bill type such as "BSO", or
 * LIA, SOCMNU, ODP, LNK, EXI) and value is its parameter.
 */
public class LicenseOption {
    /**
     * The defaults leave an unfilled row with no null text; a row starts enabled and not pressed.
     */
    public int id = 0;
    public String name = "";
    public String description = "";
    public Bitmap icon = null;
    public String message = "";
    public String billType = "";
    public String currency = "";
    public String price = "";
    public String option = "";
    public int days = 0;
    public String playsTime = "";
    public int fallback = 0;
    public int fallbackParentId = 0;
    public int licType = 0;
    public String action = "";
    public String value = "";
    public String mccMnc = "";
    public boolean enabled = true;
    public boolean pressed = false;
}
