/*
 * Stand-in for OpenVPN's engine and its VPN device service, which no registry serves. Its
 * profiles are the .ovpn files that the app writes into its files folder, and a connect
 * reaches the profile's remote (proto and remote lines) over TCP or UDP and holds that link; it moves no traffic and makes no
 * VPN device. What happens reaches the bound clients as EventMsg and LogMsg. The
 * ESTABLISH/DESTROY_SERVICE_BUILDER requests of the SSH service only set and clear isRunning.
 */
package net.openvpn.openvpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import it.seba.vpn.net.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Routes each start intent by its action: import and delete rescan the files folder, connect hands
 * a named profile to a worker thread, and disconnect sets stopping and closes the shared link so
 * that the worker's blocking read or receive ends. The worker takes the first proto and remote
 * lines of the profile, resolves the host, and opens the socket with the CONN_TIMEOUT extra read
 * as seconds (10 seconds when it is missing or not all digits), then keeps waiting on that socket.
 * If an exception ends the worker and stopping is not set, it reports a timeout; afterwards it
 * clears the connection info and current profile and posts disconnected before marking itself
 * inactive. Events and log lines go through a Handler tied to the thread that built the service,
 * to a copy of the client list, and only events posted with last set become the last event.
 * Profiles are reloaded on create, on each client attach and after an import or delete, and each
 * reload builds a new list rather than editing the old one.
 */
public class OpenVPNService extends Service {

    public static final String ACTION_CONNECT = "net.openvpn.openvpn.CONNECT";
    public static final String ACTION_DISCONNECT = "net.openvpn.openvpn.DISCONNECT";
    public static final String ACTION_DELETE_PROFILE = "net.openvpn.openvpn.DELETE_PROFILE";
    public static final String ACTION_ADD_PROFILE = "net.openvpn.openvpn.ADD_PROFILE";
    public static final String EXTRA_PROFILE = "net.openvpn.openvpn.PROFILE";
    public static final String EXTRA_USERNAME = "net.openvpn.openvpn.USERNAME";
    public static final String EXTRA_TIMEOUT = "net.openvpn.openvpn.CONN_TIMEOUT";
    public static final String EXTRA_STOP_SERVICE = "net.openvpn.openvpn.STOP_SERVICE";
    /**
     * Flag of the events that only ask the clients to set up their UI again.
     */
    public static final int EVENT_UI_RESET = 8;

    /**
     * The VPN device that would carry the phone's traffic: up between ESTABLISH_SERVICE_BUILDER
     * and DESTROY_SERVICE_BUILDER.
     */
    public static boolean isRunning;

    private final Handler handler = new Handler();
    private final List<EventReceiver> clients = new ArrayList<>();
    private ProfileList profiles = new ProfileList();
    private EventMsg last_event, last_event_prof_manage;
    private volatile boolean active, stopping;
    private volatile Profile current_profile;
    private volatile ClientAPI_ConnectionInfo conn_info;
    private volatile Closeable link;

    public interface EventReceiver {
        void event(EventMsg e);

        void log(LogMsg msg);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static class EventMsg {
        public int res_id;
        public int priority;
        public int flags;
        public String info = "";
        public String profile_override;
        private Context reflected_to;

        public EventMsg(int res_id, int priority, String info) {
            this.res_id = res_id;
            this.priority = priority;
            this.info = info;
        }

        public static EventMsg disconnected() {
            return new EventMsg(R.string.disconnected, 1, "");
        }

        /**
         * True for a UI reset that this client asked for itself.
         */
        public boolean is_reflected(Context context) {
            return reflected_to == context;
        }
    }

    public static class LogMsg {
        public final String line;

        public LogMsg(String line) {
            this.line = line;
        }
    }

    public static class Profile {
        private final String name;
        private final String content;

        Profile(String name, String content) {
            this.name = name;
            this.content = content;
        }

        public String get_name() {
            return name;
        }

        /**
         * A profile that asks for no username and password logs in by itself.
         */
        public boolean get_autologin() {
            return !content.contains("auth-user-pass");
        }

        /**
         * The stand-in's server sends no dynamic challenge, so there is none to reset or answer.
         */
        public void reset_dynamic_challenge() {
        }

        public boolean challenge_defined() {
            return false;
        }

        String directive(String name) throws IOException {
            for (String line : content.split("\n")) {
                if (line.trim().startsWith(name + " ")) {
                    return line.trim().substring(name.length() + 1).trim();
                }
            }
            throw new IOException("profile has no " + name);
        }
    }

    public static class ProfileList extends ArrayList<Profile> {
        public Profile get_profile_by_name(String name) {
            for (Profile p : this) {
                if (p.get_name().equals(name)) {
                    return p;
                }
            }
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        load_profiles();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        switch (action) {
            case ACTION_ADD_PROFILE:
                import_profiles();
                break;
            case ACTION_DELETE_PROFILE:
                new File(getFilesDir(), intent.getStringExtra(EXTRA_PROFILE) + ".ovpn").delete();
                load_profiles();
                break;
            case ACTION_CONNECT:
                Profile profile = profiles.get_profile_by_name(intent.getStringExtra(EXTRA_PROFILE));
                if (profile != null && !active) {
                    connect(profile, intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_TIMEOUT));
                }
                break;
            case ACTION_DISCONNECT:
                disconnect();
                if (intent.getBooleanExtra(EXTRA_STOP_SERVICE, false)) {
                    stopSelf();
                }
                break;
            case "ESTABLISH_SERVICE_BUILDER":
                isRunning = true;
                break;
            case "DESTROY_SERVICE_BUILDER":
                isRunning = false;
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public void client_attach(EventReceiver client) {
        clients.add(client);
        load_profiles();
    }

    public void client_detach(EventReceiver client) {
        clients.remove(client);
    }

    public boolean is_active() {
        return active;
    }

    public ProfileList get_profile_list() {
        return profiles;
    }

    public Profile get_current_profile() {
        return current_profile;
    }

    public EventMsg get_last_event() {
        return last_event;
    }

    public EventMsg get_last_event_prof_manage() {
        return last_event_prof_manage;
    }

    public ClientAPI_ConnectionInfo get_connection_info() {
        return conn_info;
    }

    public void gen_ui_reset_event(boolean notify_reflected, Context client) {
        EventMsg e = new EventMsg(0, 0, "");
        e.flags = EVENT_UI_RESET;
        e.reflected_to = notify_reflected ? client : null;
        post_event(e, false);
    }

    /**
     * The profiles are the .ovpn files of the app's files folder: an import is a new look at it.
     */
    private void import_profiles() {
        load_profiles();
        last_event_prof_manage = new EventMsg(R.string.profile_import_success, 1, String.valueOf(profiles.size()));
        post_event(last_event_prof_manage, false);
    }

    private void load_profiles() {
        ProfileList list = new ProfileList();
        File[] files = getFilesDir().listFiles((dir, name) -> name.endsWith(".ovpn"));
        Arrays.sort(files != null ? files : new File[0]);
        for (File file : files != null ? files : new File[0]) {
            try {
                list.add(new Profile(file.getName().replace(".ovpn", ""), new String(Files.readAllBytes(file.toPath()), "UTF-8")));
            } catch (IOException ignored) {
            }
        }
        profiles = list;
    }

    private void connect(final Profile profile, final String username, String timeout) {
        active = true;
        stopping = false;
        current_profile = profile;
        last_event_prof_manage = null;
        final int timeout_ms = timeout != null && timeout.matches("\\d+") ? Integer.parseInt(timeout) * 1000 : 10000;
        post_event(new EventMsg(R.string.core_thread_active, 0, ""), false);
        post_log("----- OpenVPN Start -----");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String proto = profile.directive("proto");
                    String[] remote = profile.directive("remote").split("\\s+");
                    post_log("EVENT: RESOLVE " + remote[0]);
                    post_event(new EventMsg(R.string.resolve, 1, remote[0]), true);
                    InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(remote[0]), Integer.parseInt(remote[1]));
                    post_log("EVENT: WAIT " + address);
                    post_event(new EventMsg(R.string.wait, 1, ""), true);
                    if (proto.startsWith("udp")) {
                        DatagramSocket udp = new DatagramSocket();
                        link = udp;
                        if (stopping) udp.close();
                        udp.setSoTimeout(timeout_ms);
                        udp.connect(address);
                        udp.send(new DatagramPacket(new byte[]{0x38}, 1));
                        udp.receive(new DatagramPacket(new byte[1500], 1500));
                        connected(username, address, proto);
                        udp.setSoTimeout(0);
                        while (!stopping) {
                            udp.receive(new DatagramPacket(new byte[1500], 1500));
                        }
                    } else {
                        Socket tcp = new Socket();
                        link = tcp;
                        if (stopping) tcp.close();
                        tcp.connect(address, timeout_ms);
                        connected(username, address, proto);
                        while (tcp.getInputStream().read() >= 0) {
                        }
                    }
                } catch (Exception e) {
                    if (!stopping) {
                        post_log("EVENT: CONNECTION_TIMEOUT " + e.getMessage());
                        post_event(new EventMsg(R.string.connection_timeout, 2, String.valueOf(e.getMessage())), true);
                    }
                }
                close_link();
                conn_info = null;
                current_profile = null;
                post_log("EVENT: DISCONNECTED");
                post_event(EventMsg.disconnected(), true);
                post_log("----- OpenVPN Stop -----");
                active = false;
                post_event(new EventMsg(R.string.core_thread_inactive, 0, ""), false);
            }
        }).start();
    }

    private void connected(String username, InetSocketAddress address, String proto) {
        conn_info = new ClientAPI_ConnectionInfo(username, address.getHostString(), address.getPort(), proto);
        post_log("EVENT: CONNECTED " + username + "@" + address + " (" + proto + ")");
        post_event(new EventMsg(R.string.connected, 2, ""), true);
    }

    private void disconnect() {
        if (active) {
            stopping = true;
            close_link();
        }
    }

    private void close_link() {
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void post_event(final EventMsg e, final boolean last) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (last) {
                    last_event = e;
                }
                for (EventReceiver client : new ArrayList<>(clients)) {
                    client.event(e);
                }
            }
        });
    }

    private void post_log(final String line) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventReceiver client : new ArrayList<>(clients)) {
                    client.log(new LogMsg(line + "\n"));
                }
            }
        });
    }
}
