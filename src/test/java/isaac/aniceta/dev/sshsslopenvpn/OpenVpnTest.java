/*
 * Robolectric tests that drive the OpenVPN path of the main screen through Host: set an account,
 * click Start, grant the VPN permission, then wait for the status text, the Start/Stop buttons or
 * a dialog. A ServerSocket on port 1194 receives the tunnel's connection, and api.ApiServer
 * answers the notice and expiry calls. Each test creates `remote` and `server` only if it needs
 * them, and close() shuts down whichever ones exist once the test ends.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import it.seba.vpn.net.R;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {

    private final Host host = new Host();
    private ServerSocket remote;
    private HttpServer server;

    @After
    public void close() throws Exception {
        if (remote != null) remote.close();
        if (server != null) server.stop(0);
    }

    private static ServerSocket listener() throws Exception {
        // The connecting profiles are expected to reach local port 1194. The 20-second timeout
        // makes accept() throw SocketTimeoutException instead of blocking the test forever when no
        // client arrives.
        ServerSocket s = new ServerSocket(1194);
        s.setSoTimeout(20000);
        return s;
    }

    /**
     * Sets the account before clicking Start and grants the VPN permission only after the click,
     * in that order.
     */
    private void start() throws Exception {
        host.launch(new Intent());
        host.account("vpnuser", "secret", 0, 0);
        host.controller.get().findViewById(R.id.start).performClick();
        host.grantVpn();
    }

    @Test
    public void startReachesTheRemoteThenStopDisconnects() throws Exception {
        remote = listener();
        start();
        host.waitFor(() -> host.screen().contains("Connected"));
        // The test waits for "Connected" first, so this accept() only picks up a connection that
        // is already queued.
        Socket link = remote.accept();
        assertEquals(View.VISIBLE, host.controller.get().findViewById(R.id.stop).getVisibility());
        assertEquals("LO-Loopback", host.ovpn.get_current_profile().get_name());
        host.controller.get().findViewById(R.id.stop).performClick();
        host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE);
        // read() returning -1 means the peer closed the socket, which proves that Stop tore down
        // the tunnel's connection.
        assertEquals(-1, link.getInputStream().read());
    }

    @Test
    public void unreachableRemoteShowsTheFailure() throws Exception {
        // Nothing listens on 1194 here, so the attempt times out. `remote` stays null, and close()
        // skips it.
        start();
        host.waitFor(() -> Host.texts(host.controller.get().findViewById(R.id.log)).contains("Connection timeout"));
        // A failed attempt leaves a last event set but no connection info.
        assertTrue(host.ovpn.get_last_event() != null && host.ovpn.get_connection_info() == null);
        host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE);
    }

    @Test
    public void autostartOfAKnownProfileConnectsAndAnUnknownOneIsRefused() throws Exception {
        host.launch(new Intent());
        host.account("vpnuser", "secret", 0, 0);
        // The account is stored during a plain launch, and the activity is destroyed so that each
        // following launch is a fresh activity that reads the autostart extra.
        host.controller.pause().stop().destroy();
        host.launch(new Intent().putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "NoSuch"));
        // The dialog text is passed as the assertion message, so a failure shows what the dialog
        // actually said.
        assertTrue(Host.dialog(), Host.dialog().contains("Profile not found") && Host.dialog().contains("NoSuch"));
        host.controller.pause().stop().destroy();
        // The listener opens only before the known profile's launch, because the unknown profile
        // is refused without any connection.
        remote = listener();
        host.launch(new Intent().putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "LH-Localhost"));
        host.grantVpn();
        host.waitFor(() -> host.screen().contains("Connected"));
        assertEquals("LH-Localhost", host.ovpn.get_current_profile().get_name());
    }

    @Test
    public void connectedRunsNoticeAndARefusedExpiryStopsTheTunnel() throws Exception {
        // ApiServer answers /expiry/ with status false and "Account expired", and /notice with
        // NoticeVersion "2", so this connection ends in both the expiry refusal and the notice
        // dialog.
        server = api.ApiServer.start();
        remote = listener();
        start();
        host.waitFor(() -> host.screen().contains("Account expired"));
        host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE);
        host.waitFor(() -> Host.dialog().contains("Notice Message"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        // Closing the notice with its negative button stores its version "2" under
        // CurrentNoticeVersion.
        assertEquals("2", MainApplication.getSharedPreferences().getString("CurrentNoticeVersion", ""));
    }
}
