/*
 * Checks LocationRepository against the Robolectric database by writing alarms, positions and
 * beacon records through the app-wide repository from AppContext. Several checks read the rows
 * back through reopened(), a second repository on the same database file, so they see what was
 * stored rather than objects held by the first session. The alarm tests follow the order create,
 * change and updateAlarm, then finishAlarm. The position and beacon tests walk a cursor by passing
 * each returned date back into findPositionAfter or findBeaconAfter, then trim the stored rows
 * with resetPositionSync or resetBeaconSync.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.obrazo.alarmnew.bluetooth.beacon.BeaconInfo;
import com.obrazo.alarmnew.storage.database.ObrazoDevOpenHelper;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;
import com.obrazo.alarmnew.storage.database.greendao.DaoMaster;
import com.obrazo.alarmnew.storage.database.greendao.Position;

import eu.obrazo.skygdandroid.R;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alarm.controller.AlarmController.AlarmSource;
import alarm.controller.AlarmController.AlarmState;
import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class LocationRepositoryTest {

    /**
     * Fixed base time in milliseconds. Every alarm, position and beacon time is an offset from it,
     * so expected values can be written as new Date(T0 + n).
     */
    private static final long T0 = 1700000000000L;

    /**
     * The repository instance the app itself uses. A fresh session from reopened() shares none of
     * this session's objects.
     */
    private final LocationRepository repository = AppContext.getInstance().getLocationRepository();

    /** The database opened again as AppContext opens it at start, so rows are read from disk. */
    private static LocationRepository reopened() {
        // Opens the helper with the app's database name resource, so this reaches the file the
        // app-wide repository writes to. Each call builds a new session.
        Context context = RuntimeEnvironment.getApplication();
        return new LocationRepository(new DaoMaster(new ObrazoDevOpenHelper(context,
                context.getString(R.string.database_name), null).getWritableDatabase()).newSession());
    }

    @Test
    public void alarmIsCreatedFoundAsCurrentUpdatedAndFinished() {
        // The alarm is created Pending. A fresh session must then find it as the current alarm,
        // with its DateTime stored as the alarm's date.
        Alarm alarm = repository.createAlarm("A1", AlarmSource.AlarmSourceButtonInApp, new DateTime(T0), "20",
                "55.1,12.2", "GPS", new Date(T0 - 1000), AlarmState.Pending);
        Alarm current = reopened().getCurrentAlarm();
        assertEquals("A1", current.getAlarmId());
        // Source and state are stored as integer codes, so the boxed stored value is cast and
        // compared with getCode().
        assertEquals(AlarmSource.AlarmSourceButtonInApp.getCode(), (int) current.getSource());
        assertEquals(new Date(T0), current.getDateTime());
        assertEquals("GPS", current.getPosMethod());
        assertEquals(AlarmState.Pending.getCode(), (int) current.getState());

        // The changes are made on the entity that createAlarm returned and written with
        // updateAlarm. Reading through a new session proves they were persisted.
        alarm.setState(AlarmState.Active.getCode());
        alarm.setLastSentPositionDate(new Date(T0 + 5000));
        repository.updateAlarm(alarm);
        current = reopened().getCurrentAlarm();
        assertEquals(AlarmState.Active.getCode(), (int) current.getState());
        assertEquals(new Date(T0 + 5000), current.getLastSentPositionDate());

        // After finishAlarm the row is still returned as the current alarm, but its state is None.
        repository.finishAlarm(alarm);
        assertEquals(AlarmState.None.getCode(), (int) reopened().getCurrentAlarm().getState());
    }

    @Test
    public void repeatAlarmIsFoundByItsAlarmIdAmongThePendingChildren() {
        // A parent alarm created without position data; the nulls show those arguments are
        // optional.
        Alarm parent = repository.createAlarm("A2", AlarmSource.AlarmSourceSosButton, new DateTime(T0), "25",
                null, null, null, AlarmState.Pending);
        // Two children that share the parent's alarm id, created 1000 ms and 2000 ms after it.
        Alarm first = child(parent, 1000);
        Alarm second = child(parent, 2000);

        // getCurrentAlarm still returns the parent. getAlarmById("A2") skips the parent and
        // returns the earliest unfinished child: first, then second once first is finished, then
        // null once both are.
        assertEquals(parent.getId(), repository.getCurrentAlarm().getId());
        assertEquals(first.getId(), repository.getAlarmById("A2").getId());
        repository.finishAlarm(first);
        assertEquals(second.getId(), repository.getAlarmById("A2").getId());
        repository.finishAlarm(second);
        assertNull(repository.getAlarmById("A2"));
    }

    /** As AlarmController makes a child alarm: the parent's alarm id, stored with it as parent id. */
    private Alarm child(Alarm parent, long after) {
        // createAlarm takes no parent argument, so the parent id is set afterwards and written
        // with a second updateAlarm.
        Alarm child = repository.createAlarm(parent.getAlarmId(), AlarmSource.AlarmSourceButtonInApp,
                new DateTime(T0 + after), "20", null, null, null, AlarmState.Pending);
        child.setParentAlarmId(parent.getAlarmId());
        repository.updateAlarm(child);
        return child;
    }

    @Test
    public void positionsAreSavedAndReadBackInOrder() {
        // Positions are saved out of time order, so the ordered reads below depend on the stored
        // times and not on insertion order.
        assertTrue(repository.savePosition(location(T0 + 2000, 55.2)));
        assertTrue(repository.savePosition(location(T0, 55.0)));
        assertTrue(repository.savePosition(location(T0 + 1000, 55.1)));
        // A second location with an already stored time is refused with false, even with another
        // latitude. Latitude 55.1 read back below shows the first location was kept.
        assertFalse(repository.savePosition(location(T0 + 1000, 56.0)));

        LocationRepository stored = reopened();
        // Only positions strictly before T0+2000 qualify, leaving two, newest first: 55.1 at
        // T0+1000, then the one at T0.
        List<Position> before = stored.getPositionsBefore(10, new Date(T0 + 2000));
        assertEquals(2, before.size());
        assertEquals(55.1, before.get(0).getLatitude(), 0);
        // Longitude 12.5, accuracy 8 and provider gps come from location(), which sets the same
        // values on every call.
        assertEquals(12.5, before.get(0).getLongitude(), 0);
        assertEquals(8f, before.get(0).getAccuracy(), 0);
        assertEquals("gps", before.get(0).getProvider());
        assertEquals(new Date(T0), before.get(1).getDateTime());
        assertEquals(new Date(T0 + 1000), stored.findLastPositionBefore(new Date(T0 + 2000)).getDateTime());
        // The cursor walk: null gives the oldest row, a date gives the next row strictly after it,
        // and the newest date gives null.
        assertEquals(new Date(T0), stored.findPositionAfter(null).getDateTime());
        assertEquals(new Date(T0 + 2000), stored.findPositionAfter(new Date(T0 + 1000)).getDateTime());
        assertNull(stored.findPositionAfter(new Date(T0 + 2000)));

        // After resetPositionSync(1) only the newest row, at T0+2000, remains. It is now first
        // after null, and nothing follows it.
        repository.resetPositionSync(1);
        assertEquals(new Date(T0 + 2000), repository.findPositionAfter(null).getDateTime());
        assertNull(repository.findPositionAfter(new Date(T0 + 2000)));
    }

    /**
     * Builds a gps Location with fixed longitude and accuracy, so only the time and latitude
     * differ between the test positions.
     */
    private static Location location(long time, double latitude) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(12.5);
        location.setAccuracy(8f);
        return location;
    }

    @Test
    public void beaconsAreHandedOutOneByOneAndTrimmedToTheNewest() {
        for (int i = 0; i < 3; i++) {
            // Three beacons are saved at T0, T0+1000 and T0+2000.
            repository.saveBeaconInfo(new BeaconInfo(null, new DateTime(T0 + i * 1000)));
        }
        Date date = null;
        // Each returned date is fed back in, so the loop visits the beacons in time order. After
        // the third, nothing is left.
        for (int i = 0; i < 3; i++) {
            date = repository.findBeaconAfter(date).getDateTime();
            assertEquals(new Date(T0 + i * 1000), date);
        }
        assertNull(repository.findBeaconAfter(date));

        // resetBeaconSync(2) keeps the two newest beacons, so on a fresh session the oldest
        // remaining one is at T0+1000.
        repository.resetBeaconSync(2);
        assertEquals(new Date(T0 + 1000), reopened().findBeaconAfter(null).getDateTime());
    }
}
