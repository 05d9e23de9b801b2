/*
 * Builds a one-part multipart body from the file at path and sends it with the alarm id and the
 * voiceBuffer flag through apiService. The response is passed on unparsed and posted to the
 * listener as a success.
 */
package app.alarm.upload;

import android.content.Context;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

import app.alarm.task.HttpCommand;
import app.callback.UploadCallback;

/**
 * Uploads a recording (AMR) of an alarm, as multipart part "sound": the personal message, or the
 * voice buffer when voiceBuffer is set.
 */
public class SoundUploadCommand extends HttpCommand<UploadCallback, Response> {
    private final String alarmId;
    private final String path;
    private final boolean voiceBuffer;

    public SoundUploadCommand(Context context, String alarmId, String path, boolean voiceBuffer) {
        super(context, null);
        this.alarmId = alarmId;
        this.path = path;
        this.voiceBuffer = voiceBuffer;
    }

    @Override
    protected Response sendRequest() {
        logger.info("upload sound " + path + " of alarm " + alarmId + ", voiceBuffer:" + voiceBuffer);
        MultipartTypedOutput body = new MultipartTypedOutput();
        // The part is always typed audio/amr, whatever format the file at path holds.
        body.addPart("sound", new TypedFile("audio/amr", new File(path)));
        return apiService.uploadSound(body, alarmId, voiceBuffer);
    }

    @Override
    protected Response parseResponse(Response response, boolean strict) {
        // Nothing is parsed: the strict flag is ignored and the same Response object goes on to
        // handleResponse.
        return response;
    }

    @Override
    protected void handleResponse(Response response) {
        // Every response that reaches this point is posted as a success under this command's
        // requestId.
        listener.postSuccess(requestId, response);
    }
}
