/*
 * Checks MainSettingActivity end to end under Robolectric: its switches, the notification access
 * prompt, the update notice, the first-resume database copy, the value and choice dialogs and the
 * menu. Each test builds the screen with start, which also waits for the copy to finish. It then
 * acts through Host's dialog helpers and reads back the default preferences and the database.
 * setUp turns the update notice off so the latest dialog is the one the test opened.
 */
package torrotra.flashonnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torrotra.flashonnotifications.Host.key;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v7.widget.ShareActionProvider;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {
    /**
     * The update notice flag is kept under this literal key.
     */
    final String SHOW_UPDATE = "SHOULD_SHOW_UPDATE_DIALOG_PREF_KEY";

    @Before
    public void setUp() {
        Host.prefs().edit().putBoolean(SHOW_UPDATE, false).commit();
    }

    /** starts the main screen and waits until its first resume has copied the database */
    static ActivityController<MainSettingActivity> start() throws Exception {
        ActivityController<MainSettingActivity> controller = Robolectric.buildActivity(MainSettingActivity.class).setup();
        // The copy started on the first resume shows a ProgressDialog; once none is showing, the
        // copy is done.
        Host.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
        return controller;
    }

    long update_notices_shown() {
        // Dialogs holding a view with id checkBox are counted as update notices.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.checkBox) != null).count();
    }

    /** types the value into the open value dialog and presses OK; true when it was refused */
    static boolean refused(String value) {
        // A refused value shows a toast, so a rise in the toast count marks refusal.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) Host.dialog().findViewById(R.id.editText)).setText(value);
        Host.pressButton(DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.shownToastCount() > toasts;
    }

    static String text(MainSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesKeepTheirState() throws Exception {
        MainSettingActivity activity = start().get();
        CompoundButton calls = activity.findViewById(R.id.flash_on_calls_switch);
        CompoundButton sms = activity.findViewById(R.id.flash_on_SMS_switch);
        // With no saved preferences, calls and SMS start on and notifications off.
        assertTrue(calls.isChecked() && sms.isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.flash_on_notifications_switch)).isChecked());
        calls.performClick();
        sms.performClick();
        // A new screen reads the switches back from the preferences the clicks saved.
        activity = start().get();
        assertFalse(((CompoundButton) activity.findViewById(R.id.flash_on_calls_switch)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.flash_on_SMS_switch)).isChecked());
        assertFalse(Host.prefs().getBoolean(key(R.string.ringing_alert_pref_key), true));
        assertFalse(Host.prefs().getBoolean("FLASH_ON_SMS_PRE_KEY", true));
    }

    @Test
    public void turningNotificationsOnAsksForAccessUntilTheListenerIsConnected() throws Exception {
        MainSettingActivity activity = start().get();
        CompoundButton notifications = activity.findViewById(R.id.flash_on_notifications_switch);
        Dialog before = ShadowDialog.getLatestDialog();
        // Binding the listener sets notification_service_enabled, so turning the switch on needs
        // no prompt.
        Robolectric.buildService(NotificationAlertService.class).create().bind();
        notifications.performClick();
        assertTrue(Host.prefs().getBoolean(key(R.string.notification_alert_pref_key), false));
        // The latest dialog is unchanged, so no prompt was shown.
        assertSame("connected: no prompt", before, ShadowDialog.getLatestDialog());

        // Binding and then unbinding clears the flag again.
        Robolectric.buildService(NotificationAlertService.class).create().bind().unbind();
        // The switch is on, so one click turns it off and the next turns it on, which now prompts.
        notifications.performClick();
        notifications.performClick();
        Host.pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // a phone without the settings screen
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, the settings intent finds no activity and fails; after OK the
        // app shows a dialog telling the user to open access by hand.
        notifications.performClick();
        notifications.performClick();
        Host.pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.open_notification_access_manually_lollipop),
                ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void updateNoticeShowsOnceAndItsCheckboxStopsIt() throws Exception {
        // With no preferences at all the notice shows by default.
        Host.prefs().edit().clear().commit();
        ActivityController<MainSettingActivity> controller = start();
        assertEquals(1, update_notices_shown());
        // A recreated screen, as after a rotation, keeps the notice count at one.
        controller.recreate();
        assertEquals("not again after a rotation", 1, update_notices_shown());
        // A fresh start shows it again, until its checkbox is ticked.
        start();
        assertEquals(2, update_notices_shown());
        ((CheckBox) Host.dialog().findViewById(R.id.checkBox)).performClick();
        start();
        assertEquals(2, update_notices_shown());
    }

    @Test
    public void firstResumeCopiesTheDatabaseAndMovesTheOldAppList() throws Exception {
        // An older list of chosen apps: a serialized ArrayList in appData/reading_apps.
        File old_list = new File(RuntimeEnvironment.getApplication().getDir("appData", 0), "reading_apps");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old_list))) {
            out.writeObject(new ArrayList<>(Arrays.asList("com.example.chat", "com.example.mail")));
        }
        start();
        // The first resume copies its packages into table apps in order, deletes the file and
        // turns off the every-app default.
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), Host.column("apps", "pkg"));
        assertFalse(old_list.exists());
        assertFalse(Host.prefs().getBoolean("DEFAULT_ALL_PREF_KEY", true));
    }

    @Test
    public void withoutAnOldListTheCopyLeavesEveryAppChosen() throws Exception {
        start();
        assertEquals(Arrays.asList(), Host.column("apps", "pkg"));
        assertEquals(Arrays.asList(), Host.column("r_numbers", "numbers"));
        assertEquals(Arrays.asList(), Host.column("sms_numbers", "numbers"));
        // With no key saved, NotificationAlertService's default of true keeps every app chosen.
        assertFalse(Host.prefs().contains("DEFAULT_ALL_PREF_KEY"));
    }

    /** the host's assets, whose streams fail to read */
    @Implements(AssetManager.class)
    public static class FailingAssetReads extends ShadowArscAssetManager14 {
        /**
         * Every read from an asset stream fails, so the database copy breaks part way.
         */
        @Implementation
        protected static int nativeAssetRead(long asset, byte[] bytes, int offset, int length) throws IOException {
            throw new IOException("read error");
        }
    }

    @Test
    @Config(shadows = FailingAssetReads.class)
    public void aFailedDatabaseCopyLeavesNoTruncatedFile() throws Exception {
        start();
        // The failed copy must leave no mydata file behind, not even a partial one.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mydata").exists());
    }

    @Test
    public void flashTypeAndNotificationTypeDialogsSaveTheChoice() throws Exception {
        MainSettingActivity activity = start().get();
        Host.tap(activity, R.string.flash_settings);
        // Item 1 of the flash type list saves 1, which the receivers take as type two.
        Host.chooseItem(1);
        assertEquals(1, Host.prefs().getInt(key(R.string.FLASH_TYPE_PREF_KEY), 0));
        Host.tap(activity, R.string.notification_type);
        Host.chooseItem(1);
        // Item 1 of the notification type list saves 1, which also lets through notifications
        // without ticker text.
        assertEquals(1, Host.prefs().getInt(key(R.string.FLASH_ACTVIE_NOTIFICATIONS_TYPE_PREF_KEY), 0));
    }

    @Test
    public void periodDialogsTakeOnly100To5000Milliseconds() throws Exception {
        MainSettingActivity activity = start().get();
        String on_key = key(R.string.flash_on_peroid_pref_key);
        // 99 and 5001 lie just outside 100 to 5000 ms, and abc is no number; each one is refused.
        for (String value : new String[]{"99", "5001", "abc"}) {
            activity.findViewById(R.id.flash_on_period_text_view).performClick();
            assertTrue(value, refused(value));
        }
        // No refused value is saved.
        assertFalse(Host.prefs().contains(on_key));
        // Both ends of the range are taken and saved as strings.
        for (String value : new String[]{"100", "5000"}) {
            activity.findViewById(R.id.flash_on_period_text_view).performClick();
            assertFalse(value, refused(value));
            assertEquals(value, Host.prefs().getString(on_key, null));
        }
        // The row shows the last saved value.
        assertEquals("Flash on period: 5000 ms", text(activity, R.id.flash_on_period_text_view));

        // The off period dialog refuses values below 100 ms as well.
        activity.findViewById(R.id.flash_off_period_text_view).performClick();
        assertTrue(refused("50"));
        activity.findViewById(R.id.flash_off_period_text_view).performClick();
        assertFalse(refused("250"));
        assertEquals("250", Host.prefs().getString(key(R.string.flash_off_peroid_pref_key), null));
        assertEquals("Flash off period: 250 ms", text(activity, R.id.flash_off_period_text_view));
    }

    @Test
    public void flashesPerSmsAndNotificationAreAtLeastOne() throws Exception {
        MainSettingActivity activity = start().get();
        activity.findViewById(R.id.number_of_flashes_per_not_text_view).performClick();
        // Zero flashes per SMS or notification is refused; one is the smallest value taken.
        assertTrue(refused("0"));
        activity.findViewById(R.id.number_of_flashes_per_not_text_view).performClick();
        assertFalse(refused("1"));
        assertEquals("1", Host.prefs().getString(key(R.string.number_of_flashes_per_notifiction_pref_key), null));
        assertEquals("Flashes per SMS and notification: 1", text(activity, R.id.number_of_flashes_per_not_text_view));
    }

    @Test
    public void callsFromAndSmsFromDialogsUpdateTheirRows() throws Exception {
        MainSettingActivity activity = start().get();
        activity.findViewById(R.id.flash_on_calls_mode_text_view).performClick();
        // Item 3 of calls from is selected numbers and item 1 of SMS from is contacts, matching
        // the receivers' modes.
        Host.chooseItem(3);
        activity.findViewById(R.id.flash_on_sms_mode_text_view).performClick();
        Host.chooseItem(1);
        assertEquals(3, Host.prefs().getInt(key(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY), 0));
        assertEquals(1, Host.prefs().getInt(key(R.string.WHICH_NUMBERS_CAUSE_FLASH_SMS_PREF_KEY), 0));
        // The open screen and a freshly started one must both show the choices.
        for (MainSettingActivity screen : new MainSettingActivity[]{activity, start().get()}) {
            assertEquals("Flash for calls from: Selected call numbers", text(screen, R.id.flash_on_calls_mode_text_view));
            assertEquals("Flash for SMS from: Contacts", text(screen, R.id.flash_on_sms_mode_text_view));
        }
    }

    Intent menu(MainSettingActivity activity, int id) {
        // Clicks the menu item and returns the activity it started, or null.
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainMenu() throws Exception {
        MainSettingActivity activity = start().get();
        // The share intent is held by the support library's ActivityChooserModel for
        // ShareActionProvider's default history file, which the test reaches by reflection.
        Object share_history = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, activity),
                ReflectionHelpers.ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(share_history, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the app name followed by its store page link.
        assertEquals(activity.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=torrotra.flashonnotifications",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Each menu item opens its own screen; the notification item goes to the listener
        // settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", menu(activity, R.id.action_notification_service).getAction());
        assertEquals(SelectFlashActiveAppsActivity.class.getName(), menu(activity, R.id.enabled_apps).getComponent().getClassName());
        assertEquals(SelectedCallNumbersActivity.class.getName(), menu(activity, R.id.selected_calls_numbers).getComponent().getClassName());
        assertEquals(Select_SMS_FlashingNumbers.class.getName(), menu(activity, R.id.selected_SMS_numbers).getComponent().getClassName());
        assertEquals(AdvancedSettingsActivity.class.getName(), menu(activity, R.id.advanced_settings).getComponent().getClassName());
        Intent rate = menu(activity, R.id.rate);
        // Rate wraps the store page view in a chooser, so the page is in the inner intent.
        assertEquals(Intent.ACTION_CHOOSER, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=torrotra.flashonnotifications",
                ((Intent) rate.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }
}
