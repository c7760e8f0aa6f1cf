/*
 * Reacts to phone-state broadcasts. On ringing, if the ringing alert preference is on (it defaults
 * to on), it picks a call flashing service by FLASH_TYPE_PREF_KEY, stores the incoming number in
 * that service's static PHONE_NUMBER_STRING and starts the service. When the call is answered or
 * ends, it stops both services.
 */
package torrotra.flashonnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class Call_recever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without a state extra give null and are ignored.
		String phone_statString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (phone_statString != null) {
			if (phone_statString.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (sharedPreferences.getBoolean(context.getResources().getString(R.string.ringing_alert_pref_key), true)) {
					int flash_type = sharedPreferences.getInt(context.getResources().getString(R.string.FLASH_TYPE_PREF_KEY), 0);
					switch (flash_type) {
					case 0:
						// The number is stored before startService so that the service's onCreate
						// can read it; it is null when the extra is absent.
						CallFlashingServiceTypeONE.PHONE_NUMBER_STRING = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						Intent intent_type1 = new Intent(context, CallFlashingServiceTypeONE.class);
						context.startService(intent_type1);
						break;
					case 1:
						CallFlashingServiceTypeTWO.PHONE_NUMBER_STRING = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						Intent intent_type2 = new Intent(context, CallFlashingServiceTypeTWO.class);
						context.startService(intent_type2);
						break;
					// Any flash type other than 1 falls back to type one.
					default:// type one is the default
						CallFlashingServiceTypeONE.PHONE_NUMBER_STRING = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						Intent intent_type1_default = new Intent(context, CallFlashingServiceTypeONE.class);
						context.startService(intent_type1_default);
						break;
					}
				}
			} else if (phone_statString.equals(TelephonyManager.EXTRA_STATE_IDLE) || phone_statString.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				try {
					Intent intent_type1_kill = new Intent(context, CallFlashingServiceTypeONE.class);
					context.stopService(intent_type1_kill);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Intent intent_type2_killer = new Intent(context, CallFlashingServiceTypeTWO.class);
					context.stopService(intent_type2_killer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
