/*
 * Robolectric tests of the SSH modes against real local servers started once for the whole class:
 * Apache sshd on 2222, which accepts only vpnuser/secret and allows every forward; a relay on 8888
 * that plays an HTTP CONNECT proxy; a TLS relay on 4443; and an echo server. The proxy and TLS
 * relays both pass bytes through to sshd. Each test drives the app through Host, waits for log or
 * status text, and then, through connectsThroughSocksThenStops, sends bytes through the app's
 * SOCKS port 1080 to the echo server and back. The servers and proxyAnswer are static, so any test
 * that changes them restores them in a finally block.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import isaac.aniceta.dev.sshsslopenvpn.service.SSHCoreService;

import it.seba.vpn.net.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * SSH through the default data's ports: sshd on 2222, a CONNECT proxy on 8888, TLS on 4443.
 */
@RunWith(RobolectricTestRunner.class)
public class SshTunnelTest {

    private static SshServer sshd;
    private static ServerSocket proxy, tls, echo;
    /**
     * The field is volatile because relay threads read it while a test thread rewrites it.
     */
    private static volatile String proxyAnswer = "HTTP/1.1 200 Connection established";
    private final Host host = new Host();

    @BeforeClass
    public static void servers() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setPort(2222);
        // Each new SimpleGeneratorHostKeyProvider generates its own key pair, and
        // changedHostKeyIsRefused relies on this to present a different host key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, pass, session) -> "vpnuser".equals(user) && "secret".equals(pass));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        proxy = serve(new ServerSocket(8888), true);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The server certificate and key come from the tls.p12 test resource, whose password is
        // "secret".
        ks.load(SshTunnelTest.class.getResourceAsStream("/tls.p12"), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, because this side is the TLS server. A null trust manager
        // and a null random source use the JSSE defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        tls = serve(ssl.getServerSocketFactory().createServerSocket(4443), false);
        // Port 0 takes any free port, so the tests read the actual port from getLocalPort().
        echo = new ServerSocket(0);
        thread(() -> {
            // Each connection is echoed on this one thread until its client closes, so clients are
            // served one at a time. Closing `echo` makes accept() throw, and thread() swallows
            // that exception.
            for (Socket s; (s = echo.accept()) != null; ) copy(s.getInputStream(), s.getOutputStream());
        });
    }

    @AfterClass
    public static void stopServers() throws Exception {
        sshd.stop(true);
        proxy.close();
        tls.close();
        echo.close();
    }

    /** Relays each client to sshd; as a proxy, after reading its request and answering it. */
    private static ServerSocket serve(ServerSocket server, boolean asProxy) {
        // The accept loop ends when stopServers closes the socket, because accept() then throws
        // and thread() swallows the exception.
        thread(() -> {
            for (Socket client; (client = server.accept()) != null; ) {
                // Copies the loop variable into an effectively final local so the lambda below can
                // capture it.
                Socket c = client;
                thread(() -> {
                    if (asProxy) {
                        String request = "";
                        while (!request.endsWith("\r\n\r\n")) request += (char) c.getInputStream().read();
                        // A failed assertion here throws AssertionError, which is not an
                        // Exception. It escapes thread()'s catch and only kills this relay thread,
                        // so it does not fail the JUnit test directly.
                        assertTrue(request, request.startsWith("CONNECT 127.0.0.1:2222 HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
                        c.getOutputStream().write((proxyAnswer + "\r\n\r\n").getBytes());
                        // When the answer is not a 200, the relay stops after replying and never
                        // dials sshd.
                        if (!proxyAnswer.contains(" 200 ")) return;
                    }
                    // From here on the relay runs both directions. A helper thread copies sshd to
                    // the client and then closes the client, while this thread copies the client
                    // to sshd and then closes sshd. Either end closing ends both copies.
                    Socket ssh = new Socket("127.0.0.1", 2222);
                    thread(() -> {
                        copy(ssh.getInputStream(), c.getOutputStream());
                        c.close();
                    });
                    copy(c.getInputStream(), ssh.getOutputStream());
                    ssh.close();
                });
            }
        });
        return server;
    }

    /**
     * Works like Runnable, but run() may throw checked exceptions, so the lambdas above can do
     * socket I/O directly.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job on a new thread and silently drops any Exception. Errors such as AssertionError
     * still escape.
     */
    private static void thread(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[4096];
        // The loop stops once read() returns -1 at end of stream. The flush after each write
        // passes every chunk on at once, which the SSH handshake needs to get through the relay.
        for (int n; (n = in.read(b)) > 0; out.flush()) out.write(b, 0, n);
    }

    /**
     * The tests map the network index to a route: 1 goes through the CONNECT proxy, 2 over TLS,
     * and 3 directly. With 3, a warning dialog comes first, so the caller grants the VPN
     * permission only after confirming it.
     */
    private void start(String pass, int network) {
        host.launch(new Intent());
        host.account("vpnuser", pass, 0, network);
        host.controller.get().findViewById(R.id.start).performClick();
        host.pump();
        if (network != 3) host.grantVpn();
    }

    private String log() {
        return Host.texts(host.controller.get().findViewById(R.id.log));
    }

    /**
     * These checks are shared by every successful mode: the app is connected, data round-trips
     * through SOCKS, and Stop leaves no service, no notification and no listener on 1080.
     */
    private void connectsThroughSocksThenStops() throws Exception {
        host.waitFor(() -> host.screen().contains("Status: Connected"));
        assertTrue(log(), log().contains("Forward Successful") && log().contains("Username: vpnuser"));
        assertEquals(View.VISIBLE, host.controller.get().findViewById(R.id.stop).getVisibility());
        try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
            s.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
            s.getOutputStream().write("through ssh".getBytes());
            byte[] b = new byte[11];
            // "through ssh" is 11 bytes, and the test expects all 11 to arrive in a single read.
            assertEquals(11, s.getInputStream().read(b));
            assertEquals("through ssh", new String(b));
        }
        host.controller.get().findViewById(R.id.stop).performClick();
        host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE && !SSHCoreService.isRunning);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
        // Port 1080 can be bound again only after the app has closed its SOCKS listener. The
        // try-with-resources releases the probe socket immediately.
        host.waitFor(() -> {
            try (ServerSocket free = new ServerSocket(1080)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void httpProxyWithPayload() throws Exception {
        start("secret", 1);
        connectsThroughSocksThenStops();
        assertTrue(log().contains("HTTP/1.1 200 Connection established"));
    }

    @Test
    public void tlsTunnel() throws Exception {
        start("secret", 2);
        connectsThroughSocksThenStops();
        assertTrue(log(), log().contains("SSL Handshake"));
    }

    @Test
    public void directAfterTheWarning() throws Exception {
        start("secret", 3);
        assertTrue(Host.dialog().contains("no proxy in between"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.grantVpn();
        connectsThroughSocksThenStops();
    }

    @Test
    public void lostConnectionReconnects() throws Exception {
        start("secret", 1);
        host.waitFor(() -> SSHCoreService.isSSHRunning);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // With limit -1, split keeps trailing empty pieces, so the count is always the number of
        // occurrences plus one. For example, two "Forward Successful" entries give 3 pieces, and
        // the waits below compare only against this baseline.
        int forwards = log().split("Forward Successful", -1).length;
        // Dropping every session on the server side simulates a lost connection.
        sshd.getActiveSessions().forEach(session -> session.close(true));
        host.waitFor(() -> log().contains("Reconnecting..."));
        host.waitFor(() -> log().split("Forward Successful", -1).length > forwards);
        // The reconnect must take a new wake lock, and the next line checks that the first one was
        // released.
        host.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != first);
        assertFalse(first.isHeld());
        connectsThroughSocksThenStops();
    }

    @Test
    public void changedHostKeyIsRefused() throws Exception {
        start("secret", 1);
        connectsThroughSocksThenStops();
        KeyPairProvider keys = sshd.getKeyPairProvider();
        // The app has already connected once with the old key, so the new key no longer matches
        // the one it saw. The finally block puts the old provider back for the other tests that
        // share sshd.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        int forwards = log().split("Forward Successful", -1).length;
        try {
            host.controller.get().findViewById(R.id.start).performClick();
            host.grantVpn();
            host.waitFor(() -> log().contains("Host key has changed"));
            host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE && !SSHCoreService.isRunning);
            // An unchanged count shows that no forward was set up with the changed key.
            assertEquals(forwards, log().split("Forward Successful", -1).length);
        } finally {
            sshd.setKeyPairProvider(keys);
        }
    }

    @Test
    public void stickyRestartWithoutIntentStops() {
        SSHCoreService service = Robolectric.buildService(SSHCoreService.class).create().get();
        // A null intent is what a sticky restart delivers, and the service has to stop itself in
        // that case.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wrongPasswordStopsTheService() throws Exception {
        // Direct mode shows the warning dialog first, so the test confirms it before granting the
        // VPN permission.
        start("wrong", 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.grantVpn();
        host.waitFor(() -> log().contains("Cannot authenticate - incorrect user name or password."));
        host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE && !SSHCoreService.isRunning);
        assertEquals("Invalid Account!", ((TextView) host.controller.get().findViewById(R.id.date_textview)).getText().toString());
    }

    @Test
    public void proxyRefusalFailsTheConnection() throws Exception {
        // Relay threads pick up the 403 answer on their next request, and the finally block
        // restores 200 for the other tests.
        proxyAnswer = "HTTP/1.1 403 Forbidden";
        try {
            start("secret", 1);
            host.waitFor(() -> log().contains("HTTP/1.1 403 Forbidden"));
            host.waitFor(() -> host.controller.get().findViewById(R.id.start).getVisibility() == View.VISIBLE && !SSHCoreService.isRunning);
        } finally {
            proxyAnswer = "HTTP/1.1 200 Connection established";
        }
    }
}
