/*
 * Queries the timer through the API service, reads the body into a TimerResponse with the
 * serializer and passes it to the listener as a success. The response content is not examined
 * here.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.TimerRequest;
import com.obrazo.alarmnew.model.response.TimerResponse;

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

import app.alarm.listener.QueryTimerListener;

/**
 * One instance wraps one TimerRequest, fixed at construction.
 */
public class TimerQueryTask extends HttpCommand<QueryTimerListener, TimerResponse> {
    private final TimerRequest request;

    public TimerQueryTask(Context context, TimerRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.debug("request:" + request.toString());
        // The request is logged through toString before it is sent unchanged.
        return apiService.requestTimer(request);
    }


    @Override
    protected TimerResponse parseResponse(Response response, boolean strict) throws Exception {
        // The strict flag is forwarded unchanged to the serializer.
        return serializer.read(TimerResponse.class, response.getBody().in(), strict);

    }

    @Override
    protected void handleResponse(TimerResponse response) {
        // Every response reaching this hook is posted as a success; any check of its fields is
        // left to the listener.
        listener.postSuccess(requestId, response);
    }
}
