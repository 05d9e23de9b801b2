/*
 * Feeds simulated locations through Robolectric's location manager into the app's tracker. It
 * checks what listeners hear, what the location repository stores and what position reaches the
 * heartbeat. deliver idles the main looper and then the app's worker looper, so work posted to
 * either has run before the asserts. setUp starts the local server, logs in and grants fine and
 * coarse location permission. Each test registers the recording listener and starts the tracker
 * with its own config.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obrazo.alarmnew.core.TestSupport;
import com.obrazo.alarmnew.storage.database.greendao.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alarm.controller.BeaconUpdateTask;
import alarm.controller.TaskStatus;
import alarmcentre.AlarmCentreServer;
import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private AlarmCentreServer server;
    private LocationManager locationManager;
    /**
     * Counts deliveries so each location gets the next whole minute of elapsed time.
     */
    private int deliveries;
    /**
     * One "provider:time:isNew" string per update, so order and newness can be compared in one
     * assert.
     */
    private final List<String> heard = new ArrayList<>();
    private final LocationListener listener = new NullLocationListener() {
        @Override
        public void onLocationUpdate(Location location, boolean isNew) {
            heard.add(location.getProvider() + ":" + location.getTime() + ":" + isNew);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a location with the given provider, position, accuracy and wall-clock time; elapsed
     * time is set later in deliver.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private void deliver(Location location) {
        // a minute apart in the elapsed time, so no request's minimum interval holds a fix back
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++deliveries));
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        // The worker looper is idled after the main one so work handed from main to worker has
        // also run.
        shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
    }

    @Test
    public void fixIsStoredReachesListenersAndTheNextHeartbeat() throws Exception {
        LocationTracker tracker = AppContext.getInstance().getLocationTracker();
        tracker.addListener(listener);
        // as AlarmController starts it: 30 s period, kept on between fixes
        tracker.startWithConfig(new LocationConfig().setRequiredTimePeriod(30000).setEnabled(false));
        long time = System.currentTimeMillis();
        deliver(fix(LocationManager.GPS_PROVIDER, 55.676098, 12.568337, 4f, time));

        // Exactly one update was heard, and it is flagged as new.
        assertEquals("[gps:" + time + ":true]", heard.toString());
        // With null as the bound, the stored position returned here is the only one delivered.
        Position stored = AppContext.getInstance().getLocationRepository().findPositionAfter(null);
        assertEquals(55.676098, stored.getLatitude(), 1e-9);
        // The stored date keeps the location's time to the millisecond.
        assertEquals(time, stored.getDateTime().getTime());
        assertTrue(tracker.isTracking());

        // handed to the heartbeat as the safety timer does, then the next heartbeat reuses it
        BeaconUpdateTask heartbeat = AppContext.getInstance().getBeaconUpdateTask();
        // The last location is passed explicitly, so this heartbeat carries it as its position
        // attribute.
        heartbeat.requestBeaconUpdate(tracker.getLastLocation());
        // Latitude and longitude lead the attribute and it ends in :I; the middle field is not
        // checked.
        assertTrue(server.await("T_Client_Update_Req", 1, 10000).get(0).attributes.get("position")
                .matches("55.676098:12.568337:.*:I"));
        // Polls every 100 ms until the first heartbeat reports COMPLETED_SUCCESS before the second
        // is started.
        TestSupport.waitFor(() -> heartbeat.getStatus().getStatus() == TaskStatus.Phase.COMPLETED_SUCCESS,
                Duration.ofMillis(100));
        // No location is given here; idling the worker looper runs the sync.
        heartbeat.startSync();
        shadowOf(AppContext.getInstance().getWorkerLooper()).idle();
        // The second request, at index 1, carries the same position, so the heartbeat reuses the
        // last location.
        assertTrue(server.await("T_Client_Update_Req", 2, 10000).get(1).attributes.get("position")
                .matches("55.676098:12.568337:.*:I"));
    }

    @Test
    public void coarseOrRepeatedFixesAreNotStoredAgain() {
        LocationTracker tracker = AppContext.getInstance().getLocationTracker();
        tracker.addListener(listener);
        // Unlike the first test no required time period is set, only enabled false.
        tracker.startWithConfig(new LocationConfig().setEnabled(false));
        long time = System.currentTimeMillis();
        // The first, accurate GPS location is heard as new and stored.
        deliver(fix(LocationManager.GPS_PROVIDER, 55.0, 12.0, 4f, time));
        // a coarser network fix while the accurate one is younger than the period is dropped
        deliver(fix(LocationManager.NETWORK_PROVIDER, 56.0, 13.0, 50f, time + 1000));
        // an accurate fix with a stored time is heard, but not as new
        deliver(fix(LocationManager.NETWORK_PROVIDER, 57.0, 14.0, 3f, time));

        // Three deliveries but two entries: the 50 m network location was dropped, and the one
        // repeating the stored time was heard with isNew false.
        assertEquals("[gps:" + time + ":true, network:" + time + ":false]", heard.toString());
        // The stored latitude is still 55.0, so neither later location replaced the first.
        assertEquals(55.0, AppContext.getInstance().getLocationRepository().findPositionAfter(null).getLatitude(), 1e-9);
        // Nothing is stored after the first location's time, so neither later location was saved.
        assertEquals(null, AppContext.getInstance().getLocationRepository().findPositionAfter(new java.util.Date(time)));
    }
}
