package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Root;

/**
 * Simple XML element T_Timer_Clear_Req: clears the safety timer. pin is kept out of toString.
 */
@Root(name = "T_Timer_Clear_Req", strict = false)
public class TimerClearRequest extends TimerRequest {
}
