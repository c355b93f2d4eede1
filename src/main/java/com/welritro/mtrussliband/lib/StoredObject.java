package com.welritro.mtrussliband.lib;

/**
 * An object that ObjectStore keeps as bytes. Stored classes need a public no-argument
 * constructor, because ObjectStore creates them with newInstance.
 */
public abstract class StoredObject {

    /**
     * Empty until set. The key names the stored row.
     */
    private String key = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The full class name, so that the object can be recreated from its stored row.
     */
    public String getClassName() {
        return getClass().getName();
    }

    public abstract byte[] toBytes();

    public abstract void fromBytes(byte[] data);
}
