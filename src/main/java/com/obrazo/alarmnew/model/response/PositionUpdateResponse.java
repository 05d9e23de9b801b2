package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to a position update; result "OK", or "NOT_ACTIVE" once the alarm is closed.
 */
@Root
public class PositionUpdateResponse {
    @Attribute(required = false)
    private String result;

    @Override
    public String toString() {
        return "PositionUpdateResponse{" +
                "result='" + result + '\'' +
                '}';
    }

    public String getResult() {
        return result;
    }
}
