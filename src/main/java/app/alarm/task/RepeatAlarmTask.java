/*
 * Sends a repeat-alarm request through the API service and reads the reply into a
 * RepeatAlarmResponse with the serializer. Success is reported only when the server's result is
 * exactly "OK"; any other or missing result is a parse failure.
 */
package app.alarm.task;

import android.content.Context;
import android.text.TextUtils;

import com.obrazo.alarmnew.model.request.RepeatAlarmRequest;
import com.obrazo.alarmnew.model.response.RepeatAlarmResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.client.Response;

import app.callback.RepeatAlarmCallback;
import app.command.Command;

/**
 * Supplies the send, parse and handle hooks that HttpCommand declares for one request.
 */
public class RepeatAlarmTask extends HttpCommand<RepeatAlarmCallback, RepeatAlarmResponse> {
    public static final String COULD_NOT_FIND_ALARM_WITH_ALARM_ID = "Could not find alarm with alarm id: ";
    private final RepeatAlarmRequest request;

    public RepeatAlarmTask(Context context, RepeatAlarmRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.debug("request:" + request.toString());
        // The request given at construction is logged in full and sent unchanged.
        return apiService.requestRepeatAlarm(request);
    }

    @Override
    protected RepeatAlarmResponse parseResponse(Response response, boolean strict) throws Exception {
        // strict is passed unchanged to the serializer, which reads the body stream directly into
        // a RepeatAlarmResponse.
        return serializer.read(RepeatAlarmResponse.class, response.getBody().in(), strict);
    }

    @Override
    protected void handleResponse(RepeatAlarmResponse response) {
        String result = response.getResult();
        // The check is case-sensitive: "OK" succeeds, while "ok", any other text, an empty string
        // or null all call postFailure with ERROR_PARSE_SERVER_RESPONSE. The response object is
        // passed along in both cases so the callback can inspect it.
        if (!TextUtils.isEmpty(result)) {
            if ("OK".equals(result)) {
                listener.postSuccess(requestId, response);
            } else {
                listener.postFailure(requestId, response, Command.ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            }
        } else {
            listener.postFailure(requestId, response, Command.ErrorType.ERROR_PARSE_SERVER_RESPONSE);
        }
    }
}
