/*
 * Downloads the update-config URL like UpdateAsync but shows no dialog. The response lines are
 * joined into one string, failures become "error: " text, and the Listener receives onCompleted,
 * onException or onCancelled.
 */
package isaac.aniceta.dev.sshsslopenvpn.async;

import android.content.Context;
import android.os.AsyncTask;

import isaac.aniceta.dev.sshsslopenvpn.util.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAutoAsync extends AsyncTask<String, String, String> {

    private Context context;
    private HttpURLConnection urlConnection;
    private InputStream is;
    private BufferedReader buffer;
    private Listener listener;

    public interface Listener {
        void onCompleted(String json);
        void onCancelled();
        void onException(String mResult);
    }

    public UpdateAutoAsync(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            String geturl = new AppConstants().urlUpdateConfig;
            URL request = new URL(geturl);
            urlConnection = (HttpURLConnection) request.openConnection();
            urlConnection.setRequestMethod("GET");
            is = urlConnection.getInputStream();
            // No charset is given, so the body is decoded with the platform default.
            buffer = new BufferedReader(new InputStreamReader(is));

            StringBuilder _json = new StringBuilder();
            String buffstring;
            // Line breaks are dropped, so a config split over several lines arrives as one line.
            while ((buffstring = buffer.readLine()) != null) {
                _json.append(buffstring);
            }
            return _json.toString();
        } catch (Exception ex) {
            return "error: " + ex.getMessage();
        } finally {
            // Cleanup runs on every path: the reader, then the stream, then the connection, with
            // close errors ignored.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (final IOException ioe) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException ioe) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the "error" prefix separates failures from data, so a config body starting with
        // that word is reported through onException.
        if (result.startsWith("error")) {
            listener.onException(result);
        } else {
            listener.onCompleted(result);
        }
    }

}
