package app.callback;

import com.obrazo.alarmnew.model.response.RegisterClientResponse;

import app.command.ResultListener;

/**
 * Receives the result of a RegisterClientCommand.
 */
public class RegisterClientCallback extends ResultListener<RegisterClientResponse> {
}
