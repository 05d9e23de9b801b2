/*
 * Plain data object for one BEACON_ITEM row: a key, a timestamp and three text fields, with
 * getters and setters and no logic of its own. BeaconItemDao fills it from the database and binds
 * it back into statements.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import java.util.Date;

public class BeaconItem {

    /**
     * Null until an insert, when BeaconItemDao.updateKeyAfterInsert sets it to SQLite's row id.
     */
    private Long id;
    private Date dateTime;

    private String id1;
    private String id2;
    private String id3;


    public BeaconItem() {
    }

    public BeaconItem(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order that BeaconItemDao.readEntity passes.
     */
    public BeaconItem(Long id, Date dateTime, String id1, String id2, String id3) {
        this.id = id;
        this.dateTime = dateTime;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }


    public Date getDateTime() {
        return this.dateTime;
    }

    public Long getId() {
        return this.id;
    }

    public String getId1() {
        return this.id1;
    }

    public String getId2() {
        return this.id2;
    }

    public String getId3() {
        return this.id3;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public void setId2(String id2) {
        this.id2 = id2;
    }

    public void setId3(String id3) {
        this.id3 = id3;
    }

}
