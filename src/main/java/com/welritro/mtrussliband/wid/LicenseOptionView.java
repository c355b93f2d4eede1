package com.welritro.mtrussliband.wid;

import android.app.Activity;

import com.welritro.mtrussliband.lib.LicenseEntry;

/**
 * A choice row. From an option entry: the bill type is its short code field, the option string
 * its link, the days its licence code, "plays/time" its limits and the licence type its type.
 */
public class LicenseOptionView extends LicenseOption {

    /**
     * The short code is passed up as the action and the link as the value. So billType always
     * equals action, and option always equals value.
     */
    public LicenseOptionView(LicenseEntry entry, Activity activity) {
        this(entry.id, entry.name, entry.description, entry.shortCode, entry.link, activity);
        icon = entry.icon;
        message = entry.message;
        billType = entry.shortCode;
        option = entry.link;
        price = entry.price;
        days = entry.licenseCode;
        playsTime = entry.licenseLimits;
        licType = entry.type;
        fallbackParentId = entry.parentId;
        mccMnc = entry.validMncList;
    }

    /**
     * Sets only the five base fields. The entry constructor fills the rest after this call
     * returns.
     */
    public LicenseOptionView(int id, String name, String description, String action, String value, Activity activity) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.action = action;
        this.value = value;
    }
}
