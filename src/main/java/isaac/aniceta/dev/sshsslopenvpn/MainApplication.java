/*
 * Holds process-wide objects created once at app start. onCreate fills static fields with the
 * application context, a SecurePreferences store, the default shared preferences and a ConfigImpl,
 * and it constructs Utils with the context. Activities and tasks read these through the static
 * getters, which return null if called before onCreate has run.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import isaac.aniceta.dev.sshsslopenvpn.model.Config;
import isaac.aniceta.dev.sshsslopenvpn.util.ConfigImpl;
import isaac.aniceta.dev.sshsslopenvpn.util.SecurePreferences;
import isaac.aniceta.dev.sshsslopenvpn.util.Utils;

public class MainApplication extends Application {

    private static Context context;
    private static ConfigImpl config;
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences defSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored, not the Application itself or any activity, so the
        // static field holds a context that lasts as long as the process.
        MainApplication.context = getApplicationContext();
        MainApplication.sharedPreferences = new SecurePreferences(MainApplication.context);
        MainApplication.defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        MainApplication.config = new ConfigImpl();
        // The Utils object created here is not stored anywhere.
        new Utils(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * This is an instance method, but it reads the static context, so it depends on onCreate
     * having run.
     */
    public String resString(int id) {
        return MainApplication.context.getString(id);
    }

    public static Context getContext() {
        return MainApplication.context;
    }

    public static Config getConfig() {
        return MainApplication.config;
    }

    public static SharedPreferences getSharedPreferences() {
        return MainApplication.sharedPreferences;
    }

    public static SharedPreferences getDefSharedPreferences() {
        return MainApplication.defSharedPreferences;
    }

}
