/*
 * Maps Setting objects to rows of the SETTING table. There are six numbered columns: bindValues
 * writes an entity at parameters 1 to 6, readEntity reads a row from a cursor offset, and the new
 * row id is copied back after an insert. createTable also builds a unique index on KEY, so the
 * table holds at most one row per non-null key. Booleans are stored as the integers 1 and 0.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "SETTING".
*/
public class SettingDao extends AbstractDao<Setting, Long> {

    public static final String TABLENAME = "SETTING";

    /**
     * Properties of entity Setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the offset readEntity adds for that column and is one less than its
         * bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Visible = new Property(4, boolean.class, "visible", false, "VISIBLE");
        public final static Property Changeable = new Property(5, boolean.class, "changeable", false, "CHANGEABLE");
    }


    public SettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same IF NOT EXISTS prefix goes on both the table and its index, so with ifNotExists
        // true a repeated call leaves both in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // VISIBLE and CHANGEABLE are NOT NULL because their fields are primitives; KEY, VALUE and
        // TYPE may be NULL. The unique index built next makes an insert fail when another row
        // already has the same non-null KEY, while SQLite lets several rows have a NULL KEY.
        db.execSQL("CREATE TABLE " + constraint + "\"SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"KEY\" TEXT," + // 1: key
                "\"VALUE\" TEXT," + // 2: value
                "\"TYPE\" TEXT," + // 3: type
                "\"VISIBLE\" INTEGER NOT NULL," + // 4: visible
                "\"CHANGEABLE\" INTEGER NOT NULL);"); // 5: changeable
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_SETTING_KEY ON \"SETTING\"" +
                " (\"KEY\" ASC);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Setting entity) {
        // Statements are reused, so bindings are cleared first. A null key, value or type is left
        // unbound and goes in as NULL, instead of keeping the value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        // Example: visible true is bound as 1 and changeable false as 0.
        stmt.bindLong(5, entity.getVisible() ? 1L: 0L);
        stmt.bindLong(6, entity.getChangeable() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Setting entity) {
        // Same binding for the platform SQLiteStatement type; both versions must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        stmt.bindLong(5, entity.getVisible() ? 1L: 0L);
        stmt.bindLong(6, entity.getChangeable() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        // Any nonzero stored flag reads as true, so 1 gives true and 0 gives false. With offset 2,
        // key is read from column 3.
        Setting entity = new Setting( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // value
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.getShort(offset + 4) != 0, // visible
            cursor.getShort(offset + 5) != 0 // changeable
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        // Refills the given entity in place; NULL text columns become null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVisible(cursor.getShort(offset + 4) != 0);
        entity.setChangeable(cursor.getShort(offset + 5) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Setting entity, long rowId) {
        // Storing the row id in the entity makes hasKey true and lets later updates and deletes
        // target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Setting entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Setting entity) {
        // Expects a non-null entity; the result is true once an id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows the three-argument readEntity to refill existing entities in place.
        return true;
    }
    
}
