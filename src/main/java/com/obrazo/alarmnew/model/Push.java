/*
 * Payload of a push command. Gson fills it from JSON whose keys are capitalised (Command, AlarmId
 * and so on), and it is passed between Android components as a Parcelable. Every field is a
 * string, including the timestamp and flags.
 */
package com.obrazo.alarmnew.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Push implements Parcelable {

    /**
     * Kept because declaring the Parcel constructor removes the implicit no-argument constructor.
     */
    public Push(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both methods together.
     */
    protected Push(Parcel in) {
        command = in.readString();
        argument = in.readString();
        pushId = in.readString();
        timestamp = in.readString();
        alarmId = in.readString();
        flags = in.readString();
    }

    /**
     * Android's Parcelable contract looks up this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<Push> CREATOR = new Creator<Push>() {
        @Override
        public Push createFromParcel(Parcel in) {
            return new Push(in);
        }

        @Override
        public Push[] newArray(int size) {
            return new Push[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeString(argument);
        dest.writeString(pushId);
        dest.writeString(timestamp);
        dest.writeString(alarmId);
        // The parameter flags hides the field, so this.flags is needed to write the field's value.
        dest.writeString(this.flags);
    }

    @SerializedName("Command")
    private String command;
    @SerializedName("Argument")
    private String argument;
    @SerializedName("PushId")
    private String pushId;
    @SerializedName("Timestamp")
    private String timestamp;
    @SerializedName("AlarmId")
    private String alarmId;
    @SerializedName("Flags")
    private String flags;

    public String getAlarmId() {
        return alarmId;
    }

    public String getArgument() {
        return argument;
    }

    public String getCommand() {
        return command;
    }

    public String getFlags() {
        return flags;
    }

    public String getPushId() {
        return pushId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
