package app.callback;

import com.obrazo.alarmnew.model.response.PositionUpdateResponse;

import app.command.ResultListener;

/**
 * Receives the result of a PositionUpdateCommand.
 */
public class PositionUpdateCallback extends ResultListener<PositionUpdateResponse> {
}
