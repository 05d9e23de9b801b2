package app.callback;

import com.obrazo.alarmnew.model.response.InitializeClientResponse;

import app.command.ResultListener;

/**
 * Receives the result of an InitializeClientCommand.
 */
public class InitializeClientCallback extends ResultListener<InitializeClientResponse> {
}
