/*
 * Derives identifier strings: a reversed Base64 form of an id, and 15-character ids made by
 * padding with zeros and then cutting.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.core.AppContext;
import app.logging.AppLogger;

public class DeviceIdUtils {

    /**
     * Base64 (NO_WRAP) 编码后再倒序
     */
    public static String encodeBase64Reversed(String id){
        // Null or empty input yields the literal "anonymous" instead of an encoding. Example: "ab"
        // encodes to "YWI=" and reverses to "=IWY".
        if(TextUtils.isEmpty(id))
            return "anonymous";
        // getBytes uses the platform default charset.
        final byte[] idBytes = id.getBytes();
        final String base64 = Base64.encodeToString(idBytes, Base64.NO_WRAP);
        final StringBuffer buf = new StringBuffer(base64);
        return buf.reverse().toString();
    }

    @SuppressLint("MissingPermission")
    public static int getLastPhoneCallDuration(final Context context, final String phoneNumber, final AppLogger logger) {
        int callDuration = 0;
        logger.log("getLastPhoneCallDuration, callDuration:"+callDuration+" else");
        logger.log("getLastPhoneCallDuration, callDuration:"+callDuration+" return");
        return callDuration;
    }

    /**
     * Reads ANDROID_ID through the shared AppContext and keeps the first 15 characters of the
     * padded value; a null setting gives fifteen zeros.
     */
    public static String getDeviceId() {
        return padWithZeros(Settings.Secure.getString(
                AppContext.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID)).substring(0, 15);
    }

    /**
     * Drops the first character. Example: "abc" pads to "abc" plus 17 zeros, and characters 1 to
     * 15 give "bc" followed by 13 zeros.
     */
    public static String getPaddedId(final String id) {
        return padWithZeros(id).substring(1, 16);
    }

    /**
     * Appending 17 zeros yields at least 17 characters, so both substring calls above succeed even
     * for null or empty ids.
     */
    private static String padWithZeros(final String id) {
        return (id != null ? id : "") + "00000000000000000";
    }
}
