package torrotra.flashonnotifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.File;

/**
 * The app's notification listener. Each notification posted by an app chosen in
 * SelectFlashActiveAppsActivity starts a flash of the chosen type while the notifications switch
 * is on.
 */
public class NotificationAlertService extends NotificationListenerService
{
    /**
     * True while the system has this listener bound, that is while notification access is on.
     * MainSettingActivity asks for access while it is false.
     */
    static volatile boolean notification_service_enabled = false;

    final String DEFAULT_ALL_PREF_KEY = "DEFAULT_ALL_PREF_KEY";

    @Override
    public IBinder onBind(Intent intent) {
        notification_service_enabled = true;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        notification_service_enabled = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // The flashing services' own "tap to stop" notification would start the next flash.
        if (getPackageName().equals(statusBarNotification.getPackageName()))
            return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!sharedPreferences.getBoolean(getResources().getString(R.string.notification_alert_pref_key), false))
            return;
        // 0: only notifications with ticker text, 1: all
        if (sharedPreferences.getInt(getResources().getString(R.string.FLASH_ACTVIE_NOTIFICATIONS_TYPE_PREF_KEY), 0) == 0
                && statusBarNotification.getNotification().tickerText == null)
            return;
        // Until the first save in SelectFlashActiveAppsActivity every app is chosen.
        if (!sharedPreferences.getBoolean(DEFAULT_ALL_PREF_KEY, true) && !is_app_selected(statusBarNotification.getPackageName()))
            return;
        if (sharedPreferences.getInt(getResources().getString(R.string.FLASH_TYPE_PREF_KEY), 0) == 1)
            sendBroadcast(new Intent(this, StartTypeTwoFlashingRecever.class));
        else
            sendBroadcast(new Intent(this, StartTypeOneFlashingReceiver.class));
    }

    // whether table apps of the "mydata" database holds the package
    private boolean is_app_selected(String package_nameString) {
        File databaseFile = new File(getFilesDir(), "mydata");
        if (!databaseFile.exists())
            return false;
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = sqLiteDatabase.query("apps", new String[]{"pkg"}, "pkg = ?", new String[]{package_nameString}, null, null, null);
        boolean is_selected = cursor.moveToFirst();
        cursor.close();
        sqLiteDatabase.close();
        return is_selected;
    }
}
