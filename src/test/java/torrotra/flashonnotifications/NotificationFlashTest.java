/*
 * Exercises the path from a posted notification to camera flashes under Robolectric: a
 * notification handed to NotificationAlertService either starts a flashing service or starts
 * nothing, and that service is then run by hand and watched through a camera shadow that records
 * flash modes. setUp clears the recorded modes and writes preferences that enable alerts with 100
 * on, 100 off and 2 flashes, so every test starts from the same state. post returns the service
 * start the listener made, and start checks that it targets the expected class before creating and
 * starting it. Tests idle the looper with Host.idleUntil and join the service thread before
 * reading results.
 */
package torrotra.flashonnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torrotra.flashonnotifications.Host.key;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FlashRecordingCamera.class)
public class NotificationFlashTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The recorded modes are static, so they must be cleared here or flashes from an earlier
        // test would show up in this test's assertions.
        Host.FlashRecordingCamera.flash_modes.clear();
        // commit writes synchronously, so the values are in place before any service reads them;
        // the counts are strings, and later overrides keep that form.
        Host.prefs().edit()
                .putBoolean(key(R.string.notification_alert_pref_key), true)
                .putString(key(R.string.flash_on_peroid_pref_key), "100")
                .putString(key(R.string.flash_off_peroid_pref_key), "100")
                .putString(key(R.string.number_of_flashes_per_notifiction_pref_key), "2")
                .commit();
    }

    /** posts a notification to the app's listener as the system does; returns the service it starts */
    Intent post(String package_name, String ticker) {
        Notification notification = new Notification.Builder(app).setTicker(ticker).build();
        // A fresh listener is created for each post and called directly with a
        // StatusBarNotification whose package and op package are both the given name; the ticker
        // is the only content set on the notification.
        Robolectric.buildService(NotificationAlertService.class).create().get().onNotificationPosted(
                new StatusBarNotification(package_name, package_name, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        // Tests read null here as "no flash service was started" for this notification.
        return Host.nextStartedService();
    }

    static <T extends FlashingServiceTypeOne> ServiceController<T> start(Class<T> type, Intent intent) {
        // Fails early if the listener picked the wrong flashing service class for the current
        // preferences.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The service is created first and then gets the same intent through onStartCommand with
        // start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void notificationFlashesTypeOneTheSetNumberOfTimes() throws Exception {
        final FlashingServiceTypeOne service = start(FlashingServiceTypeOne.class, post("com.example.chat", "New message")).get();
        // Flashing runs on the service's own thread, so the test idles until the service stops
        // itself and then joins the thread; only then is every mode change recorded.
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        service.thread.join();
        // With the count preference "2", the recorded modes must equal Host.flashes(2) exactly,
        // and the camera must be released afterwards.
        assertEquals(Host.flashes(2), Host.FlashRecordingCamera.flash_modes);
        assertTrue(shadowOf(service.camera).isReleased());
        // The flashing runs as a foreground service under notification id 7.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void notificationFlashesTypeTwoWithItsPreviewSurface() throws Exception {
        // Flash type 1 makes the listener start FlashingServiceTypeTwo; with any other class, the
        // assertion in start would fail.
        Host.prefs().edit().putInt(key(R.string.FLASH_TYPE_PREF_KEY), 1).commit();
        final FlashingServiceTypeTwo service = start(FlashingServiceTypeTwo.class, post("com.example.chat", "New message")).get();
        // Type two does not flash before its preview surface exists, so nothing has been recorded
        // yet.
        assertTrue(Host.FlashRecordingCamera.flash_modes.isEmpty());
        // the host calls back once the overlay's surface exists
        assertTrue(shadowOf(service.surfaceView).getFakeSurfaceHolder().getCallbacks().contains(service));
        // The test calls surfaceCreated itself, and that call is what lets flashing begin.
        service.surfaceCreated(service.surfaceView.getHolder());
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        service.thread.join();
        assertEquals(Host.flashes(2), Host.FlashRecordingCamera.flash_modes);
        // The camera preview must be attached to the overlay's own holder.
        assertSame(service.surfaceView.getHolder(), shadowOf(service.camera).getPreviewDisplay());
    }

    @Test
    public void notificationsThatStartNoFlash() throws Exception {
        // The app's own package never flashes, and in mode 0 a notification without ticker text is
        // skipped; mode 1 accepts it.
        assertNull("the app's own notification", post(app.getPackageName(), "Tap here"));
        assertNull("no ticker text in mode 0", post("com.example.chat", null));
        Host.prefs().edit().putInt(key(R.string.FLASH_ACTVIE_NOTIFICATIONS_TYPE_PREF_KEY), 1).commit();
        assertNotNull("mode 1 takes all", post("com.example.chat", null));

        // One row in the apps table chooses a package, but while DEFAULT_ALL_PREF_KEY is unset
        // every app still flashes; once it is false, only packages in the table do.
        SQLiteDatabase database = Host.database();
        ContentValues values = new ContentValues();
        values.put("pkg", "com.example.chosen");
        database.insert("apps", null, values);
        database.close();
        assertNotNull("every app until apps are chosen", post("com.example.chat", "New message"));
        Host.prefs().edit().putBoolean("DEFAULT_ALL_PREF_KEY", false).commit();
        assertNull("an app not chosen", post("com.example.chat", "New message"));
        assertNotNull("a chosen app", post("com.example.chosen", "New message"));

        // Turning the alert switch off overrides the app filter, even for a chosen app.
        Host.prefs().edit().putBoolean(key(R.string.notification_alert_pref_key), false).commit();
        assertNull("switch off", post("com.example.chosen", "New message"));
    }

    @Test
    public void ringerModesOptedOutStartNoFlash() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        int[] keys = {R.string.STOP_FLASHING_IN_SILENT_MODE_PREF_KEY, R.string.STOP_FLASHING_IN_VIBRATION_MODE_PREF_KEY, R.string.STOP_FLASHING_IN_NORMAL_MODE_PREF_KEY};
        // For each ringer mode, the matching stop preference is set before both services start,
        // and each service must stop itself at once without creating its thread or overlay. The
        // preferences set in earlier passes stay set.
        for (int i = 0; i < modes.length; i++) {
            audioManager.setRingerMode(modes[i]);
            Host.prefs().edit().putBoolean(key(keys[i]), true).commit();
            FlashingServiceTypeOne one = start(FlashingServiceTypeOne.class, new Intent(app, FlashingServiceTypeOne.class)).get();
            FlashingServiceTypeTwo two = start(FlashingServiceTypeTwo.class, new Intent(app, FlashingServiceTypeTwo.class)).get();
            assertTrue(shadowOf(one).isStoppedBySelf() && shadowOf(two).isStoppedBySelf());
            assertNull(one.thread);
            assertNull(two.surfaceView);
        }
        // No mode may be recorded in any pass.
        assertTrue(Host.FlashRecordingCamera.flash_modes.isEmpty());
    }

    @Test
    public void tappingTheFlashNotificationStopsTheFlashing() throws Exception {
        // A count of 1000 keeps flashing running long after the notification is tapped.
        Host.prefs().edit().putString(key(R.string.number_of_flashes_per_notifiction_pref_key), "1000").commit();
        ServiceController<FlashingServiceTypeOne> controller = start(FlashingServiceTypeOne.class, post("com.example.chat", "New message"));
        final FlashingServiceTypeOne service = controller.get();
        // Waits until at least one flash has been recorded, so the tap comes while flashing is in
        // progress.
        Host.idleUntil(() -> !Host.FlashRecordingCamera.flash_modes.isEmpty());

        // Sending the foreground notification's content intent must lead to a stop request for
        // FlashingServiceTypeOne, which is read back from the application shadow.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Host.idleUntil(() -> true);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FlashingServiceTypeOne.class.getName(), stopped.getComponent().getClassName());
        // onDestroy must end the thread within 2 seconds and release the camera; fewer than 10
        // recorded modes shows that flashing stopped far short of 1000.
        controller.destroy();
        service.thread.join(2000);
        assertFalse(service.thread.isAlive());
        assertTrue(shadowOf(service.camera).isReleased());
        assertTrue(Host.FlashRecordingCamera.flash_modes.size() < 10);
    }
}
