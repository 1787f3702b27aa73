/*
 * Checks for a config update behind a blocking progress dialog. onPreExecute shows the dialog,
 * which offers a CANCEL button that cancels the task. doInBackground downloads the update URL's
 * body as one string, or returns an "error: " message. The dialog is dismissed in both
 * onPostExecute and onCancelled before the Listener hears the outcome. As an AsyncTask, it must be
 * started on the UI thread, and it needs a context that can show a dialog.
 */
package isaac.aniceta.dev.sshsslopenvpn.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import isaac.aniceta.dev.sshsslopenvpn.util.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAsync extends AsyncTask<String, String, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private HttpURLConnection urlConnection;
    private InputStream is;
    private BufferedReader buffer;
    private Listener listener;

    public interface Listener {
        void onCompleted(String json);
        void onCancelled();
        void onException(String mResult);
    }

    public UpdateAsync(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Checking Update, Please wait...");
        // Back presses and taps outside do not close the dialog; only the button does.
        progressDialog.setCancelable(false);
        progressDialog.setButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) may interrupt the worker thread. The result is then discarded, and
                // onCancelled runs on the UI thread in place of onPostExecute.
                cancel(true);
            }
        });
        progressDialog.show();
    }
    @Override
    protected String doInBackground(String... args) {
        try {
            String geturl = new AppConstants().urlUpdateConfig;
            URL request = new URL(geturl);
            urlConnection = (HttpURLConnection) request.openConnection();
            urlConnection.setRequestMethod("GET");
            is = urlConnection.getInputStream();
            // InputStreamReader is given no charset, so it decodes the body with the platform
            // default.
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
        // The dialog is dismissed first, so it is already gone when the listener callback runs.
        progressDialog.dismiss();
        listener.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        // Routing depends only on the "error" prefix, so a body that starts with that word also
        // goes to onException.
        if(result.startsWith("error")){
            listener.onException(result);
        } else {
            listener.onCompleted(result);
        }
    }

}
