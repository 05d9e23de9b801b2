/*
 * Maps BeaconItem objects to the BEACON_ITEM table the same way AlarmDao maps its table. It
 * defines five properties with ordinals 0 to 4 and a matching CREATE TABLE. It binds statement
 * parameters at ordinal plus one and reads cursor columns at offset plus ordinal. The order id,
 * dateTime, id1, id2, id3 must agree across all of these, or values land in the wrong columns.
 * dateTime is stored as epoch milliseconds and null fields as SQL NULL.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import java.util.Date;

/** 
 * DAO for table "BEACON_ITEM".
*/
public class BeaconItemDao extends AbstractDao<BeaconItem, Long> {

    public static final String TABLENAME = "BEACON_ITEM";

    /**
     * Properties of entity BeaconItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DateTime = new Property(1, Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Id1 = new Property(2, String.class, "id1", false, "ID1");
        public final static Property Id2 = new Property(3, String.class, "id2", false, "ID2");
        public final static Property Id3 = new Property(4, String.class, "id3", false, "ID3");
    }


    public BeaconItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true adds IF NOT EXISTS, so creating the table again does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so an insert with no id gets its row id from SQLite; the
        // other columns allow NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"BEACON_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATE_TIME\" INTEGER," + // 1: dateTime
                "\"ID1\" TEXT," + // 2: id1
                "\"ID2\" TEXT," + // 3: id2
                "\"ID3\" TEXT);"); // 4: id3
    }

    /**
     * Binds id to parameter 1 through id3 to parameter 5; this overload and the SQLiteStatement
     * one must stay identical.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BeaconItem entity) {
        // Clears earlier bindings on the reused statement, so a null field ends up NULL rather
        // than carrying a previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Stored as milliseconds from getTime(); a Date whose getTime() is 2000 is written as
            // 2000.
            stmt.bindLong(2, dateTime.getTime());
        }

        String id1 = entity.getId1();
        if (id1 != null) {
            stmt.bindString(3, id1);
        }

        String id2 = entity.getId2();
        if (id2 != null) {
            stmt.bindString(4, id2);
        }

        String id3 = entity.getId3();
        if (id3 != null) {
            stmt.bindString(5, id3);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BeaconItem entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            stmt.bindLong(2, dateTime.getTime());
        }

        String id1 = entity.getId1();
        if (id1 != null) {
            stmt.bindString(3, id1);
        }

        String id2 = entity.getId2();
        if (id2 != null) {
            stmt.bindString(4, id2);
        }

        String id3 = entity.getId3();
        if (id3 != null) {
            stmt.bindString(5, id3);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column at offset; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BeaconItem readEntity(Cursor cursor, int offset) {
        // Column offsets 0 to 4 match the BeaconItem constructor's argument order. NULL columns
        // become null fields instead of whatever getLong or getString would return for NULL.
        BeaconItem entity = new BeaconItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // dateTime
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // id1
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // id2
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // id3
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BeaconItem entity, int offset) {
        // Refreshes an existing object by overwriting all five fields, with null where a column is
        // NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDateTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setId1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setId2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setId3(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BeaconItem entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes target
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BeaconItem entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BeaconItem entity) {
        // Needs a non-null entity; returns true once an id has been set.
        return entity.getId() != null;
    }

    /**
     * Returning true lets AbstractDao update and refresh BeaconItem objects in place.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
