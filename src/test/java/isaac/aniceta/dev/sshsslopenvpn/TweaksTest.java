/*
 * Robolectric tests of the admin-only "tweaks" that add custom networks. A menu item opens a
 * passcode dialog, and a save dialog writes a network into the "Network" table that DataBaseHelper
 * returns as a JSON array. Edit and delete are offered through the network spinner's context menu
 * and are enabled only when a custom network is selected. The counts show four networks before the
 * add: five after it, with the new one at index 4, and four again after the delete.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;

import isaac.aniceta.dev.sshsslopenvpn.db.DataBaseHelper;

import it.seba.vpn.net.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TweaksTest {

    private final Host host = new Host();

    /**
     * Opens the tweaks menu item, types the code into the unlock dialog and presses Unlock. pump()
     * lets the resulting toast or dialog appear.
     */
    private void passcode(String code) {
        shadowOf(host.controller.get()).clickMenuItem(R.id.tweaks);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.admin_login)).setText(code);
        d.findViewById(R.id.unlock).performClick();
        host.pump();
    }

    /**
     * Fills the dialog that is currently showing, picks the mode by its radio button id and
     * confirms it. The name, mode and payload are saved or updated only on the positive button.
     */
    private void save(String name, int mode, String payload) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.tweakName)).setText(name);
        ((RadioButton) d.findViewById(mode)).setChecked(true);
        ((EditText) d.findViewById(R.id.tweakPayload)).setText(payload);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private JSONArray networks() throws Exception {
        // Re-reads the stored JSON on every call, so each assertion sees what was actually saved.
        return new JSONArray(new DataBaseHelper(host.app, "Network").getData());
    }

    /**
     * Builds the spinner's context menu the way a long press would, and returns true only if both
     * edit and delete are enabled.
     */
    private boolean editable() {
        ContextMenuBuilder menu = new ContextMenuBuilder(host.controller.get());
        host.controller.get().onCreateContextMenu(menu, host.controller.get().findViewById(R.id.networkSpin), null);
        return menu.findItem(R.string.edit_tweaks).isEnabled() && menu.findItem(R.string.delete_tweaks).isEnabled();
    }

    @Test
    public void wrongPasscodeAndConnectedAreRefused() {
        host.launch(new Intent());
        passcode("nope");
        assertEquals("Wrong Admin Passcode", ShadowToast.getTextOfLatestToast());
        // The static flag makes the activity behave as if it were connected. It is reset in
        // finally because the flag outlives this test.
        MainActivity.isRunning = true;
        try {
            // With the code that unlocks, the refusal can only come from the running flag.
            passcode("ADMIN_PASSCODE");
            assertEquals("Disconnect the vpn to add tweaks.", ShadowToast.getTextOfLatestToast());
        } finally {
            MainActivity.isRunning = false;
        }
    }

    @Test
    public void addEditAndDeleteACustomNetwork() throws Exception {
        host.launch(new Intent());
        host.account("vpnuser", "secret", 0, 1);
        // The selected built-in network cannot be edited or deleted.
        assertFalse(editable());
        passcode("ADMIN_PASSCODE");
        save("My Tweak", R.id.modeSsl, "sni.example.org");
        assertEquals(5, networks().length());
        assertEquals("Custom Payload", networks().getJSONObject(4).getString("Info"));
        // The SSL mode is stored as VPNMod 1, with Info "Custom Payload".
        assertEquals(1, networks().getJSONObject(4).getInt("VPNMod"));
        Spinner spin = (Spinner) host.controller.get().findViewById(R.id.networkSpin);
        assertEquals(5, spin.getAdapter().getCount());
        // Selects the new entry, so the spinner row and the context menu reflect the custom
        // network.
        spin.setSelection(4);
        host.pump();
        assertTrue(Host.texts(spin).contains("SSH/SSL"));
        assertTrue(editable());

        host.controller.get().onContextItemSelected(new RoboMenuItem(R.string.edit_tweaks));
        assertEquals("My Tweak", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tweakName)).getText().toString());
        save("Renamed", R.id.modeDirect, "");
        assertEquals("Renamed", networks().getJSONObject(4).getString("Name"));
        // The Direct mode is stored as VPNMod 2.
        assertEquals(2, networks().getJSONObject(4).getInt("VPNMod"));

        host.controller.get().onContextItemSelected(new RoboMenuItem(R.string.delete_tweaks));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(4, networks().length());
    }
}
