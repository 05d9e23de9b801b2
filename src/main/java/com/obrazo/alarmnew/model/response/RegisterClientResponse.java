/*
 * Holds the three optional string attributes of a registration answer as read from XML, exposed
 * through plain getters; any attribute the server leaves out stays null.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to a registration: result, respenabled and the phone number the centre holds.
 */
@Root
public class RegisterClientResponse {
    @Attribute(required = false)
    private String result;
    @Attribute(required = false)
    private String respenabled;
    @Attribute(required = false)
    private String phoneno;

    /**
     * Lists all three attributes, printing null for those that were absent.
     */
    @Override
    public String toString() {
        return "RegisterClientResponse{" +
                "result='" + result + '\'' +
                ", respenabled='" + respenabled + '\'' +
                ", phoneno='" + phoneno + '\'' +
                '}';
    }

    /**
     * Null when the answer carried no result attribute.
     */
    public String getResult() {
        return result;
    }

    public String getRespenabled() {
        return respenabled;
    }

    public String getPhoneno() {
        return phoneno;
    }
}
