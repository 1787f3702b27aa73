/*
 * Adapts a list of network profiles, each a JSONObject, for a spinner. Both the closed view and
 * the dropdown view go through view(). view() inflates a row and reads Name, Info, VPNTunMod and
 * VPNMod from the item. It builds a tunnel label from the two modes and picks an icon by searching
 * the lowercased name for keywords. A missing key or a wrong type throws an exception, which is
 * caught and printed, leaving the row partly filled.
 */
package isaac.aniceta.dev.sshsslopenvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.seba.vpn.net.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class NetworkAdapter extends ArrayAdapter<JSONObject> {

    /**
     * The layout id is handed to the superclass, but rows are actually built by view().
     */
    public NetworkAdapter(Context context, ArrayList<JSONObject> models) {
        super(context, R.layout.layout_spinner_networks, models);
    }

    @Override
    public JSONObject getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return view(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return view(position, convertView, parent);
    }

    /**
     * Every call inflates a fresh row, and the cv argument is overwritten before it is used.
     */
    public View view(int position, View cv, ViewGroup parent) {
        JSONObject object;
        cv = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_networks, parent, false);
        ImageView networkImage = cv.findViewById(R.id.networkImage);
        TextView networkName = cv.findViewById(R.id.networkName);
        TextView networkInfo = cv.findViewById(R.id.networkInfo);
        TextView networkTunType = cv.findViewById(R.id.networkTunType);
        object = getItem(position);
        try {
            StringBuffer networkTunTypeText = new StringBuffer();
            // The getInt and getString calls throw if a key is absent, which jumps to the catch
            // block with only the earlier views set.
            int VPNTunMod = object.getInt("VPNTunMod");
            int VPNMod = object.getInt("VPNMod");
            String Name = object.getString("Name");
            String Info = object.getString("Info");
            // The label has two parts. Tunnel mode 0 gives "OVPN/" and 1 gives "SSH/". Mode 0, 1
            // or 2 then adds "INJECT", "SSL" or "DIRECT". For example, VPNTunMod 1 with VPNMod 2
            // gives "SSH/DIRECT". An unlisted value adds nothing for its part, so VPNTunMod 5 with
            // VPNMod 0 shows just "INJECT".
            if (VPNTunMod == 0) {
                networkTunTypeText.append("OVPN/");
            } else if (VPNTunMod == 1) {
                networkTunTypeText.append("SSH/");
            }
            if (VPNMod == 0) {
                networkTunTypeText.append("INJECT");
            } else if (VPNMod == 1) {
                networkTunTypeText.append("SSL");
            } else if (VPNMod == 2) {
                networkTunTypeText.append("DIRECT");
            }
            networkName.setText(Name);
            networkInfo.setText(Info);
            networkTunType.setText(networkTunTypeText.toString());
            // Info is already set above. This step only makes the view visible when Info is
            // non-empty; an empty Info keeps the layout's default visibility.
            if (!Info.isEmpty()) {
                networkInfo.setVisibility(View.VISIBLE);
                networkInfo.setText(Info);
            }
            // Keywords are tested in order on the lowercased name, and the first substring match
            // wins. For example, "My WIFI Pack" becomes "my wifi pack", misses "data" and hits
            // "wifi". A name containing both "data" and a later keyword gets the data icon. Short
            // keywords also match inside any longer word that contains them.
            String cName = Name.toLowerCase();
            if (cName.contains("data")) {
                setIcon(networkImage, R.drawable.ic_data);
            } else if (cName.contains("wifi")) {
                // The wifi branch reuses the same icon as the data branch.
                setIcon(networkImage, R.drawable.ic_data);
            } else if (cName.contains("etisalat")) {
                setIcon(networkImage, R.drawable.ic_etisalat);
            } else if (cName.contains("du")) {
                setIcon(networkImage, R.drawable.ic_du);
            } else if (cName.contains("zain")) {
                setIcon(networkImage, R.drawable.ic_zain);
            } else if (cName.contains("stc")) {
                setIcon(networkImage, R.drawable.ic_stc);
            } else if (cName.contains("mobily")) {
                setIcon(networkImage, R.drawable.ic_mobily);
            } else if (cName.contains("vivobee")) {
                setIcon(networkImage, R.drawable.ic_vivobee);
            } else if (cName.contains("vivobe")) {
                setIcon(networkImage, R.drawable.ic_vivobee);
            } else if (cName.contains("vodafone")) {
                setIcon(networkImage, R.drawable.ic_vodafone);
            } else if (cName.contains("ooredoo")) {
                setIcon(networkImage, R.drawable.ic_ooredoo);
            } else if (cName.contains("dhiraagu")) {
                setIcon(networkImage, R.drawable.ic_dhiraagu);
            } else if (cName.contains("lebera")) {
                setIcon(networkImage, R.drawable.ic_lebera);
            } else if (cName.contains("jio")) {
                setIcon(networkImage, R.drawable.ic_jio);
            } else if (cName.contains("airtel")) {
                setIcon(networkImage, R.drawable.ic_airtel);
            } else if (cName.contains("digi")) {
                setIcon(networkImage, R.drawable.ic_digi);
            } else if (cName.contains("starhub")) {
                setIcon(networkImage, R.drawable.ic_starhub);
            } else if (cName.contains("imagin")) {
                setIcon(networkImage, R.drawable.ic_imagin);
            } else if (cName.contains("whatsapp")) {
                setIcon(networkImage, R.drawable.ic_whatsapp);
            } else if (cName.contains("facebook")) {
                setIcon(networkImage, R.drawable.ic_facebook);
            } else if (cName.contains("twitter")) {
                setIcon(networkImage, R.drawable.ic_twitter);
            } else if (cName.contains("youtube")) {
                setIcon(networkImage, R.drawable.ic_youtube);
            } else if (cName.contains("wechat")) {
                setIcon(networkImage, R.drawable.ic_wechat);
            } else if (cName.contains("netflix")) {
                setIcon(networkImage, R.drawable.ic_netflix);
            } else if (cName.contains("tiktok")) {
                setIcon(networkImage, R.drawable.ic_tiktok);
            } else {
                setIcon(networkImage, R.drawable.ic_default);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cv;
    }

    /**
     * Every branch above sets the image through this one call.
     */
    public void setIcon(ImageView image, int res) {
        image.setImageResource(res);
    }

}
