/*
 * Fetches an expiry response for the stored user from a fixed endpoint on a background thread and
 * reports it through a Listener. The constructor reads "UserPin" from the app-wide preferences,
 * which exist only once MainApplication.onCreate has run. doInBackground joins the response lines
 * into one string, or returns "error: " plus the exception message. onPostExecute checks that
 * prefix to choose onException or onCompleted; if the task is cancelled, onCancelled runs instead.
 */
package isaac.aniceta.dev.sshsslopenvpn.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;
import isaac.aniceta.dev.sshsslopenvpn.util.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ExpiryAsync extends AsyncTask<String, String, String> {

    private SharedPreferences sp = MainApplication.getSharedPreferences();
    private String user_id;
    private Context context;
    private HttpURLConnection urlConnection;
    private InputStream is;
    private BufferedReader buffer;
    private Listener listener;

    public interface Listener {
        void onCompleted(String result);

        void onCancelled();

        void onException(String mResult);

    }

    public ExpiryAsync(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // If no pin is stored, the value is "", so the request goes to the bare expiry URL.
        user_id = sp.getString("UserPin", "");
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            // The pin is appended to the base URL exactly as stored.
            String geturl = new AppConstants().urlExpiry + user_id;
            URL request = new URL(geturl);
            urlConnection = (HttpURLConnection) request.openConnection();
            urlConnection.setRequestMethod("GET");
            is = urlConnection.getInputStream();
            buffer = new BufferedReader(new InputStreamReader(is));

            StringBuilder _json = new StringBuilder();
            String buffstring;
            // readLine drops line breaks, so a body with several lines arrives as one unbroken
            // string.
            while ((buffstring = buffer.readLine()) != null) {
                _json.append(buffstring);
            }
            return _json.toString();
        } catch (Exception ex) {
            return "error: " + ex.getMessage();
        } finally {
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
        // A successful body that happens to start with "error" is also sent to onException.
        if(result.startsWith("error")){
            listener.onException(result);
        } else {
            listener.onCompleted(result);
        }
    }

}
