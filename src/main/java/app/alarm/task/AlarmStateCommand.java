/*
 * Queries the alarm state from the server and hands the parsed AlarmStateResponse to the listener
 * as a success. HttpCommand.doWork drives the calls in order: sendRequest, then parseResponse with
 * strict set to true, then, only if both that and error parsing fail, parseResponse with strict
 * false, then handleResponse.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.AlarmStateRequest;
import com.obrazo.alarmnew.model.response.AlarmStateResponse;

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

import app.callback.AlarmStateCallback;

public class AlarmStateCommand extends HttpCommand<AlarmStateCallback, AlarmStateResponse> {
    private final AlarmStateRequest request;

    public AlarmStateCommand(Context context, AlarmStateRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestStateAlarm(request);
    }

    @Override
    protected AlarmStateResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(AlarmStateResponse.class, response.getBody().in(), strict);
    }

    @Override
    protected void handleResponse(AlarmStateResponse response) {
        // Any response that parses counts as success here, and none of its fields is checked.
        listener.postSuccess(requestId, response);
    }
}
