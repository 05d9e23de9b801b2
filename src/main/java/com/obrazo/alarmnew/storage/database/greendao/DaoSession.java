/*
 * Builds one set of DAOs that share a database and an identity scope. For each entity, the
 * constructor clones the configuration held by DaoMaster, so this session gets its own
 * identity-scope cache instead of sharing one. It then creates the DAO with that configuration and
 * registers it under the entity class, so the base session's generic calls reach the right DAO.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig alarmDaoConfig;
    private final DaoConfig beaconItemDaoConfig;
    private final DaoConfig positionDaoConfig;
    private final DaoConfig settingDaoConfig;

    private final AlarmDao alarmDao;
    private final BeaconItemDao beaconItemDao;
    private final PositionDao positionDao;
    private final SettingDao settingDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a class that DaoMaster did not register, and the clone call then
        // throws; cloning keeps this session's identity scope apart from those of other sessions.
        alarmDaoConfig = daoConfigMap.get(AlarmDao.class).clone();
        alarmDaoConfig.initIdentityScope(type);

        beaconItemDaoConfig = daoConfigMap.get(BeaconItemDao.class).clone();
        beaconItemDaoConfig.initIdentityScope(type);

        positionDaoConfig = daoConfigMap.get(PositionDao.class).clone();
        positionDaoConfig.initIdentityScope(type);

        settingDaoConfig = daoConfigMap.get(SettingDao.class).clone();
        settingDaoConfig.initIdentityScope(type);

        // Each DAO receives its own cloned configuration and this session as its owner.
        alarmDao = new AlarmDao(alarmDaoConfig, this);
        beaconItemDao = new BeaconItemDao(beaconItemDaoConfig, this);
        positionDao = new PositionDao(positionDaoConfig, this);
        settingDao = new SettingDao(settingDaoConfig, this);

        // Maps each entity class to its DAO, so entity-typed base-class calls such as insert or
        // delete find the right DAO from the object's class.
        registerDao(Alarm.class, alarmDao);
        registerDao(BeaconItem.class, beaconItemDao);
        registerDao(Position.class, positionDao);
        registerDao(Setting.class, settingDao);
    }

    public AlarmDao getAlarmDao() {
        return alarmDao;
    }

    public BeaconItemDao getBeaconItemDao() {
        return beaconItemDao;
    }

    public PositionDao getPositionDao() {
        return positionDao;
    }

    public SettingDao getSettingDao() {
        return settingDao;
    }

}
