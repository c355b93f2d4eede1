package com.welritro.mtrussliband.wid;

import com.welritro.mtrussliband.lib.LicenseEntry;

/**
 * A recommended app: a tap opens its link (the LNK route).
 */
public class RecommendedItem extends LicenseOption {

    public RecommendedItem(LicenseEntry entry) {
        id = entry.id;
        name = entry.name;
        description = entry.description;
        icon = entry.icon;
        // The LNK action with the entry's link as value. No billing or licence fields are copied.
        action = "LNK";
        value = entry.link;
    }
}
