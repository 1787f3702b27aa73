/*
 * Downloads the notice text from a fixed URL off the main thread and hands it to a Listener. The
 * response lines are joined without line breaks, and any exception becomes a string starting with
 * "error: ". onPostExecute checks that prefix to choose onException or onCompleted. A cancelled
 * task calls onCancelled instead of onPostExecute.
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

public class NoticeAsync extends AsyncTask<String, String, String> {

    private SharedPreferences defsp;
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

    public NoticeAsync(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        defsp = MainApplication.getDefSharedPreferences();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            String geturl = new AppConstants().urlNotice;
            URL request = new URL(geturl);
            urlConnection = (HttpURLConnection) request.openConnection();
            urlConnection.setRequestMethod("GET");
            is = urlConnection.getInputStream();
            buffer = new BufferedReader(new InputStreamReader(is));

            StringBuilder _json = new StringBuilder();
            String buffstring;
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
        // The check is only on the prefix, so a notice body that itself begins with "error" is
        // also reported as an exception.
        if(result.startsWith("error")){
            listener.onException(result);
        } else {
            listener.onCompleted(result);
        }
    }

}
