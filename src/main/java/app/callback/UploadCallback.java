package app.callback;

import retrofit.client.Response;

import app.command.ResultListener;

/**
 * Receives the raw server response of an upload command.
 */
public class UploadCallback extends ResultListener<Response> {
}
