/*
 * Receives geofence events from Google Play services' location API on a worker thread. It raises a
 * geofence alarm only when the device leaves a fence; errors and other transitions are just
 * logged.
 */
package com.obrazo.alarmnew.service;

import android.app.IntentService;
import android.content.Intent;

import alarm.controller.AlarmController;

import app.core.AppContext;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.logging.AppLogger;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * The no-argument constructor is what the platform calls when it creates the service from an
     * intent.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger logger = AppLogger.forClass(getClass());
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
        // An errored event carries no usable transition, so handling stops after logging the code.
        if (geofenceEvent.hasError()) {
            logger.info("error happened, errorCode:" + geofenceEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofenceEvent.getGeofenceTransition();
        logger.info("geofenceTransition:" + geofenceTransition);
        // only an exit transition raises a geofence alarm
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            AppContext.getInstance().getAlarmController().triggerAlarmBySource(AlarmController.AlarmSource.AlarmSourceGeofence);
        } else {
            logger.info("geofence_transition_invalid_type");
        }
    }
}
