package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to a repeat alarm; result "OK" when the centre took it.
 */
@Root
public class RepeatAlarmResponse {
    @Attribute(required = false)
    private String result;

    @Override
    public String toString() {
        return "RepeatAlarmResponse{" +
                "result='" + result + '\'' +
                '}';
    }

    public String getResult() {
        return result;
    }
}
