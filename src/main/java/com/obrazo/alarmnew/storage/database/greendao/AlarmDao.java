/*
 * Maps Alarm objects to the ALARM table for greenDAO. Properties fixes each field's ordinal and
 * column name, and createTable builds matching columns. bindValues writes an entity into a
 * statement at parameter ordinal+1, and readEntity reads it back at cursor position
 * offset+ordinal. All four must list the 17 fields in the same order, because a shift in one
 * silently moves values into the wrong columns. Dates are stored as epoch milliseconds in INTEGER
 * columns, the Boolean as 0 or 1, and a null field as SQL NULL. After an insert,
 * updateKeyAfterInsert copies the row id SQLite assigned back into the entity.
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
 * DAO for table "ALARM".
*/
public class AlarmDao extends AbstractDao<Alarm, Long> {

    /**
     * Table name; it must match the quoted name in createTable's SQL.
     */
    public static final String TABLENAME = "ALARM";

    /**
     * Properties of entity Alarm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, marked by the true flag, and maps to the _id column, which
         * createTable declares as INTEGER PRIMARY KEY.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Integer properties such as source are written through bindLong and read back with
         * getInt.
         */
        public final static Property Source = new Property(1, Integer.class, "source", false, "SOURCE");
        /**
         * Date-typed properties such as this one live in INTEGER columns that hold milliseconds,
         * as bindValues and readEntity show.
         */
        public final static Property DateTime = new Property(2, Date.class, "dateTime", false, "DATE_TIME");
        public final static Property AlarmId = new Property(3, String.class, "alarmId", false, "ALARM_ID");
        public final static Property Flags = new Property(4, String.class, "flags", false, "FLAGS");
        public final static Property Position = new Property(5, String.class, "position", false, "POSITION");
        public final static Property PosMethod = new Property(6, String.class, "posMethod", false, "POS_METHOD");
        public final static Property State = new Property(7, Integer.class, "state", false, "STATE");
        public final static Property CallStatus = new Property(8, Integer.class, "callStatus", false, "CALL_STATUS");
        public final static Property DateTimePosition = new Property(9, Date.class, "dateTimePosition", false, "DATE_TIME_POSITION");
        public final static Property LastSentPositionDate = new Property(10, Date.class, "lastSentPositionDate", false, "LAST_SENT_POSITION_DATE");
        public final static Property LastSentBeaconDate = new Property(11, Date.class, "lastSentBeaconDate", false, "LAST_SENT_BEACON_DATE");
        public final static Property LastUploadedPhotoDateTaken = new Property(12, Date.class, "lastUploadedPhotoDateTaken", false, "LAST_UPLOADED_PHOTO_DATE_TAKEN");
        public final static Property LastModifiedDateOfPrivateAudioMessage = new Property(13, Date.class, "lastModifiedDateOfPrivateAudioMessage", false, "LAST_MODIFIED_DATE_OF_PRIVATE_AUDIO_MESSAGE");
        public final static Property CountUploadedPhotosTakenBeforeAlarm = new Property(14, Integer.class, "countUploadedPhotosTakenBeforeAlarm", false, "COUNT_UPLOADED_PHOTOS_TAKEN_BEFORE_ALARM");
        /**
         * parentAlarmId is a plain TEXT value, and nothing in this DAO links it to another row.
         */
        public final static Property ParentAlarmId = new Property(15, String.class, "parentAlarmId", false, "PARENT_ALARM_ID");
        /**
         * The last ordinal, 16: a Boolean held in an INTEGER column as 1 or 0.
         */
        public final static Property SmsSent = new Property(16, Boolean.class, "smsSent", false, "SMS_SENT");
    }


    /**
     * Passes greenDAO's table config and session straight to AbstractDao; nothing else is set up
     * here.
     */
    public AlarmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "ALARM" ..., so
        // calling it on an existing table does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here mirrors the Properties ordinals 0 to 16. No column besides _id has a
        // NOT NULL constraint or a default, so every other field may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ALARM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SOURCE\" INTEGER," + // 1: source
                "\"DATE_TIME\" INTEGER," + // 2: dateTime
                "\"ALARM_ID\" TEXT," + // 3: alarmId
                "\"FLAGS\" TEXT," + // 4: flags
                "\"POSITION\" TEXT," + // 5: position
                "\"POS_METHOD\" TEXT," + // 6: posMethod
                "\"STATE\" INTEGER," + // 7: state
                "\"CALL_STATUS\" INTEGER," + // 8: callStatus
                "\"DATE_TIME_POSITION\" INTEGER," + // 9: dateTimePosition
                "\"LAST_SENT_POSITION_DATE\" INTEGER," + // 10: lastSentPositionDate
                "\"LAST_SENT_BEACON_DATE\" INTEGER," + // 11: lastSentBeaconDate
                "\"LAST_UPLOADED_PHOTO_DATE_TAKEN\" INTEGER," + // 12: lastUploadedPhotoDateTaken
                "\"LAST_MODIFIED_DATE_OF_PRIVATE_AUDIO_MESSAGE\" INTEGER," + // 13: lastModifiedDateOfPrivateAudioMessage
                "\"COUNT_UPLOADED_PHOTOS_TAKEN_BEFORE_ALARM\" INTEGER," + // 14: countUploadedPhotosTakenBeforeAlarm
                "\"PARENT_ALARM_ID\" TEXT," + // 15: parentAlarmId
                "\"SMS_SENT\" INTEGER);"); // 16: smsSent
    }

    /**
     * Fills a prepared statement from the entity. The parameter index is the property ordinal plus
     * one; for example, source (ordinal 1) goes to parameter 2.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Alarm entity) {
        // greenDAO reuses its statements, so clearing first makes each field skipped below for
        // being null go in as NULL. Without it, that field would keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite picks the row id for the INTEGER PRIMARY
        // KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(2, source);
        }

        Date dateTime = entity.getDateTime();
        // Dates are stored as their getTime() milliseconds; a Date whose getTime() is 1500 becomes
        // 1500 in DATE_TIME.
        if (dateTime != null) {
            stmt.bindLong(3, dateTime.getTime());
        }

        String alarmId = entity.getAlarmId();
        if (alarmId != null) {
            stmt.bindString(4, alarmId);
        }

        String flags = entity.getFlags();
        if (flags != null) {
            stmt.bindString(5, flags);
        }

        String position = entity.getPosition();
        if (position != null) {
            stmt.bindString(6, position);
        }

        String posMethod = entity.getPosMethod();
        if (posMethod != null) {
            stmt.bindString(7, posMethod);
        }

        Integer state = entity.getState();
        if (state != null) {
            // Integer values widen to long for binding, so any int value fits.
            stmt.bindLong(8, state);
        }

        Integer callStatus = entity.getCallStatus();
        if (callStatus != null) {
            stmt.bindLong(9, callStatus);
        }

        Date dateTimePosition = entity.getDateTimePosition();
        if (dateTimePosition != null) {
            stmt.bindLong(10, dateTimePosition.getTime());
        }

        Date lastSentPositionDate = entity.getLastSentPositionDate();
        if (lastSentPositionDate != null) {
            stmt.bindLong(11, lastSentPositionDate.getTime());
        }

        Date lastSentBeaconDate = entity.getLastSentBeaconDate();
        if (lastSentBeaconDate != null) {
            stmt.bindLong(12, lastSentBeaconDate.getTime());
        }

        Date lastUploadedPhotoDateTaken = entity.getLastUploadedPhotoDateTaken();
        if (lastUploadedPhotoDateTaken != null) {
            stmt.bindLong(13, lastUploadedPhotoDateTaken.getTime());
        }

        Date lastModifiedDateOfPrivateAudioMessage = entity.getLastModifiedDateOfPrivateAudioMessage();
        if (lastModifiedDateOfPrivateAudioMessage != null) {
            stmt.bindLong(14, lastModifiedDateOfPrivateAudioMessage.getTime());
        }

        Integer countUploadedPhotosTakenBeforeAlarm = entity.getCountUploadedPhotosTakenBeforeAlarm();
        if (countUploadedPhotosTakenBeforeAlarm != null) {
            stmt.bindLong(15, countUploadedPhotosTakenBeforeAlarm);
        }

        String parentAlarmId = entity.getParentAlarmId();
        if (parentAlarmId != null) {
            stmt.bindString(16, parentAlarmId);
        }

        Boolean smsSent = entity.getSmsSent();
        if (smsSent != null) {
            // true becomes 1 and false becomes 0, while null stays NULL.
            stmt.bindLong(17, smsSent ? 1L: 0L);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, but for a raw Android SQLiteStatement. The
     * two must be kept identical, or rows would differ depending on which statement type wrote
     * them.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Alarm entity) {
        // Cleared for the same reason as in the other overload: null fields must not inherit
        // earlier bindings.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(2, source);
        }

        Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            stmt.bindLong(3, dateTime.getTime());
        }

        String alarmId = entity.getAlarmId();
        if (alarmId != null) {
            stmt.bindString(4, alarmId);
        }

        String flags = entity.getFlags();
        if (flags != null) {
            stmt.bindString(5, flags);
        }

        String position = entity.getPosition();
        if (position != null) {
            stmt.bindString(6, position);
        }

        String posMethod = entity.getPosMethod();
        if (posMethod != null) {
            stmt.bindString(7, posMethod);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(8, state);
        }

        Integer callStatus = entity.getCallStatus();
        if (callStatus != null) {
            stmt.bindLong(9, callStatus);
        }

        Date dateTimePosition = entity.getDateTimePosition();
        if (dateTimePosition != null) {
            stmt.bindLong(10, dateTimePosition.getTime());
        }

        Date lastSentPositionDate = entity.getLastSentPositionDate();
        if (lastSentPositionDate != null) {
            stmt.bindLong(11, lastSentPositionDate.getTime());
        }

        Date lastSentBeaconDate = entity.getLastSentBeaconDate();
        if (lastSentBeaconDate != null) {
            stmt.bindLong(12, lastSentBeaconDate.getTime());
        }

        Date lastUploadedPhotoDateTaken = entity.getLastUploadedPhotoDateTaken();
        if (lastUploadedPhotoDateTaken != null) {
            stmt.bindLong(13, lastUploadedPhotoDateTaken.getTime());
        }

        Date lastModifiedDateOfPrivateAudioMessage = entity.getLastModifiedDateOfPrivateAudioMessage();
        if (lastModifiedDateOfPrivateAudioMessage != null) {
            stmt.bindLong(14, lastModifiedDateOfPrivateAudioMessage.getTime());
        }

        Integer countUploadedPhotosTakenBeforeAlarm = entity.getCountUploadedPhotosTakenBeforeAlarm();
        if (countUploadedPhotosTakenBeforeAlarm != null) {
            stmt.bindLong(15, countUploadedPhotosTakenBeforeAlarm);
        }

        String parentAlarmId = entity.getParentAlarmId();
        if (parentAlarmId != null) {
            stmt.bindString(16, parentAlarmId);
        }

        Boolean smsSent = entity.getSmsSent();
        if (smsSent != null) {
            stmt.bindLong(17, smsSent ? 1L: 0L);
        }
    }

    /**
     * Reads only the primary key from the row's column at offset, returning null when _id is NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new Alarm from a cursor row whose columns begin at offset, in ordinal order. Each
     * NULL column becomes a null field instead of whatever getLong, getInt or getString would
     * return for NULL.
     */
    @Override
    public Alarm readEntity(Cursor cursor, int offset) {
        // Constructor arguments must follow the same 17-field order as Properties. For smsSent any
        // nonzero stored value reads as true, so 1 gives true and 0 gives false.
        Alarm entity = new Alarm( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // source
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // dateTime
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // alarmId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // flags
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // position
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // posMethod
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // state
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // callStatus
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // dateTimePosition
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // lastSentPositionDate
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // lastSentBeaconDate
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // lastUploadedPhotoDateTaken
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // lastModifiedDateOfPrivateAudioMessage
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // countUploadedPhotosTakenBeforeAlarm
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // parentAlarmId
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0 // smsSent
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing Alarm from the row, setting a field to null where its
     * column is NULL, so no earlier value survives a refresh.
     */
    @Override
    public void readEntity(Cursor cursor, Alarm entity, int offset) {
        // Setter order does not matter here, but each offset must still match its column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSource(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDateTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setAlarmId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFlags(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPosition(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPosMethod(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setCallStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDateTimePosition(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setLastSentPositionDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setLastSentBeaconDate(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setLastUploadedPhotoDateTaken(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setLastModifiedDateOfPrivateAudioMessage(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setCountUploadedPhotosTakenBeforeAlarm(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setParentAlarmId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // Same smsSent decoding as in the constructing readEntity: nonzero reads as true.
        entity.setSmsSent(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
     }
    
    /**
     * Called after an insert with SQLite's row id; writing it into the entity lets later updates
     * and deletes find the same row. For example, an entity inserted with a null id that SQLite
     * stores as row 7 leaves with getId() equal to 7.
     */
    @Override
    protected final Long updateKeyAfterInsert(Alarm entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Tolerates null: a null entity yields a null key rather than an exception.
     */
    @Override
    public Long getKey(Alarm entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this requires a non-null entity. It reports whether the entity already has an
     * id, whether set by an insert or by whoever created it.
     */
    @Override
    public boolean hasKey(Alarm entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells AbstractDao that entities of this table can be updated and refreshed in
     * place, which the in-place readEntity supports.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
