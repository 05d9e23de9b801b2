/*
 * Reports whether the device has usable connectivity: either Wi-Fi, cellular or VPN, or
 * specifically Wi-Fi or VPN. It can also switch Wi-Fi on or off. Both checks branch on API level:
 * below 23 they read the deprecated NetworkInfo of the active network, and from 23 they read the
 * transports in the active network's capabilities. A missing ConnectivityManager, active network
 * or capabilities object gives false.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

public class NetworkUtils {

    public static boolean isConnectedToAnyNetwork(@NonNull Context context) {
        final ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final boolean connected;
        if (cm == null) {
            connected = false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            final NetworkInfo info = cm.getActiveNetworkInfo();
            // Below API 21 only the Wi-Fi and mobile types count, and the network must be
            // connected, not merely connecting.
            if (info != null) {
                //noinspection deprecation
                connected = info.isConnected() && (
                        info.getType() == ConnectivityManager.TYPE_WIFI
                        || info.getType() == ConnectivityManager.TYPE_MOBILE);
            } else {
                connected = false;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            final NetworkInfo info = cm.getActiveNetworkInfo();
            // On API 21 and 22 a connected VPN type counts as well.
            if (info != null) {
                //noinspection deprecation
                connected = info.isConnected() && (
                        info.getType() == ConnectivityManager.TYPE_WIFI
                        || info.getType() == ConnectivityManager.TYPE_MOBILE
                        || info.getType() == ConnectivityManager.TYPE_VPN);
            } else {
                connected = false;
            }
        } else {
            // From API 23 the transports decide, so any other transport, such as Ethernet, gives
            // false. No internet or validation capability is checked, so a Wi-Fi without internet
            // access still counts.
            final Network network = cm.getActiveNetwork();
            if (network != null) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                connected = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            } else {
                connected = false;
            }
        }

        return connected;
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        final ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final boolean connected;
        if (cm == null) {
            connected = false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            final NetworkInfo info = cm.getActiveNetworkInfo();
            // Below API 21 only a connected Wi-Fi type counts here; a VPN does not.
            if (info != null) {
                //noinspection deprecation
                connected = info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                connected = false;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            final NetworkInfo info = cm.getActiveNetworkInfo();
            // On API 21 and 22 a connected VPN type is accepted as well as Wi-Fi.
            if (info != null) {
                //noinspection deprecation
                connected = info.isConnected() && (
                        info.getType() == ConnectivityManager.TYPE_WIFI
                                || info.getType() == ConnectivityManager.TYPE_VPN);
            } else {
                connected = false;
            }
        } else {
            final Network network = cm.getActiveNetwork();
            if (network != null) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // From API 23 a VPN transport yields true whatever network carries it, so a VPN
                // over cellular also reports true.
                connected = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            } else {
                connected = false;
            }
        }

        return connected;
    }

    public static void setWifiEnabled(Context ctx, boolean enabled) {
        // The WifiManager is obtained from the application context rather than the given context.
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
    }



}
