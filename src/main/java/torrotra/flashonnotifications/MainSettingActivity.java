/*
 * Settings screen for the flash alerts. Every switch, dialog and numeric entry writes straight
 * into the default SharedPreferences, and update_layout_values reads those same keys back when the
 * screen is created, so the labels show what was last saved. The menu opens the other settings
 * screens, the notification-access system screen, the store page and a share action. onResume
 * shows a one-time update notice, tracked both per instance and through a preference. It also
 * makes sure the database file "mydata" exists by copying it from the assets on a worker thread,
 * then moving any old serialized app list into its "apps" table. onCreate must run first, because
 * it sets sharedPreferences and layout_inflater, which every handler and onResume use.
 */
package torrotra.flashonnotifications;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * No setting is held in fields here; each value lives in SharedPreferences and is read again
 * whenever a dialog or label needs it.
 */
public class MainSettingActivity extends AppCompatActivity {

    // whether the update dialog has already been shown by this activity instance
    boolean is_update_dialog_showed = false;

    /**
     * Bundle key for is_update_dialog_showed, so a recreated instance, for example after rotation,
     * does not show the update notice again.
     */
    final String IS_UPDATE_DIALOG_SHOWED_KEY_STRING = "IS_UPDATE_DIALOG_SHOWED_KEY_STRING";

    /**
     * Preference that survives restarts: it is absent (read as true) until the user ticks the
     * checkbox in the update dialog, which stores false.
     */
    final String SHOULD_SHOW_UPDATE_DIALOG_PREF_KEY = "SHOULD_SHOW_UPDATE_DIALOG_PREF_KEY";

    /**
     * Unlike most keys here, this one is a literal string rather than a string resource, so
     * anything reading the SMS switch must use this exact text.
     */
    final String FLASH_ON_SMS_PRE_KEY = "FLASH_ON_SMS_PRE_KEY";

    /**
     * Only written here, set to false once an old app list has been moved into the database; this
     * class never reads it.
     */
    final String DEFAULT_ALL_PREF_KEY = "DEFAULT_ALL_PREF_KEY";

    /**
     * Assigned in onCreate; every click handler and onResume dereference it, so none of them may
     * run before onCreate.
     */
    SharedPreferences sharedPreferences;

    /**
     * Used to inflate the custom dialog bodies with a null parent, because the AlertDialog hosts
     * the view.
     */
    LayoutInflater layout_inflater;

    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu has been built.
     */
    ShareActionProvider mShareActionProvider;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the splash call below, which goes through the same ad SDK.
        StartAppSDK.init(this, "210002945", false);
        // The splash shows unless the launching intent carries the extra "SP" set to false; a
        // plain launcher start has no such extra and gets the default true.
        if (getIntent().getBooleanExtra("SP", true))
            StartAppAd.showSplash(this, savedInstanceState,
                    new SplashConfig()
                            .setLogo(R.drawable.splash)
            );

        // The content view must be set before the findViewById calls below, otherwise they return
        // null and setChecked throws.
        setContentView(R.layout.activity_main);

        // The default preferences file is shared by every handler in this class, so each setting
        // has exactly one stored copy.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        layout_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // on off buttons =====================================

        // calls alert
        CompoundButton flash_on_calls_switch = findViewById(R.id.flash_on_calls_switch);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not trigger a write; when nothing is stored yet the calls switch reads as on.
        flash_on_calls_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.ringing_alert_pref_key), true));

        flash_on_calls_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Each toggle is written at once with apply, which saves asynchronously, so the
                // screen has no separate save step.
                editor.putBoolean(getResources().getString(R.string.ringing_alert_pref_key), isChecked);
                editor.apply();
            }
        });

        // sms alert
        CompoundButton flash_on_sms_switch = findViewById(R.id.flash_on_SMS_switch);
        // The SMS switch follows the same pattern and also defaults to on.
        flash_on_sms_switch.setChecked(sharedPreferences.getBoolean(FLASH_ON_SMS_PRE_KEY, true));
        flash_on_sms_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(FLASH_ON_SMS_PRE_KEY, isChecked);
                editor.apply();
            }
        });

        // notifications alert
        CompoundButton flash_on_notifications_switch = findViewById(R.id.flash_on_notifications_switch);
        // The notifications switch defaults to off, unlike the calls and SMS switches.
        flash_on_notifications_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.notification_alert_pref_key), false));
        flash_on_notifications_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.notification_alert_pref_key), isChecked);
                editor.apply();

                // The preference is already saved before this check, so choosing Later still
                // leaves the feature recorded as on. The prompt appears only when switching on
                // while NotificationAlertService's static flag is false; switching off never
                // prompts.
                if (isChecked && !NotificationAlertService.notification_service_enabled) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);
                    builder.setTitle(R.string.please_notice);
                    builder.setMessage(R.string.activation_this_feature_require_enabling_the_app_in_notification_access);
                    builder.setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The settings action is given as a literal string; startActivity
                            // throws ActivityNotFoundException when no activity on the device
                            // answers it.
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            try {
                                startActivity(intent);
                            }
                            catch (Exception e) {
                                // Only ActivityNotFoundException leads to the manual-instructions
                                // dialog; any other exception is caught with no message.
                                if (e instanceof ActivityNotFoundException) {
                                    // means there is no notification access setting on the phone and it will not work on it
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);
                                    builder.setTitle(R.string.sorry);
                                    // The manual instructions depend on the API level: one text
                                    // for Lollipop (API 21) and above, another for older releases.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        builder.setMessage(R.string.open_notification_access_manually_lollipop);
                                    } else {
                                        builder.setMessage(R.string.open_notification_access_manually_API18);
                                    }
                                    builder.setNeutralButton(R.string.ok, null);
                                    builder.show();
                                }
                            }
                            }
                    });
                    // Later just closes the dialog and leaves the saved preference on.
                    builder.setNegativeButton(R.string.later, null);

                    builder.show();
                }
            }
        });

        // now update the flash values layout
        update_layout_values();


        // A fresh start has no Bundle, so the flag stays false; after recreation the restored
        // value is in place before onResume checks it, since onCreate always runs first.
        if(savedInstanceState != null){
            is_update_dialog_showed = savedInstanceState.getBoolean(IS_UPDATE_DIALOG_SHOWED_KEY_STRING, false);
        }
    } // end of onCreate method

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // The share text depends only on the app name and package name, so it is set once when the
        // menu is built and never refreshed.
        mShareActionProvider.setShareIntent(GetShareIntent());

        // The superclass call returns true for an activity, so the inflated menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_notification_service) {

            // This uses the same settings action and fallback dialog as the notifications switch,
            // so both entry points behave the same way on devices without that screen.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            try {
                startActivity(intent);
            } catch (Exception e) {
                if (e instanceof ActivityNotFoundException) {
                    // means there is no notification access setting on the phone and it will not work on it
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sorry);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder.setMessage(R.string.open_notification_access_manually_lollipop);
                    } else {
                        builder.setMessage(R.string.open_notification_access_manually_API18);
                    }
                    builder.setNeutralButton(R.string.ok, null);
                    builder.show();
                }
            }
        }
        else if (id == R.id.enabled_apps){
            // Explicit intents to this app's own screens; this activity stays on the back stack
            // beneath them, and onResume runs again when the user returns.
            Intent intent = new Intent(MainSettingActivity.this, SelectFlashActiveAppsActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.selected_calls_numbers){
            Intent intent = new Intent(MainSettingActivity.this, SelectedCallNumbersActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.selected_SMS_numbers){
            Intent intent = new Intent(MainSettingActivity.this, Select_SMS_FlashingNumbers.class);
            startActivity(intent);
        }
        else if (id == R.id.advanced_settings){
            Intent intent = new Intent(MainSettingActivity.this, AdvancedSettingsActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.rate){
            try {
                // The store link is built from this app's package name, so it always points at the
                // installed app's own listing.
                String App_LinkString = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App_LinkString));
                // Wrapping the intent in a chooser lets the user pick a browser or store app, with
                // the given title.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.complete_action_via)));

            } catch (Exception e) {
                // The toast appears only when nothing can handle the link; other exceptions are
                // dropped.
                if (e instanceof ActivityNotFoundException){
                    Toast.makeText(MainSettingActivity.this, R.string.no_app_sutable_for_this_action, Toast.LENGTH_LONG).show();
                }
            }
        }
        else{
            // Ids not handled above, such as Home/Up, go to the default handling and return
            // whatever it decides.
            return super.onOptionsItemSelected(item);
        }

        // Every branch above except the last one falls through to here and reports the item as
        // handled.
        return true;
    } // end of onOptionsItemSelected method

    // to show the update alert dialog ( if user not be told not to) when the activity resumed
    @Override
    protected void onResume() {
        super.onResume();

        // Both conditions must hold. Example: first launch, nothing stored, flag false, so the
        // notice shows. After a rotation the restored flag is true, so it is skipped. On a later
        // launch the flag starts false again, so it shows unless the checkbox stored false.
        if (!is_update_dialog_showed && sharedPreferences.getBoolean(SHOULD_SHOW_UPDATE_DIALOG_PREF_KEY, true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

            // The dialog body is inflated with a null parent, because the AlertDialog supplies the
            // container.
            LinearLayout linear_layout = (LinearLayout) layout_inflater.inflate(R.layout.uodate_dialog_layout, null);

            final CheckBox checkBox = linear_layout.findViewById(R.id.checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Ticking stores false (stop showing) and unticking stores true again; the
                    // write happens on every change, so the OK button needs no listener.
                    if (isChecked) {
                        editor.putBoolean(SHOULD_SHOW_UPDATE_DIALOG_PREF_KEY, false);
                    } else {
                        editor.putBoolean(SHOULD_SHOW_UPDATE_DIALOG_PREF_KEY, true);
                    }
                    editor.apply();
                }
            });

            builder.setView(linear_layout);

            builder.setNeutralButton(R.string.ok, null);
            builder.setTitle(R.string.please_notice);
            builder.show();
            // The flag is set as soon as the dialog is shown, not when it closes, so coming back
            // from another screen (onResume again) never shows it twice in one instance.
            is_update_dialog_showed = true;
        }

        // check for database file existance here
        File file = new File(getFilesDir(), "mydata");
        // Checked on every resume, but only whether the file exists decides; an existing file's
        // content is never examined, so the copy and migration happen only when it is missing.
        if (!file.exists()) {
            create_database_file();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag so onCreate can restore it after the system recreates the activity.
        outState.putBoolean(IS_UPDATE_DIALOG_SHOWED_KEY_STRING, is_update_dialog_showed);
    }

    // onclick methods handling ===============================================
    // change the flash setting type handling:
    public void on_change_flash_setting_type(View view) {

        // This method is public, takes a View and ignores it, which is the form an XML onClick
        // handler needs.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setTitle(R.string.flash_settings);

        String[] items = {getResources().getString(R.string.type_one), getResources().getString(R.string.type_two)};

        // The stored int is a position in the items array above, so 0 means the first type;
        // reordering the items would change what the saved numbers mean.
        final int selected_type_index = sharedPreferences.getInt(getResources().getString(R.string.FLASH_TYPE_PREF_KEY), 0);

        builder.setSingleChoiceItems(items, selected_type_index,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The choice is saved the moment it is tapped, not on OK; with the dialog
                        // non-cancelable, OK is the only way out.
                        editor.putInt(getResources().getString(R.string.FLASH_TYPE_PREF_KEY), which);
                        editor.apply();
                    }
                });

        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();


    }

    // handling flash ON period
    public void on_flash_ON_period(View view) {

        // The same text-and-input layout serves the ON period, the OFF period and the flash count
        // dialogs.
        LinearLayout linear_layout = (LinearLayout) layout_inflater.inflate(R.layout.diaolg_textview_with_edit_ext, null);

        final EditText edit_text = linear_layout.findViewById(R.id.editText);

        // Periods are stored as strings, not ints. The default "500" must match the one in
        // update_layout_values, or the label and this input would show different values before the
        // first save.
        String saved_ON_period = sharedPreferences
                .getString(getResources().getString(R.string.flash_on_peroid_pref_key), "500");
        edit_text.setText(saved_ON_period);

        TextView textView = linear_layout.findViewById(R.id.textView);

        textView.setText(R.string.enter_flashs_on_long_time);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setView(linear_layout);
        builder.setTitle(R.string.flash_on_peroid);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String entered_value_string = edit_text.getText().toString();

                try {
                    // Accepted range is 100 to 5000 inclusive. For example "50" and "6000" get the
                    // toast, "5000" is saved, and "0500" parses to 500, so it is saved exactly as
                    // typed and shown as "0500". Empty or non-numeric text throws
                    // NumberFormatException and gets the same toast.
                    int flash_on_period = Integer.parseInt(entered_value_string);
                    //noinspection ConstantConditions
                    if (flash_on_period > 5000 || flash_on_period < 100){
                        Toast.makeText(MainSettingActivity.this, R.string.invalid_flash_on_period_saving_failed, Toast.LENGTH_LONG).show();
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getResources().getString(R.string.flash_on_peroid_pref_key), entered_value_string);
                        editor.apply();

                        // The on-screen label changes only after a successful save, so a rejected
                        // entry leaves the old value showing.
                        set_flash_ON_period_text_view_text(entered_value_string);
                    }

                } catch (Exception e) {
                    if (e instanceof NumberFormatException) {
                        Toast.makeText(MainSettingActivity.this, R.string.invalid_flash_on_period_saving_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.show();

    }

    // this metho is for handling flash OFF periods
    public void on_flash_OFF_period(View view) {

        LinearLayout linear_layout = (LinearLayout) layout_inflater.inflate(R.layout.diaolg_textview_with_edit_ext, null);

        final EditText edit_text = linear_layout.findViewById(R.id.editText);

        // The OFF period defaults to "1000", which again must match the default in
        // update_layout_values.
        String saved_OFF_period = sharedPreferences
                .getString(getResources().getString(R.string.flash_off_peroid_pref_key), "1000");
        edit_text.setText(saved_OFF_period);

        TextView textView = linear_layout.findViewById(R.id.textView);

        textView.setText(R.string.enter_flashs_off_peroid);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setView(linear_layout);
        builder.setTitle(R.string.flash_off_peroid);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String entered_value_string = edit_text.getText().toString();

                try {
                    // The same inclusive range of 100 to 5000 applies to the OFF period.
                    int flash_off_period = Integer.parseInt(entered_value_string);
                    //noinspection ConstantConditions
                    if (flash_off_period > 5000 || flash_off_period < 100){
                        // Rejected OFF values reuse the ON period's message resource.
                        Toast.makeText(MainSettingActivity.this, R.string.invalid_flash_on_period_saving_failed, Toast.LENGTH_LONG).show();
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getResources().getString(R.string.flash_off_peroid_pref_key), entered_value_string);
                        editor.apply();

                        set_flash_OFF_period_text_view_text(entered_value_string);
                    }

                } catch (Exception e) {
                    if (e instanceof NumberFormatException) {
                        Toast.makeText(MainSettingActivity.this, R.string.invalid_flash_on_period_saving_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.show();

    }

    // handling which notification can cause flash type
    public void on_select_flash_active_notification_type(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setTitle(R.string.notification_type);

        String[] items = {getResources().getString(R.string.notification_with_ticker_text),
                getResources().getString(R.string.all_may_cause_excess_flash)};


        // The stored int is the position in items: 0 for notifications with ticker text, 1 for all
        // notifications; 0 is used when nothing is saved.
        int saved_selected_type_index = sharedPreferences.getInt(getResources().
                getString(R.string.FLASH_ACTVIE_NOTIFICATIONS_TYPE_PREF_KEY), 0);

        builder.setSingleChoiceItems(items, saved_selected_type_index,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(getResources()
                                .getString(R.string.FLASH_ACTVIE_NOTIFICATIONS_TYPE_PREF_KEY), which);
                        editor.apply();
                    }
                });

        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();

    } // end of notification type handling

    // for which number will the flash on sms will happen ?
    public void for_which_number_SMS_flashing(View view) {
        // The clicked view is assumed to be a TextView, and that same view is relabelled with the
        // new choice; attaching this handler to any other view type would throw
        // ClassCastException.
        final TextView textView = (TextView) view;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setTitle(R.string.flash_alert_for_sms_from);

        final String[] items = {getResources().getString(R.string.all), getResources().getString(R.string.contacts),
                getResources().getString(R.string.unknown), getResources().getString(R.string.selected_numbers_for_sms)};

        // Positions 0 to 3 stand for all, contacts, unknown and selected numbers, in the same
        // order as the switch in update_layout_values.
        int saved_value = sharedPreferences.getInt(getResources()
                .getString(R.string.WHICH_NUMBERS_CAUSE_FLASH_SMS_PREF_KEY), 0);
        builder.setSingleChoiceItems(items, saved_value, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getResources()
                                .getString(R.string.WHICH_NUMBERS_CAUSE_FLASH_SMS_PREF_KEY),
                        i);
                editor.apply();

                // The label updates as soon as an item is tapped, for example position 2 gives the
                // title, a colon and the "unknown" text.
                String the_text_string = getResources().getString(R.string.flash_alert_for_sms_from) + ": " + items[i];
                textView.setText(the_text_string);
            }
        });

        builder.setPositiveButton(R.string.ok, null);
        builder.show();

    } // end of which number will the flash on SMS will happen

    // for which number will the flash on calls will happen ?
    public void for_which_number_CALLS_flashing(View view) {
        // The calls handler works like the SMS one but uses its own preference key and its own
        // selected-numbers text.
        final TextView textView = (TextView) view;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setTitle(R.string.flash_alert_for_call_from);

        final String[] items = {getResources().getString(R.string.all), getResources().getString(R.string.contacts),
                getResources().getString(R.string.unknown), getResources().getString(R.string.selected_numbers_for_calls)};

        // The same 0 to 3 order applies, defaulting to 0 (all callers).
        int saved_value = sharedPreferences.getInt(getResources()
                .getString(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY), 0);
        builder.setSingleChoiceItems(items, saved_value, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getResources()
                                .getString(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY),
                        i);
                editor.apply();

                String the_text_string = getResources().getString(R.string.flash_alert_for_call_from) + ": " + items[i];
                textView.setText(the_text_string);
            }
        });

        builder.setPositiveButton(R.string.ok, null);
        builder.show();

    } // end of which number will the flash on calls will happen

    /**
     * Sets how many flashes each SMS or notification produces, stored as a string with a default
     * of "3".
     */
    public void on_number_of_flashes_per_sms_and_notes(View view) {
        LinearLayout linear_layout = (LinearLayout) layout_inflater.inflate(R.layout.diaolg_textview_with_edit_ext, null);

        final EditText edit_text = linear_layout.findViewById(R.id.editText);

        String saved_number_of_flashes_per_note = sharedPreferences
                .getString(getResources().getString(R.string.number_of_flashes_per_notifiction_pref_key), "3");
        edit_text.setText(saved_number_of_flashes_per_note);

        TextView textView = linear_layout.findViewById(R.id.textView);

        textView.setText(R.string.enter_number_of_flashs_for_notification);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingActivity.this);

        builder.setView(linear_layout);
        builder.setTitle(R.string.number_of_flashs_per_notification);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String entered_value_string = edit_text.getText().toString();

                try {
                    // Only a lower bound is enforced: "0" or "-2" are rejected, while any larger
                    // int is saved as typed. Text beyond the int range makes parseInt throw, which
                    // gives the same toast.
                    int the_new_number_of_flashes = Integer.parseInt(entered_value_string);
                    if (the_new_number_of_flashes < 1){
                        Toast.makeText(MainSettingActivity.this, R.string.invalid_flash_on_period_saving_failed, Toast.LENGTH_LONG).show();
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getResources().getString(R.string.number_of_flashes_per_notifiction_pref_key), entered_value_string);
                        editor.apply();

                        // As with the periods, the label changes only when the value is saved.
                        set_number_off_flashes_per_note_text_view_text(entered_value_string);
                    }

                } catch (Exception e) {
                    if (e instanceof NumberFormatException) {
                        Toast.makeText(MainSettingActivity.this, R.string.invalid_flash_on_period_saving_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.show();
    } // end of setting number of flashes per sms and notification

    // handling set flash_ON period - set_flash_ON_period_text_view_text_method
    private void set_flash_ON_period_text_view_text(String ON_period) {

        // The view is looked up on each call and written only if found, so these helpers do
        // nothing when the id is absent instead of throwing.
        TextView text_view = findViewById(R.id.flash_on_period_text_view);

        // For example "500" becomes the ON period label, ": 500 " and the millisecond word.
        String text = getResources().getString(R.string.flash_on_peroid) + ": "
                + ON_period + " " + getResources().getString(R.string.millisecond);

        if (text_view != null) {
            text_view.setText(text);
        }

    } // end of set flash on period text view text method

    // handling set flash OFF period - set_flash_OFF_period_text_view_text
    private void set_flash_OFF_period_text_view_text(String OFF_period) {

        TextView text_view = findViewById(R.id.flash_off_period_text_view);

        String text = getResources().getString(R.string.flash_off_peroid) + ": "
                + OFF_period + " " + getResources().getString(R.string.millisecond);

        if (text_view != null) {
            text_view.setText(text);
        }
    }

    // handling set number of flashes per notification - set_number_off_flashes_per_note_text_view_text
    private void set_number_off_flashes_per_note_text_view_text(String flashes_number) {

        TextView text_view = findViewById(R.id.number_of_flashes_per_not_text_view);

        // The count label has no unit, unlike the two period labels.
        String text = getResources().getString(R.string.number_of_flashs_per_notification) + ": "
                + flashes_number;

        if (text_view != null) {
            text_view.setText(text);
        }
    }

    // this method will handle the problem of updating the values of settings on the layout which getting
    // started to the main activity
    private void update_layout_values() {

        // The defaults here ("3", "500", "1000") repeat the dialog defaults, so a fresh install
        // shows the same numbers on the labels and in the inputs.
        String saved_number_of_flashes_per_note = sharedPreferences
                .getString(getResources().getString(R.string.number_of_flashes_per_notifiction_pref_key), "3");
        set_number_off_flashes_per_note_text_view_text(saved_number_of_flashes_per_note);

        String saved_ON_period = sharedPreferences
                .getString(getResources().getString(R.string.flash_on_peroid_pref_key), "500");
        set_flash_ON_period_text_view_text(saved_ON_period);

        String saved_OFF_period = sharedPreferences
                .getString(getResources().getString(R.string.flash_off_peroid_pref_key), "1000");
        set_flash_OFF_period_text_view_text(saved_OFF_period);


        // layout of which number will the flash on calls will happen ?
        TextView flash_for_calls_from_textView = findViewById(R.id.flash_on_calls_mode_text_view);
        int saved_value = sharedPreferences.getInt(getResources()
                .getString(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY), 0);
        String text_string = getResources().getString(R.string.flash_alert_for_call_from) + ": ";
        // Any value outside 1 to 3, including the default 0, falls to "all".
        switch (saved_value) {
            case 1:
                text_string += getResources().getString(R.string.contacts);
                break;
            case 2:
                text_string += getResources().getString(R.string.unknown);
                break;
            case 3:
                text_string += getResources().getString(R.string.selected_numbers_for_calls);
                break;
            default:
                text_string += getResources().getString(R.string.all);
                break;
        }
        // Unlike the helper setters, there is no null check here, so the layout must contain both
        // mode TextView ids or onCreate throws.
        flash_for_calls_from_textView.setText(text_string);

        // layout of which number will the flash on SMS will happen ?
        TextView flash_for_SMS_from_textView = findViewById(R.id.flash_on_sms_mode_text_view);
        int saved_SMS_value = sharedPreferences.getInt(getResources()
                .getString(R.string.WHICH_NUMBERS_CAUSE_FLASH_SMS_PREF_KEY), 0);
        String SMS_text_string = getResources().getString(R.string.flash_alert_for_sms_from) + ": ";
        switch (saved_SMS_value) {
            case 1:
                SMS_text_string += getResources().getString(R.string.contacts);
                break;
            case 2:
                SMS_text_string += getResources().getString(R.string.unknown);
                break;
            case 3:
                SMS_text_string += getResources().getString(R.string.selected_numbers_for_sms);
                break;
            default:
                SMS_text_string += getResources().getString(R.string.all);
                break;
        }
        flash_for_SMS_from_textView.setText(SMS_text_string);

    } // end of update layout values method

    private void create_database_file(){

        // The dialog is created on the UI thread, shown before the worker starts, and dismissed
        // from the worker through runOnUiThread.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);

        // create file
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the same path onResume tests, so a successful copy stops later resumes
                // from copying again.
                File file = new File(getFilesDir(), "mydata");
                try {

                    // Both streams are closed whether or not the copy completes.
                    try (InputStream in = getAssets().open("mydata");
                         FileOutputStream out = new FileOutputStream(file)) {
                        BufferedInputStream buff_in = new BufferedInputStream(in);

                        BufferedOutputStream buff_out = new BufferedOutputStream(out);
                        int read_byte;
                        // The copy goes byte by byte through buffered streams, so most reads and
                        // writes hit memory rather than the file.
                        while ((read_byte = buff_in.read()) != -1){
                            buff_out.write(read_byte);
                        }

                        buff_out.flush();

                        buff_in.close();
                        buff_out.close();
                    }

                    // Migration runs only after a complete copy, because SaveOldDataToNewDatabase
                    // opens the copied file, and it stays on the worker thread so the database
                    // work never blocks the UI.
                    copy_old_version_data_to_the_new_database();

                } catch (Exception e) {
                    // A copy cut short leaves no truncated file, so the next resume copies again.
                    file.delete();
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return;
                    }
                }

                try {
                    // Dismissal has to happen on the UI thread. It is reached after both a
                    // successful copy and a failed one, so the blocking dialog does not stay up
                    // after an error.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Showing before start guarantees the dismiss posted by the worker cannot run before the
        // dialog is on screen.
        progressDialog.show();
        thread.start();
    } // end of creating database method

    private void copy_old_version_data_to_the_new_database(){
        // first reade the old version array contents
        try {

            // getDir returns this app's private directory for the name, creating it if absent.
            File appData_directoryFile = getDir("appData", MODE_PRIVATE);

            File serialized_package_namesFile = new File(appData_directoryFile, "reading_apps");

            // When the old file is absent, this constructor throws, the catch below swallows it,
            // and nothing is migrated. The file is closed even when its content cannot be read.
            try (FileInputStream file_strime = new FileInputStream(serialized_package_namesFile)) {
                if (serialized_package_namesFile.exists()) {

                    BufferedInputStream buffer_strime = new BufferedInputStream(file_strime);
                    ObjectInputStream objectInput = new ObjectInputStream(buffer_strime);
                    // The cast is unchecked: if the stored object is not an ArrayList, a
                    // ClassCastException reaches the outer catch, and the old file is left in
                    // place.
                    ArrayList<String> old_selected_packagesArrayList = (ArrayList<String>) objectInput.readObject();
                    objectInput.close();

                    SaveOldDataToNewDatabase(old_selected_packagesArrayList);

                    // The old file is removed only after the data has been handed to the database,
                    // so a failed read leaves it for inspection.
                    serialized_package_namesFile.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void SaveOldDataToNewDatabase(ArrayList<String> old_selected_packagesArrayList){
        try {

            File appFile = getFilesDir();
            File databaseFile = new File(appFile, "mydata");

            // If the copy did not produce the file, nothing is written and the default-all flag is
            // left untouched.
            if (databaseFile.exists()){

                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                        null, SQLiteDatabase.OPEN_READWRITE);

                // The table is emptied first, so afterwards it holds just the old list.
                sqLiteDatabase.delete("apps", null, null);

                ContentValues values = new ContentValues();

                for (String pkg_name_string : old_selected_packagesArrayList){
                    try {
                        // One ContentValues is reused for every row and cleared each pass, so no
                        // column carries over from the previous name.
                        values.clear();
                        values.put("pkg", pkg_name_string);
                        // Each insert has its own try, so one failing row does not stop the others
                        // from being written.
                        sqLiteDatabase.insert("apps", null, values);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                sqLiteDatabase.close();

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // This runs whenever the database opened, even for an empty list. Example: an
                // empty old list leaves "apps" empty and still stores false.
                editor.putBoolean(DEFAULT_ALL_PREF_KEY, false);
                editor.apply();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    } // end of save old data to the new database

    // The get share intent method
    private Intent GetShareIntent(){

        // A plain-text ACTION_SEND carrying the app name followed by its store link, built from
        // the package name as in the rate action.
        Intent intent = new Intent(Intent.ACTION_SEND);

        String share_string = getResources().getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getPackageName();

        intent.putExtra(Intent.EXTRA_TEXT, share_string);
        intent.setType("text/plain");

        return intent;
    } // end of get share intent method


} // end of class MainSettingActivity
