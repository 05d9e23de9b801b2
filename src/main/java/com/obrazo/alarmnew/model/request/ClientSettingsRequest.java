/*
 * XML request body, element T_Client_Settings_Req, that identifies a device by sim and phone ids.
 * It also carries an optional phone number, pin and an including value.
 */
package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Client_Settings_Req", strict = false)
public class ClientSettingsRequest {
    @Override
    public String toString() {
        // Both ids and the phone number pass through DeviceIdUtils.encodeBase64Reversed, and pin
        // is not printed.
        return "ClientSettingsRequest{" +
                "simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", phonenumber='" + DeviceIdUtils.encodeBase64Reversed(phonenumber) + '\'' +
                ", including='" + including + '\'' +
                '}';
    }

    /**
     * The fields have package access rather than private, so other classes in this package can set
     * them directly. simid and phoneid are required and the rest are optional.
     */
    @Attribute
    String simid;
    @Attribute
    String phoneid;
    @Attribute(required = false)
    String phonenumber;
    @Attribute(required = false)
    String pin;
    @Attribute(required = false)
    String including;

    public String getIncluding() {
        return including;
    }

    public String getPhoneid() {
        return phoneid;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getPin() {
        return pin;
    }

    public String getSimid() {
        return simid;
    }

    public void setIncluding(String including) {
        this.including = including;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }
}
