/*
 * Holds an alarm id, a position and its positioning method, which Simple XML writes as attributes
 * of the element; strict=false lets reading ignore unknown content.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Position_Update_Req: a position sent during an alarm.
 */
@Root(name = "T_Position_Update_Req", strict = false)
public class PositionUpdateRequest {
    @Override
    public String toString() {
        // Unset fields show as 'null' inside the quotes.
        return "PositionUpdateRequest{" +
                "alarmid='" + alarmid + '\'' +
                ", position='" + position + '\'' +
                ", posmethod='" + posmethod + '\'' +
                '}';
    }

    @Attribute
    private String alarmid;
    /**
     * position and posmethod are optional and set separately, so either may stay null while
     * alarmid is required.
     */
    @Attribute(required = false)
    private String position;
    @Attribute(required = false)
    private String posmethod;

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPosmethod(String posmethod) {
        this.posmethod = posmethod;
    }
}
