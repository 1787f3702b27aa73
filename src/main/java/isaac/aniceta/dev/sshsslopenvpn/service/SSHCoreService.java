/*
 * Runs an SSH tunnel as an Android service and exposes it locally as a SOCKS forward on port 1080
 * and a plain forward on port 8053, then asks the OpenVPN service to start. A START intent shows
 * the notification, logs the setup and posts to ssh_handler, which starts runService's worker
 * thread. That thread runs connect (proxy choice, host key check, authentication, forwards), then
 * takes a wake lock, reports connected, starts the VPN side and starts a pinger. stopAll and the
 * connection monitor drive teardown through ssh_handler and onDisconnect. Status and log lines
 * reach registered listeners on the main thread, and tunnel progress goes to the log fragment.
 */
package isaac.aniceta.dev.sshsslopenvpn.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;

import isaac.aniceta.dev.sshsslopenvpn.MainActivity;
import isaac.aniceta.dev.sshsslopenvpn.MainApplication;
import isaac.aniceta.dev.sshsslopenvpn.core.sshThread.HttpProxyCustom;
import isaac.aniceta.dev.sshsslopenvpn.core.sshThread.SSLTunnelProxy;
import isaac.aniceta.dev.sshsslopenvpn.logger.fragment.LogFragment;
import isaac.aniceta.dev.sshsslopenvpn.model.Config;
import isaac.aniceta.dev.sshsslopenvpn.model.StatusChangeListener;
import isaac.aniceta.dev.sshsslopenvpn.util.Utils;
import isaac.aniceta.dev.sshsslopenvpn.view.StatisticGraphData;
import isaac.mynotification.channel.NotifChannel;

import it.seba.vpn.net.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.openvpn.openvpn.OpenVPNService;

/**
 * The main service class which runs the SSH connection
 */
public class SSHCoreService extends Service implements InteractiveCallback {

    /**
     * Set true on START, MSG_CONNECTING and MSG_CONNECTED, and false on MSG_FINISH and in stopAll;
     * it is static so other classes can read it, since onBind offers no binding.
     */
    public static boolean isRunning;
    /**
     * These three flags gate recovery: connectionLost and reconnectSSH return at once while any of
     * them is set. Once STOP or task removal sets mStopping, nothing here clears it, so later
     * losses in this instance are never reconnected.
     */
    private boolean mReconnecting = false;
    private boolean mStopping = false;
    private boolean mStarting = false;
    /**
     * Partial wake lock taken after a successful connect and released when MSG_FINISH is handled.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * sp supplies the tunnel mode "VPNMod" and the "Info" text; dsp supplies user settings such as
     * data_compression, show_notification and ping_server.
     */
    private SharedPreferences sp, dsp;
    /**
     * Source of host, SSH port, proxy port, payload, username and password for each connect.
     */
    private Config config;
    /**
     * The SSHConnection.
     */
    private Connection connection;
    /**
     * The Pinger thread.
     */
    private Thread thPing;
    /*PORT FORWARDING*/
    private LocalPortForwarder dnsForwarder;
    /**
     * Like dnsForwarder, created by enableSocksForward only after authentication, and closed and
     * then nulled by onDisconnect.
     */
    private DynamicPortForwarder socksPortForwarder;

    /**
     * Set by addProxy; it becomes false only in direct mode when there is no payload.
     */
    private boolean useProxy;
    /**
     * Built once by start_notification; while it is null, update_notification_event does nothing,
     * which is also the case when notifications are turned off.
     */
    private Notification.Builder mNotifyBuilder;
    private NotificationManager nm;

    /**
     * True from MSG_CONNECTED until MSG_FINISH; onTaskRemoved uses it to decide whether a live
     * tunnel must be stopped first.
     */
    public static boolean isSSHRunning;

    /**
     * Becomes true as soon as the handshake finishes, before authentication, and only stopAll
     * clears it; the pinger and the latency reporter loop while it is true.
     */
    private boolean connected = false;
    /**
     * Host key check handed to connection.connect; returning false aborts the handshake.
     */
    public class eServerHostKeyVerifier implements ServerHostKeyVerifier {
        /**
         * All four fingerprint forms are logged before any check, so a refused host still leaves
         * its fingerprint in the log. The known_hosts database is reloaded from disk on every
         * call, so a key written by one connection is what the next connection compares against.
         */
        public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
            String host_fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
            String hashedHostname = KnownHosts.createHashedHostname(hostname);
            String bubblebabble = KnownHosts.createBubblebabbleFingerprint(serverHostKeyAlgorithm, serverHostKey);
            sshMsg("Host Fingerprint: "+host_fingerprint);
            sshMsg("Using Algorithm: "+serverHostKeyAlgorithm);
            sshMsg("Hashed Hostname: "+hashedHostname);
            sshMsg("Bubble Babble  Fingerprint: "+bubblebabble);

            // Trust on first use: the key a host and port show first is kept, and another key is refused.
            File knownHostsFile = new File(getFilesDir(), "known_hosts");
            // With no file yet, the database starts empty, so the first key seen for any host
            // counts as new.
            KnownHosts knownHosts = knownHostsFile.exists() ? new KnownHosts(knownHostsFile) : new KnownHosts();
            String hostEntry = "[" + hostname + "]:" + port;
            int known = knownHosts.verifyHostkey(hostEntry, serverHostKeyAlgorithm, serverHostKey);
            // A new key is appended to the file and accepted. A matching key falls through to true
            // as well; only a changed key is refused.
            if (known == KnownHosts.HOSTKEY_IS_NEW) {
                KnownHosts.addHostkeyToFile(knownHostsFile, new String[]{hostEntry}, serverHostKeyAlgorithm, serverHostKey);
            } else if (known == KnownHosts.HOSTKEY_HAS_CHANGED) {
                sshMsg("<b>Host key has changed</b>, connection refused");
                return false;
            }
            return true;
        }
    }

    /**
     * A fresh instance is attached to each Connection in connect.
     */
    class Monitor implements ConnectionMonitor {

        /**
         * Only code 101 is shown to the user, with newlines stripped; all other codes are ignored.
         */
        public void onReceiveInfo(int code, String message) {
            if(code == 101){
                sshMsg("<b>Server Message:</b><br>"+message.replace("\n", ""));
            }
        }

        @Override
        public void connectionLost(Throwable throwable) {
            // Losses seen while starting, stopping or reconnecting are ignored, so the close that
            // reconnectSSH itself triggers does not start a second recovery.
            if(mStarting || mStopping || mReconnecting) return;
            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // throw.
            String lostMessage = throwable != null ? String.valueOf(throwable.getMessage()) : "null";
            sshMsg("<b>Connection Lost: </>"+lostMessage);
            if(throwable != null){
                // A failed connect is left to runService, which calls stopAll when connect returns
                // false.
                if(lostMessage.contains("There was a problem during connect")){
                    return;
                }
                if(lostMessage.contains("Closed due to user request")){
                    return;
                }
                // A connect timeout ends the session instead of retrying; any other non-null cause
                // goes on to reconnectSSH, and a null cause stops everything.
                if(lostMessage.contains("The connect timeout expired")){
                    stopAll();
                    return;
                }
                // Runs on whichever thread reported the loss and sleeps on that thread while it
                // waits for the network.
                reconnectSSH();
            }else{
                stopAll();
            }

        }
    }

    /**
     * Message 1 starts a connection; any other value tears it down. The handler is bound to the
     * looper of the thread that creates the service.
     */
    @SuppressLint("HandlerLeak")
    private Handler ssh_handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if(msg.what == 1){
                status_handler.sendEmptyMessage(MSG_CONNECTING);
                // runService does the network work on its own thread, so the looper is never
                // blocked by connect.
                runService();

            }else{
                // onDisconnect closes sockets and is synchronized, so it runs off the looper
                // thread to keep the looper from blocking.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnect();
                    }
                }).start();
            }
        }
    };

    /**
     * Swiping the app away stops a live tunnel and then sets an alarm that sends START to this
     * service one second later, so the tunnel is rebuilt. FLAG_ONE_SHOT lets that PendingIntent
     * fire only once.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if(isSSHRunning){
            StatisticGraphData.getStatisticData().getDataTransferStats().stop();
            stopAll();
            mStopping = true;
        }
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass()).setAction("START");
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // An ELAPSED_REALTIME alarm does not wake the device; if it is asleep, the restart happens
        // at the next wake.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sp = MainApplication.getSharedPreferences();
        dsp = MainApplication.getDefSharedPreferences();
        config = MainApplication.getConfig();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Runs on the service's main looper, so worker threads post here to do toast, notification and
     * listener updates.
     */
    final Handler status_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CONNECTED:
                    isSSHRunning = true;
                    isRunning = true;
                    onStatusChanged();
                    writeLog("Connected");
                    showToast("Connected Success");
                    update_notification_event(R.drawable.ic_stat_vpn, "Status: Connected");
                    break;
                // Besides updating the UI, this releases the wake lock and drops the foreground
                // notification.
                case MSG_FINISH:
                    isRunning = false;
                    unsetWakelock();
                    onStatusChanged();
                    writeLog("Disconnected");
                    showToast("Disconnected Success");
                    sshMsg("<b>Disconnected");
                    sshMsg("<b>[START] service requested");
                    Utils.networkStateChange(true);
                    isSSHRunning = false;
                    stop_notification();
                    break;
                case MSG_CONNECTING:
                    isRunning = true;
                    onStatusChanged();
                    writeLog("Connecting...");
                    update_notification_event(R.drawable.ic_stat_vpn_outline, "Status: Connecting...");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final String CHANNEL_ID = "ssh_notif";
    private final String CHANNEL_NAME = "SSH Notification";
    private final String CHANNEL_DESCRIPTION = "Notification showing if the SSH Protocol is running";
    /**
     * The same id is used to post, refresh, promote and cancel, so the service only ever has one
     * notification.
     */
    private final int NOTIFICATION_ID = 123;
    private final int NOTIFICATION_PRIORITY = 2;

    private static final String AUTH_PASSWORD = "password";
    private static final String AUTH_KEYBOARDINTERACTIVE = "keyboard-interactive";
    /**
     * With a limit of 1, the loop in connect calls authenticate exactly once.
     */
    private final int AUTH_TRIES = 1;
    /**
     * What codes for status_handler; ssh_handler uses its own values, 1 and 0.
     */
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_CONNECTING = 3;
    private static final int MSG_FINISH = 2;
    private static final int RECONNECT_TRIES = 5;

    /**
     * A null intent stops the service. For START and STOP the service returns START_STICKY, so if
     * the system kills it, it may be recreated with a null intent, which the first branch then
     * stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A sticky restart after the process was killed brings no intent and no tunnel to resume.
            stopSelf();
            return START_NOT_STICKY;
        }
        switch (intent.getAction()){
            case "START":
                // The notification is built before start_ssh so that the status updates posted
                // during connect have a builder to change.
                StatisticGraphData.getStatisticData().getDataTransferStats().startConnected();
                isRunning = true;
                start_notification(initializeType());
                initializeMsg();
                start_ssh();
                break;
            case "STOP":
                StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                stopAll();
                // mStopping is set only after stopAll has queued the teardown, so any loss
                // reported in between is still filtered by connectionLost's own checks.
                mStopping = true;
                break;
        }
        return START_STICKY;
    }

    /**
     * Callable from any thread: the finish status and the disconnect are only queued, while
     * stopSelf, the flag resets and the VPN teardown happen at once. Clearing connected ends the
     * pinger and latency loops.
     */
    public void stopAll(){
        status_handler.sendEmptyMessage(MSG_FINISH);
        stop_ssh();
        stopSelf();
        isRunning = false;
        connected = false;
        vpn_handler(false);
    }

    /**
     * Queuing through ssh_handler keeps starts and stops in the order they were asked for.
     */
    private void start_ssh(){
        ssh_handler.sendEmptyMessage(1);
    }

    private void stop_ssh(){
        ssh_handler.sendEmptyMessage(0);
    }


    @SuppressLint("InvalidWakeLockTag")
    private void setWakelock(){
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            unsetWakelock();
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TunnelBuild::Tag");
            wakeLock.acquire();
        } catch (Exception e) {
            Log.d("WAKELOCK ERROR", e.getMessage());
        }
    }

    private void unsetWakelock(){
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.e("WAKELOCK", "is disabled");
            wakeLock.release();
        }
    }

    /**
     * Writes the start-up banner to the log before the connection begins.
     */
    private void initializeMsg(){
        Utils.networkStateChange(true);
        sshMsg(String.format("Local IP: %s", Utils.getIpPublic()));
        sshMsg("<b>Tunnel Type </b>"+initializeTunType());
        sshMsg("<b>[START] service requested");
        sshMsg("Listening for incoming connection");
        sshMsg("Start tunnel service");
        if(dsp.getBoolean("data_compression", true))
            sshMsg("SSH Compression Enabled");

    }

    /**
     * Maps mode 0 to HTTP proxy, 1 to TLS and 2 to direct; any other value gives an empty string.
     * For example, mode 1 with "Info" containing "Custom Payload" gives "TLS/SSL ➔ SSH (Custom
     * Tweak)".
     */
    private String initializeTunType(){
        String setTunType = "";
        String customTweak = sp.getString("Info", "").contains("Custom Payload") ? "(Custom Tweak)" : "";
        switch (sp.getInt("VPNMod", 0)){
            case 0:
                setTunType = "HTTP Proxy ➔ SSH "+customTweak;
                break;
            case 1:
                setTunType = "TLS/SSL ➔ SSH "+customTweak;
                break;
            case 2:
                setTunType = "Direct SSH "+customTweak;
        }
        return setTunType;
    }

    /**
     * Same mapping without the tweak suffix; the result is used as the notification title.
     */
    private String initializeType(){
        String setTunType = "";
        switch (sp.getInt("VPNMod", 0)){
            case 0:
                setTunType = "HTTP Proxy ➔ SSH ";
                break;
            case 1:
                setTunType = "TLS/SSL ➔ SSH ";
                break;
            case 2:
                setTunType = "Direct SSH ";
        }
        return setTunType;
    }

    /**
     * The map acts as a concurrent set whose values are ignored. Because it is static,
     * registrations outlive any one service instance.
     */
    public static void addOnStatusChangedListener(StatusChangeListener onStatusChangedListener) {
        if (!m_OnStatusChangedListeners.containsKey(onStatusChangedListener)) {
            m_OnStatusChangedListeners.put(onStatusChangedListener, 1);
        }
    }

    public static void removeOnStatusChangedListener(StatusChangeListener onStatusChangedListener) {
        if (m_OnStatusChangedListeners.containsKey(onStatusChangedListener)) {
            m_OnStatusChangedListeners.remove(onStatusChangedListener);
        }
    }

    private static ConcurrentHashMap<StatusChangeListener, Object> m_OnStatusChangedListeners =
            new ConcurrentHashMap<>();
    private Handler m_Handler = new Handler();

    /**
     * Posting to m_Handler delivers callbacks on the main thread even when a worker thread reports
     * the change. Iteration over the ConcurrentHashMap tolerates listeners being added or removed
     * during dispatch.
     */
    private void onStatusChanged() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StatusChangeListener, Object> entry : m_OnStatusChangedListeners.entrySet()) {
                    StatusChangeListener onStatusChangedListener = entry.getKey();
                    onStatusChangedListener.onStatusChanged();
                }
            }
        });
    }

    /**
     * Same dispatch path as onStatusChanged, carrying short status text instead.
     */
    public void writeLog(final String logs) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StatusChangeListener, Object> entry : m_OnStatusChangedListeners.entrySet()) {
                    StatusChangeListener onStatusChangedListener = entry.getKey();
                    onStatusChangedListener.onLogReceived(logs);
                }
            }
        });
    }

    /**
     * Tries "none", then password, then keyboard-interactive, and stops at the first that
     * succeeds. The password and keyboard-interactive methods are tried only if the server offers
     * them. Failures and exceptions are only logged; connect decides the outcome by checking
     * isAuthenticationComplete.
     */
    private void authenticate() {
        try {
            if (connection.authenticateWithNone(config.getUsername())) {
                sshMsg("Authenticate with none");
                return;
            }
            if (connection.isAuthMethodAvailable(config.getUsername(), AUTH_PASSWORD)) {
                sshMsg("Username: "+config.getUsername());
                writeLog("Authenticating...");
                update_notification_event(R.drawable.ic_stat_vpn_empty_halo, "Status: Authenticating...");
                if (connection.authenticateWithPassword(config.getUsername(), config.getPassword())) {
                    sshMsg("Authenticate with password");
                    return;
                }
            }
            if (connection.isAuthMethodAvailable(config.getUsername(), AUTH_KEYBOARDINTERACTIVE)) {
                // Passing this makes the library call replyToChallenge for each round of prompts.
                if (connection.authenticateWithKeyboardInteractive(config.getUsername(), this)){
                    return;
                }
            }
        } catch (Exception e) {
            sshMsg("Something wen't wrong in authentication.");
        }
    }

    /**
     * Runs on runService's worker thread and returns true only when the handshake, authentication
     * and both forwards all succeed. Every exception, including a port that is not a number, is
     * caught below and returns false.
     */
    public boolean connect(){
        try {
            connection = new Connection(config.getHost(),Integer.parseInt(config.getPort()));
            addProxy();
            connection.setCompression(dsp.getBoolean("data_compression", true));
            connection.addConnectionMonitor(new Monitor());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                ProxyInfo pInfo = cm.getDefaultProxy();
                String phost = pInfo != null ? String.format("%s:%d", pInfo.getHost(), pInfo.getPort()) : null;
                if (phost != null) {
                    sshMsg("<b>Network Proxy:</b> "+phost);
                }
            }
            // The 10000 ms connect timeout and 20000 ms key-exchange timeout bound how long a dead
            // endpoint can stall this thread.
            connection.connect(new eServerHostKeyVerifier(),10000,20000);
            connected = true;
            int tries = 0;
            // tries++ compares the old value: the first pass checks 0 < 1 and runs, and the second
            // checks 1 < 1 and stops. That gives one attempt followed by a one-second pause.
            while (!connection.isAuthenticationComplete() && tries++ < AUTH_TRIES) {
                authenticate();
                Thread.sleep(1000);
            }

            if (!connection.isAuthenticationComplete()) {
                sshMsg("Cannot authenticate - incorrect user name or password.");
                writeLog("Authentication failed");
                return false;
            }else{
                return enableSocksForward();
            }
        }catch (Exception e){
            // The cause is preferred because it usually holds the underlying socket or protocol
            // message.
            sshMsg("<b>Connect Error:</b> " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            return false;
        }
    }

    /**
     * Mode 0 goes through an HTTP proxy at the host and the proxy port with the payload. Mode 1
     * wraps the SSH port in TLS. Mode 2 sends the payload straight to the SSH port, or connects
     * plainly when there is no payload. If building the proxy fails, the error is only logged and
     * the connection continues without proxy data.
     */
    private void addProxy(){
        useProxy = true;
        switch (sp.getInt("VPNMod", 0)){
            case 0:
                try {
                    HttpProxyCustom httpProxy = new HttpProxyCustom(config.getHost(), Integer.parseInt(config.getSquidPort()), null, null, config.getPayload(), false, this);
                    connection.setProxyData(httpProxy);
                } catch (Exception e) {
                    sshMsg("Proxy Error: "+e.getMessage());
                }
                break;
            case 1:
                try {
                    SSLTunnelProxy sslTunnelProxy = new SSLTunnelProxy(config.getHost(), Integer.parseInt(config.getPort()), config.getPayload());
                    connection.setProxyData(sslTunnelProxy);
                } catch (Exception e) {
                    sshMsg("Proxy Error: "+e.getMessage());
                }
                break;
            case 2:
                if (config.getPayload()!=null){
                    try {
                        HttpProxyCustom proxy = new HttpProxyCustom(config.getHost(), Integer.parseInt(config.getPort()), null, null, config.getPayload(), true, this);
                        connection.setProxyData(proxy);
                    } catch (Exception e) {
                        sshMsg("Proxy Error: "+e.getMessage());
                    }
                }else{
                    useProxy = false;
                }
                break;
        }
    }

    /**
     * Entered from connectionLost. It queues a disconnect, waits a second, and then loops until
     * the network is up, checking every 5 s. start_ssh only queues a message, so returning here
     * means a start was requested, not that one succeeded; runService reports that outcome. An
     * interrupt or mStopping ends the loop.
     */
    private void reconnectSSH(){
        if(mStarting || mStopping || mReconnecting) return;
        mReconnecting = true;
        stop_ssh();
        try {
            Thread.sleep(1000);

        } catch (InterruptedException e) {
            mReconnecting = false;
            return;
        }

        while (true) {
            if (mStopping) {
                mReconnecting = false;
                return;
            }

            // The VPN side is torn down on every pass so that no traffic is routed while SSH is
            // down; runService brings it back after a successful connect.
            vpn_handler(false);

            // The 3000 ms delay applies only when queuing the start throws; waiting for the
            // network uses 5000 ms.
            int delay = 5000;
            if (Utils.isNetworkAvailable(this)) {
                delay = 3000;
                mStarting = true;
                sshMsg("<b>Reconnecting...");
                writeLog("Reconnecting");
                update_notification_event(R.drawable.ic_connection_icon, "Status: Reconnecting...");
                try {
                    start_ssh();
                    mStarting = false;
                    mReconnecting = false;
                    return;
                }
                catch (Exception e) {
                    sshMsg("<b>Disconnected");
                    mStarting = false;
                }
            } else {
                sshMsg("Waiting for network...");
                writeLog("Waiting for network");
                update_notification_event(R.drawable.ic_stat_vpn_offline, "Status: Waiting for network...");
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                mReconnecting = false;
                return;
            }
        }

    }

    /**
     * Port 8053 forwards through the tunnel to port 80 of the ping_server host, and port 1080 is a
     * SOCKS dynamic forward. Both ports are fixed, so if either is taken the call returns false
     * and runService calls stopAll. If only the second forward fails, the first stays open until
     * onDisconnect.
     */
    private boolean enableSocksForward() {
        try {
            dnsForwarder = connection.createLocalPortForwarder(8053, dsp.getString("ping_server", "www.google.com"), 80);
            socksPortForwarder = connection.createDynamicPortForwarder(1080);
            sshMsg("Forward Successful");
            return true;
        } catch (Exception e) {
            sshMsg(e.toString());
            return false;
        }

    }

    /**
     * Throws when the handshake has not finished, and runService ignores that. Each pass pings and
     * then sleeps timePing seconds; zero returns without waiting so the next ping follows at once,
     * and a negative value stops the thread. With the 3 that runService passes, pings run about
     * every 3 s.
     */
    private void startPinger(final int timePing) throws Exception {
        if (!connected) {
            throw new Exception();
        }
        sshMsg("Starting Pinger");
        thPing = new Thread() {
            @Override
            public void run() {
                while (connected) {
                    try {
                        makePinger();
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                sshMsg("Pinger Stopped");
            }

            // Only the pinger thread calls this, so the lock is on the thread object itself and
            // does not affect the service's lock.
            private synchronized void makePinger() throws InterruptedException {
                try {
                    if(connection == null){
                        throw new InterruptedException();
                    }
                    long time = System.currentTimeMillis();
                    connection.ping();
                    time = System.currentTimeMillis() - time;
                    // Only the first round trip is kept; if it takes 120 ms, lastPingLatency stays
                    // 120 for the rest of this instance, including after reconnects.
                    if (lastPingLatency < 0) {
                        lastPingLatency = time;
                    }
                } catch (Exception ex) {
                    sshMsg("Ping error " + ex);
                }
                if (timePing == 0) {
                    return;
                }
                if (timePing > 0) {
                    // An interrupt from onDisconnect breaks this sleep, and run then leaves its
                    // loop.
                    sleep(timePing * 1000);
                } else {
                    sshMsg("Ping Invalid");
                    throw new InterruptedException();
                }
            }
        };

        thPing.start();
    }

    /**
     * Synchronized so overlapping teardown threads cannot close the same objects twice. The
     * forwarders close before the connection, and each close has its own try so one failure does
     * not skip the rest. Fields are nulled, so a second call does nothing.
     */
    private synchronized void onDisconnect() {
        try {
            if (socksPortForwarder != null) {
                socksPortForwarder.close();
                socksPortForwarder = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (dnsForwarder != null) {
                dnsForwarder.close();
                dnsForwarder = null;
            }
        } catch (Exception ignored) {
        }

        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (thPing != null) {
            sshMsg("Stopping Pinger");
            // Interrupted after the connection is nulled, so a pinger that misses the interrupt
            // still stops on its null check.
            thPing.interrupt();
            thPing = null;
        }
    }

    /**
     * Called only from status_handler, so the toast is created on the main looper.
     */
    private void showToast(final String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Messages may carry simple tags such as b and br, which the log fragment renders.
     */
    private void sshMsg(String message){
        LogFragment.addLog(message);
    }

    /**
     * Uses the same request code and flag as start_notification's content intent, so both resolve
     * to one PendingIntent that opens MainActivity.
     */
    public static PendingIntent getGraphPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing when notifications are turned off, which also keeps the service from being made
     * foreground. Once a builder exists, later calls change nothing.
     */
    private void start_notification(String type){
        if(!dsp.getBoolean("show_notification", true))
            return;

        if(mNotifyBuilder == null) {
            PendingIntent pend = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mNotifyBuilder = NotifChannel
                    .createBuilder(this, nm, false, false, NOTIFICATION_PRIORITY, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION)
                    .setContentIntent(pend)
                    .setSmallIcon(R.drawable.main_icon)
                    .setContentTitle(type+" | "+getString(R.string.app_name))
                    .setContentText("Status: Initialize SSH")
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setWhen(new Date().getTime());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Priority value 4 goes through reflection; see jbNotificationExtras.
                jbNotificationExtras(4, mNotifyBuilder);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lpNotificationExtras(mNotifyBuilder, "service");
            }

            nm.notify(NOTIFICATION_ID, mNotifyBuilder.getNotification());
            startForeground(NOTIFICATION_ID, mNotifyBuilder.getNotification());
        }


    }

    /**
     * The ticker is set only for "Status: Connected"; "Connecting..." does not contain that word.
     * Each update also repeats startForeground with the same id.
     */
    private void update_notification_event(int res, String message){
        if(!dsp.getBoolean("show_notification", true))
            return;

        if(mNotifyBuilder != null){
            if (message.contains("Connected")) {
                mNotifyBuilder.setTicker("Connected");
            }
            mNotifyBuilder.setSmallIcon(res);
            mNotifyBuilder.setContentText(message);
            nm.notify(NOTIFICATION_ID, mNotifyBuilder.getNotification());
            startForeground(NOTIFICATION_ID, mNotifyBuilder.getNotification());
        }
    }

    private void lpNotificationExtras(Notification.Builder builder, String category) {
        builder.setCategory(category);
        builder.setLocalOnly(true);
    }

    /**
     * Looks up setPriority and setUsesChronometer by reflection and logs any lookup or invoke
     * error instead of throwing. The chronometer counts up from the time set by setWhen. A
     * priority of zero skips both calls.
     */
    private void jbNotificationExtras(int priorityVal, Notification.Builder builder) {
        if (priorityVal != 0) {
            try {
                Class<?> cl = builder.getClass();

                Method setPriorityMethod = cl.getMethod("setPriority", int.class);
                setPriorityMethod.invoke(builder, priorityVal);

                Method setChronometerMethod = cl.getMethod("setUsesChronometer", boolean.class);
                setChronometerMethod.invoke(builder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                sshMsg(e.getMessage());
            }

        }
    }

    /**
     * Runs on its own thread. The notification is detached from the service and then cancelled, so
     * it disappears rather than lingering.
     */
    private void stop_notification(){
        if(dsp.getBoolean("show_notification", true)) {
            if(mNotifyBuilder != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            stopForeground(STOP_FOREGROUND_DETACH);
                        } else {
                            stopForeground(false);
                        }
                        nm.cancel(NOTIFICATION_ID);
                    }
                }).start();

            }

        }
    }

    /**
     * Starting sends ESTABLISH_SERVICE_BUILDER; stopping sends DESTROY_SERVICE_BUILDER only while
     * OpenVPNService reports running, so repeated stops do not start it again.
     */
    private void vpn_handler(boolean start){
        try {
            if(start){
                startService(new Intent(this, OpenVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER"));
            }else{
                if (OpenVPNService.isRunning){
                    startService(new Intent(this, OpenVPNService.class).setAction("DESTROY_SERVICE_BUILDER"));
                }
            }
        }catch (Exception e){
            sshMsg("Something wen't wrong in vpn service.");
        }

    }


    /**
     * On a worker thread, a successful connect leads in order to the wake lock, the connected
     * status, the VPN start, the 3 s pinger and a one-shot latency report; a failed connect calls
     * stopAll.
     */
    private void runService(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                status_handler.sendEmptyMessage(MSG_CONNECTING);
                if (connect()) {
                    setWakelock();
                    sshMsg("<b>Connected");
                    status_handler.sendEmptyMessage(MSG_CONNECTED);
                    vpn_handler(true);
                    try {
                        startPinger(3);

                    } catch (Exception ignored) {}
                    // Checks every 2 s and logs the latency once, as soon as the first value above
                    // zero appears. It also ends when connected clears or the thread is
                    // interrupted, and a 0 ms round trip is never reported.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (connected) {
                                try {
                                    Thread.sleep(2000);

                                } catch (InterruptedException e) {
                                    return;
                                }
                                if (lastPingLatency > 0) {
                                    sshMsg(String.format("Ping Latency: %d ms", lastPingLatency));
                                    break;
                                }
                            }

                        }
                    }).start();

                }else{
                    stopAll();
                }
            }
        }).start();

    }

    /**
     * Only prompts whose text contains "password", in any case, get the stored password; all
     * others stay null. Prompts ["Password: ", "Code: "] give [password, null].
     */
    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws Exception {
        String[] responses = new String[numPrompts];
        for (int i=0; i<numPrompts; i++) {
            if (prompt[i].toLowerCase().contains("password")) {
                responses[i] = config.getPassword();
            }
        }
        return responses;
    }

    /**
     * -1 means not measured yet; the pinger writes it once and the latency reporter reads it.
     */
    private long lastPingLatency = -1;


}
