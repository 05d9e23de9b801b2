package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to a login: result ("OK", "WRONG PIN", "NOT ACTIVE" or "NOT REGISTERED"), respenabled,
 * and the phone number and pin the centre holds.
 */
@Root
public class InitializeClientResponse {
    @Attribute(required = false)
    private String result;
    @Attribute(required = false)
    private String respenabled;
    @Attribute(required = false)
    private String phoneno;
    @Attribute(required = false)
    private String pin;

    @Override
    public String toString() {
        return "InitializeClientResponse{" +
                "result='" + result + '\'' +
                ", respenabled='" + respenabled + '\'' +
                ", phoneno='" + phoneno + '\'' +
                ", pin='" + pin + '\'' +
                '}';
    }

    public String getResult() {
        return result;
    }

    public String getRespenabled() {
        return respenabled;
    }

    public String getPhoneno() {
        return phoneno;
    }

    public String getPin() {
        return pin;
    }
}
