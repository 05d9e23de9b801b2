/*
 * Holds location-request settings with chainable setters. LocationTracker reads the enabled flag
 * and both time periods, and passes the whole object to its LocationProvider. minDistance and
 * maxAccuracy have no setters, so they stay at 0 and 5.
 */
package app.location;

import config.LocationDefaults;

public class LocationConfig {
    private boolean enabled = true;

    private float minDistance = 0f;

    private float maxAccuracy = 5f;

    /**
     * LocationTracker waits acceptable minus required between tracking pauses, so this value is
     * expected not to exceed the acceptable period.
     */
    private long requiredTimePeriod = LocationDefaults.REQUIRED_TIME_PERIOD;

    private long acceptableTimePeriod = LocationDefaults.ACCEPTABLE_TIME_PERIOD;


    public float getMaxAccuracy() {
        return maxAccuracy;
    }

    public long getRequiredTimePeriod() {
        return requiredTimePeriod;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public long getAcceptableTimePeriod() {
        return acceptableTimePeriod;
    }

    public LocationConfig setRequiredTimePeriod(long requiredTimePeriod) {
        this.requiredTimePeriod = requiredTimePeriod;
        return this;
    }

    public LocationConfig setAcceptableTimePeriod(long acceptableTimePeriod) {
        this.acceptableTimePeriod = acceptableTimePeriod;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * When false, a new fix neither pauses tracking nor schedules the next request.
     */
    public LocationConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
