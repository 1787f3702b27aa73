package isaac.mynotification.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Makes a notification builder, on Android 8 and later on a channel of its own.
 */
public class NotifChannel {

    /**
     * importance is one of NotificationManager's IMPORTANCE_ values.
     */
    public static Notification.Builder createBuilder(Context context, NotificationManager nm, boolean lights, boolean vibration,
                                                     int importance, String id, String name, String description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(lights);
        channel.enableVibration(vibration);
        nm.createNotificationChannel(channel);
        return new Notification.Builder(context, id);
    }
}
