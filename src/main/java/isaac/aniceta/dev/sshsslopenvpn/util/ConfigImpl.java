package isaac.aniceta.dev.sshsslopenvpn.util;

import android.content.SharedPreferences;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;
import isaac.aniceta.dev.sshsslopenvpn.model.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server and network picked in MainActivity and writes the settings that the rest of
 * the app reads from them.
 */
public class ConfigImpl implements Config {

    private JSONObject server = new JSONObject();
    private JSONObject network = new JSONObject();

    private SharedPreferences sp() {
        return MainApplication.getSharedPreferences();
    }

    @Override
    public void parseSelectedServer(int position, String servers) throws JSONException {
        server = new JSONArray(servers).getJSONObject(position);
        sp().edit().putString("ServerName", server.getString("Name")).commit();
    }

    @Override
    public void parseSelectedNetwork(int position, String networks) throws JSONException {
        network = new JSONArray(networks).getJSONObject(position);
        String info = network.optString("Info");
        sp().edit()
                .putInt("VPNTunMod", network.getInt("VPNTunMod"))
                .putInt("VPNMod", network.getInt("VPNMod"))
                .putString("Info", info)
                .putString("NetworkName", network.getString("Name"))
                .putBoolean("WarnMsg", network.optBoolean("WarnMsg"))
                .putBoolean("custom_payload_key", info.contains("Custom Payload"))
                .commit();
    }

    @Override
    public String getHost() {
        return server.optString("ServerHost");
    }

    /**
     * The SSL port in TLS mode (VPNMod 1), else the SSH port.
     */
    @Override
    public String getPort() {
        return sp().getString(sp().getInt("VPNMod", 0) == 1 ? "SecuredShellSSLPort" : "SecuredShellPort", "");
    }

    @Override
    public String getSquidPort() {
        return sp().getString("SquidPort", "");
    }

    @Override
    public String getPayload() {
        return network.optString("Payload");
    }

    @Override
    public String getUsername() {
        return sp().getString("UserPin", "");
    }

    @Override
    public String getPassword() {
        return sp().getString("PassPin", "");
    }
}
