package app.callback;

/**
 * Receives the result of an UploadProfilePhotoCommand; the same shape as UploadCallback.
 */
public class PhotoUploadCallback extends UploadCallback {
}
