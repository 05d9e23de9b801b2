package app.alarm.upload;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedByteArray;

import app.alarm.task.HttpCommand;
import app.callback.UploadCallback;

/**
 * Uploads a photo taken during an alarm, as multipart part "photo". Any answer the server gives
 * with HTTP 200 is posted as success with the raw response.
 */
public class PhotoUploadCommand extends HttpCommand<UploadCallback, Response> {
    private final String alarmId;
    private final Uri uri;

    public PhotoUploadCommand(Context context, String alarmId, Uri uri) {
        super(context, null);
        this.alarmId = alarmId;
        this.uri = uri;
    }

    /**
     * Reads the image behind the uri. A photo that cannot be read throws, and CommandManager then
     * posts ERROR_UNKNOWN.
     */
    static MultipartTypedOutput photoBody(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read photo " + uri, e);
        }
        MultipartTypedOutput body = new MultipartTypedOutput();
        body.addPart("photo", new TypedByteArray(mimeType != null ? mimeType : "image/jpeg", bytes.toByteArray()));
        return body;
    }

    @Override
    protected Response sendRequest() {
        logger.info("upload photo " + uri + " of alarm " + alarmId);
        return apiService.uploadPhoto(photoBody(context, uri), alarmId);
    }

    @Override
    protected Response parseResponse(Response response, boolean strict) {
        return response;
    }

    @Override
    protected void handleResponse(Response response) {
        listener.postSuccess(requestId, response);
    }
}
