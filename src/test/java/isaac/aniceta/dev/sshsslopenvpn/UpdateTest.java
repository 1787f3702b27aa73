/*
 * Robolectric tests of the config update check. At launch the app checks silently against
 * api.ApiServer, which serves the default data with ConfigVersion raised by one. Accepting the
 * update imports it and restarts the activity. Later checks from the menu report either "no newer
 * version" or an error. The second test runs its own /update handler, which holds the menu's
 * request until the progress dialog is cancelled.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import it.seba.vpn.net.R;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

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
        // ApiServer adds one to ConfigVersion, and String.valueOf of a double gives text like
        // "2.0", which is the "Config 2.0" the dialog is expected to list.
        server = api.ApiServer.start();
        host.launch(new Intent());
        host.waitFor(() -> Host.dialog().contains("New Update Available"));
        assertTrue(Host.dialog(), Host.dialog().contains("Config 2.0"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> shadowOf(host.controller.get()).peekNextStartedActivity() != null);
        // Robolectric only records the restart intent, so the test destroys the activity and
        // launches the recorded intent itself.
        Intent restart = shadowOf(host.controller.get()).getNextStartedActivity();
        host.controller.pause().stop().destroy();
        host.launch(restart);
        assertTrue(ShadowToast.showedToast("Update Successfully."));
        assertTrue(host.screen(), host.screen().contains("Config Version: 2.0"));
        // The import leaves two profiles and reports profile_import_success as the last
        // profile-management event.
        assertEquals(2, host.ovpn.get_profile_list().size());
        assertEquals(R.string.profile_import_success, host.ovpn.get_last_event_prof_manage().res_id);

        shadowOf(host.controller.get()).clickMenuItem(R.id.checkupdate);
        // The config now carries the server's version, so the same answer is no longer newer.
        host.waitFor(() -> "No new update available.".equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
        // Clearing the field keeps close() from stopping the server a second time.
        server = null;
        shadowOf(host.controller.get()).clickMenuItem(R.id.checkupdate);
        host.waitFor(() -> "Something went wrong, Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelledCheckShowsNoResult() throws Exception {
        // The silent check at launch is answered at once; the menu's check waits for the Cancel.
        AtomicInteger requests = new AtomicInteger();
        // `arrived` signals that the held request reached the handler, `answer` releases it, and
        // `answered` signals that its reply has finished.
        CountDownLatch arrived = new CountDownLatch(1), answer = new CountDownLatch(1), answered = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("localhost", api.ApiServer.PORT), 0);
        server.createContext("/update", exchange -> {
            // The first request is the silent check at launch, so only the second one, from the
            // menu, is held.
            boolean held = requests.incrementAndGet() == 2;
            try {
                if (held) {
                    arrived.countDown();
                    answer.await();
                }
                // The reply is a one-byte body "x" that is not a valid update. It would end in the
                // error toast if the cancelled check still handled it.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('x');
                exchange.close();
            } catch (Exception ignored) {
            } finally {
                if (held) answered.countDown();
            }
        });
        server.start();
        host.launch(new Intent());
        shadowOf(host.controller.get()).clickMenuItem(R.id.checkupdate);
        host.waitFor(() -> arrived.getCount() == 0);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer.countDown();
        host.waitFor(() -> answered.getCount() == 0);
        // Pumping ten times over about a second gives any late callback a chance to run before the
        // test asserts that no error toast appeared.
        for (int i = 0; i < 10; i++, Thread.sleep(100)) host.pump();
        assertFalse(ShadowToast.showedToast("Something went wrong, Please try again."));
    }
}
