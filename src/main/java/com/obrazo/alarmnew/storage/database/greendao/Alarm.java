/*
 * Holds one alarm record as plain mutable fields: an id, source, state and call status codes,
 * position text with its method, several dates and a count kept alongside them, and a
 * parentAlarmId string. Every field is a boxed or reference type, so each can be null. The class
 * does no validation or copying: getters return the stored objects and setters replace them.
 */
package com.obrazo.alarmnew.storage.database.greendao;

import java.util.Date;

public class Alarm {

    /**
     * The id is a Long rather than a long, so an Alarm made with the no-argument constructor has a
     * null id.
     */
    private Long id;

    /**
     * Source, state and call status are stored as Integer codes with no range check here; any
     * integer or null is accepted.
     */
    private Integer source;
    private Date dateTime;
    /**
     * alarmId is a String kept separately from the numeric id; parentAlarmId below is also a plain
     * String.
     */
    private String alarmId;
    private String flags;

    /**
     * The position is kept as a single String, and no parsing happens in this class.
     */
    private String position;
    private String posMethod;

    private Integer state;

    private Integer callStatus;

    /**
     * Dates are stored by reference: a caller that changes a Date after passing it in, or one
     * returned from a getter, changes this alarm too.
     */
    private Date dateTimePosition;

    private Date lastSentPositionDate;
    private Date lastSentBeaconDate;

    private Date lastUploadedPhotoDateTaken;
    private Date lastModifiedDateOfPrivateAudioMessage;
    /**
     * This count is null until set, and no lower bound is enforced.
     */
    private Integer countUploadedPhotosTakenBeforeAlarm;


    private String parentAlarmId;

    /**
     * The Boolean has three states: true, false, and null when never set.
     */
    private Boolean smsSent;


    /**
     * Leaves every field null.
     */
    public Alarm() {
    }

    /**
     * Sets only the id; all other fields stay null.
     */
    public Alarm(Long id) {
        this.id = id;
    }

    /**
     * Takes all seventeen fields in declaration order and assigns each directly. Arguments swapped
     * between parameters of the same type, such as two Dates or two Strings, still compile and end
     * up in the wrong fields.
     */
    public Alarm(Long id, Integer source, Date dateTime, String alarmId, String flags, String position, String posMethod, Integer state, Integer callStatus, Date dateTimePosition, Date lastSentPositionDate, Date lastSentBeaconDate, Date lastUploadedPhotoDateTaken, Date lastModifiedDateOfPrivateAudioMessage, Integer countUploadedPhotosTakenBeforeAlarm, String parentAlarmId, Boolean smsSent) {
        this.id = id;
        this.source = source;
        this.dateTime = dateTime;
        this.alarmId = alarmId;
        this.flags = flags;
        this.position = position;
        this.posMethod = posMethod;
        this.state = state;
        this.callStatus = callStatus;
        this.dateTimePosition = dateTimePosition;
        this.lastSentPositionDate = lastSentPositionDate;
        this.lastSentBeaconDate = lastSentBeaconDate;
        this.lastUploadedPhotoDateTaken = lastUploadedPhotoDateTaken;
        this.lastModifiedDateOfPrivateAudioMessage = lastModifiedDateOfPrivateAudioMessage;
        this.countUploadedPhotosTakenBeforeAlarm = countUploadedPhotosTakenBeforeAlarm;
        this.parentAlarmId = parentAlarmId;
        this.smsSent = smsSent;
    }


    public String getAlarmId() {
        return this.alarmId;
    }

    public Integer getCallStatus() {
        return this.callStatus;
    }

    public Integer getCountUploadedPhotosTakenBeforeAlarm() {
        return this.countUploadedPhotosTakenBeforeAlarm;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getDateTime() {
        return this.dateTime;
    }

    public Date getDateTimePosition() {
        return this.dateTimePosition;
    }

    public String getFlags() {
        return this.flags;
    }

    public Long getId() {
        return this.id;
    }

    public Date getLastModifiedDateOfPrivateAudioMessage() {
        return this.lastModifiedDateOfPrivateAudioMessage;
    }

    public Date getLastSentBeaconDate() {
        return this.lastSentBeaconDate;
    }

    public Date getLastSentPositionDate() {
        return this.lastSentPositionDate;
    }

    public Date getLastUploadedPhotoDateTaken() {
        return this.lastUploadedPhotoDateTaken;
    }

    public String getParentAlarmId() {
        return this.parentAlarmId;
    }

    public String getPosMethod() {
        return this.posMethod;
    }

    public String getPosition() {
        return this.position;
    }

    public Boolean getSmsSent() {
        return this.smsSent;
    }

    public Integer getSource() {
        return this.source;
    }

    public Integer getState() {
        return this.state;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setCallStatus(Integer callStatus) {
        this.callStatus = callStatus;
    }

    public void setCountUploadedPhotosTakenBeforeAlarm(Integer countUploadedPhotosTakenBeforeAlarm) {
        this.countUploadedPhotosTakenBeforeAlarm = countUploadedPhotosTakenBeforeAlarm;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setDateTimePosition(Date dateTimePosition) {
        this.dateTimePosition = dateTimePosition;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * No check is made on the id; null or a value already used elsewhere is accepted here.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setLastModifiedDateOfPrivateAudioMessage(Date lastModifiedDateOfPrivateAudioMessage) {
        this.lastModifiedDateOfPrivateAudioMessage = lastModifiedDateOfPrivateAudioMessage;
    }

    public void setLastSentBeaconDate(Date lastSentBeaconDate) {
        this.lastSentBeaconDate = lastSentBeaconDate;
    }

    public void setLastSentPositionDate(Date lastSentPositionDate) {
        this.lastSentPositionDate = lastSentPositionDate;
    }

    public void setLastUploadedPhotoDateTaken(Date lastUploadedPhotoDateTaken) {
        this.lastUploadedPhotoDateTaken = lastUploadedPhotoDateTaken;
    }

    public void setParentAlarmId(String parentAlarmId) {
        this.parentAlarmId = parentAlarmId;
    }

    public void setPosMethod(String posMethod) {
        this.posMethod = posMethod;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Accepts null as well as true and false.
     */
    public void setSmsSent(Boolean smsSent) {
        this.smsSent = smsSent;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setState(Integer state) {
        this.state = state;
    }

}
