/*
 * Sends a timer-set request through the API service, reads the body into a TimerSetResponse with
 * the serializer and reports it to the listener as a success. No field of the reply is checked
 * here.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.TimerSetRequest;
import com.obrazo.alarmnew.model.response.TimerSetResponse;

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

import app.alarm.listener.SetTimerListener;

/**
 * One instance wraps one TimerSetRequest, fixed at construction.
 */
public class TimerSetTask extends HttpCommand<SetTimerListener, TimerSetResponse>  {
    private final TimerSetRequest request;

    public TimerSetTask(Context context, TimerSetRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.debug("request:" + request.toString());
        // The request is logged through toString before it is sent unchanged.
        return apiService.requestTimerSet(request);
    }

    @Override
    protected TimerSetResponse parseResponse(Response response, boolean strict) throws Exception {
        // The strict flag is forwarded unchanged to the serializer.
        return serializer.read(TimerSetResponse.class, response.getBody().in(), strict);
    }

    @Override
    protected void handleResponse(TimerSetResponse response) {
        // Every response reaching this hook counts as a success, whatever its content.
        listener.postSuccess(requestId, response);
    }
}
