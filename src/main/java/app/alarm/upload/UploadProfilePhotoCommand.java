/*
 * Sends the user's profile photo through apiService, together with a padded form of the stored
 * phone number and the device id. The image is read into a "photo" part by
 * PhotoUploadCommand.photoBody, and the raw response is posted as a success.
 */
package app.alarm.upload;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import retrofit.client.Response;

import app.alarm.task.HttpCommand;
import app.callback.PhotoUploadCallback;
import app.device.DeviceIdUtils;

/**
 * Uploads the user's profile photo, from a content uri or a file path, for the stored phone
 * number.
 */
public class UploadProfilePhotoCommand extends HttpCommand<PhotoUploadCallback, Response> {
    private final Uri uri;

    public UploadProfilePhotoCommand(Context context, Uri uri) {
        super(context, null);
        this.uri = uri;
    }

    public UploadProfilePhotoCommand(Context context, String path) {
        this(context, Uri.fromFile(new File(path)));
    }

    @Override
    protected Response sendRequest() {
        logger.info("upload profile photo " + uri);
        return apiService.uploadProfilePhoto(PhotoUploadCommand.photoBody(context, uri),
                DeviceIdUtils.getPaddedId(settingsStore.getString("phonenumber")), DeviceIdUtils.getDeviceId());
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
