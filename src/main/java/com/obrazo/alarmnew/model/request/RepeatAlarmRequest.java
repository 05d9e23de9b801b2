package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Repeat_Alarm: a further trigger of an alarm that is already active. It
 * carries the id, device and network fields of AlarmRequest under its own element.
 */
@Root(name = "T_Repeat_Alarm", strict = false)
public class RepeatAlarmRequest extends AlarmRequest {
}
