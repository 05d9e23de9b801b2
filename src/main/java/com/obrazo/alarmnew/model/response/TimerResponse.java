package com.obrazo.alarmnew.model.response;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The safety timer the centre holds: trigger time (null when none runs) and its message.
 */
@Root
public class TimerResponse {
    @Attribute(required = false)
    private Date triggertime;
    @Attribute(required = false)
    private String textmessage;

    @Override
    public String toString() {
        return "TimerResponse{" +
                "triggertime=" + triggertime +
                ", textmessage='" + textmessage + '\'' +
                '}';
    }

    public Date getTriggertime() {
        return triggertime;
    }

    public String getTextmessage() {
        return textmessage;
    }
}
