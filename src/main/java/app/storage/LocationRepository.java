package app.storage;

import android.location.Location;

import com.obrazo.alarmnew.bluetooth.beacon.BeaconInfo;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;
import com.obrazo.alarmnew.storage.database.greendao.AlarmDao;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItemDao;
import com.obrazo.alarmnew.storage.database.greendao.DaoSession;
import com.obrazo.alarmnew.storage.database.greendao.Position;
import com.obrazo.alarmnew.storage.database.greendao.PositionDao;
import com.obrazo.alarmnew.storage.database.greendao.Setting;
import com.obrazo.alarmnew.storage.database.greendao.SettingDao;

import org.greenrobot.greendao.query.QueryBuilder;
import org.joda.time.DateTime;

import java.util.Date;
import java.util.List;

import alarm.controller.AlarmController.AlarmSource;
import alarm.controller.AlarmController.AlarmState;

/**
 * Alarms, the positions and beacons recorded for them, and the server's settings, in the app's
 * database. Entities are shared within the session, so a row read twice is the same object.
 */
public class LocationRepository {

    private final AlarmDao alarmDao;
    private final PositionDao positionDao;
    private final BeaconItemDao beaconItemDao;
    private final SettingDao settingDao;

    public LocationRepository(DaoSession daoSession) {
        alarmDao = daoSession.getAlarmDao();
        positionDao = daoSession.getPositionDao();
        beaconItemDao = daoSession.getBeaconItemDao();
        settingDao = daoSession.getSettingDao();
    }

    public Alarm createAlarm(String alarmId, AlarmSource source, DateTime dateTime, String flags, String position,
            String posMethod, Date dateTimePosition, AlarmState state) {
        Alarm alarm = new Alarm(null, source.getCode(), dateTime.toDate(), alarmId, flags, position, posMethod,
                state.getCode(), null, dateTimePosition, null, null, null, null, null, null, null);
        alarmDao.insert(alarm);
        return alarm;
    }

    /**
     * The newest alarm that is not a child, in whatever state; null before the first alarm.
     */
    public Alarm getCurrentAlarm() {
        return alarmDao.queryBuilder().where(AlarmDao.Properties.ParentAlarmId.isNull())
                .orderDesc(AlarmDao.Properties.Id).limit(1).unique();
    }

    /**
     * Children reuse their parent's alarm id. This is the oldest child with that id whose repeat is
     * still pending (state not None), or null when none is left.
     */
    public Alarm getAlarmById(String alarmId) {
        return alarmDao.queryBuilder().where(AlarmDao.Properties.AlarmId.eq(alarmId),
                AlarmDao.Properties.ParentAlarmId.isNotNull(),
                AlarmDao.Properties.State.notEq(AlarmState.None.getCode()))
                .orderAsc(AlarmDao.Properties.Id).limit(1).unique();
    }

    public void updateAlarm(Alarm alarm) {
        alarmDao.update(alarm);
    }

    public void saveAlarm(Alarm alarm) {
        alarmDao.insertOrReplace(alarm);
    }

    public void finishAlarm(Alarm alarm) {
        alarm.setState(AlarmState.None.getCode());
        alarmDao.update(alarm);
    }

    /**
     * Returns false, storing nothing, when a position with the same time is stored already.
     */
    public boolean savePosition(Location location) {
        Date dateTime = new Date(location.getTime());
        if (positionDao.queryBuilder().where(PositionDao.Properties.DateTime.eq(dateTime)).count() > 0) {
            return false;
        }
        positionDao.insert(new Position(null, dateTime, location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getAccuracy(), location.getSpeed(), location.getProvider()));
        return true;
    }

    public Position findLastPositionBefore(Date date) {
        return positionDao.queryBuilder().where(PositionDao.Properties.DateTime.lt(date))
                .orderDesc(PositionDao.Properties.DateTime).limit(1).unique();
    }

    /**
     * Up to count positions older than date, newest first.
     */
    public List<Position> getPositionsBefore(int count, Date date) {
        return positionDao.queryBuilder().where(PositionDao.Properties.DateTime.lt(date))
                .orderDesc(PositionDao.Properties.DateTime).limit(count).list();
    }

    /**
     * The earliest position strictly after date (the oldest one when date is null), so a loop that
     * passes the last sent date moves on to the next position.
     */
    public Position findPositionAfter(Date date) {
        QueryBuilder<Position> query = positionDao.queryBuilder();
        if (date != null) {
            query.where(PositionDao.Properties.DateTime.gt(date));
        }
        return query.orderAsc(PositionDao.Properties.DateTime).limit(1).unique();
    }

    /**
     * Keeps the newest count positions.
     */
    public void resetPositionSync(int count) {
        positionDao.deleteInTx(positionDao.queryBuilder().orderDesc(PositionDao.Properties.DateTime)
                .limit(Integer.MAX_VALUE).offset(count).list());
    }

    /**
     * A live beacon, or none (the closest beacon was lost), at the time of beaconInfo.
     */
    public void saveBeaconInfo(BeaconInfo beaconInfo) {
        Date dateTime = beaconInfo.dateTime.toDate();
        if (beaconInfo.beacon == null) {
            beaconItemDao.insert(new BeaconItem(null, dateTime, null, null, null));
        } else {
            beaconItemDao.insert(new BeaconItem(null, dateTime, beaconInfo.beacon.getId1().toString(),
                    beaconInfo.beacon.getId2().toString(), beaconInfo.beacon.getId3().toString()));
        }
    }

    /**
     * The earliest beacon strictly after date (the oldest one when date is null), so a loop that
     * passes the last sent date moves on to the next beacon.
     */
    public BeaconItem findBeaconAfter(Date date) {
        QueryBuilder<BeaconItem> query = beaconItemDao.queryBuilder();
        if (date != null) {
            query.where(BeaconItemDao.Properties.DateTime.gt(date));
        }
        return query.orderAsc(BeaconItemDao.Properties.DateTime).limit(1).unique();
    }

    /**
     * Keeps the newest count beacons.
     */
    public void resetBeaconSync(int count) {
        beaconItemDao.deleteInTx(beaconItemDao.queryBuilder().orderDesc(BeaconItemDao.Properties.DateTime)
                .limit(Integer.MAX_VALUE).offset(count).list());
    }

    public Setting getSetting(String key) {
        return settingDao.queryBuilder().where(SettingDao.Properties.Key.eq(key)).unique();
    }

    /**
     * Stores setting in place of the stored one with its key.
     */
    public void saveSetting(Setting setting) {
        Setting stored = getSetting(setting.getKey());
        if (stored != null) {
            setting.setId(stored.getId());
        }
        settingDao.insertOrReplace(setting);
    }
}
