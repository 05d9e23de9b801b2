/*
 * Holds an alarm id and a battery level, which Simple XML writes as attributes of the element;
 * strict=false lets reading ignore unknown attributes or elements.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Alarm_State_Req: asks the centre for the state of an alarm.
 */
@Root(name = "T_Alarm_State_Req", strict = false)
public class AlarmStateRequest {
    @Override
    public String toString() {
        return "AlarmStateRequest{" +
                "alarmid='" + alarmid + '\'' +
                ", batterystrength=" + batterystrength +
                '}';
    }

    @Attribute
    private String alarmid;
    /**
     * An int, so it stays 0 unless setBatterystrength is called.
     */
    @Attribute(required = false)
    private int batterystrength;

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setBatterystrength(int batterystrength) {
        this.batterystrength = batterystrength;
    }
}
