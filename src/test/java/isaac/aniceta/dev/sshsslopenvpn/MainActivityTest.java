package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import isaac.aniceta.dev.sshsslopenvpn.db.DataBaseHelper;
import isaac.aniceta.dev.sshsslopenvpn.logger.fragment.LogFragment;

import it.seba.vpn.net.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();

    @Test
    public void firstLaunchSeedsTablesPickersAndProfiles() throws Exception {
        MainActivity activity = host.launch(new Intent());
        assertEquals(2, new JSONArray(new DataBaseHelper(activity, "Server").getData()).length());
        assertEquals(4, new JSONArray(new DataBaseHelper(activity, "Network").getData()).length());
        assertTrue(new DataBaseHelper(activity, "ConfigsData").getData().contains("ConfigCertOvpn"));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.serverSpin)).getAdapter().getCount());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.networkSpin)).getAdapter().getCount());
        assertEquals("LH-Localhost", host.ovpn.get_profile_list().get(0).get_name());
        String screen = Host.texts(activity.findViewById(R.id.home));
        assertTrue(screen, screen.contains("App Version: 1.0") && screen.contains("Config Version: 1.0"));
        assertTrue(screen, screen.contains("[LO] Loopback") && screen.contains("OVPN/INJECT"));
    }

    @Test
    public void pickingANetworkStoresItsModes() {
        MainActivity activity = host.launch(new Intent());
        ((Spinner) activity.findViewById(R.id.networkSpin)).setSelection(2);
        host.pump();
        assertEquals(1, MainApplication.getSharedPreferences().getInt("VPNTunMod", -1));
        assertEquals(1, MainApplication.getSharedPreferences().getInt("VPNMod", -1));
        assertEquals("WiFi TLS", MainApplication.getSharedPreferences().getString("NetworkName", ""));
    }

    @Test
    public void pausingStopsTheDurationTimer() throws Exception {
        host.launch(new Intent());
        long timers = timerThreads();
        for (int i = 0; i < 3; i++) host.controller.pause().resume();
        host.waitFor(() -> timerThreads() <= timers);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void startWithoutUsernameSaysSo() {
        MainActivity activity = host.launch(new Intent());
        activity.findViewById(R.id.start).performClick();
        assertEquals("Username is empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logLineReachesLogPage() throws Exception {
        final MainActivity activity = host.launch(new Intent());
        new Thread(new Runnable() {
            public void run() {
                LogFragment.addLog("<b>hello</b> from a thread");
            }
        }).start();
        host.waitFor(() -> Host.texts(activity.findViewById(R.id.log)).contains("hello from a thread"));
    }

    @Test
    public void logsMenuItemOpensLogActivity() {
        MainActivity activity = host.launch(new Intent());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.logs, 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());
        LogFragment.addLog("<b>seen</b> on the log screen");
        LogActivity logs = Robolectric.buildActivity(LogActivity.class, next).setup().get();
        host.pump();
        assertTrue(Host.texts(logs.getWindow().getDecorView()).contains("seen on the log screen"));
    }

    @Test
    public void uncaughtExceptionOpensExceptionActivity() {
        MainActivity activity = host.launch(new Intent());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("error").contains("IllegalStateException: boom"));
    }
}
