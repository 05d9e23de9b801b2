/*
 * Fetches client settings from the server, merges them into the shared preference store, and
 * reports both the response and the settings that changed. Sending, parsing and error handling
 * come from HttpCommand.doWork. handleResponse runs only after a successful parse, so the store is
 * written only from a parsed response.
 */
package app.alarm.task;

import android.content.Context;

import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit.client.Response;

import app.core.AppContext;
import app.callback.ClientSettingsCallback;

public class ClientSettingsCommand extends HttpCommand<ClientSettingsCallback, ClientSettingsResponse> {
    /**
     * The action name is built from the fully qualified class name, so it differs from the action
     * names of other classes.
     */
    public final static String ACTION_SETTING_CHANGED = ClientSettingsCommand.class.getCanonicalName() + ".ACTION_SETTING_CHANGED";
    private final ClientSettingsRequest request;
    /**
     * Forwarded unchanged to updateSettings on every response.
     */
    private boolean overwrite;

    public ClientSettingsCommand(Context context, ClientSettingsRequest request, boolean overwrite) {
        super(context, null);
        this.request = request;
        this.overwrite = overwrite;
    }

    @Override
    protected Response sendRequest() {
        logger.info("request:" + request.toString());
        return apiService.requestClientSettings(request);
    }

    @Override
    protected void handleResponse(ClientSettingsResponse response) {
        // The map returned by the store holds the settings it reports as updated, and it is passed
        // to the listener alongside the full response.
        HashMap<String, Setting> updatedSettings = AppContext.getInstance().getPreferenceStore().updateSettings(response.getSettings(), overwrite);
        listener.postSuccess(getRequestId(), response, updatedSettings);
    }

    @Override
    protected ClientSettingsResponse parseResponse(Response response, boolean strict) throws Exception {
        return serializer.read(ClientSettingsResponse.class, response.getBody().in(), strict);
    }
}
