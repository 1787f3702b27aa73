package isaac.aniceta.dev.sshsslopenvpn.model;

import org.json.JSONException;

/**
 * The selected server and network, and the account, as the tunnels read them.
 */
public interface Config {

    void parseSelectedServer(int position, String servers) throws JSONException;

    void parseSelectedNetwork(int position, String networks) throws JSONException;

    String getHost();

    String getPort();

    String getSquidPort();

    String getPayload();

    String getUsername();

    String getPassword();
}
