/*
 * Sends a client update to the server and maps the reply to success or failure. A reply whose
 * respenabled field reads no, in any letter case, is treated as a cancelled subscription and
 * reported with a localized message. Every other parsed reply is a success.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.response.ClientUpdateResponse;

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

import app.callback.ClientUpdateCallback;

public class ClientUpdateCommand extends HttpCommand<ClientUpdateCallback, ClientUpdateResponse> {
    private final ClientUpdateRequest request;

    public ClientUpdateCommand(Context context, ClientUpdateRequest request) {
        super(context, null);
        this.request = request;
    }

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestClientUpdate(request);
    }

    @Override
    protected void handleResponse(ClientUpdateResponse clientUpdateResponse) {
        // The constant is the receiver of equalsIgnoreCase, so a null respenabled gives false and
        // leads to success rather than an exception. For example, "NO" fails, while null or "yes"
        // succeed.
        if("no".equalsIgnoreCase(clientUpdateResponse.getRespenabled())) {
            listener.postFailure(requestId, context.getString(R.string.error_subscription_canceled));
        }else {
            listener.postSuccess(getRequestId(), clientUpdateResponse);
        }
    }

    @Override
    protected ClientUpdateResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(ClientUpdateResponse.class, response.getBody().in(), strict);
    }
}
