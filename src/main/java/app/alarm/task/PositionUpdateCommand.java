/*
 * Sends a position update and maps the reply's result field to a callback. Exactly OK is a
 * success; anything else, including null or empty, is a parse-server-response failure that passes
 * the parsed response along. HttpCommand.doWork supplies sending, parsing with its fallbacks, and
 * transport error handling.
 */
package app.alarm.task;

import android.content.Context;
import android.text.TextUtils;

import com.obrazo.alarmnew.model.request.PositionUpdateRequest;
import com.obrazo.alarmnew.model.response.PositionUpdateResponse;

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

import app.callback.PositionUpdateCallback;

public class PositionUpdateCommand extends HttpCommand<PositionUpdateCallback, PositionUpdateResponse>{
    private final PositionUpdateRequest request;

    public PositionUpdateCommand(Context context, PositionUpdateRequest request) {
        super(context,null);
        this.request =request;
    }

    /**
     * Result value exposed to callers. handleResponse here does not single it out, so a NOT_ACTIVE
     * reply is posted as the generic failure.
     */
    public static final String RESULT_ALARM_NOT_ACTIVE = "NOT_ACTIVE";

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestPositionUpdate(request);
    }

    @Override
    protected void handleResponse(PositionUpdateResponse response) {
        String result = response.getResult();
        if(!TextUtils.isEmpty(result)) {
            if("OK".equals(result)){
                listener.postSuccess(requestId, response);
            } else {
                // The listener receives the response itself, so callers can read the actual
                // result, such as NOT_ACTIVE.
                listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            }
        } else {
            listener.postFailure(requestId, response, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
        }
    }

    @Override
    protected PositionUpdateResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(PositionUpdateResponse.class, response.getBody().in(), strict);
    }
}
