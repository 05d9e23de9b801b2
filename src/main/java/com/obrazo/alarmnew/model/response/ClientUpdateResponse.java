/*
 * Holds the three optional attributes of a heartbeat answer as read from XML, exposed through
 * plain getters.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to a heartbeat: respenabled, seconds until the next one, and whether the settings changed.
 */
@Root
public class ClientUpdateResponse {
    @Attribute(required = false)
    private String respenabled;
    /**
     * A primitive long, so a missing nextupdate attribute reads as 0 rather than null, and callers
     * cannot tell an absent value from zero.
     */
    @Attribute(required = false)
    private long nextupdate;
    /**
     * A missing newsettings likewise reads as false.
     */
    @Attribute(required = false)
    private boolean newsettings;

    @Override
    public String toString() {
        return "ClientUpdateResponse{" +
                "respenabled='" + respenabled + '\'' +
                ", nextupdate=" + nextupdate +
                ", newsettings=" + newsettings +
                '}';
    }

    public String getRespenabled() {
        return respenabled;
    }

    public long getNextupdate() {
        return nextupdate;
    }

    public boolean isNewsettings() {
        return newsettings;
    }
}
