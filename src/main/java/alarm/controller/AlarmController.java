/*
 * Drives an alarm from trigger to stop: it creates a Pending alarm record, sends it to the server
 * with retries and fallbacks, and once the server accepts it keeps sending positions, nearby
 * beacons, photos and sound while polling the alarm's state and reporting phone calls. Work runs
 * through AlarmHandler on a worker looper. Message codes 10 to 14 mark start, update, finish,
 * child alarm and resume, and the arg1 bits of an update name the follow-up work to run next. Each
 * upload callback either posts an update message on success, which records what was sent and
 * starts the next item, or reposts a retry runnable while the alarm stays Active. The volatile
 * state field (None, Pending, Active) gates almost every callback, and stopAlarm clears all
 * pending handler work so these chains end.
 */
package alarm.controller;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Pair;

import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconController;
import com.obrazo.alarmnew.bluetooth.beacon.BeaconInfo;
import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.request.AlarmStateRequest;
import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.request.LocationUpdateRequest;
import com.obrazo.alarmnew.model.request.PositionUpdateRequest;
import com.obrazo.alarmnew.model.request.RepeatAlarmRequest;
import com.obrazo.alarmnew.model.response.AlarmResponse;
import com.obrazo.alarmnew.model.response.AlarmStateResponse;
import com.obrazo.alarmnew.model.response.CallResultResponse;
import com.obrazo.alarmnew.model.response.ErrorResponse;
import com.obrazo.alarmnew.model.response.LocationUpdateResponse;
import com.obrazo.alarmnew.model.response.PositionUpdateResponse;
import com.obrazo.alarmnew.model.response.RepeatAlarmResponse;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;
import com.obrazo.alarmnew.storage.database.greendao.BeaconItem;
import com.obrazo.alarmnew.storage.database.greendao.Position;

import app.alarm.task.AlarmCommand;
import app.alarm.task.AlarmStateCommand;
import app.alarm.task.CallResultCommand;
import app.alarm.task.LocationUpdateCommand;
import app.alarm.task.PositionUpdateCommand;
import app.alarm.task.RepeatAlarmTask;
import messaging.MessageManager;
import app.callback.AlarmCallback;
import app.callback.AlarmStateCallback;
import app.callback.CallResultCallback;
import app.callback.LocationUpdateCallback;
import app.callback.PositionUpdateCallback;
import app.callback.RepeatAlarmCallback;
import app.callback.UploadCallback;
import app.command.Command;
import app.command.Command.ErrorType;
import app.command.CommandManager;
import app.core.AppContext;
import app.location.LocationFormatter;
import app.location.LocationConfig;
import app.location.LocationListener;
import app.location.LocationTracker;
import app.location.NullLocationListener;
import observer.PhotoObserver;
import app.storage.LocationRepository;
import telephony.BatteryMonitor;
import telephony.PhoneStateManager;
import app.alarm.upload.PhotoUploadCommand;
import app.alarm.upload.SoundUploadCommand;
import app.device.DeviceIdUtils;
import app.device.ImageHelper;
import app.device.NetworkUtils;

import retrofit.client.Response;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AlarmController extends BaseTask implements PhoneStateManager.CallListener, BeaconController.OnBeaconChange, PhotoObserver.PhotoListener {
    /**
     * A 30 s period for the location config built in the constructor. The config starts disabled
     * and is started through locationTracker.startWithConfig when an alarm starts or resumes.
     */
    private static final long locationPeriodMillis;

    static {
        locationPeriodMillis = TimeUnit.SECONDS.toMillis(30L);
    }

    /**
     * Minimum spacing between two vibrations. A second vibrate call inside this window is deferred
     * by the same amount (see vibrate).
     */
    private static final long vibrateMillis = 3000;
    /**
     * Delay before the first alarm-state poll after the server accepts an alarm, used when the
     * response carries no hold value.
     */
    private static final long answerWaitMillis;

    static {
        answerWaitMillis = TimeUnit.SECONDS.toMillis(40L);
    }

    /**
     * Interval between alarm-state polls while Active, and also the retry delay after a failed
     * poll.
     */
    public static final long stateRetryMillis;

    static {
        stateRetryMillis = TimeUnit.SECONDS.toMillis(20L);
    }

    /**
     * Retry delay for resending the stored call-result request after a failure.
     */
    private static final long callResultRetryMillis;

    static {
        callResultRetryMillis = TimeUnit.SECONDS.toMillis(20L);
    }

    /**
     * Used both for repeat-alarm retries and as the ordinary 5 s retry of the initial alarm
     * request.
     */
    public static final long repeatRetryMillis;

    static {
        repeatRetryMillis = TimeUnit.SECONDS.toMillis(5L);
    }

    /**
     * Used by retryAlarm after it has toggled Wi-Fi, so that attempt comes 15 s later instead of 5
     * s.
     */
    public static final long alarmRetryMillis;

    static {
        alarmRetryMillis = TimeUnit.SECONDS.toMillis(15L);
    }

    /**
     * Retry delays for failed position (5 s), beacon location (3 s), photo (15 s) and sound (15 s)
     * uploads. Each retry is scheduled only while the alarm is Active.
     */
    private static final long positionRetryMillis;

    static {
        positionRetryMillis = TimeUnit.SECONDS.toMillis(5L);
    }

    private static final long locationRetryMillis;

    static {
        locationRetryMillis = TimeUnit.SECONDS.toMillis(3L);
    }

    private static final long photoRetryMillis;

    static {
        photoRetryMillis = TimeUnit.SECONDS.toMillis(15L);
    }

    private static final long soundRetryMillis;

    static {
        soundRetryMillis = TimeUnit.SECONDS.toMillis(15L);
    }

    /**
     * How far before the alarm time the first photo search reaches: photos taken up to one hour
     * before the alarm can be uploaded.
     */
    private static final long photoLookbackMillis;

    static {
        photoLookbackMillis = TimeUnit.HOURS.toMillis(1L);
    }

    /**
     * Alarm ids without a given id are the device id followed by this 14-digit UTC timestamp. The
     * two formatters below split the alarm time into the request's date and time fields, also in
     * UTC.
     */
    private final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyyMMddHHmmss").withZoneUTC();
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
    private final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm:ss").withZoneUTC();
    private final LocationConfig locationRequest;
    /**
     * Only read and written through the getters and setters near the end of the class; retryCount
     * starts at 0.
     */
    private long pollMillis;
    private int retryCount;
    private Vibrator vibrator;
    private ButtonManagerFactory buttonManagerFactory;
    private PhoneStateManager telephony;
    private BatteryMonitor batteryInfo;
    private BeaconController beaconController;
    private PhotoObserver photoObserver;
    private LocationTracker locationTracker;
    /**
     * Photo upload outcome. Success posts an update with bit 8, so the handler records the photo's
     * date and looks for the next photo; failure re-uploads the same photo after 15 s. Neither
     * path clears photoRequestId, so onNewPhoto keeps ignoring new photos until the bit-8 handling
     * clears it.
     */
    private UploadCallback photoListener = new UploadCallback() {
        @Override
        public void postFailure(String requestId, Response response, ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            if (state == AlarmState.Active) {
                handler.postDelayed(photoRunnable, photoRetryMillis);
            }
        }

        @Override
        public void postSuccess(String requestId, Response response) {
            super.postSuccess(requestId, response);
            if (state == AlarmState.Active) {
                handler.sendMessage(Message.obtain(handler, 11, 8, 0, currentAlarm));
            }
        }
    };
    /**
     * Sound upload outcome. Success posts bit 64, whose handling marks the personal message as
     * uploaded or deletes an uploaded voice buffer and then checks for more sound. Failure
     * re-uploads currentSoundFile after 15 s.
     */
    private UploadCallback soundListener = new UploadCallback() {
        @Override
        public void postFailure(String requestId, Response response, ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            logger.debug("sound listener failure,alarmState:" + state);
            if (state == AlarmState.Active) {
                handler.postDelayed(soundRunnable, soundRetryMillis);
            }
        }

        @Override
        public void postSuccess(String requestId, Response response) {
            super.postSuccess(requestId, response);
            logger.debug("sound listener success,alarmState:" + state);
            if (state == AlarmState.Active) {
                handler.sendMessage(Message.obtain(handler, 11, 64, 0, currentAlarm));
            }
        }
    };

    /**
     * AlarmHandler on the worker looper. All alarm messages and retry runnables run there, while
     * calls and the safety-timer reset go through mainHandler.
     */
    private Handler handler;
    /**
     * Number of initial alarm requests sent for the current alarm. It is incremented in
     * sendAlarmMessage and reset on success or by resetAlarmState; the failure handlers branch on
     * the values 3 and 6.
     */
    private int sendCount;
    /**
     * Request ids of the position, beacon and photo uploads in flight. A non-null id stops a live
     * fix, beacon change or new photo from starting a parallel upload, and the matching update bit
     * clears it.
     */
    private String positionRequestId;
    private String beaconRequestId;
    private String photoRequestId;
    /**
     * Date of the last item sent in each stream. It is set when the upload starts and copied onto
     * the alarm record when the success message is handled.
     */
    private Date lastPositionDate;
    private Date lastBeaconDate;
    private Date lastPhotoDate;
    /**
     * The photo and sound file being uploaded, kept so the retry runnables can resend them. A
     * non-null currentSoundFile also blocks a new sound upload until the bit-64 handling clears
     * it.
     */
    private Pair<Uri, Long> currentPhoto;
    private File currentSoundFile;
    /**
     * Retry for a failed position upload: resends the position request last stored in instances.
     */
    private Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            sendPositionUpdate();
        }
    };
    /**
     * Position upload outcome. Success posts bit 2, so the handler saves the sent date and sends
     * the next stored position. A typed failure whose result reads NOT_ACTIVE in any letter case
     * ends the alarm; other failures resend after 5 s.
     */
    private PositionUpdateCallback positionListener = new PositionUpdateCallback() {
        @Override
        public void postSuccess(String requestId, PositionUpdateResponse response) {
            super.postSuccess(requestId, response);
            if (state == AlarmState.Active) {
                handler.sendMessage(Message.obtain(handler, 11, 2, 0, currentAlarm));
            }
        }

        @Override
        public void postFailure(String requestId, PositionUpdateResponse alarmResponse, ErrorType errorType) {
            super.postFailure(requestId, alarmResponse, errorType);
            if (state == AlarmState.Active) {
                if (alarmResponse != null && alarmResponse.getResult() != null && alarmResponse.getResult().toUpperCase().equals("NOT_ACTIVE"))
                    stopAlarm(true);
                else
                    handler.postDelayed(positionRunnable, positionRetryMillis);
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse alarmResponse) {
            super.postFailure(requestId, alarmResponse);
            if (state == AlarmState.Active) {
                handler.postDelayed(positionRunnable, positionRetryMillis);
            }
        }
    };
    /**
     * Resends currentPhoto, and does nothing if resetAlarmState has cleared it in the meantime.
     */
    private Runnable photoRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("inside runnablePhotoUploadRequest,currentUploadingPhoto:" + currentPhoto);
            if (currentPhoto != null) {
                uploadPhoto(currentPhoto);
            }
        }
    };
    /**
     * Resends currentSoundFile, and does nothing if it has been cleared in the meantime.
     */
    private Runnable soundRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("inside runnableSoundUploadRequest,currentUploadingSound:" + currentSoundFile);
            if (currentSoundFile != null) {
                uploadSound(currentSoundFile);
            }
        }
    };
    /**
     * Error type of the last failed alarm request. retryAlarm uses it to choose between a plain
     * retry and a Wi-Fi toggle.
     */
    private ErrorType lastError;
    /**
     * The alarm record being handled. It is loaded from the repository at construction and
     * replaced by each new top-level trigger; child alarms do not replace it.
     */
    private Alarm currentAlarm;
    /**
     * Volatile so that a write on one thread is seen by callbacks running on another. Pending
     * means the alarm is created but not yet accepted by the server; Active means alarmListener
     * has received a success.
     */
    public volatile AlarmState state;
    /**
     * Test or Normal, read from the test-alarm setting. Test skips SMS, ignores child triggers and
     * adds flag 18.
     */
    private AlarmMode mode;
    private LocationRepository alarmDb;
   /**
    * Beacon location upload outcome. Success posts bit 4, so the next stored beacon is sent. An
    * error message of exactly "Cant find alarm" ends the alarm; other failures resend after 3 s.
    */
   private LocationUpdateCallback locationUpdateListener = new LocationUpdateCallback() {
        @Override
        public void postSuccess(String requestId, LocationUpdateResponse response) {
            super.postSuccess(requestId, response);
            if (state == AlarmState.Active) {
                handler.sendMessage(Message.obtain(handler, 11, 4, 0, currentAlarm));
            }
        }

        @Override
        public void postFailure(String requestId, LocationUpdateResponse alarmResponse, ErrorType errorType) {
            super.postFailure(requestId, alarmResponse, errorType);
            if (state == AlarmState.Active) {
                handler.postDelayed(locationRunnable, locationRetryMillis);
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse alarmResponse) {

            super.postFailure(requestId, alarmResponse);
            if (state == AlarmState.Active) {
                if (TextUtils.equals(alarmResponse.getMessage(), "Cant find alarm")) {
                    stopAlarm(true);
                } else
                    handler.postDelayed(locationRunnable, locationRetryMillis);
            }
        }
    };

    /**
     * Android vibration pattern: start at once, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms. It
     * is used when the alarm is accepted and when a repeat is acknowledged.
     */
    private static final long[] vibratePattern = new long[]{0, 1000, 500, 1000};
    /**
     * Retry for a failed beacon location upload: resends the request stored in instances.
     */
    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            sendLocationUpdate();
        }
    };
    /**
     * Sends a live fix only while the tracker reports it is searching, the alarm is Active and no
     * position upload is in flight. Otherwise the fix is not sent from here.
     */
    private LocationListener locationListener = new NullLocationListener() {
        @Override
        public void onLocationUpdate(Location location, boolean searching) {
            super.onLocationUpdate(location, searching);
            if (searching && state == AlarmState.Active && positionRequestId == null) {
                sendPositionFix(location);
            }
        }
    };
    /**
     * Repeat-alarm outcome. Success vibrates, gives the stored record the None state code and
     * posts update 49. Failures retry after 5 s, replacing any pending retry. An unknown user logs
     * out, and the exact not-found message for the current alarm id ends the alarm.
     */
    private RepeatAlarmCallback repeatListener = new RepeatAlarmCallback() {
        @Override
        public void postSuccess(String requestId, RepeatAlarmResponse response) {
            super.postSuccess(requestId, response);
            if (state == AlarmState.Active) {
                vibrate(0, vibratePattern);
                Alarm currentAlarm = alarmDb.getAlarmById(AlarmController.this.currentAlarm.getAlarmId());
                if (currentAlarm != null) {
                    currentAlarm.setState(AlarmState.None.getCode());
                    // 49 = 1 + 16 + 32: the repeat bit, the sound check and stop recording.
                    handler.sendMessage(Message.obtain(handler, 11, 49, 0, currentAlarm));
                    postMessage(11, currentAlarm);
                }
            }
        }

        @Override
        public void postFailure(String requestId, RepeatAlarmResponse response, ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            if (state == AlarmState.Active) {
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, repeatRetryMillis);
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            // The unknown-user check runs whatever the state is, before the Active test below.
            if (response.getMessage() != null) {
                if (response.getMessage().contains("User doesnt exist")) {
                    logout(context.getString(eu.obrazo.skygdandroid.R.string.UserNotRegistered));
                    finishWithError(context.getString(eu.obrazo.skygdandroid.R.string.UserNotRegistered), true);
                    return;
                }
            }
            if (state == AlarmState.Active) {
                if (TextUtils.equals(response.getMessage(), "Could not find alarm with alarm id: " + currentAlarm.getAlarmId())) {
                    stopAlarm(true);
                } else {
                    handler.removeCallbacks(repeatRunnable);
                    handler.postDelayed(repeatRunnable, repeatRetryMillis);
                }
            }
        }
    };
    /**
     * Re-reads the current alarm from the repository, so the resent repeat uses the stored values;
     * it is skipped if the record is gone.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("inside runnableRepeatAlarmRequest,alarmState:" + state);
            if (state == AlarmState.Active) {
                Alarm currentAlarm = alarmDb.getAlarmById(AlarmController.this.currentAlarm.getAlarmId());
                if (currentAlarm != null) {
                    sendRepeatAlarm(currentAlarm);
                }
            }
        }
    };
    /**
     * Initial alarm request outcome. Success makes the alarm Active, resets the attempt count, and
     * posts update 63, which sets every follow-up bit from 1 to 32. It then decides on a call from
     * the response.
     */
    private AlarmCallback alarmListener = new AlarmCallback() {
        @Override
        public void postSuccess(String requestId, AlarmResponse response) {
            super.postSuccess(requestId, response);
            lastError = null;
            sendCount = 0;
            state = AlarmState.Active;
            vibrate(0, vibratePattern);
            currentAlarm.setState(AlarmController.this.state.getCode());
            handler.sendMessage(Message.obtain(handler, 11, 63, 0, currentAlarm));
            postMessage(11, currentAlarm);
            // Call handling order. nocall skips this block. A hold value delays the first state
            // poll by that many seconds and returns. An autoanswer value arms call acceptance for
            // that many minutes unless a call is already recorded. Otherwise the call number is
            // dialled unless it is empty or starts with +99. Every case except hold polls state
            // after 40 s.
            if (!response.isNocall()) {
                if (response.getHold() != null) {
                    handler.postDelayed(stateRunnable,
                            TimeUnit.SECONDS.toMillis(response.getHold()));
                    return;
                }
                if (response.getAutoanswer() != null) {
                    if (currentAlarm.getCallStatus() == null) {
                        telephony.acceptCall(TimeUnit.MINUTES.toMillis(response.getAutoanswer()));
                    }
                } else if (!TextUtils.isEmpty(response.getCall()) && !response.getCall().startsWith("+99")) {
                    callNumber(response.getCall());
                }
            }
            handler.postDelayed(stateRunnable, answerWaitMillis);
        }

        @Override
        public void postFailure(String requestId, AlarmResponse response, ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            lastError = errorType;
            // Escalation by attempt count. Attempts 1, 2, 4 and 5 retry after 5 s. Attempt 3 dials
            // the EC_PHONE1 number, or goes to retryAlarm when that number is not usable. Attempt
            // 6 goes to retryAlarm. Attempts 7 and later retry after 5 s again.
            if (sendCount == 3) {
                String number = settings.getString("EC_PHONE1");
                if (TextUtils.isEmpty(number) || number.startsWith("+99")) {
                    retryAlarm();
                } else {
                    // No retry is posted on this branch. The call callbacks call retryAlarm while
                    // the alarm is still Pending, and that restarts the attempts.
                    callNumber(number);
                }
            } else if (sendCount == 6) {
                retryAlarm();
            } else {
                handler.postDelayed(alarmRunnable, repeatRetryMillis);
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            // Cleared so that a retryAlarm triggered later by a call callback takes the plain 5 s
            // retry rather than a Wi-Fi toggle.
            lastError = null;
            if (response.getMessage() != null) {
                if (response.getMessage().contains("User doesnt exist")) {
                    logout(context.getString(eu.obrazo.skygdandroid.R.string.UserNotRegistered));
                    finishWithError(context.getString(eu.obrazo.skygdandroid.R.string.UserNotRegistered), true);
                    return;
                }
            }
            // On this path only attempt 3 is special; attempt 6 gets the ordinary 5 s retry.
            if (sendCount == 3) {
                // 国际码开头+99，跳过
                String number = settings.getString("EC_PHONE1");
                if (TextUtils.isEmpty(number) || number.startsWith("+99")) {
                    handler.postDelayed(alarmRunnable, repeatRetryMillis);
                } else {
                    callNumber(number);
                }
            } else {
                handler.postDelayed(alarmRunnable, repeatRetryMillis);
            }
        }
    };
    /**
     * Resends the initial alarm for currentAlarm; each run counts one more attempt in
     * sendAlarmMessage.
     */
    private Runnable alarmRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("inside runnableAlarmRequest:" + sendCount);
            sendAlarmMessage(currentAlarm);
        }
    };

    /**
     * State poll outcome while Active. A state of exactly "NOT ACTIVE" ends the alarm. Otherwise
     * the call rules follow the accept handler, except that a number is dialled only if no call is
     * recorded yet, and the next poll is scheduled. Removing stateRunnable before each repost
     * keeps a single poll chain.
     */
    private AlarmStateCallback stateListener = new AlarmStateCallback() {
        @Override
        public void postSuccess(String requestId, AlarmStateResponse response) {
            super.postSuccess(requestId, response);
            if (state == AlarmState.Active) {
                if (TextUtils.equals(response.getState(), "NOT ACTIVE")) {
                    stopAlarm(true);
                } else {
                    if (!response.isNocall()) {
                        // A hold value pushes the next poll out by that many seconds instead of 20
                        // s.
                        if (response.getHold() != null) {
                            handler.removeCallbacks(stateRunnable);
                            handler.postDelayed(stateRunnable,
                                    TimeUnit.SECONDS.toMillis(response.getHold()));
                            return;
                        } else if (response.getAutoanswer() != null) {
                            if (currentAlarm.getCallStatus() == null) {
                                telephony.acceptCall(TimeUnit.MINUTES.toMillis(response.getAutoanswer()));
                            }
                        } else if (!TextUtils.isEmpty(response.getCall()) && currentAlarm.getCallStatus() == null && !response.getCall().startsWith("+99")) {
                            callNumber(response.getCall());
                        }
                    }
                    handler.removeCallbacks(stateRunnable);
                    handler.postDelayed(stateRunnable, stateRetryMillis);
                }
            }
        }

        @Override
        public void postFailure(String requestId, AlarmStateResponse response, ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            if (state == AlarmState.Active) {
                handler.postDelayed(stateRunnable, stateRetryMillis);
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            if (state == AlarmState.Active) {
                handler.postDelayed(stateRunnable, stateRetryMillis);
            }
        }
    };
    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("inside runnableAlarmStateRequest");
            sendAlarmState(currentAlarm.getAlarmId());
        }
    };
    /**
     * Call-result report outcome. The response can again ask to hold polling, auto-answer or dial
     * a number, handled as in the state poll. Typed failures resend the stored request after 20 s,
     * and the message "Non existing alarmid" ends the alarm.
     */
    private CallResultCallback callResultListener = new CallResultCallback() {
        @Override
        public void postSuccess(String requestId, CallResultResponse response) {
            super.postSuccess(requestId, response);

            if (state == AlarmState.Active) {
                if (!response.isNocall()) {

                    if (response.getHold() != null) {
                        handler.removeCallbacks(stateRunnable);
                        handler.postDelayed(stateRunnable, TimeUnit.SECONDS.toMillis(response.getHold()));
                    } else if (response.getAutoanswer() != null) {
                        if (currentAlarm.getCallStatus() == null) {
                            telephony.acceptCall(TimeUnit.MINUTES.toMillis(response.getAutoanswer()));
                        }
                    } else if (!TextUtils.isEmpty(response.getCall()) && !response.getCall().startsWith("+99")) {
                        callNumber(response.getCall());
                    }
                }
            }
        }

        @Override
        public void postFailure(String requestId, CallResultResponse response, ErrorType errorType) {
            super.postFailure(requestId, response, errorType);
            if (state == AlarmState.Active) {
                handler.postDelayed(callResultRunnable, callResultRetryMillis);
            }
        }

        @Override
        public void postFailure(String requestId, ErrorResponse response) {
            super.postFailure(requestId, response);
            if (state == AlarmState.Active) {
                if ("Non existing alarmid".equals(response.getMessage())) {
                    stopAlarm(true);
                } else {
                    handler.postDelayed(callResultRunnable, callResultRetryMillis);
                }
            }
        }
    };
    /**
     * Resends the last call result that sendCallResultRequest stored in instances.
     */
    private Runnable callResultRunnable = new Runnable() {
        @Override
        public void run() {
            logger.debug("inside runnableCallResultRequest");
            sendCallResultRequest((CallResultRequest) instances.get(CallResultRequest.class));
        }
    };
    /**
     * Beacon sync task. It is stopped when an alarm starts and restarted through startSync when
     * stopAlarm runs with exit true.
     */
    private BeaconUpdateTask alarmNotifier;
    /**
     * Supplies the personal-message and voice-buffer files and controls recording.
     */
    private MessageManager soundRecorder;

    /**
     * Wires collaborators from the AppContext singleton and registers this object as location,
     * call and photo listener. It then restores the alarm left in the repository. When the user is
     * logged in, a Pending alarm resumes with message 14 and no bits, which resends the alarm. An
     * Active alarm resumes with bits 63, which restarts every follow-up upload, and state polling
     * restarts at once.
     */
    public AlarmController(Context context, CommandManager commander) {
        super(context, commander);
        retryCount = 0;
        handler = new AlarmHandler(AppContext.getInstance().getWorkerLooper());
        alarmDb = AppContext.getInstance().getLocationRepository();
        locationTracker = AppContext.getInstance().getLocationTracker();
        locationTracker.addListener(locationListener);
        locationRequest = new LocationConfig()
                .setRequiredTimePeriod(locationPeriodMillis).setEnabled(false);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        buttonManagerFactory = AppContext.getInstance().getButtonManagerFactory();
        telephony = AppContext.getInstance().getPhoneStateManager();
        batteryInfo = AppContext.getInstance().getBatteryMonitor();
        telephony.setListener(this);
        sendCount = 0;
        beaconController = AppContext.getInstance().getBeaconController();
        photoObserver = new PhotoObserver(context, handler, this);
        soundRecorder = AppContext.getInstance().getMessageManager();
        alarmNotifier = AppContext.getInstance().getBeaconUpdateTask();
        AppContext.getInstance().getAuthManager();
        currentAlarm = alarmDb.getCurrentAlarm();
        // fromCode gives AlarmState for stored codes 0 to 2 and null for any other code.
        state = currentAlarm == null ? AlarmState.None : AlarmState.fromCode(currentAlarm.getState());
        mode = settings.getBoolean(context.getString(eu.obrazo.skygdandroid.R.string.key_test_alarm),false) ? AlarmMode.Test : AlarmMode.Normal;
        logger.debug("constructor of alarmController, alarmState:" + state + ",alarmMode:" + mode);
        if (AppContext.getInstance().getLoginController().isLoggedIn()) {
            if (state == AlarmState.Pending) {
                handler.sendMessage(Message.obtain(handler, 14, currentAlarm));
                postMessage(14, currentAlarm);
            } else if (state == AlarmState.Active) {
                handler.sendMessage(Message.obtain(handler, 14, 63, 0, currentAlarm));
                postMessage(14, currentAlarm);
                handler.post(stateRunnable);
                photoObserver.startObserving(currentAlarm.getDateTime().getTime());
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);
            }
        }
    }

    /**
     * Returns to an idle baseline. It clears the attempt count and last error, resets telephony,
     * and drops every pending runnable and message on both handlers, which ends all retry and poll
     * chains. It also stops beacon scanning, unregisters the photo observer, and forgets every
     * in-flight upload and sent date.
     */
    private void resetAlarmState() {
        sendCount = 0;
        lastError = null;
        telephony.reset();
        mainHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (beaconController != null) {
            beaconController.removeListener(this);
            beaconController.stopScan();
        }
        context.getContentResolver().unregisterContentObserver(photoObserver);
        positionRequestId = null;
        beaconRequestId = null;
        photoRequestId = null;
        currentPhoto = null;
        currentSoundFile = null;
        lastPhotoDate = null;
        lastBeaconDate = null;
        lastPositionDate = null;
    }

    /**
     * Builds and stores a Pending alarm at the current UTC time. The tracker's last location is
     * stored as formatted position text and method, with its own UTC time; all three are null if
     * there is no location.
     */
    private Alarm createAlarm(String alarmId, AlarmSource source, String flags) {
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        if (TextUtils.isEmpty(alarmId))
            alarmId = String.format("%s%s", DeviceIdUtils.getDeviceId(), dateTimeFormat.print(dateTime));
        flags = getSourceFlags(source, flags);

        Location position = locationTracker.getLastLocation();
        Pair<String, String> positionPair = LocationFormatter.formatLocation(position);
        String positionStr = positionPair != null ? positionPair.first : null;
        String positionMethod = positionPair != null ? positionPair.second : null;
        Date dateTimePosition = position != null ? new DateTime(position.getTime(), DateTimeZone.UTC).toDate() : null;

        return alarmDb.createAlarm(alarmId, source, dateTime, flags, positionStr, positionMethod, dateTimePosition, AlarmState.Pending);
    }

    /**
     * Ends the current alarm. Message 12 is sent after resetAlarmState, because the reset's
     * removeCallbacksAndMessages would otherwise drop it; handling 12 finishes the record. With
     * exit true it also restarts beacon sync, resets geofences, clears power-save alarm mode,
     * switches a test alarm back to Normal (posting 16), and resets the safety timer on the main
     * thread.
     */
    private synchronized void stopAlarm(boolean exit) {
        state = AlarmState.None;
        resetAlarmState();
        handler.sendMessage(Message.obtain(handler, 12, currentAlarm));
        postMessage(12, currentAlarm);
        if (exit) {
            alarmNotifier.startSync();
            AppContext.getInstance().getGeofenceManager().resetState();
            AppContext.getInstance().getGeofenceManager().refresh();
            AppContext.getInstance().getPowerSaveManager().setAlarmActive(false);
            if(mode == AlarmMode.Test){
                settings.putBoolean(context.getString(eu.obrazo.skygdandroid.R.string.key_test_alarm), false);
                mode = AlarmMode.Normal;
                postMessage(16, currentAlarm);
            }
            mainHandler.post(() -> {
                        resetNotifications();
                    }
            );
        }

    }

    private static void resetNotifications() {
        AppContext.getInstance().getSafetyTimerController().reset();
    }


    /**
     * Dials on the main thread, and only while the current alarm has no call status. Once a call
     * has been recorded, later dial requests are dropped.
     */
    private void callNumber(final String number) {
        if (currentAlarm.getCallStatus() == null) {
            mainHandler.post(() -> {
                        callNumberNow(number);
                    }
            );
        }
    }

    private void callNumberNow(String number) {
        telephony.placeCall(number);
    }

    /**
     * Default flags per source apply only when the caller gave none; explicit flags are kept as
     * given. Example: a push alarm in test mode ends up with "27,18", and a source with no default
     * gets just "18".
     */
    private String getSourceFlags(AlarmSource source, String flags) {
        if (TextUtils.isEmpty(flags)) {
            switch (source) {
                case AlarmSourceSafeClick:
                    flags = "3";
                    break;
                case AlarmSourcePush:
                    flags = "27";
                    break;
                case AlarmSourceSosButton:
                case AlarmSourceDoroButton:
                case AlarmSourceSamsungXcover3ExternalKey:
                    flags = "25";
                    break;
                case AlarmSourceButtonInApp:
                    flags = "20";
                    break;
                case AlarmSourceLockScreen:
                    flags = "22";
                    break;
                case AlarmSourceTimed:
                    flags = "19";
                    break;
                case AlarmSourceIntent:
                    flags = "28";
                    break;
                case AlarmSourceNotification:
                    flags = "26";
                    break;
                case AlarmSourceGeofence:
                    flags = "7";
                    break;
                default:
                    flags = "";
            }
        }
        // Test alarms are additionally marked with flag 18
        if (mode == AlarmMode.Test)
            if (TextUtils.isEmpty(flags))
                flags = "18";
            else
                flags += ",18";
        return flags;
    }

    /**
     * Retry path: resends the position request last stored in instances, whether sendPositionFix
     * or sendPositionFromRecord stored it.
     */
    private void sendPositionUpdate() {
        logger.debug("inside runnablePositionUpdateRequest");
        PositionUpdateRequest request = (PositionUpdateRequest) instances.get(PositionUpdateRequest.class);
        if (request == null) {
            logger.debug("inside runnablePositionUpdateRequest request is null");
        }
        startPositionUpload(request);
    }

    /**
     * Retry path: resends the beacon location request last stored in instances by
     * sendBeaconUpdate.
     */
    private void sendLocationUpdate() {
        logger.debug("inside runnableLocationUpdateRequest");
        LocationUpdateRequest request = (LocationUpdateRequest) instances.get(LocationUpdateRequest.class);
        if (request == null) {
            logger.debug("inside runnableLocationUpdateRequest request is null");
        }
        startLocationUpload(request);
    }

    /**
     * Builds and starts the initial alarm request. Each call counts one attempt in sendCount, and
     * the failure handlers use that count to escalate.
     */
    private void sendAlarmMessage(Alarm currentAlarm) {
        logger.debug("sendAlarmMessage,alarmId:" + currentAlarm.getAlarmId());
        sendCount++;
        String phoneNumber = settings.getString("phonenumber");
        AlarmRequest request = new AlarmRequest();
        request.setSimid(DeviceIdUtils.getPaddedId(phoneNumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setProductid("Android_2");
        request.setId(currentAlarm.getAlarmId());
        request.setFlags(currentAlarm.getFlags());
        // If the repository holds a position taken before the alarm that is newer than the alarm's
        // own position, or the alarm has none, that position replaces the alarm's position fields.
        Position positionDb = alarmDb.findLastPositionBefore(currentAlarm.getDateTime());
        if (positionDb != null) {
            if (currentAlarm.getDateTimePosition() == null || currentAlarm.getDateTimePosition().getTime() < positionDb.getDateTime().getTime()) {
                Pair<String, String> position = LocationFormatter.formatPosition(positionDb);
                currentAlarm.setPosition(position != null ? position.first : null);
                currentAlarm.setPosMethod(position != null ? position.second : null);
                currentAlarm.setDateTimePosition(positionDb.getDateTime());
            }
        }
        // An empty position is sent as NOGPSDATA, and an empty method as UNKNOWN.
        request.setAlarmposition(TextUtils.isEmpty(currentAlarm.getPosition()) ? "NOGPSDATA" : currentAlarm.getPosition());
        request.setPosmethod(TextUtils.isEmpty(currentAlarm.getPosMethod()) ? "UNKNOWN" : currentAlarm.getPosMethod());
        if (currentAlarm.getDateTimePosition() != null) {
            // Up to 10 positions before the alarm time are fetched. Each one whose time differs
            // from the main position fills the next free slot. Example: 10 positions, one of them
            // the main position, fill exactly slots 1 to 9. A failed reflective call is logged,
            // and that slot goes to the next position.
            List<Position> positions = alarmDb.getPositionsBefore(10, currentAlarm.getDateTime());
            int paramCount = 1;
            for (int i = 0; i < positions.size(); i++) {
                Position position = positions.get(i);
                if (currentAlarm.getDateTimePosition().getTime() != position.getDateTime().getTime()) {
                    Pair<String, String> pos = LocationFormatter.formatPosition(position);
                    try {
                        // Fills setPosition1 .. setPosition9 with earlier positions
                        AlarmRequest.class.getMethod(String.format("setPosition%d", paramCount), String.class).invoke(request, pos.first);
                        paramCount++;
                        if (paramCount > 9) {
                            break;
                        }
                    } catch (NoSuchMethodException e) {
                        logger.error("call set position method exception", e);
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        logger.error("call set position method exception", e);
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        logger.error("call set position method exception", e);
                        e.printStackTrace();
                    }
                }
            }
            // Kept so that a later position success (bit 2) has a sent date; it is null when the
            // alarm carries no position.
            lastPositionDate = new DateTime(currentAlarm.getDateTimePosition().getTime(), DateTimeZone.UTC).toDate();
        } else {
            lastPositionDate = null;
        }
        DateTime time = new DateTime(currentAlarm.getDateTime(), DateTimeZone.UTC);
        request.setDayte(dateFormat.print(time));
        request.setTime(timeFormat.print(time));
        request.setBatterystrength(batteryInfo.getLevel());
        Integer cellId = telephony.getCellId();
        // A missing cell id is sent as "00". A signal strength of 99 is sent as "- dBm" instead of
        // a number.
        request.setCellid(cellId == null ? "00" : String.valueOf(cellId));
        request.setNetworkmode(telephony.getNetworkType());
        request.setSignalstrength(telephony.getSignalStrength() == 99 ? "- dBm" : String.format("%d dBm", telephony.getSignalStrength()));
        request.setSignalquality(telephony.getSignalLevel());
        request.setOperator(telephony.getOperatorName());
        request.setContrycode(telephony.getCountryCode());
        request.setFirmware(Build.VERSION.RELEASE);
        request.setManufacturer(Build.MANUFACTURER);
        request.setModel(Build.MODEL);

        Command<AlarmCallback> command = new AlarmCommand(context, request);
        command.setListener(alarmListener);
        commander.startCommand(command);
    }

    /**
     * Sends a one-line position SMS to EC_SMS1 and returns true. It returns false when the SMS
     * setting is off or the number is empty or starts with +99. The text carries the alarm id,
     * padded SIM id, country code (empty if unknown), battery level, position method and compact
     * position. The log shows the destination and SIM id only in their encodeBase64Reversed form.
     */
    private boolean sendAlarmSms(Alarm currentAlarm) {
        if (!settings.getBoolean("key_send_sms", false))
            return false;

        String destinationAddress = settings.getString("EC_SMS1");
        logger.debug("sendAlarmSms,destinationAddress:" + DeviceIdUtils.encodeBase64Reversed(destinationAddress));
        if (!TextUtils.isEmpty(destinationAddress) && !destinationAddress.startsWith("+99")) {
            String countryCode = telephony.getCountryCode();

            Location location = locationTracker.getLastLocation();
            Pair<String, String> position = LocationFormatter.formatLocationCompact(location);
            int batteryLevel = AppContext.getInstance().getBatteryMonitor().getLevel();
            String simId = DeviceIdUtils.getPaddedId(settings.getString("phonenumber"));

            String format = "position id=%s sim=%s cc=%s b=%d pm=%s pos=%s";
            String scAddress = null;
            String text = String.format(Locale.getDefault(), format,
                    currentAlarm.getAlarmId(),
                    simId,
                    countryCode == null ? "" : countryCode,
                    batteryLevel,
                    position.second,
                    position.first);

            SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, null, null);
            text = text.replace("sim=" + simId, "sim=" + DeviceIdUtils.encodeBase64Reversed(simId));
            logger.debug("sendAlarmSms text:" + text);
            return true;
        }
        return false;
    }

    /**
     * Asks the server for the alarm's state and reports the battery level; stateListener schedules
     * the next poll.
     */
    private void sendAlarmState(String alarmId) {
        logger.debug("sendAlarmState,alarmId:" + alarmId);
        AlarmStateRequest request = new AlarmStateRequest();
        request.setAlarmid(alarmId);
        request.setBatterystrength(batteryInfo.getLevel());
        Command<AlarmStateCallback> command = new AlarmStateCommand(context, request);
        command.setListener(stateListener);
        commander.startCommand(command);
    }

    /**
     * Reports a call outcome code, with the number and duration when they are known.
     */
    private void sendCallResult(int outcome, String telNo, Integer duration) {
        CallResultRequest request = new CallResultRequest();
        request.setAlarmid(currentAlarm.getAlarmId());
        request.setOutcome(outcome);
        request.setTelephonenumber(telNo);
        request.setDuration(duration);

        sendCallResultRequest(request);
    }

    /**
     * Stores the request in instances before sending it, so callResultRunnable can resend the same
     * request.
     */
    private void sendCallResultRequest(CallResultRequest request) {
        instances.put(CallResultRequest.class, request);
        Command<CallResultCallback> command = new CallResultCommand(context, request);
        command.setListener(callResultListener);
        commander.startCommand(command);
    }


    /**
     * Sends one beacon reading as a location update for the current alarm. The sent date comes
     * from the stored beacon item when the info wraps one, otherwise from the reading's own time.
     * The request is stored for the 3 s retry.
     */
    private synchronized void sendBeaconUpdate(BeaconInfo info) {
        if (info.beaconItem == null) {
            lastBeaconDate = info.dateTime.toDate();
        } else {
            lastBeaconDate = info.beaconItem.getDateTime();
        }

        LocationUpdateRequest request = new LocationUpdateRequest();
        request.setAlarmid(currentAlarm.getAlarmId());
        request.setLocation(info.toString());

        instances.put(LocationUpdateRequest.class, request);
        startLocationUpload(request);
    }

    /**
     * Records the command's request id in beaconRequestId before starting it, so beacon changes
     * are ignored until the bit-4 handling clears it.
     */
    private void startLocationUpload(LocationUpdateRequest request) {
        Command<LocationUpdateCallback> command = new LocationUpdateCommand(context, request);
        command.setListener(locationUpdateListener);
        beaconRequestId = command.getRequestId();
        commander.startCommand(command);
    }

    /**
     * Sends a live fix and records its UTC time as the last sent position date.
     */
    private synchronized void sendPositionFix(Location location) {
        lastPositionDate = new DateTime(location.getTime(), DateTimeZone.UTC).toDate();

        PositionUpdateRequest request = new PositionUpdateRequest();
        request.setAlarmid(currentAlarm.getAlarmId());
        Pair<String, String> position = LocationFormatter.formatLocation(location);
        request.setPosition(position.first);
        request.setPosmethod(position.second);

        instances.put(PositionUpdateRequest.class, request);
        startPositionUpload(request);
    }

    /**
     * Records positionRequestId before starting, which blocks further live fixes until the bit-2
     * handling clears it.
     */
    private void startPositionUpload(PositionUpdateRequest request) {
        Command<PositionUpdateCallback> command = new PositionUpdateCommand(context, request);
        command.setListener(positionListener);
        positionRequestId = command.getRequestId();
        commander.startCommand(command);
    }

    /**
     * Sends a stored position record. It is called from the bit-2 handling to walk through the
     * positions recorded after the last one sent.
     */
    private synchronized void sendPositionFromRecord(Position positionRecord) {
        lastPositionDate = positionRecord.getDateTime();

        PositionUpdateRequest request = new PositionUpdateRequest();
        request.setAlarmid(currentAlarm.getAlarmId());
        Pair<String, String> position = LocationFormatter.formatPosition(positionRecord);
        request.setPosition(position.first);
        request.setPosmethod(position.second);

        instances.put(PositionUpdateRequest.class, request);
        startPositionUpload(request);
    }

    /**
     * Sends a repeat for an alarm record, either the current alarm or a child. It carries the same
     * device and network fields as the initial request but no position; repeatListener handles the
     * reply.
     */
    private void sendRepeatAlarm(Alarm currentAlarm) {
        logger.debug("sendRepeatAlarmMessage,alarmId:" + currentAlarm.getAlarmId());
        String phoneNumber = settings.getString("phonenumber");
        RepeatAlarmRequest request = new RepeatAlarmRequest();
        request.setSimid(DeviceIdUtils.getPaddedId(phoneNumber));
        request.setPhoneid(DeviceIdUtils.getDeviceId());
        request.setId(currentAlarm.getAlarmId());
        DateTime time = new DateTime(currentAlarm.getDateTime(), DateTimeZone.UTC);
        request.setDayte(dateFormat.print(time));
        request.setTime(timeFormat.print(time));
        request.setBatterystrength(batteryInfo.getLevel());
        Integer cellId = telephony.getCellId();
        request.setCellid(cellId == null ? "00" : String.valueOf(cellId));
        request.setNetworkmode(telephony.getNetworkType());
        request.setSignalstrength(telephony.getSignalStrength() == 99 ? "- dBm" : String.format("%d dBm", telephony.getSignalStrength()));
        request.setSignalquality(telephony.getSignalLevel());
        request.setOperator(telephony.getOperatorName());
        request.setContrycode(telephony.getCountryCode());
        Command<RepeatAlarmCallback> command = new RepeatAlarmTask(context, request);
        command.setListener(repeatListener);
        commander.startCommand(command);
    }

    /**
     * Schedules the next initial alarm attempt. After no error or an HTTP error it retries in 5 s.
     * After any other error type it flips Wi-Fi first and waits 15 s. Example: with Wi-Fi
     * connected, setWifiEnabled(context, false) turns it off; with Wi-Fi not connected, it is
     * turned on.
     */
    private void retryAlarm() {
        if (lastError == null || lastError == ErrorType.ERROR_HTTP) {
            handler.postDelayed(alarmRunnable, repeatRetryMillis);
        } else {
            // Toggle Wi-Fi before the next attempt
            NetworkUtils.setWifiEnabled(context, !NetworkUtils.isWifiConnected(context));
            handler.postDelayed(alarmRunnable, alarmRetryMillis);
        }
    }

    /**
     * Uploads one photo, given as a content uri and its taken timestamp. The photo is kept as
     * current for retries, and its timestamp becomes the last photo date. The request id blocks
     * onNewPhoto until the bit-8 handling clears it.
     */
    private synchronized void uploadPhoto(Pair<Uri, Long> photo) {
        currentPhoto = photo;
        lastPhotoDate = new DateTime(photo.second, DateTimeZone.UTC).toDate();
        logger.debug("ImageHelper uploadPhoto lastUploadedPhotoDateTaken:" + lastPhotoDate.getTime());
        Command<UploadCallback> command = new PhotoUploadCommand(context, currentAlarm.getAlarmId(), photo.first);
        command.setListener(photoListener);
        photoRequestId = command.getRequestId();
        commander.startCommand(command);
    }

    /**
     * Uploads a sound file for the current alarm. Any file other than the personal message file is
     * flagged as a voice buffer.
     */
    private synchronized void uploadSound(File file) {
        currentSoundFile = file;
        boolean voiceBuffer = !file.getAbsolutePath().equals(soundRecorder.getPersonalMessageFile().getAbsolutePath());
        Command<UploadCallback> command = new SoundUploadCommand(context, currentAlarm.getAlarmId(), file.getAbsolutePath(), voiceBuffer);
        command.setListener(soundListener);
        commander.startCommand(command);
    }

    /**
     * Start of the open spacing window, or null when no window is open.
     */
    private DateTime vibrateTime;

    /**
     * Keeps vibrations at least 3000 ms apart. Example: the trigger vibrates at t=0 and opens a
     * window. An acceptance at t=1200 is deferred to t=4200 and the window is closed. The deferred
     * call, flagged by skipVibrate, vibrates without opening a new window, so the next call
     * vibrates at once. A call made after the window has passed vibrates at once and closes the
     * window.
     */
    private void vibrate(long milliseconds, long[] pattern) {
        // Two vibrations closer than vibrateMillis are spaced out
        if (vibrateTime == null) {
            if (!skipVibrate) {
                vibrateTime = new DateTime(DateTimeZone.UTC);
            } else {
                skipVibrate = false;
            }
        } else {
            long elapsed = new DateTime(DateTimeZone.UTC).getMillis() - vibrateTime.getMillis();
            if (elapsed < vibrateMillis) {
                mainHandler.postDelayed(() -> vibrateLater(milliseconds, pattern), vibrateMillis);
                vibrateTime = null;
                return;
            } else {
                vibrateTime = null;
            }
        }

        logger.debug("inside vibrate, ms:" + milliseconds + ", pattern:" + pattern);
        // A null pattern gives one vibration of the given length and one button buzz. A pattern
        // plays once (repeat index -1) with two button buzzes.
        if (pattern == null) {
            vibrator.vibrate(milliseconds);
            if (buttonManagerFactory != null)
                buttonManagerFactory.getCurrentManager().buzzButton();
        } else {
            vibrator.vibrate(pattern, -1);
            if (buttonManagerFactory != null) {
                buttonManagerFactory.getCurrentManager().buzzButton();
                buttonManagerFactory.getCurrentManager().buzzButton();
            }
        }
    }

    /**
     * Set only by vibrateLater, so the deferred vibration neither opens a new window nor is
     * deferred again.
     */
    private boolean skipVibrate = false;

    private void vibrateLater(long milliseconds, long[] pattern) {
        skipVibrate = true;
        vibrateTime = null;
        vibrate(milliseconds, pattern);
    }

    /**
     * Photo observer callback. It uploads a new photo at once while the alarm is Active and no
     * photo upload is running; otherwise the photo is skipped here.
     */
    @Override
    public void onNewPhoto(Pair<Uri, Long> photo) {
        logger.debug("onNewPhoto, newPhoto uri:" + photo.first + ",timestamp:" + photo.second);
        if (state == AlarmState.Active && photoRequestId == null) {
            uploadPhoto(photo);
        }
    }

    /**
     * Call-idle callback while Active. It marks the alarm as accepting a call, saves it through an
     * update with no bits, and reports outcome 6 when the SIM is ready or 5 otherwise.
     */
    @Override
    public void onCallIdle() {
        logger.debug("noAutoAnswer:" + state);
        if (state == AlarmState.Active) {
            currentAlarm.setCallStatus(PhoneStateManager.CallState.AcceptingCall.getCode());
            handler.sendMessage(Message.obtain(handler, 11
                    , currentAlarm));
            if (telephony.isSimReady())
                sendCallResult(6, null, null);
            else
                sendCallResult(5, null, null);
        }
    }

    /**
     * While Active, marks an outgoing call and reports outcome 6 with the number. While Pending,
     * it schedules the next alarm attempt through retryAlarm, which is how the failure-path call
     * returns to the retry chain.
     */
    @Override
    public void onNumberDialed(String phoneNumber) {
        logger.debug("callRejected:" + phoneNumber + "alarmState:" + state);
        if (state == AlarmState.Active) {
            currentAlarm.setCallStatus(PhoneStateManager.CallState.DoingCall.getCode());
            handler.sendMessage(Message.obtain(handler, 11
                    , currentAlarm));
            sendCallResult(6, phoneNumber, null);
        } else if (state == AlarmState.Pending) {
            retryAlarm();
        }
    }

    /**
     * While Active, reports outcome 1 for an accepted call and 0 for a placed call, with number
     * and duration; other end states only update the record. While Pending, the next alarm attempt
     * is scheduled.
     */
    @Override
    public void onCallFinished(PhoneStateManager.CallState status, String phoneNumber, int duration) {
        logger.debug("callFinished:" + status + " phoneNumber:" + phoneNumber + "duration:" + duration + " alarmState:" + state);
        if (state == AlarmState.Active) {
            currentAlarm.setCallStatus(status.getCode());
            handler.sendMessage(Message.obtain(handler, 11
                    , currentAlarm));
            switch (status) {
                case AcceptingCall:
                    sendCallResult(1, phoneNumber, duration);
                    break;
                case DoingCall:
                    sendCallResult(0, phoneNumber, duration);
                    break;
                default:
                    break;
            }
        } else if (state == AlarmState.Pending) {
            retryAlarm();
        }
    }

    /**
     * While Active, records the failed call state and reports outcome 6 when the SIM is ready,
     * else 5. While Pending, the next alarm attempt is scheduled.
     */
    @Override
    public void onCallFailed(PhoneStateManager.CallState status, String phoneNumber) {
        logger.debug("callFailed:" + status + " phoneNumber:" + phoneNumber + " alarmState:" + state);
        if (state == AlarmState.Active) {
            currentAlarm.setCallStatus(status.getCode());
            handler.sendMessage(Message.obtain(handler, 11
                    , currentAlarm));
            if (telephony.isSimReady())
                sendCallResult(6, phoneNumber, null);
            else
                sendCallResult(5, phoneNumber, null);
        } else if (state == AlarmState.Pending) {
            retryAlarm();
        }
    }

    public void triggerAlarmBySource(AlarmSource source)
    {
        triggerAlarmWithFlags(source, null);
    }

    public void triggerAlarmWithFlags(AlarmSource source, String flags)
    {
        triggerAlarm(source, null, flags);
    }
    /**
     * Entry point for a new alarm. Nothing happens if the service setting is off; its default
     * comes from resources. From None it creates a Pending alarm and posts message 10, which sends
     * the SMS and the alarm request and starts tracking. While Pending or Active it adds a child
     * alarm instead.
     */
    public void triggerAlarm(AlarmSource source, String alarmId, String flags) {
        // Re-reading the test setting here makes a changed setting apply from the next trigger.
        updateAlarmMode();
        logger.debug("triggerAlarm source:" + source + ",alarmId:" + alarmId + ",flags:" + flags + ",alarmState:" + state + ",alarmMode:" + mode);
        boolean enabled = settings.getBoolean(context.getString(eu.obrazo.skygdandroid.R.string.key_obrazo_service), context.getResources().getBoolean(eu.obrazo.skygdandroid.R.bool.default_obrazo_service));
        if (!enabled) {
            logger.debug("acme service is not active");
            return;
        }
        switch (state) {
            case None:
                state = AlarmState.Pending;
                currentAlarm = createAlarm(alarmId, source, flags);
                handler.sendMessage(Message.obtain(handler, 10, currentAlarm));
                postMessage(10, currentAlarm);
                vibrate(1000, null);
                // Beacon sync pauses while the alarm runs; stopAlarm with exit true restarts it.
                alarmNotifier.stop();
                break;
            case Active:
            case Pending:
                createChildAlarm(source, flags);
                break;
            default:
                break;
        }
    }

    /**
     * Records a further trigger during a running alarm as a child. The child reuses the parent's
     * id and names the parent. Message 13 sends its SMS and, if the alarm is Active, a repeat. In
     * Test mode such triggers are dropped.
     */
    private void createChildAlarm(AlarmSource source, String flags) {
        if (mode == AlarmMode.Normal) { //ignore events during test
            Alarm newChildAlarm = createAlarm(currentAlarm.getAlarmId(), source, flags);
            newChildAlarm.setParentAlarmId(currentAlarm.getAlarmId());
            handler.sendMessage(Message.obtain(handler, 13, newChildAlarm));
            postMessage(13, newChildAlarm);
            vibrate(1000, null);
        }
    }

    public void updateAlarmMode() {
        mode = settings.getBoolean(context.getString(eu.obrazo.skygdandroid.R.string.key_test_alarm),false) ? AlarmMode.Test : AlarmMode.Normal;
    }

    /**
     * Forwards the progress codes 10 to 16 to the listener as strings, together with their data;
     * any other code is dropped.
     */
    @Override
    protected void notifyProgress(TaskListener listener, int state, Object data) {
        switch (state) {
            case 10:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            case 11:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            case 12:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            case 13:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            case 14:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            case 15:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            case 16:
                listener.onProgress(this, String.valueOf(state), data);
                break;
            default:
                break;
        }
    }


    private final class AlarmHandler extends Handler {
        public AlarmHandler(Looper looper) {
            super(looper);
        }

        // what: 10 alarm started, 11 alarm update, 12 alarm finished, 13 child alarm, 14 alarm resumed.
        // arg1 bits: 1 repeat, 2 position, 4 beacon, 8 photo, 16 sound, 32 stop recording, 64 sound uploaded.
        @Override
        public void handleMessage(Message msg) {
            // Only messages carrying an Alarm are handled here. Runnables posted to this handler
            // run on their own and never reach this method.
            if (msg != null && msg.obj instanceof Alarm) {
                logger.debug("handleMessage what:" + msg.what + ",arg1:" + msg.arg1 + ",msg.arg2:" + msg.arg2 + ",currentUploadingSound:" + currentSoundFile);

                Alarm alarm = (Alarm) msg.obj;

                switch (msg.what) {
                    // Start: sends the SMS unless in test mode, saves the record, and sends the
                    // initial alarm. It then starts location tracking, beacon scanning and photo
                    // observation from the alarm time.
                    case 10:
                        if (mode != AlarmMode.Test) {
                            if (sendAlarmSms(alarm))
                                alarm.setSmsSent(true);
                            else
                                alarm.setSmsSent(false);
                        }
                        alarmDb.updateAlarm(alarm);

                        sendAlarmMessage(alarm);

                        locationTracker.startWithConfig(locationRequest);
                        if (beaconController != null) {
                            beaconController.addListener(AlarmController.this);
                            beaconController.startScan(500L, BeaconController.TIME_SCAN_AGRESSIVE);
                        }

                        photoObserver.startObserving(alarm.getDateTime().getTime());
                        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);
                        break;
                    // Update: first copies the sent dates for the bits present onto the alarm and
                    // saves it; then handleAlarmActions starts the next work. The save must come
                    // first, because handleAlarmActions re-reads the current alarm from the
                    // repository to get those dates.
                    case 11:
                        if ((msg.arg1 & 2) == 2) {
                            if (lastPositionDate != null)
                                alarm.setLastSentPositionDate(lastPositionDate);
                            alarmDb.resetPositionSync(20);
                        }
                        if ((msg.arg1 & 4) == 4) {
                            if (lastBeaconDate != null) {
                                alarm.setLastSentBeaconDate(lastBeaconDate);
                                settings.putLong("lastBeaconSentDate", lastBeaconDate.getTime());
                            }
                            alarmDb.resetBeaconSync(20);
                        }
                        if ((msg.arg1 & 8) == 8) {
                            if (lastPhotoDate != null) {
                                logger.debug("ImageHelper set lastUploadedPhotoDateTaken:" + lastPhotoDate.getTime());
                                alarm.setLastUploadedPhotoDateTaken(lastPhotoDate);
                            }
                            // A photo taken at or before the alarm time adds one to the pre-alarm
                            // count read from the repository. Once that count reaches 2, the photo
                            // search stops looking before the alarm.
                            if (lastPhotoDate != null && lastPhotoDate.getTime() <= alarm.getDateTime().getTime()) {
                                Alarm currentAlarm = alarmDb.getCurrentAlarm();
                                alarm.setCountUploadedPhotosTakenBeforeAlarm((currentAlarm.getCountUploadedPhotosTakenBeforeAlarm() != null ? currentAlarm.getCountUploadedPhotosTakenBeforeAlarm() : 0) + 1);
                            }

                        }
                        // Sound success: a personal message stores its last modified time on the
                        // alarm, which later keeps it from being uploaded again. currentSoundFile
                        // is then cleared so the sound check can pick the next file.
                        if ((msg.arg1 & 64) == 64) {
                            if (currentSoundFile != null)
                                logger.debug("handleMessage NEED_SOUND_UPLOAD_SUCCESS, currentUploadingSound:" + currentSoundFile.getAbsolutePath());
                            else
                                logger.debug("handleMessage NEED_SOUND_UPLOAD_SUCCESS, currentUploadingSound is null");

                            if (currentSoundFile != null && currentSoundFile.getAbsolutePath().equals(soundRecorder.getPersonalMessageFile().getAbsolutePath())) {
                                AbstractInstant timestamp = soundRecorder.getLastModifiedDate();
                                if (timestamp != null) {
                                    alarm.setLastModifiedDateOfPrivateAudioMessage(timestamp.toDate());
                                }
                            } else if (currentSoundFile != null) {
                                // An uploaded voice buffer is used up, so it is not sent again.
                                currentSoundFile.delete();
                            }
                            currentSoundFile = null;
                        }
                        alarmDb.saveAlarm(alarm);

                        handleAlarmActions(msg, alarm);

                        break;
                    // Finish: closes the record in the repository and resets the beacon and
                    // position sync.
                    case 12:
                        alarmDb.finishAlarm(alarm);
                        alarmDb.resetBeaconSync(20);
                        alarmDb.resetPositionSync(20);
                        break;
                    // Child alarm: sends its SMS unless in test mode and saves it. It is repeated
                    // to the server only if the parent is already Active; a child created while
                    // Pending is only stored.
                    case 13:
                        if (mode != AlarmMode.Test) {
                            if (sendAlarmSms(alarm))
                                alarm.setSmsSent(true);
                            else
                                alarm.setSmsSent(false);
                        }
                        alarmDb.updateAlarm(alarm);
                        if (state == AlarmState.Active) {
                            sendRepeatAlarm(alarm);
                        }
                        break;
                    // Resume after construction; see handleAlarmRetry.
                    case 14:
                        handleAlarmRetry(msg, alarm);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Acts on each arg1 bit in turn. The current alarm is read fresh from the repository for
         * the last-sent dates and the photo count.
         */
        private void handleAlarmActions(Message msg, Alarm alarm) {
            logger.debug("handleNeededAlarmActions,currentUploadingSound:" + currentSoundFile);
            Alarm currentAlarm = alarmDb.getCurrentAlarm();
            if ((msg.arg1 & 1) == 1) {
                Alarm actualAlarm = alarmDb.getAlarmById(alarm.getAlarmId());
                if (actualAlarm != null) {
                    // On a resume (14), the SMS is sent first if it was not sent before.
                    if (msg.what == 14 && (actualAlarm.getSmsSent() == null || !actualAlarm.getSmsSent())) {
                        if (mode != AlarmMode.Test) {
                            if (sendAlarmSms(actualAlarm))
                                actualAlarm.setSmsSent(true);
                            else
                                actualAlarm.setSmsSent(false);
                        }
                        alarmDb.updateAlarm(actualAlarm);
                    }

                    sendRepeatAlarm(actualAlarm);
                }
            }
            // Position chain: clears the in-flight marker and sends the first stored position
            // after the last one sent. Its success comes back here with bit 2 again, until no
            // newer position exists.
            if ((msg.arg1 & 2) == 2) {
                positionRequestId = null;
                if (state == AlarmState.Active) {
                    Position nextPosition = alarmDb.findPositionAfter(currentAlarm.getLastSentPositionDate());
                    if (nextPosition != null) {
                        sendPositionFromRecord(nextPosition);
                    }
                }
            }
            // Beacon chain, the same as the position chain. It starts from the alarm time when no
            // beacon has been sent yet.
            if ((msg.arg1 & 4) == 4) {
                beaconRequestId = null;
                if (state == AlarmState.Active) {
                    BeaconItem nextBeacon = alarmDb.findBeaconAfter(currentAlarm.getLastSentBeaconDate() == null ? alarm.getDateTime() : currentAlarm.getLastSentBeaconDate());
                    if (nextBeacon != null) {
                        sendBeaconUpdate(new BeaconInfo(nextBeacon));
                    }
                }
            }
            if ((msg.arg1 & 8) == 8) {
                photoRequestId = null;
                if (state == AlarmState.Active) {
                    Pair<Uri, Long> photo = null;
                    Date lastUploadedPhotoDateTakenForCurrentAlarm = currentAlarm.getLastUploadedPhotoDateTaken();
                    if (lastUploadedPhotoDateTakenForCurrentAlarm == null) {
                        // First search: photos taken in the hour before the alarm.
                        photo = ImageHelper.getPhotoBetweenTimestamps(context, 0, alarm.getDateTime().getTime() - photoLookbackMillis, alarm.getDateTime().getTime(), logger);
                        logger.debug("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm == null, photo:" + photo);
                    } else if ((currentAlarm.getCountUploadedPhotosTakenBeforeAlarm() == null || currentAlarm.getCountUploadedPhotosTakenBeforeAlarm() < 2) && lastUploadedPhotoDateTakenForCurrentAlarm.getTime() < alarm.getDateTime().getTime()) {
                        photo = ImageHelper.getPhotoBetweenTimestamps(context, 0, lastUploadedPhotoDateTakenForCurrentAlarm.getTime() + 1001, alarm.getDateTime().getTime(), logger);
                        logger.debug("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm.getTime() < alarm.getDateTime(), photo:" + photo);
                    }
                    // Nothing found before the alarm: search from just after the alarm time, or
                    // just after the last upload if that is later, up to now.
                    if (photo == null) {
                        if (lastUploadedPhotoDateTakenForCurrentAlarm == null) {
                            photo = ImageHelper.getPhotoBetweenTimestamps(context, 0, alarm.getDateTime().getTime() + 1001, DateTime.now(DateTimeZone.UTC).toDate().getTime(), logger);
                            logger.debug("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm == null && photo == null, photo:" + photo);
                        } else {
                            photo = ImageHelper.getPhotoBetweenTimestamps(context, 0, Math.max(alarm.getDateTime().getTime() + 1001, lastUploadedPhotoDateTakenForCurrentAlarm.getTime() + 1001), DateTime.now(DateTimeZone.UTC).toDate().getTime(), logger);
                            logger.debug("ImageHelper NEED_CHECK_PHOTO_UPDATE lastUploadedPhotoDateTakenForCurrentAlarm != null && photo == null, photo:" + photo);
                        }
                    }
                    if (photo != null) {
                        uploadPhoto(photo);
                    }
                }
            }
            // Recording stops only while no sound upload is running.
            if ((msg.arg1 & 32) == 32 && currentSoundFile == null && state == AlarmState.Active) {
                soundRecorder.stopRecording();
            }
            // Sound check, only while no sound upload is running. The personal message goes first,
            // once per alarm, while it exists, is non-empty and has no stored upload time.
            // Otherwise a non-empty voice buffer is uploaded and an empty one deleted.
            if (((msg.arg1 & 16) == 16 || (msg.arg1 & 64) == 64)
                    && currentSoundFile == null) {
                logger.debug("handleNeededAlarmActions sound check,alarmState:"+state);
                if (state == AlarmState.Active) {
                    File personalMessage = soundRecorder.getPersonalMessageFile();
                    if (personalMessage.exists() && personalMessage.length() > 0
                            && currentAlarm.getLastModifiedDateOfPrivateAudioMessage() == null) {
                        logger.debug("handleNeededAlarmActions uploadSound,personalMessage");
                        uploadSound(personalMessage);
                    } else {
                        File voiceBufferFile = soundRecorder.getVoiceBufferFile();
                        if (voiceBufferFile.exists() && voiceBufferFile.length() > 0) {
                            logger.debug("handleNeededAlarmActions uploadSound,voiceBuffer");
                            uploadSound(voiceBufferFile);
                        } else if (voiceBufferFile.exists() && voiceBufferFile.length() == 0) {
                            logger.debug("handleNeededAlarmActions no uploadSound,before voice buffer delete");
                            voiceBufferFile.delete();
                        } else {
                            logger.debug("handleNeededAlarmActions no uploadSound");
                        }
                    }
                }
            } else if ((msg.arg1 & 16) == 16 || (msg.arg1 & 64) == 64) {
                    logger.debug("handleNeededAlarmActions sound check,currentUploadingSound:" + currentSoundFile);
            }
        }

        /**
         * Resume after construction. A Pending alarm gets its SMS if it was not sent yet, and its
         * initial request is resent. In any state, tracking, beacon scanning and photo observation
         * restart, and then the bits run as for an update.
         */
        private void handleAlarmRetry(Message msg, Alarm alarm) {
            if (state == AlarmState.Pending) {
                if (alarm.getSmsSent() == null || !alarm.getSmsSent()) {
                    if (mode != AlarmMode.Test) {
                        if (sendAlarmSms(alarm))
                            alarm.setSmsSent(true);
                        else
                            alarm.setSmsSent(false);
                    }
                    alarmDb.saveAlarm(alarm);
                }

                sendAlarmMessage(alarm);
            }

            locationTracker.startWithConfig(locationRequest);
            if (beaconController != null) {
                beaconController.addListener(AlarmController.this);
                beaconController.startScan(500L, BeaconController.TIME_SCAN_AGRESSIVE);
            }
            photoObserver.startObserving(alarm.getDateTime().getTime());
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);

            handleAlarmActions(msg, alarm);
        }
    }

    /**
     * Sends a beacon change only while Active and while no beacon upload is in flight.
     */
    @Override
    public void onClosestBeaconChange(BeaconInfo closestBeacon) {
        if (state == AlarmState.Active && beaconRequestId == null) {
            sendBeaconUpdate(closestBeacon);
        }
    }

    /**
     * Beacon scanning is allowed while an alarm is Pending or Active.
     */
    @Override
    public boolean canInitiateBeaconScanning() {
        return state != AlarmState.None;
    }

    @Override
    public void onStopBeaconScanning() {
    }

    /**
     * Stops the task. A running alarm is reset and finished without the exit steps of stopAlarm.
     */
    @Override
    public void stop() {
        super.stop();
        if (state != AlarmState.None)
            stopAlarm(false);
    }

    public long getPollMillis() {
        return pollMillis;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setPollMillis(long pollMillis) {
        this.pollMillis = pollMillis;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public enum AlarmMode {
        Normal(0),
        Test(1);

        private final int code;

        AlarmMode(int code) {
            this.code = code;
        }
    }

    /**
     * The codes are what the alarm record stores. fromCode maps 0 to 2 back to a state and returns
     * null for any other code.
     */
    public enum AlarmState {
        None(0),
        Pending(1),
        Active(2);

        private final int code;

        private AlarmState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static AlarmState fromCode(int code) {
            switch (code) {
                case 0:
                    return None;
                case 1:
                    return Pending;
                case 2:
                    return Active;
            }
            return null;
        }
    }

    /**
     * Trigger sources with numeric codes; getSourceFlags maps each source to its default server
     * flags.
     */
    public enum AlarmSource {
        AlarmSourceNotification(0),
        AlarmSourceSafeClick(1),
        AlarmSourcePush(2),
        AlarmSourceDoroButton(3),
        AlarmSourceSosButton(4),
        AlarmSourceButtonInApp(5),
        AlarmSourceLockScreen(6),
        AlarmSourceTimed(7),
        AlarmSourceIntent(8),
        AlarmSourceGeofence(9),
        AlarmSourceSamsungXcover3ExternalKey(10);
        private final int code;

        private AlarmSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
