package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer to clearing the safety timer; the app reads nothing from it.
 */
@Root
public class TimerClearResponse {
    @Attribute(required = false)
    private String result;

    @Override
    public String toString() {
        return "TimerClearResponse{" +
                "result='" + result + '\'' +
                '}';
    }
}
