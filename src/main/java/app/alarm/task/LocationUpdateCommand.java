/*
 * Sends a location update to the server and reports success only when the reply's result field is
 * exactly OK. Any other result, including empty or null, is posted as a parse-server-response
 * failure that still carries the parsed response, so the listener can inspect it. Sending, parsing
 * and transport errors are handled by HttpCommand.doWork.
 */
package app.alarm.task;

import android.content.Context;
import android.text.TextUtils;

import com.obrazo.alarmnew.model.request.LocationUpdateRequest;
import com.obrazo.alarmnew.model.response.LocationUpdateResponse;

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

import app.callback.LocationUpdateCallback;

public class LocationUpdateCommand extends HttpCommand<LocationUpdateCallback, LocationUpdateResponse>{
    private final LocationUpdateRequest request;

    public LocationUpdateCommand(Context context, LocationUpdateRequest request) {
        super(context,null);
        this.request =request;
    }

    public static final String CAN_NOT_FIND_ALARM = "Cant find alarm";

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestLocationUpdate(request);
    }

    @Override
    protected void handleResponse(LocationUpdateResponse locationUpdateResponse) {
        String result = locationUpdateResponse.getResult();
        // TextUtils.isEmpty covers both null and the empty string, so neither one reaches the OK
        // comparison.
        if(!TextUtils.isEmpty(result)) {
            if("OK".equals(result)){
                listener.postSuccess(requestId, locationUpdateResponse);
            } else {
                // The comparison is case-sensitive, so "ok" lands here as a failure.
                listener.postFailure(requestId, locationUpdateResponse, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            }
        } else {
            listener.postFailure(requestId, locationUpdateResponse, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
        }
    }

    @Override
    protected LocationUpdateResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(LocationUpdateResponse.class, response.getBody().in(), strict);
    }
}
