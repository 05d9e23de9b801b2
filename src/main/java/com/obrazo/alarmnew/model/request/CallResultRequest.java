/*
 * XML body, element T_Call_Result_Req, that reports a call result for an alarm. It holds the alarm
 * id, an outcome code, a duration and a telephone number, all as attributes.
 */
package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Call_Result_Req", strict = false)
public class CallResultRequest {
    @Override
    public String toString() {
        // The telephone number goes through DeviceIdUtils.encodeBase64Reversed, while outcome and
        // duration print as null when unset.
        return "CallResultRequest{" +
                "alarmid='" + alarmid + '\'' +
                ", outcome=" + outcome +
                ", duration=" + duration +
                ", telephonenumber='" + DeviceIdUtils.encodeBase64Reversed(telephonenumber) + '\'' +
                '}';
    }

    /**
     * Required, so serialising with a null alarmid fails. The other three attributes are omitted
     * when null.
     */
    @Attribute
    private String alarmid;
    @Attribute(required = false)
    private Integer outcome;
    @Attribute(required = false)
    private Integer duration;
    @Attribute(required = false)
    private String telephonenumber;

    public String getAlarmid() {
        return alarmid;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getOutcome() {
        return outcome;
    }

    public String getTelephonenumber() {
        return telephonenumber;
    }

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setOutcome(Integer outcome) {
        this.outcome = outcome;
    }

    public void setTelephonenumber(String telephonenumber) {
        this.telephonenumber = telephonenumber;
    }
}
