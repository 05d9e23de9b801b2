/*
 * Turns an Android Location, or a stored Position rebuilt into one, into a colon-separated text
 * line paired with a provider tag. It also checks whether a fix is recent and accurate enough.
 * Every time stamp goes through the shared UTC formatter. The full and compact formats differ in
 * field count, in which fields are written as 0, and in what the second element of the pair holds.
 */
package app.location;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Pair;

import com.obrazo.alarmnew.storage.database.greendao.Position;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LocationFormatter {
    /**
     * Date digits and time digits joined by a colon, rendered in UTC whatever the device zone.
     */
    public static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd:HHmmss").withZoneUTC();

    public static Pair<String, String> formatLocation(Location location) {

        if (location == null) {
            return null;
        } else {

            // Any provider other than GPS or network, including a null one, keeps type U and an
            // empty label.
            String locationExtensionType = "U";
            String providerPositionFormat = "";
            String provider = location.getProvider();

            if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER)) {
                locationExtensionType = "I"; //Internal GPS
                providerPositionFormat = "INTERNAL";
            } else if (TextUtils.equals(provider, LocationManager.NETWORK_PROVIDER)) {
                locationExtensionType = "N";
                providerPositionFormat = "NETWORK";
            }
            // Wraps the fix time, in epoch millis, in UTC so the shared formatter can render it.
            DateTime time = new DateTime(location.getTime(), DateTimeZone.UTC);

            // Nine fields: latitude, longitude, altitude, speed, accuracy three times, time and
            // the type letter. %.6f uses the default locale, so its decimal separator follows it.
            String position = String.format("%.6f:%.6f:%.6f:%.6f:%.6f:%.6f:%.6f:%s:%s",
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.getSpeed(),
                    location.getAccuracy(),
                    location.getAccuracy(),
                    location.getAccuracy(),
                    formatter.print(time),
                    locationExtensionType);

            // The first element is the line; the second is the label INTERNAL, NETWORK or empty.
            return new Pair<>(position, providerPositionFormat);
        }
    }

    public static Pair<String, String> formatPosition(Position position) {
        // The stored provider is passed in so formatLocation still picks the matching type letter;
        // position and its getDateTime() must be non-null.
        Location newLocation = new Location(position.getProvider());
        newLocation.setAltitude(position.getAltitude());
        newLocation.setLongitude(position.getLongitude());
        newLocation.setLatitude(position.getLatitude());
        newLocation.setAccuracy(position.getAccuracy());
        newLocation.setSpeed(position.getSpeed());
        newLocation.setTime(position.getDateTime().getTime());

        return formatLocation(newLocation);
    }

    public static Pair<String, String> formatLocationCompact(Location location) {
        if (location != null) {

            String locationExtensionType = "U";
            String provider = location.getProvider();

            if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER)) {
                locationExtensionType = "I"; //Internal GPS

            } else if (TextUtils.equals(provider, LocationManager.NETWORK_PROVIDER)) {
                locationExtensionType = "N";
            }
            DateTime time = new DateTime(location.getTime(), DateTimeZone.UTC);

            // Eight fields: latitude, longitude, altitude, 0, 0, accuracy, 0 and time. The type
            // letter goes into the second pair element instead of the line.
            String position = String.format("%.6f:%.6f:%.6f:0:0:%.6f:0:%s",
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.getAccuracy(),
                    formatter.print(time));

            return new Pair<>(position, locationExtensionType);
        } else {
            // A null location still yields a full line: all numeric fields are zero, the time
            // is now in UTC, and the type is "V".
            String position = String.format("0:0:0:0:0:0:0:%s",
                    formatter.print(new DateTime(DateTimeZone.UTC)));

            return new Pair<>(position, "V");
        }
    }


    public static boolean isAcceptable(LocationConfig locationConfig, Location location) {
        if (location == null) return false;
        long currentLocationTime = location.getTime();
        long currentTimestamp = (new Date()).getTime();
        // Both bounds are inclusive. With a required period of 60000 and now at 1000000, a fix at
        // 940000 passes and one at 939999 fails; accuracy must also be at most the maximum. A fix
        // time later than now also passes the age test.
        return (currentTimestamp - locationConfig.getRequiredTimePeriod() <= currentLocationTime && location.getAccuracy() <= locationConfig.getMaxAccuracy());
    }

    public static String accuracyLabel(Location location) {
        // Thresholds are exclusive upper bounds, so 20 gives <50m, 75 gives <100m and exactly 3000
        // gives >3km. NaN fails every comparison and also gives >3km. location must be non-null.
        float accuracy = location.getAccuracy();
        if (accuracy < 3000) {
            if (accuracy < 2000) {
                if (accuracy < 1000) {
                    if (accuracy < 500) {
                        if (accuracy < 100) {
                            if (accuracy < 50) {
                                if (accuracy < 20) {
                                    return "<20m";
                                }
                                return "<50m";
                            }
                            return "<100m";
                        } else {
                            return "<500m";
                        }
                    }
                    return "<1km";
                } else {
                    return "<2km";
                }
            } else {
                return "<3km";
            }

        }

        return ">3km";
    }
}
