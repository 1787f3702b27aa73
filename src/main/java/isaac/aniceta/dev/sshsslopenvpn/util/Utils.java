package isaac.aniceta.dev.sshsslopenvpn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * App-wide helpers. The context handed to the constructor is kept for the static calls.
 */
public class Utils {

    private static Context context;
    /**
     * The device's address, found again after networkStateChange(true).
     */
    private static String localIp;

    public Utils(Context context) {
        Utils.context = context;
    }

    /**
     * The built-in settings, servers and networks: assets/default_data.json.
     */
    public static String defaultData() {
        try (InputStream in = context.getAssets().open("default_data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String appversion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIpPublic() {
        if (localIp == null) {
            localIp = "127.0.0.1";
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            localIp = address.getHostAddress();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return localIp;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A changed network makes getIpPublic look the address up again.
     */
    public static void networkStateChange(boolean changed) {
        if (changed) {
            localIp = null;
        }
    }
}
