/*
 * Sends an alarm request to the server and reports the parsed reply to the listener as a success.
 * It plugs into the HttpCommand.doWork sequence: sendRequest issues the call, parseResponse turns
 * the body into an AlarmResponse, and handleResponse passes that response on unchanged.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.response.AlarmResponse;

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

import app.callback.AlarmCallback;

public class AlarmCommand extends HttpCommand<AlarmCallback, AlarmResponse> {
    private final AlarmRequest request;

    public AlarmCommand(Context context, AlarmRequest request) {
        // No extras bundle is given to the base command, so the request object carries all input.
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestAlarm(request);
    }

    @Override
    protected AlarmResponse parseResponse(Response response, boolean strict) throws Exception {
        // strict is true on the first attempt and false on the lenient retry that HttpCommand
        // makes when both the strict parse and the error parse fail.
        return serializer.read(AlarmResponse.class, response.getBody().in(), strict);
    }

    @Override
    protected void handleResponse(AlarmResponse response) {
        listener.postSuccess(requestId, response);
    }
}
