package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Timer_Req: asks for the running safety timer. pin is kept out of
 * toString. The other timer requests carry the same fields under their own element.
 */
@Root(name = "T_Timer_Req", strict = false)
public class TimerRequest {
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", phonenumber='" + DeviceIdUtils.encodeBase64Reversed(phonenumber) + '\'' +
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
}
