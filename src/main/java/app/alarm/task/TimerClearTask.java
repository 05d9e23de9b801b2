/*
 * Sends a timer-clear request through the API service, reads the body into a TimerClearResponse
 * with the serializer and hands it to the listener. Any parsed response counts as success; none of
 * its fields are checked here.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.TimerClearRequest;
import com.obrazo.alarmnew.model.response.TimerClearResponse;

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

import app.alarm.listener.ClearTimerListener;

/**
 * One instance wraps one TimerClearRequest, fixed at construction.
 */
public class TimerClearTask extends HttpCommand<ClearTimerListener, TimerClearResponse> {
    private final TimerClearRequest request;

    public TimerClearTask(Context context, TimerClearRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.debug("request:" + request.toString());
        // The request is logged through toString before it is sent unchanged.
        return apiService.requestTimerClear(request);
    }

    @Override
    protected TimerClearResponse parseResponse(Response response, boolean strict) throws Exception {
        // The strict flag is forwarded unchanged to the serializer.
        return serializer.read(TimerClearResponse.class, response.getBody().in(), strict);
    }

    @Override
    protected void handleResponse(TimerClearResponse response) {
        // Success is posted for every response that reaches this hook, whatever its content.
        listener.postSuccess(requestId, response);
    }
}
