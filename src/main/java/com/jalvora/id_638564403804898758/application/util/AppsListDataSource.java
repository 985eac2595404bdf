/*
 * Opens or creates the local applications.db database holding a single apps table with four
 * required text columns, which AppsListSQLiteHelper uses to store recently opened apps.
 */
package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppsListDataSource extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "applications.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every stored app.
     */
    private static final int DATABASE_VERSION = 1;

    public AppsListDataSource(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table apps(_id text not null, title text not null, date text not null, image text not null);";

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _id has no unique constraint in the schema, so rows stay one per id only because callers
        // query before they insert.
        sqLiteDatabase.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(AppsListDataSource.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS apps");
        onCreate(sqLiteDatabase);
    }
}
