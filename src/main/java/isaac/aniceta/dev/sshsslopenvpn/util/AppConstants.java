package isaac.aniceta.dev.sshsslopenvpn.util;

/**
 * The app's web API. It points at this machine, where the stand-in of stubs/api listens.
 */
public class AppConstants {

    private static final String BASE = "http://localhost:8089/";

    public String urlUpdateConfig = BASE + "update";
    public String urlNotice = BASE + "notice";
    public String urlExpiry = BASE + "expiry/";
}
