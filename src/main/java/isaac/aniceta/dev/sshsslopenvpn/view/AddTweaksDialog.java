package isaac.aniceta.dev.sshsslopenvpn.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import isaac.aniceta.dev.sshsslopenvpn.MainActivity;
import isaac.aniceta.dev.sshsslopenvpn.db.DataBaseHelper;

import it.seba.vpn.net.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds (mode 0) or edits (mode 1, the network at position) a custom-payload SSH network in the
 * Network table.
 */
public class AddTweaksDialog extends AlertDialog {

    private static final int[] MODES = {R.id.modeInject, R.id.modeSsl, R.id.modeDirect};
    private final DataBaseHelper db;
    private final JSONArray networks;
    private final EditText name, payload;
    private final RadioGroup vpnMod;

    public AddTweaksDialog(Context context, final int position, final int mode) throws JSONException {
        super(context, R.style.AlertDialogTheme);
        db = new DataBaseHelper(context, "Network");
        networks = new JSONArray(db.getData());
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_add_tweaks, null);
        name = layout.findViewById(R.id.tweakName);
        payload = layout.findViewById(R.id.tweakPayload);
        vpnMod = layout.findViewById(R.id.tweakMode);
        vpnMod.check(MODES[0]);
        if (mode == 1) {
            JSONObject network = networks.getJSONObject(position);
            name.setText(network.getString("Name"));
            payload.setText(network.optString("Payload"));
            vpnMod.check(MODES[network.getInt("VPNMod")]);
        }
        setTitle(mode == 1 ? "Edit Tweaks" : "Add Tweaks");
        setView(layout);
        setButton(BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject tweak = new JSONObject()
                            .put("Name", name.getText().toString())
                            .put("Info", "Custom Payload")
                            .put("VPNTunMod", 1)
                            .put("VPNMod", vpnMod.indexOfChild(vpnMod.findViewById(vpnMod.getCheckedRadioButtonId())))
                            .put("Payload", payload.getText().toString());
                    networks.put(mode == 1 ? position : networks.length(), tweak);
                    db.updateData(networks.toString());
                    MainActivity.refreshNetwork();
                } catch (JSONException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
    }
}
