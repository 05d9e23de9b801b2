/*
 * Reports a call result for an alarm to the server and forwards the parsed CallResultResponse to
 * the listener without checking its content. HttpCommand.doWork runs sendRequest, parseResponse
 * and handleResponse in that order and turns transport, cancel or parse errors into failure
 * callbacks.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.response.CallResultResponse;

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

import app.callback.CallResultCallback;

public class CallResultCommand extends HttpCommand<CallResultCallback, CallResultResponse> {
    public static final String NON_EXISTING_ALARM_ID = "Non existing alarmid";
    private final CallResultRequest request;

    public CallResultCommand(Context context, CallResultRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestCallResult(request);
    }

    @Override
    protected CallResultResponse parseResponse(Response response, boolean strict) throws Exception {
        // strict is true on the first attempt; the false case is the last fallback, after an
        // ErrorResponse parse of the same body has also failed.
        return serializer.read(CallResultResponse.class, response.getBody().in(), strict);
    }

    @Override
    protected void handleResponse(CallResultResponse callResultResponse) {
        listener.postSuccess(requestId, callResultResponse);
    }

    @Override
    public String toString() {
        // Includes the request, so any log line that prints the command also shows what was sent.
        return "CallResultCommand{" +
                "request=" + request +
                '}';
    }
}
