/*
 * Describes the client-initialisation message as a T_Initialize_Client XML element whose values
 * all travel as attributes, for the Simple XML framework to write and read. Plain getters and
 * setters hold the values, and toString renders them for logs with the identifying fields encoded
 * and the pin left out.
 */
package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * With strict off, Simple XML skips attributes or elements it has no field for when reading,
 * instead of failing.
 */
@Root(name = "T_Initialize_Client", strict = false)
public class InitializeClientRequest {
    /**
     * Attributes without required = false (simid, phoneid, phonenumber, productid and pin) must be
     * present when Simple XML reads the element; firmware, manufacturer, model and version may be
     * absent and then stay null.
     */
    @Attribute
    String simid;
    @Attribute
    String phoneid;
    @Attribute
    String phonenumber;
    @Attribute(required = false)
    String firmware;
    @Attribute(required = false)
    String manufacturer;
    @Attribute(required = false)
    String model;
    @Attribute
    String productid;
    @Attribute(required = false)
    String version;
    @Attribute
    String pin;

    public String getFirmware() {
        return firmware;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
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

    public String getProductid() {
        return productid;
    }

    public String getSimid() {
        return simid;
    }

    public String getVersion() {
        return version;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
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
     * simid, phoneid and phonenumber go through DeviceIdUtils.encodeBase64Reversed instead of
     * being printed as is, while pin is not written at all, so the log line does not show them
     * directly.
     */
    @Override
    public String toString() {
        return "InitializeClientRequest{" +
                "simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", phonenumber='" + DeviceIdUtils.encodeBase64Reversed(phonenumber) + '\'' +
                ", firmware='" + firmware + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", productid='" + productid + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
