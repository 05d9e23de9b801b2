/*
 * Data object for one row of the POSITION table. PositionDao reads its getters when binding
 * statements and fills it from a cursor through the constructor or the setters.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import java.util.Date;

public class Position {

    /**
     * Null means the row is not stored yet; PositionDao then leaves the key unbound so the
     * database assigns one, and it writes the new id back after the insert.
     */
    private Long id;
    /**
     * May be null; it is stored as epoch milliseconds in an INTEGER column, and a null stays NULL.
     */
    private Date dateTime;

    /**
     * Primitive fields cannot be null, so an unset value is stored as 0.0 in its NOT NULL column.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float speed;
    private String provider;


    public Position() {
    }

    public Position(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order read by PositionDao.readEntity: id, time, latitude,
     * longitude, altitude, accuracy, speed, provider.
     */
    public Position(Long id, Date dateTime, double latitude, double longitude, double altitude, float accuracy, float speed, String provider) {
        this.id = id;
        this.dateTime = dateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.provider = provider;
    }


    public float getAccuracy() {
        return this.accuracy;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public Long getId() {
        return this.id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getProvider() {
        return this.provider;
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

}
