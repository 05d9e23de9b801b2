package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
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
        File file = AppContext.getInstance().getNotifier().getPersonalMessageFile();
        assertEquals(activity.getString(R.string.no_recording), label.getText().toString());

        activity.findViewById(R.id.buttonStartRecording).performClick();
        assertEquals(activity.getString(R.string.record_recording), label.getText().toString());
        // What the microphone gives: the AMR header and two seconds of 12.2 kbit/s frames.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[6 + 2 * 1600]);
        }
        activity.findViewById(R.id.buttonStopRecording).performClick();
        assertEquals(activity.getString(R.string.recording_exists), label.getText().toString());
        assertEquals("00:02", time.getText().toString());
        assertTrue(activity.findViewById(R.id.buttonDelete).isEnabled());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.record_playing), label.getText().toString());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.recording_exists), label.getText().toString());

        activity.findViewById(R.id.buttonDelete).performClick();
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.no_recording), label.getText().toString());
        assertEquals("00:00", time.getText().toString());
        assertFalse(activity.findViewById(R.id.buttonDelete).isEnabled());
    }
}
