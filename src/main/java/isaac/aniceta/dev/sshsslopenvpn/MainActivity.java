/*
 * Runs the main screen of a tunnel client that can drive an OpenVPN session through the inherited
 * OpenVPN client base or an SSH-based session through SSHCoreService. The stored int "VPNTunMod"
 * picks the path: 0 means OpenVPN, and any other value means SSH. On creation the activity seeds
 * or refreshes the configuration, server and network JSON kept in DataBaseHelper tables, writes
 * one .ovpn profile per server, and fills two spinners whose positions are saved and parsed into
 * the shared Config. The start button checks credentials, obtains VPN consent and then submits an
 * OpenVPN connect intent or starts the SSH service. Service events, log lines and status callbacks
 * come back through render_event, ui_setup and setOnConnect/setOnDisconnect, which toggle the
 * controls, while background tasks fetch encrypted config updates, account expiry and notices.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import isaac.aniceta.dev.sshsslopenvpn.adapter.NetworkAdapter;
import isaac.aniceta.dev.sshsslopenvpn.adapter.ServerAdapter;
import isaac.aniceta.dev.sshsslopenvpn.async.ExpiryAsync;
import isaac.aniceta.dev.sshsslopenvpn.async.NoticeAsync;
import isaac.aniceta.dev.sshsslopenvpn.async.UpdateAsync;
import isaac.aniceta.dev.sshsslopenvpn.async.UpdateAutoAsync;
import isaac.aniceta.dev.sshsslopenvpn.db.DataBaseHelper;
import isaac.aniceta.dev.sshsslopenvpn.logger.fragment.LogFragment;
import isaac.aniceta.dev.sshsslopenvpn.model.Config;
import isaac.aniceta.dev.sshsslopenvpn.model.ExceptionHandler;
import isaac.aniceta.dev.sshsslopenvpn.model.StatusChangeListener;
import isaac.aniceta.dev.sshsslopenvpn.service.SSHCoreService;
import isaac.aniceta.dev.sshsslopenvpn.util.Utils;
import isaac.aniceta.dev.sshsslopenvpn.util.XxTea;
import isaac.aniceta.dev.sshsslopenvpn.view.AddTweaksDialog;
import isaac.aniceta.dev.sshsslopenvpn.view.CenteredToolbar;
import isaac.aniceta.dev.sshsslopenvpn.view.StatisticGraphData;

import it.seba.vpn.net.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the OpenVPN client UI, as a status listener registered with SSHCoreService, and as the
 * click handler for the start and stop buttons.
 */
public class MainActivity extends OpenVPNClientBase implements StatusChangeListener, View.OnClickListener {
    private static final String TAG = "MainActivity";
    private static final boolean RETAIN_AUTH = false;
    /**
     * Activity-local UI flags sit at bits 16, 17 and 18. render_event ORs them into an event's own
     * flags before ui_setup tests them with bitwise AND.
     */
    private static final int UIF_RESET = (1 << 16);
    private static final int UIF_REFLECTED = (1 << 17);
    private static final int UIF_PROFILE_SETTING_FROM_SPINNER = (1 << 18);
    /**
     * Page titles for the ViewPager. The array length also sets the offscreen page limit, and
     * MyAdapter maps index 0 to the home view and index 1 to the log view, so a new title needs a
     * matching id in its pages array.
     */
    private static final String[] titles = new String[]{"Home", "Log"};
    /**
     * Startup bits recorded by post_bind and onStart. process_autostart_intent acts only once both
     * are set.
     */
    private static final int S_BIND_CALLED = (1 << 0);
    private static final int S_ONSTART_CALLED = (1 << 1);
    private static final int REQUEST_IMPORT_PKCS12 = 3;
    /**
     * Static connection flag. setOnConnect and the "OpenVPN Start" log line set it true, and
     * setOnDisconnect and "OpenVPN Stop" set it false. The update dialogs and the tweaks menu read
     * it to decide whether to stop the service or refuse edits.
     */
    public static boolean isRunning = false;
    /**
     * These fields are static so the static parseNetwork, refreshNetwork and showToast can reach
     * them. All of them are assigned in onCreate, so those methods need onCreate to have run
     * first.
     */
    private static Config config;
    private static ArrayList<JSONObject> networkList = new ArrayList<>();
    private static NetworkAdapter networkAdapt;
    private static Spinner networkSpin;
    private static Context context;
    private ServerAdapter serverAdapt;
    private Spinner serverSpin;
    private Timer timer;
    private PrefUtil prefs;
    private SharedPreferences sp, defsp;
    private Button start, stop;
    private TextView status_view, duration, appversion, configversion, error;
    private LinearLayout pinholder, durationholder;
    private ViewPager vp;
    private EditText userPin, passPin;
    /**
     * Backing list shared with serverAdapt. Callers clear and refill it in place so the adapter
     * stays bound to the same list object.
     */
    private ArrayList<JSONObject> serverList = new ArrayList<>();
    /**
     * Tracks whether an autostarted connection should close the activity once connected. The state
     * moves between DISABLED, ENABLED and ENABLED_ACROSS_ONSTART.
     */
    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    /**
     * Active state seen on the previous ui_setup call. A change from it forces the profile part of
     * the UI to be reconfigured even without UIF_RESET.
     */
    private boolean last_active = false;
    private int startup_state = 0;
    private Handler stats_timer_handler = new Handler();
    /**
     * Each run refreshes stats and posts itself again through schedule_stats, forming a one-second
     * chain that only cancel_stats breaks.
     */
    private Runnable stats_timer_task = new Runnable() {
        public void run() {
            show_stats();
            schedule_stats();
        }
    };
    /**
     * stop() stops the tunnel service on exit only when this is true.
     */
    private boolean stop_service_on_client_exit = false;
    /**
     * Profile name waiting to be autostarted. process_autostart_intent sets it, and ui_setup
     * consumes it and clears it the next time it runs while inactive.
     */
    private String autostart_profile_name;
    private Handler ui_reset_timer_handler = new Handler();
    /**
     * Resets the UI only if the tunnel is not active when it fires. cancel_ui_reset removes any
     * pending post before a UI setup, a click or a connect.
     */
    private Runnable ui_reset_timer_task = new Runnable() {
        public void run() {
            if (!is_active()) {
                ui_setup(false, UIF_RESET, null);
            }
        }
    };
    @Override
    public void onStatusChanged() {
        if (SSHCoreService.isRunning) {
            if(SSHCoreService.isSSHRunning){
                setOnExpiry(true);
            }
            serverSpin.setEnabled(false);
            networkSpin.setEnabled(false);
            userPin.setEnabled(false);
            passPin.setEnabled(false);
            setOnConnect();
        } else {
            serverSpin.setEnabled(true);
            networkSpin.setEnabled(true);
            userPin.setEnabled(true);
            passPin.setEnabled(true);
            setOnDisconnect();
        }
    }

    @Override
    public void onLogReceived(String msg) {
        // Every SSH log message replaces the status line. Only the exact text "Authentication
        // failed" also puts "Invalid Account!" into the expiry field.
        status_view.setText("Status: " + msg);
        if(msg.equals("Authentication failed")){
            showExpiryDate("Invalid Account!");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. Preferences and Config must be loaded before anything reads
        // them, context must be set before any showToast call, and setContentView must run before
        // the findViewById calls below.
        super.onCreate(savedInstanceState);

        Log.d(TAG, String.format("CLI: onCreate intent=%s", getIntent().toString()));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // only the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(MainActivity.this));
        // The listener is removed again in onDestroy, so each activity instance registers exactly
        // once.
        SSHCoreService.addOnStatusChangedListener(this);
        sp = MainApplication.getSharedPreferences();
        defsp = MainApplication.getDefSharedPreferences();
        config = MainApplication.getConfig();
        prefs = new PrefUtil(defsp);
        // Set before the first-start block because loadProfiles reports errors through the static
        // showToast, which uses this context.
        context = this;
        setContentView(R.layout.activity_main);

        // The binding is released by doUnbindService in stop(), which runs from onDestroy.
        doBindService();

        // First launch seeds the preferences and the three tables from Utils.defaultData, then
        // writes the profile files. isUpdated and isFinished are stored as false first, so the
        // update block below skips, and refresh_profiles sends no ADD_PROFILE intent on this pass.
        // firstStart is cleared even when parsing fails, so seeding is not retried.
        if (sp.getBoolean("firstStart", true)) {
            try {
                String data = Utils.defaultData();
                JSONObject json = new JSONObject(data);
                sp.edit().putInt("VPNMod", 0).commit();
                sp.edit().putBoolean("isUpdated", false).commit();
                sp.edit().putBoolean("isFinished", false).commit();
                sp.edit().putString("SquidPort", json.getString("SquidPort")).commit();
                sp.edit().putString("SecuredShellPort", json.getString("SecuredShellPort")).commit();
                sp.edit().putString("SecuredShellDropbearPort", json.getString("SecuredShellDropbearPort")).commit();
                sp.edit().putString("SecuredShellSSLPort", json.getString("SecuredShellSSLPort")).commit();
                sp.edit().putString("OpenVpnTCPPort", json.getString("OpenVpnTCPPort")).commit();
                sp.edit().putString("OpenVpnUDPPort", json.getString("OpenVpnUDPPort")).commit();
                sp.edit().putString("OpenVpnSSLPort", json.getString("OpenVpnSSLPort")).commit();
                sp.edit().putString("OpenVpnAddLine", json.getString("OpenVpnAddLine")).commit();
                sp.edit().putString("WarningMsg", json.getString("WarningMsg")).commit();
                sp.edit().putString("ConfigCertOvpn", json.getString("ConfigCertOvpn")).commit();
                sp.edit().putString("CurrentConfigVersion", json.getString("ConfigVersion")).commit();
                (new DataBaseHelper(MainActivity.this, "ConfigsData")).insertData(data);
                (new DataBaseHelper(MainActivity.this, "Server")).insertData(json.getJSONArray("Servers").toString());
                (new DataBaseHelper(MainActivity.this, "Network")).insertData(json.getJSONArray("Networks").toString());
                loadProfiles();
            } catch (JSONException e) {
                showToast("First Launch Error " + e.getMessage());
            }
            sp.edit().putBoolean("firstStart", false).commit();
        }
        // An accepted update stores isUpdated and isFinished as true and recreates the activity.
        // On that pass loadProfiles rewrites the files and refresh_profiles sends ADD_PROFILE,
        // then both flags are cleared.
        if (sp.getBoolean("isUpdated", true)) {
            loadProfiles();
            showToast("Update Successfully.");
            sp.edit().putBoolean("isUpdated", false).commit();
        }
        // A saved username starts an expiry check three seconds later, without the notice fetch.
        if (!sp.getString("UserPin", "").isEmpty()) {
            setOnExpiry(false);
        }

        CenteredToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.parseColor(getString(R.color.black)));
        setSupportActionBar(toolbar);
        // Runs on every creation. It only shows a dialog when a newer config exists and stays
        // silent otherwise.
        autoupdater();
        vp = findViewById(R.id.viewpager);
        vp.setAdapter(new MyAdapter(Arrays.asList(titles)));
        // Keeping both pages offscreen stops the pager from destroying them. MyAdapter hands back
        // views that already live in the activity layout and defines no destroyItem.
        vp.setOffscreenPageLimit(titles.length);

        pinholder = findViewById(R.id.pinholder);
        durationholder = findViewById(R.id.durationsholder);
        duration = findViewById(R.id.duration);

        status_view = findViewById(R.id.status);
        appversion = findViewById(R.id.appVersion);
        appversion.setText("App Version: " + Utils.appversion());
        configversion = findViewById(R.id.configVersion);
        // The stored version string is shown through Double.valueOf. For example, "3" is displayed
        // as "3.0".
        configversion.setText("Config Version: " + Double.valueOf(sp.getString("CurrentConfigVersion", "")));

        error = findViewById(R.id.error);

        serverSpin = findViewById(R.id.serverSpin);
        networkSpin = findViewById(R.id.networkSpin);
        // A long press on the network spinner opens the edit and delete menu built in
        // onCreateContextMenu.
        registerForContextMenu(networkSpin);

        start = findViewById(R.id.start);
        stop = findViewById(R.id.stop);
        start.setOnClickListener(this);
        stop.setOnClickListener(this);

        serverList.clear();
        // parseServer only appends, so the clear on the line above keeps entries from doubling.
        parseServer();
        serverAdapt = new ServerAdapter(MainActivity.this, serverList);
        serverSpin.setAdapter(serverAdapt);
        // The stored index is restored before the listener is attached. The spinner still reports
        // its initial selection after layout, which loads the chosen server into config.
        serverSpin.setSelection(sp.getInt("ServerSpin", 0));
        // Each selection saves its index under "ServerSpin" and loads the server at that index
        // from the Server table into the shared Config. A failure is only printed, which leaves
        // Config with its previous server.
        serverSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    sp.edit().putInt("ServerSpin", pos).commit();
                    config.parseSelectedServer(pos, (new DataBaseHelper(MainActivity.this, "Server")).getData());
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        networkList.clear();
        parseNetwork();
        networkAdapt = new NetworkAdapter(MainActivity.this, networkList);
        networkSpin.setAdapter(networkAdapt);
        networkSpin.setSelection(sp.getInt("NetworkSpin", 0));
        // Same pattern as the server spinner. The index is saved under "NetworkSpin" and the
        // chosen network is parsed from the Network table into Config.
        networkSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    sp.edit().putInt("NetworkSpin", pos).commit();
                    config.parseSelectedNetwork(pos, (new DataBaseHelper(MainActivity.this, "Network")).getData());
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        userPin = findViewById(R.id.userpin);
        userPin.setText(sp.getString("UserPin", ""));
        // Every edit is committed at once because initializeConnect checks the stored "UserPin"
        // value, not the text field.
        userPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                sp.edit().putString("UserPin", arg0.toString()).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        passPin = findViewById(R.id.passpin);
        passPin.setText(sp.getString("PassPin", ""));
        // Same as the username field. initializeConnect checks the stored "PassPin" value.
        passPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                sp.edit().putString("PassPin", arg0.toString()).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Appends every object of the stored Server JSON array to serverList. On a parse error it
     * shows a toast, and any entries appended before the failure stay in the list.
     */
    private void parseServer() {
        try {
            JSONArray mArry = new JSONArray((new DataBaseHelper(MainActivity.this, "Server")).getData());
            for (int i = 0; i < mArry.length(); i++) {
                serverList.add(mArry.getJSONObject(i));
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Static twin of parseServer for networkList. It uses the static context, so it needs onCreate
     * to have run.
     */
    private static void parseNetwork() {
        try {
            JSONArray mArry = new JSONArray((new DataBaseHelper(context, "Network")).getData());
            for (int i = 0; i < mArry.length(); i++) {
                networkList.add(mArry.getJSONObject(i));
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Manual update check. The response is XXTEA-decrypted from Base64 and parsed as JSON, and the
     * release notes are joined one per line. ConfigVersion is compared with the stored version as
     * doubles: new 1.2 against current 1.1 shows the dialog, while 1.1 against 1.1 only toasts "No
     * new update available.".
     */
    private void updater() {
        new UpdateAsync(MainActivity.this, new UpdateAsync.Listener() {
            @Override
            public void onCompleted(String result) {
                try {
                    String data = XxTea.decryptBase64StringToString(result, "<XXTEA_KEY>");
                    JSONObject json = new JSONObject(data);
                    StringBuffer sb = new StringBuffer();
                    JSONArray messageList = json.getJSONArray("ReleaseNotes");
                    for (int i = 0; i < messageList.length(); i++) {
                        sb.append(messageList.getString(i) + "\n");
                    }
                    double newVersion = json.getDouble("ConfigVersion");
                    double currentVersion = Double.valueOf(sp.getString("CurrentConfigVersion", ""));
                    if (newVersion <= currentVersion) {
                        showToast("No new update available.");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setTitle("New Update Available");
                        builder.setMessage(sb.toString());
                        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    // Profiles are deleted while ConfigsData still holds the old
                                    // server list, because deleteProfiles reads names from it.
                                    // Overwriting the table first would delete the new names
                                    // instead.
                                    deleteProfiles();
                                    // Both spinner positions return to 0 because the new lists may
                                    // be shorter than the saved indices.
                                    sp.edit().putInt("ServerSpin", 0).commit();
                                    sp.edit().putInt("NetworkSpin", 0).commit();
                                    // These flags make the recreated activity reload the profile
                                    // files and send ADD_PROFILE, as the isUpdated block in
                                    // onCreate does.
                                    sp.edit().putBoolean("isUpdated", true).commit();
                                    sp.edit().putBoolean("isFinished", true).commit();
                                    sp.edit().putString("SquidPort", json.getString("SquidPort")).commit();
                                    sp.edit().putString("SecuredShellPort", json.getString("SecuredShellPort")).commit();
                                    sp.edit().putString("SecuredShellDropbearPort", json.getString("SecuredShellDropbearPort")).commit();
                                    sp.edit().putString("SecuredShellSSLPort", json.getString("SecuredShellSSLPort")).commit();
                                    sp.edit().putString("OpenVpnTCPPort", json.getString("OpenVpnTCPPort")).commit();
                                    sp.edit().putString("OpenVpnUDPPort", json.getString("OpenVpnUDPPort")).commit();
                                    sp.edit().putString("OpenVpnSSLPort", json.getString("OpenVpnSSLPort")).commit();
                                    sp.edit().putString("OpenVpnAddLine", json.getString("OpenVpnAddLine")).commit();
                                    sp.edit().putString("WarningMsg", json.getString("WarningMsg")).commit();
                                    sp.edit().putString("ConfigCertOvpn", json.getString("ConfigCertOvpn")).commit();
                                    sp.edit().putString("CurrentConfigVersion", json.getString("ConfigVersion")).commit();
                                    (new DataBaseHelper(MainActivity.this, "ConfigsData")).updateData(data);
                                    (new DataBaseHelper(MainActivity.this, "Server")).updateData(json.getJSONArray("Servers").toString());
                                    (new DataBaseHelper(MainActivity.this, "Network")).updateData(json.getJSONArray("Networks").toString());
                                    // An active OpenVPN session is stopped before the activity is
                                    // rebuilt around the new data.
                                    if (isRunning) {
                                        stopService(new Intent(MainActivity.this, OpenVPNService.class));
                                    }
                                    Bundle bundle = new Bundle();
                                    recreateActivity(MainActivity.class, bundle);
                                } catch (Exception e) {
                                    sp.edit().putBoolean("isUpdated", false).commit();
                                    sp.edit().putBoolean("isFinished", false).commit();
                                    Toast.makeText(MainActivity.this, "Update Fail.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton("Update Later", null);
                        builder.create();
                        builder.show();
                    }
                } catch (Exception e) {
                    System.out.println(e);
                    Toast.makeText(MainActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(String e) {
                System.out.println(e);
                Toast.makeText(MainActivity.this, "Something went wrong, Please try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
            }
        }).execute();
    }

    /**
     * Silent variant of updater that runs at startup. It shows the dialog only for a newer version
     * and ignores errors, exceptions and "no update".
     */
    private void autoupdater() {
        new UpdateAutoAsync(MainActivity.this, new UpdateAutoAsync.Listener() {
            @Override
            public void onCompleted(String result) {
                try {
                    String data = XxTea.decryptBase64StringToString(result, "<XXTEA_KEY>");
                    JSONObject json = new JSONObject(data);
                    StringBuffer sb = new StringBuffer();
                    JSONArray messageList = json.getJSONArray("ReleaseNotes");
                    for (int i = 0; i < messageList.length(); i++) {
                        sb.append(messageList.getString(i) + "\n");
                    }
                    double newVersion = json.getDouble("ConfigVersion");
                    double currentVersion = Double.valueOf(sp.getString("CurrentConfigVersion", ""));
                    // Unlike a plain greater-than test, this also shows the dialog when either
                    // version parses to NaN.
                    if (!(newVersion <= currentVersion)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setTitle("New Update Available");
                        builder.setMessage(sb.toString());
                        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    deleteProfiles();
                                    sp.edit().putInt("ServerSpin", 0).commit();
                                    sp.edit().putInt("NetworkSpin", 0).commit();
                                    sp.edit().putBoolean("isUpdated", true).commit();
                                    sp.edit().putBoolean("isFinished", true).commit();
                                    sp.edit().putString("SquidPort", json.getString("SquidPort")).commit();
                                    sp.edit().putString("SecuredShellPort", json.getString("SecuredShellPort")).commit();
                                    sp.edit().putString("SecuredShellDropbearPort", json.getString("SecuredShellDropbearPort")).commit();
                                    sp.edit().putString("SecuredShellSSLPort", json.getString("SecuredShellSSLPort")).commit();
                                    sp.edit().putString("OpenVpnTCPPort", json.getString("OpenVpnTCPPort")).commit();
                                    sp.edit().putString("OpenVpnUDPPort", json.getString("OpenVpnUDPPort")).commit();
                                    sp.edit().putString("OpenVpnSSLPort", json.getString("OpenVpnSSLPort")).commit();
                                    sp.edit().putString("OpenVpnAddLine", json.getString("OpenVpnAddLine")).commit();
                                    sp.edit().putString("WarningMsg", json.getString("WarningMsg")).commit();
                                    sp.edit().putString("ConfigCertOvpn", json.getString("ConfigCertOvpn")).commit();
                                    sp.edit().putString("CurrentConfigVersion", json.getString("ConfigVersion")).commit();
                                    (new DataBaseHelper(MainActivity.this, "ConfigsData")).updateData(data);
                                    (new DataBaseHelper(MainActivity.this, "Server")).updateData(json.getJSONArray("Servers").toString());
                                    (new DataBaseHelper(MainActivity.this, "Network")).updateData(json.getJSONArray("Networks").toString());
                                    if (isRunning) {
                                        stopService(new Intent(MainActivity.this, OpenVPNService.class));
                                    }
                                    Bundle bundle = new Bundle();
                                    recreateActivity(MainActivity.class, bundle);
                                } catch (Exception e) {
                                    sp.edit().putBoolean("isUpdated", false).commit();
                                    sp.edit().putBoolean("isFinished", false).commit();
                                    Toast.makeText(MainActivity.this, "Update Fail.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton("Update Later", null);
                        builder.create();
                        builder.show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onException(String e) {
            }

            @Override
            public void onCancelled() {
            }
        }).execute();
    }

    /**
     * Asks the server about the account. A true "status" shows "Expiry Date: " plus the message. A
     * false status shows the message in both the date and error views, hides the error after three
     * seconds and stops the tunnel.
     */
    private void expiryDate() {
        new ExpiryAsync(MainActivity.this, new ExpiryAsync.Listener() {
            @Override
            public void onCompleted(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    boolean status = json.getBoolean("status");
                    if (status) {
                        String dateText = json.getString("message");
                        showExpiryDate("Expiry Date: " + dateText);
                    } else {
                        showExpiryDate(json.getString("message"));
                        error.setVisibility(View.VISIBLE);
                        error.setText(json.getString("message"));
                        setErrorInVisible();
                        // Stops OpenVPN or the SSH service, depending on the tunnel mode.
                        stop_service();
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            @Override
            public void onException(String e) {
                System.out.println(e);
            }

            @Override
            public void onCancelled() {

            }
        }).execute();
    }

    /**
     * Shows the notice only when its NoticeVersion differs from the stored one, which defaults to
     * "0". The version is saved only when Ok is pressed, so a notice dismissed any other way comes
     * back on the next fetch.
     */
    private void notice() {
        new NoticeAsync(MainActivity.this, new NoticeAsync.Listener() {
            @Override
            public void onCompleted(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    StringBuffer sb = new StringBuffer();
                    JSONArray messageList = json.getJSONArray("NoticeMsg");
                    for (int i = 0; i < messageList.length(); i++) {
                        sb.append(messageList.getString(i) + "\n");
                    }
                    String newVersion = json.getString("NoticeVersion");
                    String currentVersion = sp.getString("CurrentNoticeVersion", "0");
                    if (!newVersion.equals(currentVersion)) {
                        AlertDialog.Builder noticedialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                        noticedialog.setTitle("Notice Message");
                        noticedialog.setMessage(sb.toString());
                        noticedialog.setCancelable(true);
                        noticedialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    sp.edit().putString("CurrentNoticeVersion", json.getString("NoticeVersion")).commit();
                                } catch (JSONException e1) {
                                }
                            }
                        });
                        noticedialog.create();
                        noticedialog.show();
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            @Override
            public void onException(String e) {
                System.out.println(e);
            }

            @Override
            public void onCancelled() {

            }
        }).execute();
    }

    /**
     * Looks up the date view on every call and replaces its text.
     */
    public void showExpiryDate(String result) {
        TextView text = findViewById(R.id.date_textview);
        text.setText(result);
    }

    /**
     * The Handler binds to the calling thread's looper, so callers must run on a looper thread
     * such as the UI thread. After three seconds it runs the expiry check, plus the notice fetch
     * when requested.
     */
    public void setOnExpiry(final boolean notice) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                expiryDate();
                if (notice)
                    notice();
            }
        }, 3000);
    }

    /**
     * Hides the error view three seconds after it was shown.
     */
    public void setErrorInVisible() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                error.setVisibility(View.GONE);
            }
        }, 3000);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap. Only Ok continues to
     * start_connect, and Cancel drops the attempt.
     */
    public void showWarningDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Warning Message");
        builder.setMessage(sp.getString("WarningMsg", ""));
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                start_connect();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {}
        });
        builder.create();
        builder.show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Menu actions cover a manual update check, the passcode-gated tweak editor, clearing app
     * data, contacting support and opening the log screen.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case R.id.checkupdate:
                updater();
                return true;

            case R.id.tweaks:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View layout = getLayoutInflater().inflate(R.layout.layout_passcode, null);
                builder.setView(layout);
                final AlertDialog alertDialog = builder.create();
                final EditText passcode = layout.findViewById(R.id.admin_login);
                Button unlock = layout.findViewById(R.id.unlock);
                unlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // The typed text must equal the fixed string exactly. Even then, tweaks
                        // can only be added while the tunnel is not running.
                        if (passcode.getText().toString().equals("ADMIN_PASSCODE")) {
                                if (!isRunning){
                                    try {
                                        // The third argument is 0 here and 1 from the edit context
                                        // item.
                                        new AddTweaksDialog(MainActivity.this, networkSpin.getSelectedItemPosition(), 0).show();
                                    } catch (Exception e) {
                                        showToast(e.getMessage());
                                    }
                                }
                                else
                                    showToast("Disconnect the vpn to add tweaks.");
                        } else {
                            showToast("Wrong Admin Passcode");
                        }
                    }
                });
                alertDialog.show();
                return true;

            case R.id.cleardata:
                clearAppData();
                return true;

            case R.id.contactus:
                contactUs();
                return true;

            case R.id.logs:
                startActivity(new Intent(this, LogActivity.class));
                return true;

            default:
                return (super.onOptionsItemSelected(menuitem));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        boolean result = sp.getString("Info", "").contains("Custom Payload");
        SpannableString title = new SpannableString(sp.getString("NetworkName", ""));
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
        menu.setHeaderTitle(title);
        menu.add(0, R.string.edit_tweaks, 0, R.string.edit_tweaks).setEnabled(result);
        menu.add(0, R.string.delete_tweaks, 0, R.string.delete_tweaks).setEnabled(result);
        menu.add(0, R.string.cancel_tweaks, 0, R.string.cancel_tweaks);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.string.edit_tweaks:
                try {
                    new AddTweaksDialog(this, networkSpin.getSelectedItemPosition(), 1).show();
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
                break;

            case R.string.delete_tweaks:
                new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(sp.getString("NetworkName", ""))
                        .setMessage("Are you sure, you want to delete this item?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    DataBaseHelper db = new DataBaseHelper(MainActivity.this, "Network");
                                    JSONArray allData = new JSONArray(db.getData());
                                    allData.remove(networkSpin.getSelectedItemPosition());
                                    db.updateData(allData.toString());
                                    refreshNetwork();
                                } catch (Exception e) {
                                    showToast("Error: " + e.getMessage());
                                }
                            }
                        })
                        .setNegativeButton("No", null)
                        .create()
                        .show();
                break;
        }
        // The base result is returned even after an item was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        initializeStats();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Balances the Timer created in onResume. Cancellation is permanent, which is why
        // initializeStats builds a new one.
        timer.cancel();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the quit dialog instead of finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        quiter();
    }

    /**
     * A timer thread fires at once and then every 1000 ms. Each tick posts to the UI thread and
     * shows the elapsed connected time, or "00h:00m:00s" while not connected.
     */
    private void initializeStats() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StatisticGraphData.DataTransferStats transfer = StatisticGraphData.getStatisticData().getDataTransferStats();
                        duration.setText(transfer.isConnected() ? transfer.elapsedTimeToDisplay(transfer.getElapsedTime()) : "00h:00m:00s");
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Re-reads the Server table into the shared list, refreshes the adapter, and reparses the
     * currently selected position into Config.
     */
    public void refreshServer() {
        serverList.clear();
        parseServer();
        serverAdapt.notifyDataSetChanged();
        try {
            config.parseSelectedServer(serverSpin.getSelectedItemPosition(), (new DataBaseHelper(MainActivity.this, "Server")).getData());
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Static so it can run without an activity reference. It relies on the static spinner, adapter
     * and Config set in onCreate, and any parse error is discarded.
     */
    public static void refreshNetwork() {
        networkList.clear();
        parseNetwork();
        networkAdapt.notifyDataSetChanged();
        try {
            config.parseSelectedNetwork(networkSpin.getSelectedItemPosition(), (new DataBaseHelper(MainApplication.getContext(), "Network")).getData());
        } catch (Exception e) {
        }
    }

    /**
     * Shows a long toast on the static context stored in onCreate.
     */
    static void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. Recipient, subject
     * and body come from the extras.
     */
    private void contactUs() {
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Contact Support");
        email.putExtra(Intent.EXTRA_TEXT, "ExampleVPN Support & Feedback \n\n\n");
        startActivity(Intent.createChooser(email, "Contact Us"));
    }

    /**
     * On API 19 and above, ActivityManager.clearApplicationUserData wipes the app's data and ends
     * the app. Older versions run "pm clear" for the package instead.
     */
    private void clearAppData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Confirm Your Action");
        builder.setMessage("Are you sure you want to clear app data?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                    } else {
                        String packageName = getApplicationContext().getPackageName();
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec("pm clear " + packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Exit kills the process, Minimize starts the home screen in a new task, and Cancel only
     * closes the dialog.
     */
    void quiter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("Do you want to minimize or exit?");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        builder.setNegativeButton("Minimize", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
        builder.setNeutralButton("Cancel", null);
        builder.show();
    }

    /**
     * After a 200 ms delay, finishes this instance and starts the given activity in a cleared
     * task, with fade transitions. When extras are not null they are attached as a Bundle under
     * "Recreate".
     */
    public void recreateActivity(final Class activity_class, final Bundle extras) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(MainActivity.this, activity_class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (extras != null) i.putExtra("Recreate", extras);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };
        SleepyTime(run, 200);
    }

    /**
     * A plain thread sleeps for the given milliseconds, then posts the runnable to a Handler made
     * on the calling thread, so the runnable runs back on the caller's looper.
     */
    public void SleepyTime(final Runnable run, final int mili) {
        final Handler handler = new Handler();
        new Thread() {
            public void run() {
                try {
                    sleep(mili);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(run);
            }
        }.start();
    }

    @Override
    public void log(OpenVPNService.LogMsg msg) {
        if (msg.line.contains("\n")) {
            String[] lines = msg.line.split("\n");
            for (String str : lines) {
                if (str.contains("OpenVPN Start")) {
                    // Service start sets the static running flag and starts the connected-time
                    // counter that initializeStats displays.
                    isRunning = true;
                    StatisticGraphData.getStatisticData().getDataTransferStats().startConnected();
                    String type = sp.getBoolean("custom_payload_key", false) ? "(Custom Payload)" : "";
                    ovpnMsg("<b>[START] Service requested</b>");
                    ovpnMsg("<b>Tunnel Type \u2794 OpenVPN "+type);
                    ovpnMsg("Connecting to server");
                } else if (str.contains("RESOLVE")) {
                    ovpnMsg("Resolving server host");
                } else if (str.contains("SSL Handshake")) {
                    ovpnMsg("<b><font color=#49C53C>SSL Handshake: TLS-ECDHE-RSA-WITH-AES-256-GCM-SHA384</font></b>");
                } else if (str.contains("WAIT_PROXY")) {
                    ovpnMsg("Waiting for proxy");
                } else if (str.contains("EVENT: WAIT")) {
                    ovpnMsg("Waiting for server reply");
                } else if (str.contains("TO PROXY:")) {
                    ovpnMsg("Injecting");
                } else if (str.contains("FROM PROXY:")) {
                    if (str.contains("HTTP/1.0 200 Connection established") ||
                            str.contains("HTTP/1.1 200 Connection established")) {
                        ovpnMsg("<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.");
                    } else if (str.contains("HTTP/1.0 400 Bad Request") || str.contains("HTTP/1.1 400 Bad Request")) {
                        ovpnMsg("<b>Status: 400 (Bad Request)</b> Successful - The action requested by the client was successful.");
                    } else {
                        // Shows the text after the first "--", without the prefix. For example, "x
                        // -- FROM PROXY: HTTP/1.1 403" becomes " HTTP/1.1 403" in bold.
                        ovpnMsg("<b>" + str.split("--")[1].replace("FROM PROXY:", "") + "</b>");
                    }
                } else if (str.contains("EVENT: RECONNECTING")) {
                    ovpnMsg("<b>Reconnecting..</b>");
                } else if (str.contains("GET_CONFIG")) {
                    ovpnMsg("Getting server configuration");
                } else if (str.contains("PUSH_REQUEST")) {
                    ovpnMsg("Pushing request to server");
                } else if (str.contains("EVENT: AUTH_FAILED")) {
                    showExpiryDate("Invalid Account!");
                    ovpnMsg("Cannot authenticate - invalid username or password");
                } else if (str.contains("ASSIGN_IP")) {
                    ovpnMsg("Assigning ip address");
                } else if (str.contains("CONNECTION_TIMEOUT")) {
                    ovpnMsg("Connection timeout");
                } else if (str.contains("EVENT: CONNECTED")) {
                    showToast("Connected Successful");
                    ovpnMsg("<b><font color=#49C53C>Connected</font></b>");
                    ovpnMsg("Tunnel core started");
                    // A successful connect triggers the expiry check and the notice fetch three
                    // seconds later.
                    setOnExpiry(true);
                } else if (str.contains("DISCONNECTED")) {
                    showToast("Disconnected Successful");
                    ovpnMsg("<b><font color=#49C53C>Disconnected</font></b>");
                } else if (str.contains("OpenVPN Stop")) {
                    isRunning = false;
                    ovpnMsg("<b>[STOP] Service requested</b>");
                    StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                }
            }
        }
    }

    /**
     * Writes one profile per stored server: a proto line, a remote line with host and port, and
     * then the shared certificate block. TCP (any case) takes OpenVpnTCPPort, and every other
     * protocol takes OpenVpnUDPPort. Names turn spaces into dashes, drop brackets and add ".ovpn",
     * so "[SG] Server 1" becomes "SG-Server-1.ovpn". The first exception stops the remaining
     * servers, but refresh_profiles still runs.
     */
    protected void loadProfiles() {
        try {
            JSONArray mArry = getServersArray();
            for (int i = 0; i < mArry.length(); i++) {
                JSONObject jsonObj = mArry.getJSONObject(i);
                // The ConfigsData table is re-read and re-parsed for each server.
                JSONObject json = getJSONObject();
                StringBuilder sb = new StringBuilder();
                sb.append("proto ");
                sb.append(jsonObj.getString("ServerProtocol"));
                sb.append("\n");
                sb.append("remote ");
                sb.append(jsonObj.getString("ServerHost"));
                sb.append(" ");
                if (jsonObj.getString("ServerProtocol").toLowerCase().equals("tcp")) {
                    sb.append(json.getString("OpenVpnTCPPort"));
                } else {
                    sb.append(json.getString("OpenVpnUDPPort"));
                }
                sb.append("\n");
                sb.append(json.getString("ConfigCertOvpn"));
                String profileName = jsonObj.getString("Name").replace(" ", "-").replace("[", "").replace("]", "") + ".ovpn";
                File filesDir = this.getFilesDir();
                File config = new File(filesDir, profileName);
                // Any name whose canonical path falls outside the files directory is logged and
                // skipped. The loop continues with the next server.
                if (!config.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                    Log.e(TAG, "Skipping profile with invalid name: " + profileName);
                    continue;
                }
                // An existing file with the same name is overwritten.
                OutputStream bw = new FileOutputStream(config);
                bw.write(sb.toString().getBytes());
                bw.flush();
                bw.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            showToast(e.getMessage());
        }
        refresh_profiles();
    }

    /**
     * Applies the same name transform as loadProfiles, without the extension, and sends one delete
     * intent per server. Errors end the loop silently.
     */
    private void deleteProfiles() {
        try {
            JSONArray mArry = getServersArray();
            for (int i = 0; i < mArry.length(); i++) {
                JSONObject jsonObj = mArry.getJSONObject(i);
                submitDeleteProfileIntent(jsonObj.getString("Name").replace(" ", "-").replace("[", "").replace("]", ""));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when the stored text is not a JSON object. getServersArray then catches the
     * resulting exception and also returns null.
     */
    protected JSONObject getJSONObject() {
        try {
            return new JSONObject((new DataBaseHelper(this, "ConfigsData")).getData());
        } catch (JSONException e) {
            return null;
        }
    }

    protected JSONArray getServersArray() {
        try {
            return getJSONObject().getJSONArray("Servers");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Sends ADD_PROFILE to the OpenVPN service only while "isFinished" is true, which defaults to
     * true when unset, and then clears the flag so the intent goes out once per update.
     */
    protected void refresh_profiles() {
        if (sp.getBoolean("isFinished", true)) {
            startService(new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.ADD_PROFILE"));
            sp.edit().putBoolean("isFinished", false).commit();
        }
    }

    /**
     * Replacing the intent lets process_autostart_intent read the new autostart extra on the next
     * onStart.
     */
    protected void onNewIntent(Intent newIntent) {
        Log.d(TAG, String.format("CLI: onNewIntent intent=%s", newIntent.toString()));
        setIntent(newIntent);
    }

    /**
     * Marks the bind half of startup, gives a pending autostart a chance to run, and then redraws
     * the UI from the service's last event.
     */
    protected void post_bind() {
        Log.d(TAG, "CLI: post bind");
        startup_state |= S_BIND_CALLED;

        process_autostart_intent(is_active());
        render_last_event();
    }

    /**
     * Live events from the service render with fromLast and initial both false, so error dialogs
     * may appear.
     */
    public void event(OpenVPNService.EventMsg e) {
        render_event(e, false, is_active(), false);
    }

    /**
     * Replays the service's last event. With no event but at least one loaded profile, it renders
     * a synthetic disconnected event. With no profiles, it hides the status and resets the UI. The
     * last profile-management event is replayed afterwards, so it can override the first.
     */
    private void render_last_event() {
        boolean active = is_active();
        OpenVPNService.EventMsg le = get_last_event();
        if (le != null) {
            render_event(le, true, active, true);
        } else {
            if (n_profiles_loaded() > 0) {
                render_event(OpenVPNService.EventMsg.disconnected(), true, active, true);
            } else {
                hide_status();
                ui_setup(active, UIF_RESET, null);
            }
        }

        OpenVPNService.EventMsg le_pm = get_last_event_prof_manage();
        if (le_pm != null) {
            render_event(le_pm, true, active, true);
        }
    }

    /**
     * Sets up the UI for one event, shows error dialogs only for live events, updates the status
     * text for events with priority 1 or higher, and handles finish-on-connect.
     */
    private void render_event(final OpenVPNService.EventMsg e, boolean fromLast, boolean active, boolean initial) {
        int flags = e.flags;

        if (e.is_reflected(this))
            flags |= UIF_REFLECTED;

        // Live events that only report the core thread going active or inactive set the UI from
        // the event itself. Replayed events, events carrying a profile override, and UI reset
        // events go through the reset path instead, using the activity's own view of whether the
        // tunnel is active.
        if (!fromLast && (flags & OpenVPNService.EVENT_UI_RESET) == 0 && e.profile_override == null) {
            // Any other live event that passes this test leaves the UI unchanged.
            if (e.res_id == R.string.core_thread_active)
                ui_setup(true, flags, null);
            else if (e.res_id == R.string.core_thread_inactive)
                ui_setup(false, flags, null);
        } else
            ui_setup(active, flags | UIF_RESET, e.profile_override);

        // The tap and tun errors open a dialog only for live events. Replays do not pop dialogs
        // again.
        switch (e.res_id) {
            default:
                break;
            case R.string.tap_not_supported:
                if (!initial)
                    ok_dialog(resString(R.string.tap_unsupported_title), resString(R.string.tap_unsupported_error));
                break;
            case R.string.tun_iface_create:
                if (!initial)
                    ok_dialog(resString(R.string.tun_ko_title), resString(R.string.tun_ko_error));
                break;
        }

        // Priority 0 events never change the status text. "Connected" is shown without its info,
        // and other events show "resource : info" when info is present.
        if (e.priority >= 1) {
            if (e.res_id == R.string.connected) {
                show_status(e.res_id);
            } else {
                if (e.info.length() > 0)
                    show_status(String.format("%s : %s", resString(e.res_id), e.info));
                else
                    show_status(e.res_id);
            }
        }
        show_stats();

        // When autostart armed finish-on-connect, the "autostart_finish_on_connect" preference
        // decides the outcome. If set, the activity finishes one second later, provided no click
        // has disabled it in the meantime. Otherwise the state is simply disabled.
        if (e.res_id == R.string.connected && finish_on_connect != FinishOnConnect.DISABLED) {
            if (prefs.get_boolean("autostart_finish_on_connect", false)) {
                final Activity self = this;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finish_on_connect != FinishOnConnect.DISABLED) {
                            // this is how we finish the initial activity when the
                            // autostart option is set
                            self.finish();
                        }
                    }
                }, 1000);
            } else
                finish_on_connect = FinishOnConnect.DISABLED;
        }
    }

    /**
     * Mode 0 submits an OpenVPN disconnect, and any other mode sends STOP to the SSH service.
     */
    private void stop_service() {
        if (sp.getInt("VPNTunMod", 0) == 0) {
            submitDisconnectIntent(true);
        } else {
            startStop(false);
        }
    }

    /**
     * Called from onDestroy. It cancels the stats chain and unbinds, and stops the tunnel only
     * when stop_service_on_client_exit is set.
     */
    private void stop() {
        cancel_stats();
        doUnbindService();
        if (stop_service_on_client_exit) {
            Log.d(TAG, "CLI: stopping service");
            stop_service();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "CLI: onStop");
        cancel_stats();
        super.onStop();
    }

    /**
     * Marks the start half of startup. It promotes ENABLED to ENABLED_ACROSS_ONSTART so that a
     * cancelled permission prompt can be retried once, resumes stats while active, and runs
     * ui_setup when an autostart profile is ready.
     */
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "CLI: onStart");
        startup_state |= S_ONSTART_CALLED;

        if (finish_on_connect == FinishOnConnect.ENABLED)
            finish_on_connect = FinishOnConnect.ENABLED_ACROSS_ONSTART;

        boolean ia = is_active();
        if (ia)
            schedule_stats();

        if (process_autostart_intent(ia))
            ui_setup(ia, UIF_RESET, null);
    }

    protected void onDestroy() {
        SSHCoreService.removeOnStatusChangedListener(this);
        stop();
        Log.d(TAG, "CLI: onDestroy called");
        super.onDestroy();
    }

    /* returns true only if an autostart profile was found and is waiting to be started */
    private boolean process_autostart_intent(boolean active) {
        // Both startup bits must be set, so whichever of post_bind and onStart runs second does
        // the work. Removing the extra makes each intent autostart at most once.
        if ((startup_state & (S_BIND_CALLED | S_ONSTART_CALLED)) == (S_BIND_CALLED | S_ONSTART_CALLED)) {

            final Intent intent = getIntent();
            final String AUTOSTART_PROFILE_NAME = "net.openvpn.openvpn.AUTOSTART_PROFILE_NAME";
            final String autostart = intent.getStringExtra(AUTOSTART_PROFILE_NAME);
            if (autostart != null) {
                autostart_profile_name = null;
                Log.d(TAG, String.format("CLI: autostart: %s", autostart));
                intent.removeExtra(AUTOSTART_PROFILE_NAME);
                if (!active) {
                    final OpenVPNService.ProfileList pl = profile_list();
                    // When idle, the profile must exist in the service's list. It is then left for
                    // ui_setup to connect, and a missing name shows a not-found dialog.
                    if (pl != null && pl.get_profile_by_name(autostart) != null) {
                        autostart_profile_name = autostart;
                        return true;
                    } else
                        ok_dialog(resString(R.string.profile_not_found), autostart);
                } else if (!current_profile().get_name().equals(autostart)) {
                    autostart_profile_name = autostart;
                    submitDisconnectIntent(false);
                }
            }
        }
        return false;
    }

    private void cancel_ui_reset() {
        ui_reset_timer_handler.removeCallbacks(ui_reset_timer_task);
    }

    private void hide_status() {
        status_view.setVisibility(View.GONE);
    }

    /**
     * Status text is shown only in OpenVPN mode. Any message containing "Proxy error" is reduced
     * to "Proxy Error".
     */
    private void show_status(String status) {
        if (sp.getInt("VPNTunMod", 0) == 0) {
            if (status.contains("Proxy error")) {
                status_view.setVisibility(View.VISIBLE);
                status_view.setText("Proxy Error");
            } else {
                status_view.setVisibility(View.VISIBLE);
                status_view.setText(status);
            }
        }
    }

    /**
     * Resource-id form of show_status with the same mode check and the same proxy-error reduction.
     */
    private void show_status(final int resid) {
        if (sp.getInt("VPNTunMod", 0) == 0) {
            if (resid == R.string.proxy_error) {
                status_view.setVisibility(View.VISIBLE);
                status_view.setText("Proxy Error");
            } else {
                status_view.setVisibility(View.VISIBLE);
                status_view.setText(resid);
            }
        }
    }

    private void cancel_stats() {
        stats_timer_handler.removeCallbacks(stats_timer_task);
    }

    /**
     * Removing any pending run first keeps exactly one refresh queued.
     */
    private void schedule_stats() {
        cancel_stats();
        stats_timer_handler.postDelayed(stats_timer_task, 1000);
    }

    /**
     * Thresholds are decimal but divisors are binary. 999 gives "999", 1500 gives 1500/1024 or
     * "1.46 KB", and 1000000 gives "0.95 MB".
     */
    private static String render_bandwidth(long bw) {
        float f = bw;
        String name;
        if (f >= 1000000000000.0f) {
            f /= 1099511627776.0f;
            name = "TB";
        } else if (f >= 1000000000.0f) {
            f /= 1073741824.0f;
            name = "GB";
        } else if (f >= 1000000.0f) {
            f /= 1048576.0f;
            name = "MB";
        } else if (f >= 1000.0f) {
            f /= 1024.0f;
            name = "KB";
        } else {
            return String.format("%.0f", f);
        }
        return String.format("%.2f %s", f, name);
    }

    /**
     * Connection stats are requested only while the tunnel is active.
     */
    private void show_stats() {
        if (is_active())
            get_connection_stats();
    }

    private int n_profiles_loaded() {
        final OpenVPNService.ProfileList pl = profile_list();
        if (pl != null)
            return pl.size();
        else
            return 0;
    }

    /**
     * A single loaded profile is always chosen. With several, the stored ServerName goes through
     * the same transform as the profile files, so "[SG] Server 1" becomes "SG-Server-1". With
     * none, the result is "UNDEFINED_PROFILE".
     */
    private String selected_profile_name() {
        String ret = null;
        final OpenVPNService.ProfileList pl = profile_list();
        if (pl != null && pl.size() > 0) {
            if (pl.size() == 1) {
                ret = pl.get(0).get_name();
            } else {
                String serverName = sp.getString("ServerName", "");

                ret = serverName.replace(" ", "-").replace("[", "").replace("]", "");
            }
        }
        return ret != null ? ret : "UNDEFINED_PROFILE";
    }

    /**
     * Returns null when the service has no profile list or no profile with the selected name.
     */
    private OpenVPNService.Profile selected_profile() {
        final OpenVPNService.ProfileList pl = profile_list();
        return pl != null ? pl.get_profile_by_name(selected_profile_name()) : null;
    }


    /**
     * Chooses the profile to show and sets the controls. The profile is resolved in this order:
     * the service's current profile when active, then a priority override such as autostart, then
     * the spinner or saved preference, then the first list entry. At the end it records the active
     * state and may start an autostart connect.
     */
    private void ui_setup(boolean active, int flags, String profile_override) {
        // cancel ui-reset timer

        cancel_ui_reset();

        int autostart = 0;
        // configure first-part of UI
        if ((flags & UIF_RESET) != 0 || active != last_active) {
            OpenVPNService.Profile p = null;
            // A pending autostart name is consumed only while inactive. It becomes the override
            // and is cleared, so it cannot fire twice.
            if (!active && (autostart_profile_name != null)) {
                autostart = 1;
                profile_override = autostart_profile_name;
                autostart_profile_name = null;
            }

            OpenVPNService.ProfileList pl = profile_list();
            final boolean connect_btn = (pl != null && pl.size() > 0);

            if (connect_btn) {
                ProfileSource profile_source = ProfileSource.UNDEF;
                p = active ? current_profile() : null;
                if (active)
                    profile_source = ProfileSource.SERVICE;

                if (p == null && profile_override != null) {
                    p = pl.get_profile_by_name(profile_override);
                    if (p != null)
                        profile_source = ProfileSource.PRIORITY;
                    else {
                        Log.d(TAG, "CLI: profile override not found");
                        // A missing override profile cancels the autostart instead of connecting
                        // some other profile.
                        autostart = 0;
                    }
                }

                if (p == null) {
                    if ((flags & UIF_PROFILE_SETTING_FROM_SPINNER) != 0) {
                        p = pl.get_profile_by_name(selected_profile_name());
                        profile_source = ProfileSource.SPINNER;
                    } else {
                        p = pl.get_profile_by_name(prefs.get_string("profile"));
                        profile_source = ProfileSource.PREFERENCES;
                    }
                }

                if (p == null) {
                    p = pl.get(0);
                    profile_source = ProfileSource.LIST0;
                }

                // write profile to prefs if it's not in prefs and not reflected
                if (profile_source != ProfileSource.PREFERENCES && (flags & UIF_REFLECTED) == 0) {
                    prefs.set_string("profile", p.get_name());
                    // renew reflection
                    gen_ui_reset_event(true);
                }
                // OpenVPN mode locks the inputs by the tunnel's active state. SSH mode locks them
                // by SSHCoreService.isRunning instead.
                if (sp.getInt("VPNTunMod", 0) == 0) {
                    serverSpin.setEnabled(!active);
                    networkSpin.setEnabled(!active);
                    userPin.setEnabled(!active);
                    passPin.setEnabled(!active);
                } else {
                    serverSpin.setEnabled(!SSHCoreService.isRunning);
                    networkSpin.setEnabled(!SSHCoreService.isRunning);
                    userPin.setEnabled(!SSHCoreService.isRunning);
                    passPin.setEnabled(!SSHCoreService.isRunning);
                }
            }
            if (p != null) {
                if ((flags & UIF_RESET) != 0)
                    p.reset_dynamic_challenge();

                if (!active) {
                    // Profiles without autologin get challenge_defined called while idle. Its
                    // return value is not used.
                    if (!p.get_autologin()) {
                        p.challenge_defined();
                    }
                }

                if (sp.getInt("VPNTunMod", 0) == 0) {
                    if (active) {
                        schedule_stats();
                        setOnConnect();
                    } else {
                        cancel_stats();
                        setOnDisconnect();
                    }
                } else {
                    // In SSH mode the status line reads Connected only when the SSH session itself
                    // is running.
                    if (SSHCoreService.isRunning) {
                        if (SSHCoreService.isSSHRunning)
                            status_view.setText("Status: Connected");
                        setOnConnect();
                    } else {
                        setOnDisconnect();
                    }
                }
            }
        }
        // Updated on every call, even when no reconfiguration happened.
        last_active = active;
        // An autostart that survived profile resolution arms finish-on-connect and connects right
        // away.
        if (autostart != 0 && !active) {
            finish_on_connect = FinishOnConnect.ENABLED;
            start_connect();
        }
    }

    /**
     * Sets the static running flag and swaps start for stop and the credential fields for the
     * duration row.
     */
    public void setOnConnect() {
        isRunning = true;
        start.setVisibility(View.GONE);
        stop.setVisibility(View.VISIBLE);
        pinholder.setVisibility(View.GONE);
        durationholder.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses setOnConnect: clears the running flag and shows start and the credential fields
     * again.
     */
    public void setOnDisconnect() {
        isRunning = false;
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);
        pinholder.setVisibility(View.VISIBLE);
        durationholder.setVisibility(View.GONE);
    }

    /**
     * Any button press cancels a pending UI reset, a pending autostart and finish-on-connect
     * before acting.
     */
    public void onClick(View view) {
        int id = view.getId();
        cancel_ui_reset();
        autostart_profile_name = null;
        finish_on_connect = FinishOnConnect.DISABLED;
        // Connecting requires an available network, and the stop button routes by tunnel mode like
        // stop_service.
        if (id == R.id.start) {
            if (Utils.isNetworkAvailable(this))
                initializeConnect();
            else {
                showToast("No Internet Connection! \uD83D\uDEAB");
            }
        } else if (id == R.id.stop) {
            if (sp.getInt("VPNTunMod", 0) == 0) {
                submitDisconnectIntent(true);
            } else {
                startStop(false);
            }
        }
    }

    /**
     * Reads the stored credentials, not the text fields. It shows the warning dialog first when
     * "WarnMsg" is set, and otherwise connects directly.
     */
    private void initializeConnect() {
        if (sp.getString("UserPin", "").isEmpty())
            showToast("Username is empty!");
        else if (sp.getString("PassPin", "").isEmpty())
            showToast("Password is empty!");
        else if (sp.getBoolean("WarnMsg", false))
            showWarningDialog();
        else
            start_connect();
    }

    /**
     * VpnService.prepare returns an intent only when user consent is still needed. The tunnel mode
     * doubles as the request code, so onActivityResult can resume the right path. With consent
     * already given, it connects at once.
     */
    private void start_connect() {
        cancel_ui_reset();
        final Intent intent = VpnService.prepare(MainActivity.this);
        // have we been previously authorized for VPN?
        if (intent != null) {
            try {
                Log.d(TAG, "CLI: requesting VPN actor rights");
                startActivityForResult(intent, sp.getInt("VPNTunMod", 0));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "CLI: requesting VPN actor rights failed", e);
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title), resString(R.string.vpn_permission_dialog_missing_text));
            }
        } else {
            Log.d(TAG, "CLI: app is already authorized as VPN actor");
            if (sp.getInt("VPNTunMod", 0) == 0) {
                resolve_epki_alias_then_connect();
            } else {
                startStop(true);
            }
        }
    }

    /**
     * Sends START or STOP as the intent action to SSHCoreService through startService.
     */
    public void startStop(boolean start) {
        Intent intent = new Intent(MainActivity.this, SSHCoreService.class);
        if (start)
            startService(intent.setAction("START"));
        else
            startService(intent.setAction("STOP"));
    }

    /**
     * Resolves the external PKI alias for the selected profile and connects once the callback
     * delivers it.
     */
    private void resolve_epki_alias_then_connect() {
        resolveExternalPkiAlias(selected_profile(), new EpkiPost() {
            @Override
            public void post_dispatch(String alias) {
                do_connect(alias);
            }
        });
    }

    /**
     * Credentials come from the shared Config, not from the PIN fields. Protocol, timeout and
     * compression come from the OpenVPN preferences.
     */
    private void do_connect(String epki_alias) {
        // An autostart connects the profile it named, which ui_setup saved as "profile".
        String profile_name = finish_on_connect != FinishOnConnect.DISABLED ? prefs.get_string("profile") : selected_profile_name();
        String username = config.getUsername();
        String password = config.getPassword();
        String vpn_proto = prefs.get_string("vpn_proto");
        String conn_timeout = prefs.get_string("conn_timeout");
        String compression_mode = prefs.get_string("compression_mode");
        clear_stats();
        submitConnectIntent(profile_name,
                null,
                vpn_proto,
                conn_timeout,
                username,
                password,
                false,
                null,
                null,
                epki_alias,
                compression_mode,
                null,
                null,
                null,
                true,
                get_gui_version("net.openvpn.connect.android"));
    }

    /**
     * Request 0 is OpenVPN mode: on OK it connects, and on cancel an autostart either finishes or
     * retries once. Request 1 is SSH mode: OK starts the service and cancel asks for consent
     * again. Other codes go to the base class.
     */
    protected void onActivityResult(int request, int result, Intent data) {
        Log.d(TAG, String.format("CLI: onActivityResult request=%d result=%d", request, result));
        // the request code is the tunnel mode passed to startActivityForResult
        switch (request) {
            case 0:
                switch (result) {
                    case Activity.RESULT_OK:
                        resolve_epki_alias_then_connect();
                        break;
                    case Activity.RESULT_CANCELED:
                        if (finish_on_connect == FinishOnConnect.ENABLED)
                            finish();
                        else if (finish_on_connect == FinishOnConnect.ENABLED_ACROSS_ONSTART) {
                            finish_on_connect = FinishOnConnect.ENABLED;
                            start_connect();
                        }
                        break;
                }
                break;
            case 1:
                switch (result) {
                    case Activity.RESULT_OK:
                        startStop(true);
                        break;
                    case Activity.RESULT_CANCELED:
                        start_connect();
                        break;
                }
                break;
            default:
                super.onActivityResult(request, result, data);
        }
    }

    /**
     * Appends one HTML-formatted line to the log page.
     */
    private void ovpnMsg(String log) {
        LogFragment.addLog(log);
    }

    /**
     * ENABLED is set by an autostart, ENABLED_ACROSS_ONSTART marks that onStart ran after arming,
     * and any click resets it to DISABLED.
     */
    private enum FinishOnConnect {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART,
    }

    /**
     * Records where ui_setup found its profile. Only the difference between PREFERENCES and the
     * other values changes behavior, by deciding whether the name is saved back.
     */
    private enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0,
    }

    private void clear_stats() {

    }

    /**
     * Pager adapter that does not inflate anything. It returns the home and log views already
     * present in the activity layout.
     */
    public class MyAdapter extends PagerAdapter {
        private List<String> titles;

        public MyAdapter(List<String> titles) {
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 0 maps to the home view and 1 to the log view. Positions beyond the array
            // throw, so titles and pages must stay the same length.
            int[] pages = new int[]{R.id.home, R.id.log};
            return findViewById(pages[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
