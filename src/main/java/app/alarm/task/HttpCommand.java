/*
 * Base class for server calls. Its doWork runs one request through send, parse and handle steps
 * and turns each outcome into a listener callback keyed by requestId. Subclasses supply
 * sendRequest, parseResponse and handleResponse, and they may override checkRequest to stop
 * between steps by throwing CommandCanceledException. Parsing falls back in a fixed order: strict
 * parse, then an ErrorResponse parse, then a lenient parse. The API service, serializer and
 * preference store are fetched once in the constructor and shared with subclasses.
 */
package app.alarm.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.api.ObrazoApiService;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.servercontroller.command.exception.CommandCanceledException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;
import retrofit.client.Response;

import app.command.Command;
import app.command.ResultListener;
import app.core.AppContext;
import app.storage.PreferenceStore;

/**
 * T is the listener type that receives callbacks; V is the response model that parseResponse
 * produces and handleResponse consumes.
 */
public abstract class HttpCommand<T extends ResultListener, V> extends Command<T> {
    public static final String USER_DOES_NOT_EXISTS = "User doesnt exist";
    protected final ObrazoApiService apiService;
    protected final Serializer serializer;
    protected final PreferenceStore settingsStore;

    public HttpCommand(Context context, Bundle extras) {
        super(context, extras);
        this.apiService = ObrazoApiClient.getRestApiClient(context);
        this.serializer = ObrazoApiClient.getSerializer();
        this.settingsStore = AppContext.getInstance().getPreferenceStore();
    }

    @Override
    protected void doWork() {
        // executed and parsed gate the later stages, so each stage runs only if the one before it
        // completed without throwing.
        boolean executed = false;
        boolean parsed = false;
        V parsedResponse = null;
        Response response = null;
        try {
            // Checked before sending, so a cancelled command makes no network call.
            checkRequest();
            response = sendRequest();
            executed = true;
        } catch (RetrofitError e) {
            logger.error("RetrofitError in httpcommand", e);
            // Each of the four RetrofitError kinds maps to its own ErrorType. executed stays
            // false, so nothing is parsed afterwards.
            Kind kind = e.getKind();
            if (e.getMessage() != null)
                logger.info(e.getMessage());
            if (kind == Kind.NETWORK) {
                listener.postFailure(requestId, null, ErrorType.ERROR_CONNECTION);
            } else if (kind == Kind.HTTP) {
                listener.postFailure(requestId, null, ErrorType.ERROR_HTTP);
            } else if (kind == Kind.CONVERSION) {
                listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
            } else if (kind == Kind.UNEXPECTED) {
                listener.postFailure(requestId, null, ErrorType.ERROR_UNKNOWN);
            }
        } catch (CommandCanceledException e) {
            logger.error("CommandCanceledException in httpcommand", e);
            listener.postFailure(requestId, null, ErrorType.ERROR_CANCELED);
        }
        if (executed) {
            try {
                // Checked again after the call returns, so a cancel during the request drops the
                // response before it is parsed.
                checkRequest();
                parsedResponse = parseResponse(response, true);
                parsed = true;
            } catch (CommandCanceledException e) {
                logger.error("CommandCanceledException in httpcommand", e);
                listener.postFailure(requestId, null, ErrorType.ERROR_CANCELED);
            } catch (Exception e1) {
                logger.info(e1.getMessage());
                Log.d(getClass().getSimpleName(), "*** ERROR e1= ***" + e1.getMessage());
                try {
                    ErrorResponse errorResponse = parseError(response);
                    listener.postFailure(requestId, errorResponse);
                } catch (Exception e2) {
                    logger.info(e2.getMessage());
                    Log.d(getClass().getSimpleName(), "*** ERROR e2= ***" + e2.getMessage());
                    // Last resort: a lenient parse, which lets the response model accept a body
                    // with elements it does not declare.
                    try {
                        parsedResponse = parseResponse(response, false);
                        parsed = true;
                    } catch (Exception e3) {
                        logger.error("ParseErrorOfResponseException in httpcommand", e3);
                        Log.d(getClass().getSimpleName(), "*** ERROR e3= ***" + e3.getMessage());
                        listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
                    }
                }
            }
            // Only a successfully parsed response reaches handleResponse, and any exception it
            // throws is reported as a parse error.
            if (parsed) {
                try {
                    handleResponse(parsedResponse);
                } catch (Exception e) {
                    logger.error("ParseErrorOfResponseException in httpcommand", e);
                    Log.d(getClass().getSimpleName(), "*** ERROR e4= ***" + e.getMessage());
                    listener.postFailure(requestId, null, ErrorType.ERROR_PARSE_SERVER_RESPONSE);
                }
            }
        }
    }

    // Cancellation check; does nothing by default.
    protected void checkRequest() throws CommandCanceledException {

    }

    private ErrorResponse parseError(Response response) throws Exception {
        // Read with the serializer's default strict mode. Any exception goes back to doWork, which
        // then tries the lenient parse.
        ErrorResponse errorResponse = serializer.read(ErrorResponse.class, response.getBody().in());
        if (errorResponse != null) {
            logger.info("errorResponse, msg:" + errorResponse.getMessage());
        } else {
            logger.info("errorResponse is null");
        }
        return errorResponse;
    }

    protected abstract V parseResponse(Response response, boolean strict) throws Exception;

    protected abstract void handleResponse(V result);

    protected abstract Response sendRequest();
}
