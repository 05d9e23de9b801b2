package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Timer_Set_Req: sets the safety timer. pin is kept out of toString.
 */
@Root(name = "T_Timer_Set_Req", strict = false)
public class TimerSetRequest {
    @Override
    public String toString() {
        return "TimerSetRequest{" +
                "simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", phonenumber='" + DeviceIdUtils.encodeBase64Reversed(phonenumber) + '\'' +
                ", triggertime='" + triggertime + '\'' +
                ", textmessage='" + textmessage + '\'' +
                '}';
    }

    @Attribute(required = false)
    private String pin;
    @Attribute
    private String simid;
    @Attribute
    private String phoneid;
    @Attribute(required = false)
    private String phonenumber;
    @Attribute(required = false)
    private String triggertime;
    @Attribute(required = false)
    private String textmessage;

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setTriggertime(String triggertime) {
        this.triggertime = triggertime;
    }

    public void setTextmessage(String textmessage) {
        this.textmessage = textmessage;
    }
}
