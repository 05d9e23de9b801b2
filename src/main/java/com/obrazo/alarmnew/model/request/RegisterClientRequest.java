/*
 * Describes the client-registration message as a T_Register_Client XML element with each value as
 * an attribute, for Simple XML to write and read; toString gives a log form with the two
 * identifiers encoded.
 */
package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Unknown attributes or elements are skipped on read because strict is off.
 */
@Root(name = "T_Register_Client", strict = false)
public class RegisterClientRequest {
    /**
     * simid, phoneid and productid must be present when read; version and devicetoken may be
     * absent and stay null.
     */
    @Attribute
    String simid;
    @Attribute
    String phoneid;
    @Attribute
    String productid;
    @Attribute(required = false)
    String version;
    @Attribute(required = false)
    String devicetoken;

    public String getDevicetoken() {
        return devicetoken;
    }

    public void setDevicetoken(String devicetoken) {
        this.devicetoken = devicetoken;
    }

    public String getPhoneid() {
        return phoneid;
    }

    public String getProductid() {
        return productid;
    }

    public String getSimid() {
        return simid;
    }

    public String getVersion() {
        return version;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * simid and phoneid are passed through DeviceIdUtils.encodeBase64Reversed, while devicetoken
     * and the other values are printed as stored, with null showing as "null".
     */
    @Override
    public String toString() {
        return "RegisterClientRequest{" +
                "simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", productid='" + productid + '\'' +
                ", version='" + version + '\'' +
                ", devicetoken='" + devicetoken + '\'' +
                '}';
    }
}
