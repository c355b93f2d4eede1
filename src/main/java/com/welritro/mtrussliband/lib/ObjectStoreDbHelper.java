/*
 * Opens version 1 of "objectstore.db" and, on first creation, makes the single table that holds
 * each object's key, class name and serialised bytes.
 */
package com.welritro.mtrussliband.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind ObjectStore: one table of keyed object bytes.
 */
public class ObjectStoreDbHelper extends SQLiteOpenHelper {

    public ObjectStoreDbHelper(Context context) {
        super(context, "objectstore.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key, so each key maps to at most one row.
        db.execSQL("CREATE TABLE objectstore (_id TEXT PRIMARY KEY, class_name TEXT, object_data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
