/*
 * Stand-in for OpenVPN's PrefUtil (no registry serves OpenVPN's Android engine): typed access
 * to the preferences the client reads.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {

    private final SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean get_boolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String get_string(String key) {
        return prefs.getString(key, null);
    }

    public void set_string(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
