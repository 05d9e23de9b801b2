package app.callback;

import com.obrazo.alarmnew.model.response.LocationUpdateResponse;

import app.command.ResultListener;

/**
 * Receives the result of a LocationUpdateCommand.
 */
public class LocationUpdateCallback extends ResultListener<LocationUpdateResponse> {
}
