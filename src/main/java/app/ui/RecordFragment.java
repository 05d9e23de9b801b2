/*
 * Records a short voice message into the file supplied by the message manager, plays it back and
 * deletes it, with a progress bar and an mm:ss time display. The state value decides what the
 * buttons do: recording and playback start only from E_Stopped, and stop acts on whichever is
 * running. While either runs, a Timer ticks each second on its own thread and posts view updates
 * to the UI thread. Recording stops itself after 20 seconds and playback at the end of the file.
 * onStop ends any active session, and the player is released with the view.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrazo.alarmnew.ui.customview.SAutoBgButton;

import eu.obrazo.skygdandroid.R;

import app.core.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef"})
public class RecordFragment extends BaseFragment {

    // Kept so that starting and stopping a recording can swap the record button's background.
    View rootView = null;

    // E_Stopped is the only state from which playback or recording may start.
    enum RecordState {
        E_Stopped,
        E_Recording,
        E_Playing
    }

    RecordState state;
    // Created anew in each startRecording and released in stopRecording.
    private MediaRecorder recorder = null;
    private File recordingFile;
    private MediaPlayer player = null;
    // True once the file is set as the player's data source; cleared whenever the player is reset,
    // so the source is set again before the next prepare.
    private boolean playerPrepared = false;
    // Recreated for each playback or recording, because a cancelled Timer cannot accept new tasks.
    private Timer timer = null;
    private TimerTask timerTask = null;
    // Seconds counted by the current timer task; recording uses it for the time shown and for the
    // stop at 20 seconds.
    private int elapsedSeconds = 0;
    private ProgressBar progressBar = null;
    private TextView timeText = null;
    private TextView messageLabel = null;
    private ImageButton deleteButton;

    // Negative button handler; cancel closes the dialog.
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onDialogOk(DialogInterface dialog, int which) {
        // nothing to do on OK
    }

    // When the player finishes the file, stopPlayback resets the state, timer and controls.
    private MediaPlayer.OnCompletionListener completionListener = source -> onPlaybackCompleted(source);

    public static RecordFragment newInstance() {

        return new RecordFragment();
    }

    // The OK button has no action of its own beyond closing the dialog.
    private void showTextMessageDialog(View v) {

        if (getActivity() == null) {
            return;
        }
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.input_text_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> onDialogOk(dialog, which))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Deletes the recording only when the file exists. It then tells the message manager,
    // refreshes the status (which reads the duration from the manager) and disables the delete
    // button.
    private void onDeleteClick(View v) {

        if (recordingFile.exists()) {

            recordingFile.delete();

            AppContext.getInstance().getMessageManager().onRecordingChanged();
            updateStatusText();
            setControlsEnabled(false);
        }
    }

    // Only the delete button is affected: disabling it also puts a multiply colour filter on its
    // icon, and enabling it removes the filter.
    private void setControlsEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);

        if (!enabled) {
            deleteButton.getDrawable().setColorFilter(0xAAFFFFFF, PorterDuff.Mode.MULTIPLY);
        } else {
            deleteButton.getDrawable().setColorFilter(null);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateStatusText() {

        // Playing and recording only change the label; the stopped case also shows the saved
        // recording's length.
        switch (state) {

            case E_Playing:
                messageLabel.setText(getString(R.string.record_playing));
                break;
            case E_Recording:
                messageLabel.setText(getString(R.string.record_recording));
                break;

            case E_Stopped:

                // Skipped while detached, since getString needs an attached context.
                if (getActivity() == null) {
                    break;
                }

                int recordSeconds = AppContext.getInstance().getMessageManager().getRecordingDuration();

                if (recordSeconds > 0) {

                    messageLabel.setText(getString(R.string.recording_exists));
                    // For example, 75 seconds gives minutes = 1 and seconds = 75 - 60 = 15, shown
                    // as 01:15. A duration of zero or less counts as no recording.
                    int minutes = recordSeconds / 60;
                    int seconds = recordSeconds - (minutes * 60);
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                } else {
                    messageLabel.setText(getString(R.string.no_recording));
                    timeText.setText("00:00");
                }
                break;

            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void startPlayback() {

        log.debug("Play Message");

        // Only starts from E_Stopped, the same check onPlayClick makes.
        if (state != RecordState.E_Stopped) {
            return;
        }

        // A fresh Timer is made each time, and any old one is cancelled first so no earlier task
        // keeps ticking.
        if (timer == null) {
            timer = new Timer("Recording Timer");
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer("Recording Timer");
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so view updates are posted to the UI
                // thread. They are skipped once getActivity() is null or finishing.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(this::updateProgress);
            }

            private void updateProgress() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Position and duration are in milliseconds: at 65400 of 120000 the text reads
                // 01:05 and the progress is 54.
                if (player.isPlaying()) {

                    elapsedSeconds++;
                    int pos = player.getCurrentPosition();
                    int max = player.getDuration();
                    int minutes = pos / 1000 / 60;
                    int seconds = (pos / 1000) - (minutes * 60);
                    timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    progressBar.setProgress((int) (((float) pos / (float) max) * 100));

                    // Reaching the duration ends the session through the matching stop method and
                    // resets the counter.
                    if (pos >= max) {
                        timer.cancel();
                        if (state == RecordState.E_Playing) {
                            stopPlayback();
                        } else if (state == RecordState.E_Recording) {
                            stopRecording();
                        }

                        elapsedSeconds = 0;
                    }
                } else {
                    // When the player is no longer playing, only the state is set back to
                    // E_Stopped here.
                    state = RecordState.E_Stopped;
                }
            }
        };
        // Time and progress start from zero before playback begins.
        elapsedSeconds = 0;
        progressBar.setProgress(0);
        timeText.setText("00:00");

        // After a stop or a failed prepare the player has been reset and playerPrepared is false,
        // so the data source is set again here.
        if (!playerPrepared) {

            FileInputStream fis;

            try {
                fis = new FileInputStream(recordingFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file leaves the state at E_Stopped and nothing starts.
                return;
            }

            // The player keeps its own copy of the descriptor, so the stream is closed afterwards.
            try (fis) {
                player.setDataSource(fis.getFD());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            playerPrepared = true;
        }

        try {
            // prepare runs synchronously; on failure the player is reset so a later attempt sets
            // the data source again.
            player.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            player.reset();
            playerPrepared = false;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            player.reset();
            playerPrepared = false;
            return;
        }

        // State and controls change before start, and the first timer tick comes one second after
        // playback starts.
        state = RecordState.E_Playing;
        updateStatusText();
        setControlsEnabled(false);

        player.start();
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void startRecording() {

        // The message manager hears of the start first; every failure below goes through
        // stopRecording, which reports the stop and releases this recorder.
        AppContext.getInstance().getMessageManager().onRecordingStart();

        recorder = new MediaRecorder();

        try {
            // The old file is deleted and recreated so each recording starts from an empty file.
            if (recordingFile.exists()) {

                try {
                    recordingFile.delete();
                    recordingFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    recordingFile.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // The record button switches to its recording background; stopRecording switches it
            // back.
            SAutoBgButton v = rootView.findViewById(R.id.buttonStartRecording);
            v.setBackgroundResource(R.drawable.recknapp2);

            // Microphone input, AMR narrowband at 12200 bits per second, written to the recording
            // file; MediaRecorder needs the source, format, encoder and output set in this order
            // before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFile(recordingFile.toString());

        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            return;
        }

        try {
            // prepare must follow the configuration and come before start.
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            stopRecording();
            return;
        }

        try {
            recorder.start();
            setControlsEnabled(false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopRecording();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            return;
        }

        // The timer and the E_Recording state are set up only when starting from E_Stopped, which
        // onRecordClick already ensures.
        if (state != RecordState.E_Stopped) {
            return;
        }

        if (timer == null) {
            timer = new Timer("Recording Timer");
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer("Recording Timer");
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(this::updateProgress);
            }

            private void updateProgress() {
                // Ticks that arrive after a stop are ignored, since the state is then no longer
                // E_Recording.
                if (getActivity() == null || getActivity().isFinishing() || state != RecordState.E_Recording) {
                    return;
                }

                elapsedSeconds++;
                // Each second adds 5 to the progress, so it reaches 100 at 20 seconds. Minutes
                // stay 0 because recording stops at 20 seconds; e.g. tick 12 shows 00:12 and
                // progress 60.
                progressBar.setProgress(elapsedSeconds * 5);
                int minutes = 0;
                int seconds = elapsedSeconds;
                timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                // At 20 seconds the recording stops itself.
                if (elapsedSeconds == 20) {
                    timer.cancel();

                    if (state == RecordState.E_Playing) {
                        stopPlayback();
                    } else if (state == RecordState.E_Recording) {
                        stopRecording();
                    }
                }
            }
        };
        elapsedSeconds = 0;
        progressBar.setProgress(0);
        timeText.setText("00:00");

        state = RecordState.E_Recording;
        updateStatusText();

        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void stopPlayback() {

        // Cancelling the timer first keeps further ticks from touching the views after the reset.
        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedSeconds = 0;
        }
        state = RecordState.E_Stopped;
        // stop then reset returns the player to idle, so the next startPlayback sets the data
        // source again.
        player.stop();
        player.reset();
        playerPrepared = false;

        progressBar.setProgress(0);
        timeText.setText("00:00");
        updateStatusText();
        setControlsEnabled(true);
    }

    @SuppressLint("SetTextI18n")
    private void stopRecording() {

        // Also the cleanup path for a failed start, so each step must cope with a recorder that
        // never started.
        AppContext.getInstance().getMessageManager().onRecordingStop();

        SAutoBgButton v = rootView.findViewById(R.id.buttonStartRecording);
        v.setBackgroundResource(R.drawable.recknapp1);

        state = RecordState.E_Stopped;

        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedSeconds = 0;
        }
        try {
            progressBar.setProgress(0);
            timeText.setText("00:00");
            // stop throws if nothing is recording or no data was captured; the error is only
            // logged so reset and release still run.
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.reset();
        recorder.release();
        // The file may have changed, so the message manager is told before the status reads the
        // new duration.
        AppContext.getInstance().getMessageManager().onRecordingChanged();

        setControlsEnabled(true);
        updateStatusText();
    }

    private void onPlayClick(View v) {

        if (state == RecordState.E_Stopped) {
            startPlayback();
        }
    }

    private void onRecordClick(View v) {

        if (state == RecordState.E_Stopped) {

            startRecording();
        }
    }

    // Stops whichever of playback or recording is active; nothing happens when already stopped.
    private void onStopClick(View v) {

        if (state == RecordState.E_Playing) {

            stopPlayback();

        } else if (state == RecordState.E_Recording) {

            stopRecording();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        rootView = view;

        // Each new view starts stopped, and the recording file is created empty when missing.
        state = RecordState.E_Stopped;

        recordingFile = AppContext.getInstance().getMessageManager().getPersonalMessageFile();

        if (!recordingFile.exists()) {

            try {
                recordingFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        progressBar = rootView.findViewById(R.id.progressBar1);
        // Puts a colour filter on the progress bar's drawable.
        progressBar.getProgressDrawable().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);

        // find the buttons
        SAutoBgButton playButton = rootView.findViewById(R.id.buttonPlay);
        SAutoBgButton recButton = rootView.findViewById(R.id.buttonStartRecording);
        SAutoBgButton stopButton = rootView.findViewById(R.id.buttonStopRecording);
        SAutoBgButton textButton = rootView.findViewById(R.id.buttonTextMessage);
        textButton.setVisibility(View.GONE);

        timeText = rootView.findViewById(R.id.textViewTimeText);
        messageLabel = rootView.findViewById(R.id.textViewRecordMessageLabel);

        // add listeners
        playButton.setOnClickListener(v -> this.onPlayClick(v));
        recButton.setOnClickListener(v -> this.onRecordClick(v));
        stopButton.setOnClickListener(v -> this.onStopClick(v));

        textButton.setOnClickListener(v -> this.showTextMessageDialog(v));
        // One player per view; onDestroyView releases it.
        player = new MediaPlayer();
        player.setOnCompletionListener(completionListener);

        deleteButton = view.findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(v -> this.onDeleteClick(v));

        // Delete is enabled only when a non-empty recording file exists.
        if (!recordingFile.exists() || recordingFile.length() == 0) {
            setControlsEnabled(false);
        } else {
            setControlsEnabled(true);
        }

        updateStatusText();
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends any active recording or playback when the fragment stops, so neither keeps running
        // off screen.
        if (state == RecordState.E_Playing) {

            stopPlayback();

        } else if (state == RecordState.E_Recording) {

            stopRecording();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new player for each view, so this view's player is released here.
        player.release();
    }

    private void onPlaybackCompleted(MediaPlayer mp) {

        stopPlayback();
    }
}
