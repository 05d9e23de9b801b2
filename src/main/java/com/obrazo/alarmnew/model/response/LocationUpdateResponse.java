package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to a beacon location update; result "OK" when the centre took it.
 */
@Root
public class LocationUpdateResponse {
    @Attribute(required = false)
    private String result;

    @Override
    public String toString() {
        return "LocationUpdateResponse{" +
                "result='" + result + '\'' +
                '}';
    }

    public String getResult() {
        return result;
    }
}
