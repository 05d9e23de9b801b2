package com.obrazo.alarmnew.storage.database.greendao;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A setting of the client as the server sends it (one "setting" element of the client settings
 * reply) and as it is stored. type names how the value is written to the preferences: "int",
 * "long", "boolean", anything else as a string. A setting without visible or changeable is
 * visible and changeable.
 */
@Root(name = "setting")
public class Setting {

    private Long id;

    @Attribute(required = false)
    private String key;
    @Attribute(required = false)
    private String value;
    @Attribute(required = false)
    private String type;

    @Attribute(required = false)
    private boolean visible = true;
    @Attribute(required = false)
    private boolean changeable = true;


    public Setting() {
    }

    public Setting(Long id) {
        this.id = id;
    }

    public Setting(Long id, String key, String value, String type, boolean visible, boolean changeable) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.type = type;
        this.visible = visible;
        this.changeable = changeable;
    }


    public boolean getBoolValue() {
        return Boolean.parseBoolean(this.value);
    }

    public boolean getChangeable() {
        return this.changeable;
    }

    public Long getId() {
        return this.id;
    }

    public String getKey() {
        return this.key;
    }

    public String getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Setting{key=" + key + ", value=" + value + ", type=" + type + ", visible=" + visible + ", changeable=" + changeable + "}";
    }

}
