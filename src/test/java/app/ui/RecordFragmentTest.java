/*
 * Exercises the voice message screen with Robolectric's media shadows. A recording is simulated by
 * writing bytes into MessageManager's personal message file between the start and stop clicks.
 * Playback length comes from a ShadowMediaPlayer media info of 2000 ms. Two nested shadows stand
 * in for device behaviour: DeviceMediaPlayer fails prepare when the file is empty, and
 * BusyMediaRecorder fails start. Each applies only to the test that names it in @Config.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppContext;
import eu.obrazo.skygdandroid.R;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest extends ScreenTest {

    @Test
    public void recordsPlaysAndDeletesAVoiceMessage() throws Exception {
        open(R.id.drawer_record);
        TextView label = activity.findViewById(R.id.textViewRecordMessageLabel);
        TextView time = activity.findViewById(R.id.textViewTimeText);
        // The screen records into and plays from this file, and the test writes and checks it
        // directly.
        File file = AppContext.getInstance().getMessageManager().getPersonalMessageFile();
        assertEquals(activity.getString(R.string.no_recording), label.getText().toString());

        activity.findViewById(R.id.buttonStartRecording).performClick();
        // The start click only switches the label. The bytes are written by the test while
        // recording is on.
        assertEquals(activity.getString(R.string.record_recording), label.getText().toString());
        // What the microphone gives: the AMR header and two seconds of 12.2 kbit/s frames.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 6 + 2 * 1600 = 3206 bytes in all, and the time label below is expected to read 00:02
            // for this file.
            out.write(new byte[6 + 2 * 1600]);
        }
        activity.findViewById(R.id.buttonStopRecording).performClick();
        assertEquals(activity.getString(R.string.recording_exists), label.getText().toString());
        assertEquals("00:02", time.getText().toString());
        assertTrue(activity.findViewById(R.id.buttonDelete).isEnabled());

        // Every data source reports 2000 ms, so playing ends within the 2500 ms the looper is
        // advanced, and the label returns to recording_exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.record_playing), label.getText().toString());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.recording_exists), label.getText().toString());

        // Delete removes the file and resets the label, the time and the delete button.
        activity.findViewById(R.id.buttonDelete).performClick();
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.no_recording), label.getText().toString());
        assertEquals("00:00", time.getText().toString());
        assertFalse(activity.findViewById(R.id.buttonDelete).isEnabled());
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void playsARecordingMadeAfterPlayFoundNoneAndReleasesThePlayerOnLeaving() throws Exception {
        // Collects the shadow of each MediaPlayer the screen creates, so the test can count them
        // and see their final state.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        open(R.id.drawer_record);
        TextView label = activity.findViewById(R.id.textViewRecordMessageLabel);
        // With no recording yet, the file length is 0. DeviceMediaPlayer's prepare throws and
        // leaves the player in ERROR, and the label stays no_recording.
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.no_recording), label.getText().toString());

        activity.findViewById(R.id.buttonStartRecording).performClick();
        try (FileOutputStream out = new FileOutputStream(AppContext.getInstance().getMessageManager().getPersonalMessageFile())) {
            out.write(new byte[6 + 2 * 1600]);
        }
        activity.findViewById(R.id.buttonStopRecording).performClick();
        // Only one player is ever created (checked below). Reaching record_playing therefore means
        // the player left in ERROR by the first Play was brought out of that state before prepare
        // ran again.
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.record_playing), label.getText().toString());

        // Leaving for the alarm screen must release that single player, so its shadow is in END.
        open(R.id.drawer_alarm);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    @Config(shadows = BusyMediaRecorder.class)
    public void aRecordingTheMicrophoneRefusesEndsAtOnce() {
        open(R.id.drawer_record);
        activity.findViewById(R.id.buttonStartRecording).performClick();

        // After the failed start the recorder ends up released, and the start button still has the
        // recknapp1 background.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMediaRecorder.last.getState());
        assertEquals(R.drawable.recknapp1,
                shadowOf(activity.findViewById(R.id.buttonStartRecording).getBackground()).getCreatedFromResId());
    }

    /**
     * A device's player: prepare fails on an empty file and leaves the player in its error state,
     * where prepare fails again until reset.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepare() {
            // Once the state is ERROR, every later prepare throws too, whatever the file holds. A
            // missing file also has length 0.
            if (getState() == State.ERROR || AppContext.getInstance().getMessageManager().getPersonalMessageFile().length() == 0) {
                setState(State.ERROR);
                throw new IllegalStateException("prepare failed");
            }
            // Otherwise the stock shadow prepare runs with the media info the test supplied.
            super.prepare();
        }
    }

    /** A device's recorder while another app holds the microphone: start fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMediaRecorder extends ShadowMediaRecorder {
        /**
         * Robolectric creates the shadow, not the test, so the instance is kept in a static field
         * for the assertions.
         */
        static BusyMediaRecorder last;

        @Implementation
        @Override
        protected void start() {
            // Stored before throwing, so the test still gets the instance even though start fails.
            last = this;
            throw new IllegalStateException("start failed");
        }
    }
}
