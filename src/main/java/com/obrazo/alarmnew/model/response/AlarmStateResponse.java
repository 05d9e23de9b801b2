package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The alarm's state ("NOT ACTIVE" once the centre closed it) and the call directives: nocall, or
 * hold (seconds until the next state poll), autoanswer (minutes to answer incoming calls) or a
 * number to call.
 */
@Root
public class AlarmStateResponse {
    @Attribute(required = false)
    private String state;
    @Attribute(required = false)
    private boolean nocall;
    @Attribute(required = false)
    private Integer hold;
    @Attribute(required = false)
    private Integer autoanswer;
    @Attribute(required = false)
    private String call;

    @Override
    public String toString() {
        return "AlarmStateResponse{" +
                "state='" + state + '\'' +
                ", nocall=" + nocall +
                ", hold=" + hold +
                ", autoanswer=" + autoanswer +
                ", call='" + call + '\'' +
                '}';
    }

    public String getState() {
        return state;
    }

    public boolean isNocall() {
        return nocall;
    }

    public Integer getHold() {
        return hold;
    }

    public Integer getAutoanswer() {
        return autoanswer;
    }

    public String getCall() {
        return call;
    }
}
