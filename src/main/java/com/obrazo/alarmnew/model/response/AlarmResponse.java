package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Call directives of the alarm centre: nocall, or hold (seconds until the next state poll),
 * autoanswer (minutes to answer incoming calls) or a number to call. The call-result and
 * alarm-state answers carry the same directives.
 */
@Root
public class AlarmResponse {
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
        return getClass().getSimpleName() + "{" +
                "nocall=" + nocall +
                ", hold=" + hold +
                ", autoanswer=" + autoanswer +
                ", call='" + call + '\'' +
                '}';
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
