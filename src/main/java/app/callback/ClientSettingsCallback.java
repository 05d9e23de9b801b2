package app.callback;

import com.obrazo.alarmnew.model.response.ClientSettingsResponse;
import com.obrazo.alarmnew.storage.database.greendao.Setting;

import java.util.HashMap;

import app.command.ResultListener;

/**
 * Receives the result of a ClientSettingsCommand together with the settings that changed.
 */
public class ClientSettingsCallback extends ResultListener<ClientSettingsResponse> {

    public void postSuccess(String requestId, ClientSettingsResponse result, HashMap<String, Setting> changedSettings) {
        deliverResult(requestId, 0, result, null);
    }
}
