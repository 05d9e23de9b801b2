package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Root;

/**
 * Call directives of the alarm centre after a call result, as in AlarmResponse.
 */
@Root
public class CallResultResponse extends AlarmResponse {
}
