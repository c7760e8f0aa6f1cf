/*
 * Shows six switches, three for text alerts and three for calls, and binds each one to its own
 * boolean in the app's default shared preferences. Each switch starts from the stored value and
 * writes the new value back as soon as it is toggled. The three call keys are read by
 * CallFlashingServiceTypeONE.onCreate, which stops the service when the key for the current ringer
 * mode is true.
 */
package torrotra.flashonnotifications;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

public class AdvancedSettingsActivity extends AppCompatActivity
{
    /**
     * Set in onCreate before any listener is attached, so every listener below can use it without
     * a null check.
     */
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings);

        // Uses the application context's default store, the same one that
        // CallFlashingServiceTypeONE reads, so a value saved here is seen there.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());



        // Each switch sets its state before it gets its listener; if the order were reversed,
        // loading the stored value would fire the listener and write that same value straight
        // back.
        CompoundButton ringer_off_alert_for_sms_switch = this.findViewById(R.id.sms_ringer_mode_switch1);
        // A key that has never been saved reads as false, so on a fresh install all six switches
        // start off.
        ringer_off_alert_for_sms_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_PREF_KEY), false));
        ringer_off_alert_for_sms_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each listener writes only its own key. apply updates the in-memory preferences
                // at once and saves to disk in the background, so the next read sees the new value
                // even before the save finishes.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_PREF_KEY), isChecked);
                editor.apply();
            }
        });
        CompoundButton vibration_off_alert_for_sms_switch = this.findViewById(R.id.sms_vibration_mode_switch2);
        vibration_off_alert_for_sms_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_PREF_KEY), false));
        vibration_off_alert_for_sms_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_PREF_KEY), isChecked);
                editor.apply();
            }
        });
        CompoundButton silent_off_alert_for_sms_switch = this.findViewById(R.id.sms_silent_mode_switch3);
        silent_off_alert_for_sms_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_PREF_KEY), false));
        silent_off_alert_for_sms_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_PREF_KEY), isChecked);
                editor.apply();
            }
        });




        // The keys for the call switches are matched one to one with ringer modes by
        // CallFlashingServiceTypeONE: normal mode reads the NORMAL key, vibrate reads the
        // VIBRATION key and silent reads the SILENT key.
        CompoundButton ringer_off_alert_for_CALLS_switch = this.findViewById(R.id.calls_ringer_mode_switch1);
        ringer_off_alert_for_CALLS_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY), false));
        ringer_off_alert_for_CALLS_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY), isChecked);
                editor.apply();
            }
        });
        CompoundButton vibration_off_alert_for_CALLS_switch = this.findViewById(R.id.calls_vibration_mode_switch2);
        vibration_off_alert_for_CALLS_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_PREF_KEY), false));
        vibration_off_alert_for_CALLS_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_PREF_KEY), isChecked);
                editor.apply();
            }
        });
        CompoundButton silent_off_alert_for_CALLS_switch = this.findViewById(R.id.calls_silent_mode_switch3);
        silent_off_alert_for_CALLS_switch.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_PREF_KEY), false));
        silent_off_alert_for_CALLS_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_PREF_KEY), isChecked);
                editor.apply();
            }
        });




    }



}
