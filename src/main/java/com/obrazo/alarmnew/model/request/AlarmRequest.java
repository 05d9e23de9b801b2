/*
 * XML request body for an alarm, sent as a T_Alarm element in which every field is written as an
 * attribute named exactly like the field. It carries device identifiers, product, date and time,
 * flags, text, cell and signal data, battery level, an alarm position plus nine further positions,
 * location, network and device details, and a pin. Only id is required, and optional attributes
 * left null are omitted. toString passes the three device identifiers through
 * DeviceIdUtils.encodeBase64Reversed instead of printing them raw, and it does not print pin.
 */
package com.obrazo.alarmnew.model.request;

import app.device.DeviceIdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * strict = false lets reading skip XML attributes and elements that have no matching field.
 */
@Root(name = "T_Alarm", strict = false)
public class AlarmRequest {

    @Override
    public String toString() {
        // Built by hand, so a new field appears in log output only if it is added here. The class
        // name comes from getSimpleName.
        return getClass().getSimpleName() + "{" +
                "id='" + id + '\'' +
                ", simid='" + DeviceIdUtils.encodeBase64Reversed(simid) + '\'' +
                ", phoneid='" + DeviceIdUtils.encodeBase64Reversed(phoneid) + '\'' +
                ", phonenumber='" + DeviceIdUtils.encodeBase64Reversed(phonenumber) + '\'' +
                ", productid='" + productid + '\'' +
                ", dayte='" + dayte + '\'' +
                ", time='" + time + '\'' +
                ", flags='" + flags + '\'' +
                ", text='" + text + '\'' +
                ", cellid='" + cellid + '\'' +
                ", signalstrength='" + signalstrength + '\'' +
                ", signalquality=" + signalquality +
                ", batterystrength=" + batterystrength +
                ", alarmposition='" + alarmposition + '\'' +
                ", position1='" + position1 + '\'' +
                ", position2='" + position2 + '\'' +
                ", position3='" + position3 + '\'' +
                ", position4='" + position4 + '\'' +
                ", position5='" + position5 + '\'' +
                ", position6='" + position6 + '\'' +
                ", position7='" + position7 + '\'' +
                ", position8='" + position8 + '\'' +
                ", position9='" + position9 + '\'' +
                ", location='" + location + '\'' +
                ", contrycode='" + contrycode + '\'' +
                ", operator='" + operator + '\'' +
                ", firmware='" + firmware + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", networkmode='" + networkmode + '\'' +
                ", posmethod='" + posmethod + '\'' +
                '}';
    }

    /**
     * The only required attribute, so Simple XML refuses to write this object while id is null.
     */
    @Attribute
    private String id;
    @Attribute(required = false)
    private String simid;
    @Attribute(required = false)
    private String phoneid;
    @Attribute(required = false)
    private String phonenumber;
    @Attribute(required = false)
    private String productid;
    @Attribute(required = false)
    private String dayte;
    @Attribute(required = false)
    private String time;
    @Attribute(required = false)
    private String flags;
    @Attribute(required = false)
    private String text;
    @Attribute(required = false)
    private String cellid;
    @Attribute(required = false)
    private String signalstrength;
    /**
     * Declared as Integer, so a null value leaves the attribute out.
     */
    @Attribute(required = false)
    private Integer signalquality;
    /**
     * A primitive int can never be null, so it is always written, as 0 when never set.
     */
    @Attribute(required = false)
    private int batterystrength;
    @Attribute(required = false)
    private String alarmposition;
    /**
     * position1 to position9 are separate optional attributes next to alarmposition; there is no
     * list form.
     */
    @Attribute(required = false)
    private String position1;
    @Attribute(required = false)
    private String position2;
    @Attribute(required = false)
    private String position3;
    @Attribute(required = false)
    private String position4;
    @Attribute(required = false)
    private String position5;
    @Attribute(required = false)
    private String position6;
    @Attribute(required = false)
    private String position7;
    @Attribute(required = false)
    private String position8;
    @Attribute(required = false)
    private String position9;
    @Attribute(required = false)
    private String location;
    @Attribute(required = false)
    private String contrycode;
    @Attribute(required = false)
    private String operator;
    @Attribute(required = false)
    private String firmware;
    @Attribute(required = false)
    private String manufacturer;
    @Attribute(required = false)
    private String model;
    @Attribute(required = false)
    private String networkmode;
    @Attribute(required = false)
    private String posmethod;
    /**
     * pin is serialised like the other fields but is the one field that toString leaves out.
     */
    @Attribute(required = false)
    private String pin;

    public String getAlarmposition() {
        return alarmposition;
    }

    /**
     * Returns 0 if setBatterystrength was never called.
     */
    public int getBatterystrength() {
        return batterystrength;
    }

    public String getCellid() {
        return cellid;
    }

    public String getContrycode() {
        return contrycode;
    }

    public String getDayte() {
        return dayte;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getFlags() {
        return flags;
    }

    /**
     * Null until setId is called, and serialising while it is null fails because id is required.
     */
    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getNetworkmode() {
        return networkmode;
    }

    public String getOperator() {
        return operator;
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

    public String getPosition1() {
        return position1;
    }

    public String getPosition2() {
        return position2;
    }

    public String getPosition3() {
        return position3;
    }

    public String getPosition4() {
        return position4;
    }

    public String getPosition5() {
        return position5;
    }

    public String getPosition6() {
        return position6;
    }

    public String getPosition7() {
        return position7;
    }

    public String getPosition8() {
        return position8;
    }

    public String getPosition9() {
        return position9;
    }

    public String getPosmethod() {
        return posmethod;
    }

    public String getProductid() {
        return productid;
    }

    /**
     * May return null, and unboxing that to an int throws a NullPointerException.
     */
    public Integer getSignalquality() {
        return signalquality;
    }

    public String getSignalstrength() {
        return signalstrength;
    }

    public String getSimid() {
        return simid;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public void setAlarmposition(String alarmposition) {
        this.alarmposition = alarmposition;
    }

    /**
     * Any int is stored; no range is checked here.
     */
    public void setBatterystrength(int batterystrength) {
        this.batterystrength = batterystrength;
    }

    public void setCellid(String cellid) {
        this.cellid = cellid;
    }

    public void setContrycode(String contrycode) {
        this.contrycode = contrycode;
    }

    public void setDayte(String dayte) {
        this.dayte = dayte;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNetworkmode(String networkmode) {
        this.networkmode = networkmode;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    /**
     * The value set here goes into the XML as given but never appears in toString.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPosition1(String position1) {
        this.position1 = position1;
    }

    public void setPosition2(String position2) {
        this.position2 = position2;
    }

    public void setPosition3(String position3) {
        this.position3 = position3;
    }

    public void setPosition4(String position4) {
        this.position4 = position4;
    }

    public void setPosition5(String position5) {
        this.position5 = position5;
    }

    public void setPosition6(String position6) {
        this.position6 = position6;
    }

    public void setPosition7(String position7) {
        this.position7 = position7;
    }

    public void setPosition8(String position8) {
        this.position8 = position8;
    }

    public void setPosition9(String position9) {
        this.position9 = position9;
    }

    public void setPosmethod(String posmethod) {
        this.posmethod = posmethod;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    /**
     * Passing null removes the signalquality attribute from the XML.
     */
    public void setSignalquality(Integer signalquality) {
        this.signalquality = signalquality;
    }

    public void setSignalstrength(String signalstrength) {
        this.signalstrength = signalstrength;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * time and dayte are plain strings, and no format is checked here.
     */
    public void setTime(String time) {
        this.time = time;
    }
}
