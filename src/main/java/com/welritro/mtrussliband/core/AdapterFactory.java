package com.welritro.mtrussliband.core;

import com.welritro.mtrussliband.core.adapters.CustomAdapterImpl;

/**
 * Creates the adapter for the payment plugin that BPLUGIN&lt;id&gt; names.
 */
public class AdapterFactory {

    public static CustomAdapterImpl createAdapter(String id, MTrussSDK sdk) {
        if (id == null || id.trim().length() == 0) {
            return null;
        }
        return new CustomAdapterImpl(id.trim(), sdk);
    }
}
