package com.welritro.mtrussliband.core;

import com.welritro.mtrussliband.core.adapters.CustomAdapterImpl;

/**
 * Creates the adapter for the payment plugin that BPLUGIN&lt;id&gt; names.
 */
public class AdapterFactory {

    /**
     * Each call builds a new adapter, with the id passed on as the plugin's package name.
     */
    public static CustomAdapterImpl createAdapter(String id, MTrussSDK sdk) {
        return new CustomAdapterImpl(id, sdk);
    }
}
