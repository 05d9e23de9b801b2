package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Repeat_Alarm: a further trigger of an alarm that is already active.
 */
@Root(name = "T_Repeat_Alarm", strict = false)
public class RepeatAlarmRequest {
    @Override
    public String toString() {
        return "RepeatAlarmRequest{" +
                "id='" + id + '\'' +
                ", simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", dayte='" + dayte + '\'' +
                ", time='" + time + '\'' +
                ", batterystrength=" + batterystrength +
                ", cellid='" + cellid + '\'' +
                ", networkmode='" + networkmode + '\'' +
                ", signalstrength='" + signalstrength + '\'' +
                ", signalquality=" + signalquality +
                ", operator='" + operator + '\'' +
                ", contrycode='" + contrycode + '\'' +
                '}';
    }

    @Attribute
    private String id;
    @Attribute(required = false)
    private String simid;
    @Attribute(required = false)
    private String phoneid;
    @Attribute(required = false)
    private String dayte;
    @Attribute(required = false)
    private String time;
    @Attribute(required = false)
    private int batterystrength;
    @Attribute(required = false)
    private String cellid;
    @Attribute(required = false)
    private String networkmode;
    @Attribute(required = false)
    private String signalstrength;
    @Attribute(required = false)
    private Integer signalquality;
    @Attribute(required = false)
    private String operator;
    @Attribute(required = false)
    private String contrycode;

    public void setId(String id) {
        this.id = id;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setDayte(String dayte) {
        this.dayte = dayte;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBatterystrength(int batterystrength) {
        this.batterystrength = batterystrength;
    }

    public void setCellid(String cellid) {
        this.cellid = cellid;
    }

    public void setNetworkmode(String networkmode) {
        this.networkmode = networkmode;
    }

    public void setSignalstrength(String signalstrength) {
        this.signalstrength = signalstrength;
    }

    public void setSignalquality(Integer signalquality) {
        this.signalquality = signalquality;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setContrycode(String contrycode) {
        this.contrycode = contrycode;
    }
}
