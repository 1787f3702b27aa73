package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import it.seba.vpn.net.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Host host = new Host();
    private HttpServer server;

    @After
    public void close() {
        if (server != null) server.stop(0);
    }

    @Test
    public void newerUpdateAcceptedThenNotNewerThenApiDown() throws Exception {
        server = api.ApiServer.start();
        host.launch(new Intent());
        host.waitFor(() -> Host.dialog().contains("New Update Available"));
        assertTrue(Host.dialog(), Host.dialog().contains("Config 2.0"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> shadowOf(host.controller.get()).peekNextStartedActivity() != null);
        Intent restart = shadowOf(host.controller.get()).getNextStartedActivity();
        host.controller.pause().stop().destroy();
        host.launch(restart);
        assertTrue(ShadowToast.showedToast("Update Successfully."));
        assertTrue(host.screen(), host.screen().contains("Config Version: 2.0"));
        assertEquals(2, host.ovpn.get_profile_list().size());
        assertEquals(R.string.profile_import_success, host.ovpn.get_last_event_prof_manage().res_id);

        shadowOf(host.controller.get()).clickMenuItem(R.id.checkupdate);
        host.waitFor(() -> "No new update available.".equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
        server = null;
        shadowOf(host.controller.get()).clickMenuItem(R.id.checkupdate);
        host.waitFor(() -> "Something went wrong, Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
