/*
 * Stand-in for OpenVPN's client activity base (no registry serves OpenVPN's engine): binds to
 * the stand-in OpenVPNService, hands its events and log lines to the activity, and sends it the
 * connect, disconnect and delete requests.
 */
package net.openvpn.openvpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public abstract class OpenVPNClientBase extends AppCompatActivity implements OpenVPNService.EventReceiver {

    private OpenVPNService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVPNService.LocalBinder) binder).getService();
            service.client_attach(OpenVPNClientBase.this);
            post_bind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public interface EpkiPost {
        void post_dispatch(String alias);
    }

    protected abstract void post_bind();

    protected void doBindService() {
        bindService(new Intent(this, OpenVPNService.class), connection, BIND_AUTO_CREATE);
    }

    protected void doUnbindService() {
        if (service != null) {
            service.client_detach(this);
            unbindService(connection);
            service = null;
        }
    }

    protected boolean is_active() {
        return service != null && service.is_active();
    }

    protected OpenVPNService.ProfileList profile_list() {
        return service != null ? service.get_profile_list() : null;
    }

    protected OpenVPNService.Profile current_profile() {
        return service != null ? service.get_current_profile() : null;
    }

    protected OpenVPNService.EventMsg get_last_event() {
        return service != null ? service.get_last_event() : null;
    }

    protected OpenVPNService.EventMsg get_last_event_prof_manage() {
        return service != null ? service.get_last_event_prof_manage() : null;
    }

    protected ClientAPI_ConnectionInfo get_connection_stats() {
        return service != null ? service.get_connection_info() : null;
    }

    protected void gen_ui_reset_event(boolean notify_reflected) {
        if (service != null) {
            service.gen_ui_reset_event(notify_reflected, this);
        }
    }

    /**
     * The stand-in has no external PKI: the connect goes on with no alias.
     */
    protected void resolveExternalPkiAlias(OpenVPNService.Profile profile, EpkiPost next) {
        next.post_dispatch(null);
    }

    /**
     * This stub forwards only the profile name, the username and the timeout. The server, proto,
     * passwords, response, alias, compression, proxy and GUI-version arguments are dropped,
     * whereas the library's client passes them on to its service as intent extras.
     */
    protected void submitConnectIntent(String profile_name, String server, String proto, String conn_timeout, String username,
                                       String password, boolean cache_password, String pk_password, String response,
                                       String epki_alias, String compression_mode, String proxy_name, String proxy_username,
                                       String proxy_password, boolean proxy_allow_creds_dialog, String gui_version) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_CONNECT)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profile_name)
                .putExtra(OpenVPNService.EXTRA_USERNAME, username)
                .putExtra(OpenVPNService.EXTRA_TIMEOUT, conn_timeout));
    }

    protected void submitDisconnectIntent(boolean stop_service) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT)
                .putExtra(OpenVPNService.EXTRA_STOP_SERVICE, stop_service));
    }

    protected void submitDeleteProfileIntent(String profile_name) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DELETE_PROFILE)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profile_name));
    }

    protected String get_gui_version(String name) {
        try {
            return name + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return name;
        }
    }

    protected String resString(int id) {
        return getString(id);
    }

    protected void ok_dialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
