/*
 * Schedules, detects and cancels wake-up alarms that start the app's foreground service with a
 * given action. Each alarm is identified by its request code and action, because every
 * PendingIntent here is built from createServiceIntent with the same service class. scheduleAlarm
 * first calls cancelAlarm, which loops on isScheduled until no matching PendingIntent remains. It
 * then creates a fresh PendingIntent and hands it to AlarmManager, choosing exact or inexact
 * delivery by API level and permission. scheduleAlarmDelayed is a shortcut for a relative delay.
 */
package app.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

import app.logging.AppLogger;

/**
 * 闹钟相关
 */
public final class AlarmScheduler {



    /**
     * Builds the explicit service intent shared by every lookup, schedule and cancel. A null
     * action leaves the action unset, so such an intent only matches other intents without an
     * action.
     */
    @NonNull
    private static Intent createServiceIntent(@NonNull final Context context,
                                              @Nullable final String action) {
        final Intent intent = new Intent(context, ObrazoForegroundService.class);
        if (action != null) {
            intent.setAction(action);
        }
        return intent;
    }

    /**
     * Reports whether a PendingIntent for this request code and action already exists.
     * FLAG_NO_CREATE makes getService return null instead of creating one, so the check has no
     * side effect.
     */
    public static boolean isScheduled(@NonNull final Context context,
                                      @NonNull final String action,
                                      final int requestCode) {
        int pendingIntentFlags = PendingIntent.FLAG_NO_CREATE;
        // API 31 and above require a mutability flag on every PendingIntent, so each getService
        // call in this class adds FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return null != PendingIntent.getService(context, requestCode,
                createServiceIntent(context, action), pendingIntentFlags);
    }

    /**
     * If isAbsolute is true, timeInMillis is an absolute wall-clock time. Otherwise it is a delay
     * from now, so 60000 at time T becomes T+60000.
     */
    public static void scheduleAlarm(@NonNull final Context context,
                                     final long timeInMillis,
                                     @NonNull final String action,
                                     final int requestCode,
                                     final boolean isAbsolute, AppLogger logger) {
        logger.log("schedule, action:"+action+",interval:"+timeInMillis);
        // Clearing any earlier alarm for the same request code and action first keeps at most one
        // pending alarm per pair.
        cancelAlarm(context, action, requestCode, logger);
        // FLAG_CANCEL_CURRENT discards any PendingIntent that survived the cancel and builds a new
        // one, so earlier holders of the old object can no longer fire it.
        int pendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // schedule
        final PendingIntent pendingIntent = PendingIntent.getService(context
                , requestCode, createServiceIntent(context, action), pendingIntentFlags);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Example: with isAbsolute false and timeInMillis 5000, due is now + 5000; with isAbsolute
        // true the value is used as is. Both are RTC_WAKEUP wall-clock times, so the device wakes
        // when due passes.
        final long due = isAbsolute? timeInMillis : timeInMillis + System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // S & above: exact only when exact alarms are allowed, else inexact
            if (alarmManager.canScheduleExactAlarms()) {
                try{
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pendingIntent);
                } catch (SecurityException e){
                    // The permission can be withdrawn between the check and the call, so the
                    // SecurityException is logged and the alarm is still set inexactly rather than
                    // lost.
                    logger.log("SecurityException on schedule, exception:"+e);
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pendingIntent);
                }
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pendingIntent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // M & above: schedule alarm no matter if device is in doze mode or not.
            try{
                // On API 23 to 30 no permission check is made first; the catch keeps the same
                // inexact fallback if the platform refuses the exact alarm.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pendingIntent);
            } catch (SecurityException e){
                logger.log("SecurityException on schedule, exception:"+e);
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pendingIntent);
            }
        } else {
            // Before API 23 there is no idle mode, so the plain set call is used.
            alarmManager.set(AlarmManager.RTC_WAKEUP, due, pendingIntent);
        }
    }

    /**
     * Removes every alarm for this request code and action. Each pass fetches the existing
     * PendingIntent, cancels it in AlarmManager and then cancels the PendingIntent itself. That
     * last step makes isScheduled return false and ends the loop. Nothing is logged when no alarm
     * exists.
     */
    public static void cancelAlarm(@NonNull final Context context,
                                   @NonNull final String action,
                                   final int requestCode, AppLogger logger) {
        while(isScheduled(context,action,requestCode)){
            // FLAG_UPDATE_CURRENT returns the existing PendingIntent found by isScheduled, so the
            // object passed to AlarmManager.cancel matches the scheduled one.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            final PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                    createServiceIntent(context, action), pendingIntentFlags);
            if (pendingIntent != null) {
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                logger.log("unSchedule, action:"+action);
            }
        }

    }

    /**
     * This is a relative delay. It always passes isAbsolute=false, so the delay is added to the
     * current time.
     */
    public static void scheduleAlarmDelayed(@NonNull final Context context,
                                            final long delayMillis,
                                            @NonNull final String action,
                                            final int requestCode, AppLogger logger) {
        scheduleAlarm(context, delayMillis, action, requestCode, false, logger);
    }



}
