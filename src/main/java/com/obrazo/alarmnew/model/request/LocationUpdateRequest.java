/*
 * Holds an alarm id and a location string, which Simple XML writes as attributes of the element;
 * strict=false lets reading ignore unknown content.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Location_Update_Req: the closest beacon sent during an alarm.
 */
@Root(name = "T_Location_Update_Req", strict = false)
public class LocationUpdateRequest {
    @Override
    public String toString() {
        return "LocationUpdateRequest{" +
                "alarmid='" + alarmid + '\'' +
                ", location='" + location + '\'' +
                '}';
    }

    @Attribute
    private String alarmid;
    /**
     * Optional, unlike alarmid, so it may be left unset.
     */
    @Attribute(required = false)
    private String location;

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
