/*
 * Tracks one phone call at a time through the CallState machine and reports outcomes to a
 * CallListener. Requests enter through acceptCall and placeCall, which act only from Idle.
 * Telephony call-state callbacks then move the state to InCall and, after hang-up, back to Idle
 * through timed runnables. idleRunnable is timed on a handler bound to the constructing thread's
 * Looper, connectedRunnable on a worker Looper, and reset cancels both. Call and signal events
 * arrive only after startSignalListening. The remaining getters expose signal, SIM, operator, cell
 * and network information.
 */
package telephony;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.core.AppContext;
import app.device.DeviceIdUtils;

import com.obrazo.alarmnew.ui.activity.AcceptCallActivity;

import app.logging.AppLogger;
import messaging.MessageManager;
import app.storage.PreferenceStore;

public class PhoneStateManager {
    /**
     * States of the call machine; getCode gives a stable int, from 0 for Idle to 3 for InCall.
     */
    public enum CallState {
        Idle(0),
        DoingCall(1),
        AcceptingCall(2),
        InCall(3);
        CallState(int code) {
            this.code = code;
        }
        private final int code;

        public int getCode() {
            return code;
        }
    }

    private Context context;
    private TelephonyManager telephonyManager;
    private AppLogger log;
    /**
     * Signal in dBm for GSM and CDMA. It holds 99 for an unknown GSM reading, and 0 for other
     * phone types and before the first update.
     */
    private int signalStrength;
    /**
     * Level from SignalStrength.getLevel, 0 to 4. It stays null before the first update and on
     * releases below Android M.
     */
    private Integer signalLevel;
    /**
     * Previous TelephonyManager call state, starting at 0, which is CALL_STATE_IDLE; used to spot
     * a RINGING to IDLE change.
     */
    private int lastState;
    /**
     * Number of the current call. placeCall sets it after the call intent starts, and an accepted
     * call sets it from the incoming number when it goes off-hook.
     */
    private String phoneNumber;
    /**
     * Volatile because connectedRunnable writes it on the worker Looper, while the rest of the
     * class may run on other threads.
     */
    private volatile CallState callState;
    private CallListener listener;
    private Handler mainHandler;
    private Handler delayedHandler;
    private PreferenceStore settings;
    private MessageManager callSoundController;
    private AudioManager audioManager;
    /**
     * The request that started the current cycle, AcceptingCall or DoingCall. onCallFailed and
     * onCallFinished report this value, even after callState has moved to InCall.
     */
    private CallState pendingState;
    /**
     * Accept timeout: if no accepted call goes off-hook in time, it tells the listener the wait
     * ended and returns to Idle.
     */
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onCallIdle();
            }

            callState = CallState.Idle;
        }
    };


    /**
     * Runs 4000 ms after an in-call hang-up. Until then callState stays InCall, so acceptCall and
     * placeCall are ignored in that window. The reported duration comes from DeviceIdUtils for the
     * stored number.
     */
    private Runnable connectedRunnable = new Runnable() {
        @Override
        public void run() {
            callState = CallState.Idle;
            if (listener != null) {
                // 通话结束
                listener.onCallFinished(pendingState, phoneNumber, DeviceIdUtils.getLastPhoneCallDuration(context, phoneNumber,log));
            }
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Drives the state machine from system call-state events. lastState is updated only after
        // the switch, so each branch sees the previous event.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            log.info("onCallStateChanged, state:" + state + ",incomingNumber:" + DeviceIdUtils.encodeBase64Reversed(incomingNumber));
            switch (state) {
                // Ringing always notifies the message manager; the accept screen opens only while
                // an acceptCall is pending.
                case TelephonyManager.CALL_STATE_RINGING:
                    callSoundController.onCallActive();
                    if (callState == CallState.AcceptingCall) {
                        // 收到来电
                        Intent dialogIntent = new Intent(context, AcceptCallActivity.class);
                        // NEW_TASK is required when context is not an Activity. CLEAR_TASK drops
                        // any earlier instance of that task.
                        int dialogIntentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                        dialogIntent.addFlags(dialogIntentFlags);
                        context.startActivity(dialogIntent);
                    }
                    break;
                // Off-hook completes either pending request. An accepted incoming call records its
                // number and cancels the accept timeout; a placed call just becomes InCall. From
                // Idle nothing changes.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callSoundController.onCallActive();
                    if (callState == CallState.AcceptingCall) {
                        // 接通通话
                        callState = CallState.InCall;
                        phoneNumber = incomingNumber;
                        mainHandler.removeCallbacks(idleRunnable);
                    } else if (callState == CallState.DoingCall) {
                        // 已拨打，通话接通
                        callState = CallState.InCall;
                    }
                    // Volume is raised only for a tracked call, so an off-hook seen while Idle
                    // leaves it alone.
                    if (callState == CallState.InCall) {
                        // 通话过程中，最大化通话声音
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, AudioManager.FLAG_SHOW_UI);
                    }
                    break;
                // Hang-up of a tracked call schedules connectedRunnable and cancels any accept
                // timeout. A RINGING to IDLE change while DoingCall reports onNumberDialed
                // instead.
                case TelephonyManager.CALL_STATE_IDLE:
                    callSoundController.onCallIdle();
                    if (callState == CallState.InCall) {
                        delayedHandler.postDelayed(connectedRunnable, 4000);
                        // 通话中，挂机
                        mainHandler.removeCallbacks(idleRunnable);
                    } else if (callState == CallState.DoingCall && (lastState == TelephonyManager.CALL_STATE_RINGING)) {
                        if (listener != null) {
                            listener.onNumberDialed(phoneNumber);
                        }
                    }
                    break;
            }
            lastState = state;
        }

        // Normalizes the reading to dBm by phone type. On GSM, 99 means unknown and is kept as is;
        // any other value is asu, which becomes 2 * asu - 113, so 20 gives -73 dBm.
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                PhoneStateManager.this.signalStrength = signalStrength.getGsmSignalStrength();
                if (PhoneStateManager.this.signalStrength < 99) {
                    PhoneStateManager.this.signalStrength = PhoneStateManager.this.signalStrength * 2 - 113;
                }
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // CDMA reports dBm directly.
                PhoneStateManager.this.signalStrength = signalStrength.getCdmaDbm();
            } else {
                PhoneStateManager.this.signalStrength = 0;
            }
            // getLevel exists only from Android M, so older releases leave signalLevel null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (signalStrength != null) {
                    PhoneStateManager.this.signalLevel = signalStrength.getLevel();
                } else {
                    PhoneStateManager.this.signalLevel = null;
                }
            }
        }
    };

    /**
     * Must run on a thread with a Looper, because new Handler() binds idleRunnable's timer to the
     * calling thread's Looper.
     */
    public PhoneStateManager(Context context, CallListener callListener) {
        this.log = AppLogger.getLogger(getClass());
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        signalStrength = 0;
        callState = CallState.Idle;
        this.callSoundController = AppContext.getInstance().getMessageManager();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = callListener;
        mainHandler = new Handler();
        delayedHandler = new Handler(AppContext.getInstance().getWorkerLooper());
        settings = AppContext.getInstance().getPreferenceStore();
    }

    /**
     * Returns the SIM operator name, or a single space when the SIM is not ready, the name is
     * empty, or the lookup throws.
     */
    public String getOperatorName() {
        String name = " ";
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            try {
                String operatorName = telephonyManager.getSimOperatorName();
                if (operatorName.length() != 0) {
                    name = operatorName;
                }
            } catch (Exception ex) {
                log.error("getOperatorName exception,",ex);
            }
        } else {
            log.info("getOperatorName simState is not ready:" + simState);
        }

        return name;
    }

    /**
     * Passes LISTEN_NONE, which stops every update to phoneStateListener, then resets call state
     * and timers.
     */
    public void startListening() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        reset();
    }

    // 接受一个来电
    public void acceptCall(long timeout) {
        // Acts only from Idle, so a second call while waiting is ignored. For example,
        // acceptCall(30000) reports onCallIdle after 30 s unless an off-hook event arrives first.
        if (callState == CallState.Idle) {
            callState = CallState.AcceptingCall;
            pendingState = callState;
            // Without a ready SIM the request fails at once, reporting the stored phoneNumber,
            // which may come from an earlier call or be null.
            if (!isSimReady()) {
                if (listener != null) {
                    listener.onCallFailed(pendingState, phoneNumber);
                }
                callState = CallState.Idle;
            } else {
                mainHandler.postDelayed(idleRunnable, timeout);
            }
        }
    }


    /**
     * Acts only from Idle. The phoneNumber parameter shadows the field, and the field is updated
     * only once the call intent has started.
     */
    public void placeCall(String phoneNumber) {
        if (callState == CallState.Idle) {
            callState = CallState.DoingCall;
            pendingState = callState;
            // Each failure path (no SIM, no CALL_PHONE permission, or an exception while starting
            // the intent) reports onCallFailed with the parameter number and returns to Idle.
            if (!isSimReady()) {
                if (listener != null) {
                    listener.onCallFailed(pendingState, phoneNumber);
                }
                callState = CallState.Idle;
            } else {
                int hasCallPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
                if (hasCallPermission == PackageManager.PERMISSION_GRANTED) {
                    log.info("Start call intent = " + DeviceIdUtils.encodeBase64Reversed(phoneNumber));
                    try {
                        Intent callIntent = null;
                        // A dialer package and activity saved in preferences take priority over
                        // the system default.
                        String packageName = AppContext.getInstance().getPreferenceStore().getString("DEFAULT_CALL_DIALLER_PACKAGE_NAME");

                        String className = AppContext.getInstance().getPreferenceStore().getString("DEFAULT_CALL_DIALLER_ACTIVITY_INFO_NAME");
                        // First choice: that package's launch intent, rewritten into a CALL intent
                        // for the number.
                        if (!TextUtils.isEmpty(packageName)) {
                            callIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                            if (callIntent != null) {
                                callIntent.setAction("android.intent.action.CALL");
                                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }


                        // Fallback when no package is stored or it has no launch intent: a generic
                        // ACTION_CALL, pinned to the stored package and class when a package is
                        // stored.
                        if (callIntent == null) {
                            callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + phoneNumber));
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (!TextUtils.isEmpty(packageName)) {
                                callIntent.setPackage(packageName);
                                callIntent.setComponent(new ComponentName(packageName, className));
                            }
                        }
                        context.startActivity(callIntent);
                        this.phoneNumber = phoneNumber;
                    } catch (Throwable throwable) {
                        log.error("throwable when trying call",throwable);
                        throwable.printStackTrace();
                        if (listener != null) {
                            listener.onCallFailed(pendingState, phoneNumber);
                        }
                        callState = CallState.Idle;
                    }
                } else {
                    if (listener != null) {
                        listener.onCallFailed(pendingState, phoneNumber);
                    }
                    callState = CallState.Idle;
                }
            }
        }
    }

    /**
     * Forces Idle and cancels both timers, so a pending onCallIdle or onCallFinished is never
     * delivered.
     */
    public void reset() {
        callState = CallState.Idle;
        mainHandler.removeCallbacks(idleRunnable);
        delayedHandler.removeCallbacks(connectedRunnable);
    }

    /**
     * Returns the GSM cell id or the CDMA base station id. It returns null when no location is
     * known, for other location types, or when the permission check throws SecurityException.
     */
    public Integer getCellId() {
        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    return ((GsmCellLocation) cellLocation).getCid();
                } else if (cellLocation instanceof CdmaCellLocation) {
                    return ((CdmaCellLocation) cellLocation).getBaseStationId();
                }
            }
            return null;
        } catch (SecurityException securityException) {
            log.error("getCellId security exception",securityException);
            return null;
        }
    }

    /**
     * Takes the first three characters of the network operator string, the mobile country code. It
     * returns null when the SIM is not ready or the string is too short, because substring then
     * throws and the exception is caught.
     */
    public String getCountryCode() {
        String code = null;
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {

            try {
                String networkOperator = telephonyManager.getNetworkOperator();
                code = networkOperator.substring(0, 3);
            } catch (Exception ex) {
                log.error("getCountryCode exception,",ex);
            }
        } else {
            log.info("getCountryCode simState is not ready:" + simState);
        }
        return code;
    }

    /**
     * Latest 0 to 4 level, or null; see onSignalStrengthsChanged.
     */
    public Integer getSignalLevel() {
        return signalLevel;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * Last raw TelephonyManager call state seen, 0 before any event.
     */
    public int getLastState() {
        return lastState;
    }

    public boolean isSimReady() {
        int simState = telephonyManager.getSimState();
        return simState == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A null listener silences all notifications, since every call site checks for null.
     */
    public void setListener(CallListener callListener) {
        listener = callListener;
    }

    /**
     * Subscribes to both signal and call-state events. The call state machine advances only after
     * this, and a later listen call for the same listener replaces the event mask.
     */
    public void startSignalListening() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Maps network type constants to short names; any type not listed yields UNKNOWN.
     */
    public String getNetworkType() {
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case 11:
                return "IDEN";
            case 12:
                return "EVDO_B";
            case 13:
                return "LTE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Callbacks for call outcomes. The CallState passed to onCallFinished and onCallFailed is the
     * pending request, not the current state.
     */
    public interface CallListener {
        void onCallIdle();

        void onCallFinished(CallState callState, String phoneNumber, int duration);

        void onCallFailed(CallState callState, String phoneNumber);

        void onNumberDialed(String phoneNumber);
    }
}
