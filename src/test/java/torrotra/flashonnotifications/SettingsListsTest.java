/*
 * Tests the settings screens: AdvancedSettingsActivity's six ringer-mode switches, and
 * SelectFlashActiveAppsActivity, which lists installed apps with a checkbox each and writes chosen
 * packages to the apps table. installApps registers two packages before each test, and the app's
 * own package is listed too, so the app list has three entries by default. rows builds the row
 * views and encodes each row as "+" or "-" plus its package, so a single assertion checks order,
 * filtering and checked state. Leaving with back saves a changed choice and sets
 * DEFAULT_ALL_PREF_KEY to false.
 */
package torrotra.flashonnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torrotra.flashonnotifications.Host.key;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {

    @Before
    public void installApps() {
        install("com.example.zeta", "Zeta Chat");
        install("com.example.alpha", "Alpha Mail");
    }

    static void install(String package_name, String label) {
        // A PackageInfo with a nonLocalizedLabel is enough for the package manager shadow to list
        // the app under that label.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = package_name;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = package_name;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    @Test
    public void advancedSettingsSwitchesKeepTheirState() {
        // The two arrays pair up by index: the sms switches write the plain stop keys, and the
        // calls switches write the FOR_CALLS keys.
        int[] switches = {R.id.sms_ringer_mode_switch1, R.id.sms_vibration_mode_switch2, R.id.sms_silent_mode_switch3,
                R.id.calls_ringer_mode_switch1, R.id.calls_vibration_mode_switch2, R.id.calls_silent_mode_switch3};
        int[] keys = {R.string.STOP_FLASHING_IN_NORMAL_MODE_PREF_KEY, R.string.STOP_FLASHING_IN_VIBRATION_MODE_PREF_KEY,
                R.string.STOP_FLASHING_IN_SILENT_MODE_PREF_KEY, R.string.STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY,
                R.string.STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_PREF_KEY, R.string.STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_PREF_KEY};
        for (int i = 0; i < switches.length; i++) {
            // Each switch starts unchecked, one click stores true, and a newly built activity
            // shows it checked, so the switch state is read from preferences when the activity is
            // created.
            AdvancedSettingsActivity activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
            assertFalse(((CompoundButton) activity.findViewById(switches[i])).isChecked());
            activity.findViewById(switches[i]).performClick();
            assertTrue(Host.prefs().getBoolean(key(keys[i]), false));
            activity = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
            assertTrue(((CompoundButton) activity.findViewById(switches[i])).isChecked());
        }
    }

    static SelectFlashActiveAppsActivity openEnabledApps() throws Exception {
        final SelectFlashActiveAppsActivity activity = Robolectric.buildActivity(SelectFlashActiveAppsActivity.class).setup().get();
        Host.idleUntil(() -> activity.searchEditText.isEnabled());
        return activity;
    }

    /** the listed apps' packages, each with its row's checkbox as "+" or "-" */
    static List<String> rows(ListView listView) {
        // The row views must exist before getChildAt can reach their checkboxes.
        shadowOf(listView).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            boolean checked = ((CheckBox) listView.getChildAt(i).findViewById(R.id.checkBox1)).isChecked();
            // The item at each position is the package name.
            rows.add((checked ? "+" : "-") + listView.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void enabledAppsAreListedByLabelAllChosenAndSearchable() throws Exception {
        // A second app with the same label "Alpha Mail" is listed next to the first, since rows
        // are ordered by label.
        install("com.example.beta", "Alpha Mail");
        SelectFlashActiveAppsActivity activity = openEnabledApps();
        // the app itself is installed too, labelled "Flash alerts ..."
        assertEquals(Arrays.asList("+com.example.alpha", "+com.example.beta", "+torrotra.flashonnotifications", "+com.example.zeta"),
                rows(activity.listView));
        ((EditText) activity.findViewById(R.id.editText2)).setText("ZETA");
        // "ZETA" matches the label "Zeta Chat" regardless of case.
        assertEquals(Arrays.asList("+com.example.zeta"), rows(activity.listView));
        ((EditText) activity.findViewById(R.id.editText2)).setText("");
        // Clearing the search brings back all four apps.
        assertEquals(4, rows(activity.listView).size());
    }

    static void finishWithBack(final SelectFlashActiveAppsActivity activity) throws Exception {
        activity.onBackPressed();
        // Finishing may wait on background work, so the test idles until isFinishing is true.
        Host.idleUntil(() -> activity.isFinishing());
    }

    @Test
    public void tappingTogglesAppsAndBackSavesTheChoice() throws Exception {
        SelectFlashActiveAppsActivity activity = openEnabledApps();
        ListView listView = activity.listView;
        rows(listView);
        // Rows are alpha, the app itself, and zeta: row 0 is unchecked, and row 2 is tapped twice,
        // so zeta ends up checked again.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        listView.performItemClick(listView.getChildAt(2), 2, 2);
        listView.performItemClick(listView.getChildAt(2), 2, 2);
        assertEquals(Arrays.asList("-com.example.alpha", "+torrotra.flashonnotifications", "+com.example.zeta"), rows(listView));
        finishWithBack(activity);
        // The saved table holds only the checked packages, in list order.
        assertEquals(Arrays.asList("torrotra.flashonnotifications", "com.example.zeta"), Host.column("apps", "pkg"));
        assertFalse(Host.prefs().getBoolean("DEFAULT_ALL_PREF_KEY", true));

        activity = openEnabledApps();
        // Reopening the screen shows the saved choice.
        assertEquals(Arrays.asList("-com.example.alpha", "+torrotra.flashonnotifications", "+com.example.zeta"), rows(activity.listView));
        // deselect_all unchecks every row, and saving then leaves the table empty.
        Host.tap(activity, R.string.deselect_all);
        assertEquals(Arrays.asList("-com.example.alpha", "-torrotra.flashonnotifications", "-com.example.zeta"), rows(activity.listView));
        finishWithBack(activity);
        assertEquals(Arrays.asList(), Host.column("apps", "pkg"));

        activity = openEnabledApps();
        // select_all followed by back saves all three packages.
        Host.tap(activity, R.string.select_all);
        finishWithBack(activity);
        assertEquals(3, Host.column("apps", "pkg").size());
    }

    @Test
    public void backWithoutChangesSavesNothing() throws Exception {
        SelectFlashActiveAppsActivity activity = openEnabledApps();
        // With nothing changed, back finishes at once, writes no rows and leaves
        // DEFAULT_ALL_PREF_KEY unset, so reading it returns the default true.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(), Host.column("apps", "pkg"));
        assertTrue(Host.prefs().getBoolean("DEFAULT_ALL_PREF_KEY", true));
    }

}
