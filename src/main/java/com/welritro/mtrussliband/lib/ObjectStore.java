/*
 * Persists StoredObject instances as rows of an SQLite table named objectstore, keyed by the
 * store's prefix joined to the object's own key. of builds a store with its prefix; save writes
 * the object's toBytes data and class name, and load finds the row, creates that class by
 * reflection and restores it with fromBytes. Each call opens and closes its own
 * ObjectStoreDbHelper on the context held by AppContextHolder. save prints the stack trace of any
 * exception it catches, and load returns null for a failed or absent load.
 */
package com.welritro.mtrussliband.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Separate storing function for loading and saving object to non-assuming location
 */
public class ObjectStore {

    /**
     * Namespace put before every key with a colon, so stores with different prefixes keep apart
     * their rows in the one table.
     */
    protected String prefix;

    /**
     * This column order fixes the cursor indexes 0, 1 and 2 read in loadObject.
     */
    private static String[] COLUMNS = {"_id", "class_name", "object_data"};

    protected void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public static ObjectStore of(String keyPrefix) {
        ObjectStore store = new ObjectStore();
        store.setPrefix(keyPrefix);
        return store;
    }

    /**
     * Delete then insert, in one transaction, replaces any earlier row for the key; an
     * insertOrThrow failure keeps the earlier row and reaches save, which only logs it.
     */
    private void saveObject(StoredObject obj) {

        String key = makeKey(obj.getKey());

        Context context = AppContextHolder.getInstance().getContext();
        ObjectStoreDbHelper helper = new ObjectStoreDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", key);
        values.put("class_name", obj.getClassName());
        values.put("object_data", obj.toBytes());

        db.beginTransaction();
        try {
            db.delete("objectstore", "_id = ?", new String[]{key});
            db.insertOrThrow("objectstore", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    private StoredObject loadObject(String key) {

        try {
            String storeKey = makeKey(key);
            Context context = AppContextHolder.getInstance().getContext();
            ObjectStoreDbHelper helper = new ObjectStoreDbHelper(context);
            SQLiteDatabase db = helper.getReadableDatabase();

            // Reads every row with no selection and matches the key in the loop below; the first
            // row whose _id equals storeKey is used.
            Cursor cursor = db.query("objectstore", COLUMNS, null, null, null, null, null);
            String className = null;
            byte[] objectData = null;

            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(storeKey)) {
                    className = cursor.getString(1);
                    objectData = cursor.getBlob(2);
                    break;
                }
            }
            cursor.close();
            helper.close();

            if (className != null) {
                // The named class needs an accessible no-argument constructor, or newInstance
                // throws and the catch below returns null.
                StoredObject obj = (StoredObject)Class.forName(className).newInstance();
                obj.fromBytes(objectData);
                // The object gets back the unprefixed key, so "user" saved by a store with prefix
                // "prefs" lies in row "prefs:user" but loads as "user".
                obj.setKey(key);

                return obj;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, such as a missing table or class, gives the same null as an absent key.
            return null;
        }
    }

    private String makeKey(String key) {
        // Prefix "cfg" and key "theme" give "cfg:theme"; a null prefix gives "null:theme".
        return prefix + ":" + key;
    }

    public void save(StoredObject obj) {
        try {
            saveObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StoredObject load(String key) {

        StoredObject obj = null;

        try {
            obj = loadObject(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

}
