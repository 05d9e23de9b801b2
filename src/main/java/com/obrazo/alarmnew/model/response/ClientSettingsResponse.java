package com.obrazo.alarmnew.model.response;

import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The client's settings as the centre holds them, one setting element each (an empty list when
 * none came).
 */
@Root
public class ClientSettingsResponse {
    @ElementList(inline = true, entry = "setting", required = false)
    private List<Setting> settings = new ArrayList<Setting>();

    @Override
    public String toString() {
        return "ClientSettingsResponse{" +
                "settings=" + settings +
                '}';
    }

    public List<Setting> getSettings() {
        return settings;
    }
}
