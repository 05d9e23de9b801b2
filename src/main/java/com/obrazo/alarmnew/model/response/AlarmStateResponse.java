package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The alarm's state ("NOT ACTIVE" once the centre closed it) and the call directives of
 * AlarmResponse.
 */
@Root
public class AlarmStateResponse extends AlarmResponse {
    @Attribute(required = false)
    private String state;

    @Override
    public String toString() {
        return super.toString() + "{state='" + state + "'}";
    }

    public String getState() {
        return state;
    }
}
