package isaac.aniceta.dev.sshsslopenvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import isaac.aniceta.dev.sshsslopenvpn.service.SSHCoreService;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.openvpn.openvpn.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import it.seba.vpn.net.R;

/**
 * Plays the system's part for the tests and the launcher: binds and starts the services that
 * the app asks for, and runs what threads post to the main looper.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final OpenVPNService ovpn = Robolectric.buildService(OpenVPNService.class).create().get();
    public SSHCoreService ssh;
    public ActivityController<MainActivity> controller;

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), ovpn.onBind(null));
    }

    public MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump();
        return controller.get();
    }

    /** Runs the main looper and hands each started service its intent, until nothing is left. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (i.getComponent().getClassName().equals(SSHCoreService.class.getName())) {
                if (ssh == null) ssh = Robolectric.buildService(SSHCoreService.class).create().get();
                ssh.onStartCommand(i, 0, 1);
            } else {
                ovpn.onStartCommand(i, 0, 1);
            }
        }
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on: " + (controller == null ? "" : screen()) + dialog());
            pump();
        }
    }

    /** Types the account and picks the server and network, as a user does. */
    public void account(String user, String pass, int server, int network) {
        MainActivity a = controller.get();
        ((EditText) a.findViewById(R.id.userpin)).setText(user);
        ((EditText) a.findViewById(R.id.passpin)).setText(pass);
        // A first pick of another entry makes the spinners report the one asked for.
        ((Spinner) a.findViewById(R.id.serverSpin)).setSelection(1 - server);
        ((Spinner) a.findViewById(R.id.networkSpin)).setSelection(network == 0 ? 1 : 0);
        pump();
        ((Spinner) a.findViewById(R.id.serverSpin)).setSelection(server);
        ((Spinner) a.findViewById(R.id.networkSpin)).setSelection(network);
        pump();
    }

    /** Answers the VPN permission prompt with OK. */
    public void grantVpn() {
        pump();
        ShadowActivity a = shadowOf(controller.get());
        a.receiveResult(a.getNextStartedActivity(), Activity.RESULT_OK, null);
        pump();
    }

    public String screen() {
        return texts(controller.get().findViewById(R.id.home));
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** Every text shown below the view, a line each. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
