/*
 * XML request body, element T_Client_Update_Req. It sends a device's sim id, phone id and product
 * id, plus optional battery, external battery, position, positioning method, time and location
 * values, each a string attribute.
 */
package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Client_Update_Req", strict = false)
public class ClientUpdateRequest {

    @Override
    public String toString() {
        // Only simid and phoneid pass through DeviceIdUtils.encodeBase64Reversed; productid and
        // the rest print as stored.
        return "ClientUpdateRequest{" +
                "simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", productid='" + productid + '\'' +
                ", battery='" + battery + '\'' +
                ", batteryext='" + batteryext + '\'' +
                ", position='" + position + '\'' +
                ", posMethod='" + posMethod + '\'' +
                ", time='" + time + '\'' +
                ", location='" + location + '\'' +
                '}';
    }

    /**
     * simid, phoneid and productid are the required attributes, so serialising with any of them
     * null fails.
     */
    @Attribute
    String simid;
    @Attribute
    String phoneid;
    @Attribute
    String productid;
    /**
     * Battery values are strings here, unlike the int batterystrength of the alarm request, so any
     * text is accepted.
     */
    @Attribute(required = false)
    String battery;
    @Attribute(required = false)
    String batteryext;
    @Attribute(required = false)
    String position;
    /**
     * The field name posMethod, including its capital M, is the XML attribute name.
     */
    @Attribute(required = false)
    String posMethod;
    @Attribute(required = false)
    String time;
    /**
     * location is private while the other fields have package access, so from outside the class
     * only its accessors reach it.
     */
    @Attribute(required = false)
    private String location;

    public String getBattery() {
        return battery;
    }

    public String getBatteryext() {
        return batteryext;
    }

    public String getLocation() {
        return location;
    }

    public String getPhoneid() {
        return phoneid;
    }

    public String getPosMethod() {
        return posMethod;
    }

    public String getPosition() {
        return position;
    }

    public String getProductid() {
        return productid;
    }

    public String getSimid() {
        return simid;
    }

    public String getTime() {
        return time;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setBatteryext(String batteryext) {
        this.batteryext = batteryext;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPosMethod(String posMethod) {
        this.posMethod = posMethod;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    /**
     * No format is checked, and the string is sent as given.
     */
    public void setTime(String time) {
        this.time = time;
    }
}
