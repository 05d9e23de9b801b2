/*
 * Sends the client initialization request and turns the server's result field into either a
 * success or a specific failure message. HttpCommand.doWork handles sending and parsing.
 * handleResponse here checks the parsed reply against the request's phone number and the
 * subscription flag before it reports success.
 */
package app.alarm.task;

import android.content.Context;
import android.text.TextUtils;

import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.response.InitializeClientResponse;

import eu.obrazo.skygdandroid.R;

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

import app.callback.InitializeClientCallback;

public class InitializeClientCommand extends HttpCommand<InitializeClientCallback, InitializeClientResponse> {
    private final InitializeClientRequest request;

    public InitializeClientCommand(Context context, InitializeClientRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestInitializeClient(request);
    }

    @Override
    protected void handleResponse(InitializeClientResponse initializeClientResponse) {
        String result = initializeClientResponse.getResult();
        String respenabled = initializeClientResponse.getRespenabled();
        // An empty or null result is treated as a communication error, which is the same message
        // used for unknown result codes.
        if (!TextUtils.isEmpty(result)) {
            if ("OK".equals(result)) {
                // The echoed phone number must match the one sent, and a mismatch is reported as a
                // communication error even when the result is OK. getPhoneno() is dereferenced
                // here, so a null phone number throws, and doWork then reports a parse error.
                if (!initializeClientResponse.getPhoneno().equals(request.getPhonenumber())) {
                    listener.postFailure(requestId, context.getString(R.string.login_error_communication_with_the_server));
                } else if ("no".equalsIgnoreCase(respenabled)) {
                    listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
                } else {
                    listener.postSuccess(getRequestId(), initializeClientResponse);
                }
            } else if ("WRONG PIN".equals(result)) {
                listener.postFailure(requestId, context.getString(R.string.WrongPin));
            } else if ("NOT ACTIVE".equals(result)) {
                listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
            } else if ("NOT REGISTERED".equals(result)) {
                listener.postFailure(requestId, context.getString(R.string.UserNotRegistered));
            } else {
                listener.postFailure(requestId, context.getString(R.string.login_error_communication_with_the_server));
            }
        } else {
            listener.postFailure(requestId, context.getString(R.string.login_error_communication_with_the_server));
        }
    }

    @Override
    protected InitializeClientResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(InitializeClientResponse.class, response.getBody().in(), strict);
    }
}
