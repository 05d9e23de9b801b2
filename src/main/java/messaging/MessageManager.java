package messaging;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import alarm.controller.BeaconUpdateTask;
import alarm.controller.TaskListenerAdapter;

import app.core.AppContext;
import app.logging.AppLogger;

/**
 * The sound an alarm sends, and the age of the server's last message:
 * - the voice buffer: from start() the microphone is recorded to a file, begun anew every
 *   VOICE_BUFFER_MILLIS so it holds the latest stretch. It pauses while a call or the user's own
 *   recording needs the microphone, and stopRecording() ends it so an alarm can upload it;
 * - the personal message, which the user records on the record screen;
 * - the time of the server's last message (each successful client update), for the status screen.
 */
public class MessageManager {

    public interface MessageListener {
        void onMessageChanged();
    }

    private static final int VOICE_BUFFER_MILLIS = 60000;
    /**
     * AMR-NB at 12.2 kbit/s, as the record screen writes it: a 6-byte header, then 32 bytes for
     * every 20 ms.
     */
    private static final int AMR_HEADER_BYTES = 6;
    private static final int AMR_BYTES_PER_SECOND = 1600;

    private final Context context;
    private final AppLogger logger = AppLogger.forClass(MessageManager.class);
    private MediaRecorder recorder;
    private boolean started;
    private boolean inCall;
    private boolean userRecording;
    private int recordingDuration = -1;
    private volatile DateTime lastMessageTime;
    private volatile MessageListener messageListener;

    /**
     * Held here because tasks keep their listeners only weakly.
     */
    private final TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>> serverListener =
            new TaskListenerAdapter<BeaconUpdateTask, HashMap<String, String>>() {
                @Override
                public void onSuccess(BeaconUpdateTask task) {
                    super.onSuccess(task);
                    lastMessageTime = DateTime.now(DateTimeZone.UTC);
                    MessageListener listener = messageListener;
                    if (listener != null) {
                        listener.onMessageChanged();
                    }
                }
            };

    public MessageManager(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        logger.info("start");
        started = true;
        AppContext.getInstance().getBeaconUpdateTask().addListener(serverListener);
        updateRecorder();
    }

    public synchronized void stop() {
        logger.info("stop");
        started = false;
        AppContext.getInstance().getBeaconUpdateTask().removeListener(serverListener);
        updateRecorder();
    }

    public synchronized void onCallActive() {
        inCall = true;
        updateRecorder();
    }

    public synchronized void onCallIdle() {
        inCall = false;
        updateRecorder();
    }

    public synchronized void onRecordingStart() {
        userRecording = true;
        updateRecorder();
    }

    public synchronized void onRecordingStop() {
        userRecording = false;
        updateRecorder();
    }

    /**
     * Ends the voice buffer, leaving its file complete for upload. It begins again on start().
     */
    public synchronized void stopRecording() {
        logger.info("stopRecording");
        started = false;
        updateRecorder();
    }

    /**
     * The personal message was recorded or deleted: its length is read again.
     */
    public synchronized void onRecordingChanged() {
        File file = getPersonalMessageFile();
        long bytes = file.exists() ? file.length() - AMR_HEADER_BYTES : 0;
        recordingDuration = (int) Math.max(0, bytes / AMR_BYTES_PER_SECOND);
    }

    /**
     * Length of the personal message in whole seconds, 0 when there is none.
     */
    public synchronized int getRecordingDuration() {
        if (recordingDuration < 0) {
            onRecordingChanged();
        }
        return recordingDuration;
    }

    public File getPersonalMessageFile() {
        return new File(context.getFilesDir(), "personal_message.amr");
    }

    public File getVoiceBufferFile() {
        return new File(context.getFilesDir(), "voice_buffer.amr");
    }

    /**
     * When the personal message was last written, or null when there is none.
     */
    public DateTime getLastModifiedDate() {
        File file = getPersonalMessageFile();
        return file.exists() ? new DateTime(file.lastModified(), DateTimeZone.UTC) : null;
    }

    /**
     * Null until the server's first message since the app started.
     */
    public DateTime getLastMessageTime() {
        return lastMessageTime;
    }

    /**
     * Seconds since the server's last message, 0 when there was none.
     */
    public long getAgeSeconds() {
        DateTime time = lastMessageTime;
        return time == null ? 0 : (System.currentTimeMillis() - time.getMillis()) / 1000;
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /**
     * Records while started, out of a call and while the user is not recording; needs the
     * RECORD_AUDIO permission.
     */
    private void updateRecorder() {
        boolean record = started && !inCall && !userRecording;
        if (!record && recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when nothing was recorded yet.
                logger.error("voice buffer stop", e);
            }
            recorder.release();
            recorder = null;
        } else if (record && recorder == null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            MediaRecorder mediaRecorder = new MediaRecorder();
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setOutputFile(getVoiceBufferFile().getAbsolutePath());
                mediaRecorder.setMaxDuration(VOICE_BUFFER_MILLIS);
                mediaRecorder.setOnInfoListener((mr, what, extra) -> onRecorderInfo(mr, what));
                mediaRecorder.prepare();
                mediaRecorder.start();
                recorder = mediaRecorder;
            } catch (IOException | RuntimeException e) {
                logger.error("voice buffer start", e);
                mediaRecorder.release();
            }
        }
    }

    /**
     * At the maximum duration the recorder has stopped; a new stretch begins in the same file.
     */
    private synchronized void onRecorderInfo(MediaRecorder mediaRecorder, int what) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mediaRecorder == recorder) {
            recorder.release();
            recorder = null;
            updateRecorder();
        }
    }
}
