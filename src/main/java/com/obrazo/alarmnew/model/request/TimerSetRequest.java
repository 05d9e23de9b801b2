/*
 * Describes the T_Timer_Set_Req element, which carries a safety timer's trigger time and text
 * message as optional attributes on top of whatever TimerRequest adds.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Timer_Set_Req: sets the safety timer. pin is kept out of toString.
 */
@Root(name = "T_Timer_Set_Req", strict = false)
public class TimerSetRequest extends TimerRequest {
    @Override
    public String toString() {
        // Appends the two timer attributes after the superclass's string, so both levels show in
        // one log line.
        return super.toString() +
                "{triggertime='" + triggertime + '\'' +
                ", textmessage='" + textmessage + '\'' +
                '}';
    }

    @Attribute(required = false)
    private String triggertime;
    @Attribute(required = false)
    private String textmessage;

    public void setTriggertime(String triggertime) {
        this.triggertime = triggertime;
    }

    public void setTextmessage(String textmessage) {
        this.textmessage = textmessage;
    }
}
