package com.obrazo.alarmnew.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obrazo.alarmnew.storage.database.greendao.DaoMaster;

/**
 * Opens the app's database; DaoMaster.OpenHelper creates the tables on the first open.
 */
public class ObrazoDevOpenHelper extends DaoMaster.OpenHelper {

    public ObrazoDevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
}
