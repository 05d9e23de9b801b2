package app.callback;

import com.obrazo.alarmnew.model.response.ClientUpdateResponse;

import app.command.ResultListener;

/**
 * Receives the result of a ClientUpdateCommand.
 */
public class ClientUpdateCallback extends ResultListener<ClientUpdateResponse> {
}
