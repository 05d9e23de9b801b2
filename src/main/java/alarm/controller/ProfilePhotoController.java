/*
 * Uploads a profile photo, given either as a Uri or as a file path, with one upload command whose
 * result goes to photoListener. Both entry points cancel the previous failure notification, report
 * the start, mark the task IN_PROGRESS and hand the command to the command manager held by
 * AppContext. Success reports and completes the task. A failure goes through finishWithError,
 * which also posts a notification with id 107 that opens the main screen when no activity is
 * visible.
 */
package alarm.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.command.Command;
import app.command.CommandManager;
import app.core.AppContext;

import com.obrazo.alarmnew.ui.activity.MainActivity;

import eu.obrazo.skygdandroid.R;

import retrofit.client.Response;

import app.callback.PhotoUploadCallback;

import app.alarm.upload.UploadProfilePhotoCommand;

/**
 * Controller for sending a profile photo
 */
public class ProfilePhotoController extends BaseTask {

    /**
     * Set in the constructor and used for the notification with id 107.
     */
    private NotificationManager notificationManager;
    /**
     * Connection errors map to a non-persistent unknown-host message, and all other error types
     * map to a persistent upload error.
     */
    private PhotoUploadCallback photoListener = new PhotoUploadCallback() {
        @Override
        public void postSuccess(String id, Response response) {
            super.postSuccess(id, response);

            sendSuccess();
            status.setStatus(TaskStatus.Phase.COMPLETED_SUCCESS);
        }

        @Override
        public void postFailure(String id, Response response, Command.ErrorType errorType) {
            super.postFailure(id, response, errorType);

            if (errorType == Command.ErrorType.ERROR_CONNECTION) {
                finishWithError(context.getString(R.string.error_unknown_host), false);

            } else {
                finishWithError(context.getString(R.string.error_during_sending_profile_photo), true);
            }
        }
    };

    public ProfilePhotoController(Context context, CommandManager commandManager) {
        super(context, commandManager);

        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void finishWithError(String errorMessage, boolean persistent) {
        // The error text becomes the notification body, and the title is always the upload error
        // string, so a connection failure shows the unknown-host text under that title.
        super.finishWithError(errorMessage, persistent);

        if (!AppContext.getInstance()
                .isActivityVisible()) {
            // The intent is built with both extra arguments set to null.
            Intent intent = MainActivity.newIntent(context, null, null);

            // FLAG_IMMUTABLE is added only on Android 12 and later, combined with
            // FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

            String CHANNEL_ID = AppContext.getInstance()
                    .getPackageName();// The id of the channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon) //set icon for notification
                    .setContentTitle(context.getString(R.string.error_during_sending_profile_photo))//set notification title
                    .setContentText(errorMessage) //set notification body
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.primary)); // setting color for icon

            // Id 107 matches the cancel call at the start of both upload methods.
            notificationManager.notify(107, builder.build());
        }
    }

    /**
     * Method that sends a profile photo
     *
     * @param uri the uri of the photo
     */
    public void uploadProfilePhoto(Uri uri) {
        // A notification from an earlier failed upload is removed before this upload starts.
        notificationManager.cancel(107);
        sendStart();

        Command<PhotoUploadCallback> command = new UploadProfilePhotoCommand(context, uri);
        command.setListener(photoListener);

        // Set before the command is handed over, so a fast result is not overwritten by it.
        status.setStatus(TaskStatus.Phase.IN_PROGRESS);
        // The command is started through the command manager held by AppContext.
        AppContext.getInstance()
                .getCommandManager()
                .startCommand(command);
    }

    /**
     * Method that sends a profile photo
     *
     * @param photoPath the file path of the photo
     */
    public void uploadProfilePhoto(String photoPath) {
        // This follows the same sequence as the Uri overload; only the source passed to the
        // command differs.
        notificationManager.cancel(107);
        sendStart();

        Command<PhotoUploadCallback> command = new UploadProfilePhotoCommand(context, photoPath);
        command.setListener(photoListener);

        status.setStatus(TaskStatus.Phase.IN_PROGRESS);
        AppContext.getInstance()
                .getCommandManager()
                .startCommand(command);
    }
}
