package com.welritro.mtrussliband.wid;

/**
 * A game of the gallery (assets/mtgal.json).
 */
public class StoreItem {
    /**
     * Every field starts as "", so an unset value never reads as null.
     */
    public String url = "";
    public String appId = "";
    public String chanId = "";
    public String licId = "";
    public String packageName = "";
    public String appName = "";
}
