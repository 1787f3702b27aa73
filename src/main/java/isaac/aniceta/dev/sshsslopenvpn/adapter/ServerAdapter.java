/*
 * Adapts a list of server entries, each a JSONObject, for a spinner. Both the closed view and the
 * dropdown view use view(). view() inflates a row, fills in the name and the upper-cased
 * ServerType, and loads a flag image from the app assets at flag/<Flag>.png.
 */
package isaac.aniceta.dev.sshsslopenvpn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.seba.vpn.net.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class ServerAdapter extends ArrayAdapter<JSONObject> {

    public ServerAdapter(Context context, ArrayList<JSONObject> models) {
        super(context, R.layout.layout_spinner_servers, models);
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

    public View view(int position, View cv, ViewGroup parent) {
        JSONObject object;
        cv = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_servers, parent, false);
        ImageView serverImage = cv.findViewById(R.id.serverImage);
        TextView serverName = cv.findViewById(R.id.serverName);
        TextView serverType = cv.findViewById(R.id.serverType);
        object = getItem(position);
        try {
            // If Name, Flag or ServerType is missing, the exception is thrown before either text
            // view is set, and the row stays blank.
            String name = object.getString("Name");
            String flag = object.getString("Flag");
            serverType.setText(object.getString("ServerType").toUpperCase());
            serverName.setText(name);
            try {
                // For example, Flag "us" opens "flag/us.png". If the asset is missing, open
                // throws; a long toast shows the exception message, and the row keeps its text but
                // has no image.
                InputStream ims = getContext().getAssets().open("flag/" + flag + ".png");
                Drawable d = Drawable.createFromStream(ims, null);
                serverImage.setImageDrawable(d);
                // The stream is closed only after the drawable has been decoded from it.
                if (ims != null)
                    ims.close();
            } catch (Exception ex) {
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cv;
    }

}
