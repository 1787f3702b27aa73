package isaac.aniceta.dev.sshsslopenvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import isaac.aniceta.dev.sshsslopenvpn.service.SSHCoreService;

import java.util.concurrent.Callable;

import net.openvpn.openvpn.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        shadowOf(Looper.getMainLooper()).idle();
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
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            pump();
        }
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
