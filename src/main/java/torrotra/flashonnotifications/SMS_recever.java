package torrotra.flashonnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

/**
 * Reacts to incoming SMS. A sender that the "SMS from" filter allows starts one flashing service
 * while the SMS switch is on.
 */
public class SMS_recever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// MainSettingActivity keeps the SMS switch under this literal key, on by default.
		if (!sharedPreferences.getBoolean("FLASH_ON_SMS_PRE_KEY", true))
			return;
		String sender_numberString = null;
		Bundle extras = intent.getExtras();
		Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
		if (pdus != null && pdus.length > 0) {
			SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
			if (smsMessage != null)
				sender_numberString = smsMessage.getOriginatingAddress();
		}
		// 0 all, 1 contacts only, 2 numbers not in contacts, 3 numbers in sms_numbers
		switch (sharedPreferences.getInt(context.getResources().getString(R.string.WHICH_NUMBERS_CAUSE_FLASH_SMS_PREF_KEY), 0)) {
		case 1:
			if (!CallFlashingServiceTypeONE.IS_NUMBER_IN_CONTACTS(context, sender_numberString))
				return;
			break;
		case 2:
			if (CallFlashingServiceTypeONE.IS_NUMBER_IN_CONTACTS(context, sender_numberString))
				return;
			break;
		case 3:
			if (sender_numberString == null || !CallFlashingServiceTypeONE.IS_NUMBER_IN_TABLE(context, "sms_numbers", sender_numberString))
				return;
			break;
		default:
			break;
		}
		// 1 selects type two. Every other value falls to type one, as in Call_recever.
		if (sharedPreferences.getInt(context.getResources().getString(R.string.FLASH_TYPE_PREF_KEY), 0) == 1)
			context.sendBroadcast(new Intent(context, StartTypeTwoFlashingRecever.class));
		else
			context.sendBroadcast(new Intent(context, StartTypeOneFlashingReceiver.class));
	}

}
