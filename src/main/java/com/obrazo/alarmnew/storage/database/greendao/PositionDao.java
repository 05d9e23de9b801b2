/*
 * Maps Position objects to rows of the POSITION table for greenDAO's generic AbstractDao.
 * Properties numbers the eight columns 0 to 7, and createTable creates them in that order.
 * bindValues writes an entity into a statement at parameters 1 to 8, and readEntity reads a row
 * back from a cursor starting at a given column offset. After an insert, updateKeyAfterInsert
 * copies the new row id into the entity so later updates and deletes can find it by key.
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
 * DAO for table "POSITION".
*/
public class PositionDao extends AbstractDao<Position, Long> {

    public static final String TABLENAME = "POSITION";

    /**
     * Properties of entity Position.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key. Each ordinal equals the cursor offset that readEntity
         * reads and is one less than the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DateTime = new Property(1, Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Latitude = new Property(2, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(3, double.class, "longitude", false, "LONGITUDE");
        public final static Property Altitude = new Property(4, double.class, "altitude", false, "ALTITUDE");
        public final static Property Accuracy = new Property(5, float.class, "accuracy", false, "ACCURACY");
        public final static Property Speed = new Property(6, float.class, "speed", false, "SPEED");
        public final static Property Provider = new Property(7, String.class, "provider", false, "PROVIDER");
    }


    public PositionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns 2 to 6 are NOT NULL because they hold primitives; _id, DATE_TIME and PROVIDER
        // may be NULL. An INTEGER PRIMARY KEY stands for the SQLite row id, so an unbound _id on
        // insert gets a new id.
        db.execSQL("CREATE TABLE " + constraint + "\"POSITION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATE_TIME\" INTEGER," + // 1: dateTime
                "\"LATITUDE\" REAL NOT NULL," + // 2: latitude
                "\"LONGITUDE\" REAL NOT NULL," + // 3: longitude
                "\"ALTITUDE\" REAL NOT NULL," + // 4: altitude
                "\"ACCURACY\" REAL NOT NULL," + // 5: accuracy
                "\"SPEED\" REAL NOT NULL," + // 6: speed
                "\"PROVIDER\" TEXT);"); // 7: provider
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Position entity) {
        // Statements are reused, so bindings are cleared first. A null field is skipped, and
        // without the clear the value bound for an earlier entity would stay at that index.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Only the milliseconds since the epoch are stored, so the time zone plays no part in
            // the stored value.
            stmt.bindLong(2, dateTime.getTime());
        }
        stmt.bindDouble(3, entity.getLatitude());
        stmt.bindDouble(4, entity.getLongitude());
        stmt.bindDouble(5, entity.getAltitude());
        // accuracy and speed are floats, widened to double for binding to their REAL columns.
        stmt.bindDouble(6, entity.getAccuracy());
        stmt.bindDouble(7, entity.getSpeed());

        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(8, provider);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Position entity) {
        // Same binding as the DatabaseStatement version, for the platform SQLiteStatement type.
        // The two must change together, or rows written through the two paths will differ.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            stmt.bindLong(2, dateTime.getTime());
        }
        stmt.bindDouble(3, entity.getLatitude());
        stmt.bindDouble(4, entity.getLongitude());
        stmt.bindDouble(5, entity.getAltitude());
        stmt.bindDouble(6, entity.getAccuracy());
        stmt.bindDouble(7, entity.getSpeed());

        String provider = entity.getProvider();
        if (provider != null) {
            stmt.bindString(8, provider);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at the offset where this table's columns start in the cursor;
        // a NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Position readEntity(Cursor cursor, int offset) {
        // offset lets this row's columns start after column 0; with offset 3, latitude is read
        // from column 5 and provider from column 10.
        Position entity = new Position( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // dateTime
            cursor.getDouble(offset + 2), // latitude
            cursor.getDouble(offset + 3), // longitude
            cursor.getDouble(offset + 4), // altitude
            cursor.getFloat(offset + 5), // accuracy
            cursor.getFloat(offset + 6), // speed
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // provider
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Position entity, int offset) {
        // Refills an existing entity in place instead of creating a new one. NULL id, time and
        // provider become null; the numeric columns are read directly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDateTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setLatitude(cursor.getDouble(offset + 2));
        entity.setLongitude(cursor.getDouble(offset + 3));
        entity.setAltitude(cursor.getDouble(offset + 4));
        entity.setAccuracy(cursor.getFloat(offset + 5));
        entity.setSpeed(cursor.getFloat(offset + 6));
        entity.setProvider(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Position entity, long rowId) {
        // For an INTEGER PRIMARY KEY table, rowId equals _id. Setting it makes hasKey true for
        // this entity afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Position entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Position entity) {
        // Expects a non-null entity. The result is true once an id is set, either by the caller or
        // by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true tells the base class that entities of this type can be filled in place, as the
        // three-argument readEntity does.
        return true;
    }
    
}
