package isaac.aniceta.dev.sshsslopenvpn.model;

/**
 * Told by SSHCoreService, on the main thread, when its state changes and when it has a status.
 */
public interface StatusChangeListener {

    void onStatusChanged();

    void onLogReceived(String msg);
}
