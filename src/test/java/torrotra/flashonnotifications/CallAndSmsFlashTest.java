/*
 * Drives the app's SMS and phone state receivers with real broadcasts under Robolectric, then
 * checks which flashing service they start and what the camera does. setUp gives every flash 100
 * ms on and 100 ms off and one flash per SMS. It clears the recorded flash modes and serves a
 * contacts provider whose only contact is Ann at 5551234. sms and phoneState send a broadcast and
 * return the service started from it, or null, so a filter's outcome is tested as null or not
 * null.
 */
package torrotra.flashonnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torrotra.flashonnotifications.Host.key;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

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
public class CallAndSmsFlashTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The recorded list is static and shared by every test, so it must start empty here.
        Host.FlashRecordingCamera.flash_modes.clear();
        Host.prefs().edit()
                .putString(key(R.string.flash_on_peroid_pref_key), "100")
                .putString(key(R.string.flash_off_peroid_pref_key), "100")
                .putString(key(R.string.number_of_flashes_per_notifiction_pref_key), "1")
                .commit();
        Host.provide(ContactsContract.AUTHORITY, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER},
                new Object[]{"Ann", "5551234"});
    }

    /** an incoming SMS from the sender as the phone broadcasts it: one SMS-DELIVER PDU saying "hi" */
    Intent sms(String sender) {
        // Phone digits go in as nibble pairs, so an odd count is padded with F: 5550000 becomes
        // 5550000F.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        // The digit count before padding goes in as two hex digits: 7 gives 07.
        StringBuilder hex = new StringBuilder(String.format("0004%02X81", sender.length()));
        // Each pair is written swapped: 5550000F gives 550500F0.
        for (int i = 0; i < digits.length(); i += 2)
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        hex.append("0000" + "62101231000000" + "02E834");
        // Two hex characters make one byte.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++)
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // SMS_recever reads only the first entry of the pdus extra, so one PDU is enough.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        // The receiver reaches the service through a second broadcast; nextStartedService runs the
        // main looper so that chain has finished first.
        return Host.nextStartedService();
    }

    Intent phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        return Host.nextStartedService();
    }

    @Test
    public void smsFromAnAllowedSenderFlashesTheSetNumberOfTimes() throws Exception {
        final FlashingServiceTypeOne service = NotificationFlashTest.start(FlashingServiceTypeOne.class, sms("5550000")).get();
        // The service stops itself after its flashes. Joining its thread as well means no mode is
        // still being set when the list is compared; for one flash that list is torch, then off.
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        service.thread.join();
        assertEquals(Host.flashes(1), Host.FlashRecordingCamera.flash_modes);

        // With flash type 1 the same SMS starts FlashingServiceTypeTwo instead.
        Host.prefs().edit().putInt(key(R.string.FLASH_TYPE_PREF_KEY), 1).commit();
        assertEquals(FlashingServiceTypeTwo.class.getName(), sms("5550000").getComponent().getClassName());
    }

    @Test
    public void smsSenderFilter() throws Exception {
        String mode = key(R.string.WHICH_NUMBERS_CAUSE_FLASH_SMS_PREF_KEY);
        // Mode 1 lets only contacts through, mode 2 only strangers.
        Host.prefs().edit().putInt(mode, 1).commit();
        assertNotNull("contacts: a contact", sms("5551234"));
        assertNull("contacts: a stranger", sms("5550000"));
        Host.prefs().edit().putInt(mode, 2).commit();
        assertNull("unknown: a contact", sms("5551234"));
        assertNotNull("unknown: a stranger", sms("5550000"));

        SQLiteDatabase database = Host.database();
        ContentValues values = new ContentValues();
        // Stored with a dash, yet the bare digits of the SMS sender must still match it in mode 3.
        values.put("numbers", "555-0000");
        database.insert("sms_numbers", null, values);
        database.close();
        Host.prefs().edit().putInt(mode, 3).commit();
        assertNotNull("selected: a stored number, formatted otherwise", sms("5550000"));
        assertNull("selected: another", sms("5551234"));

        // The SMS switch overrides every sender filter.
        Host.prefs().edit().putBoolean("FLASH_ON_SMS_PRE_KEY", false).commit();
        assertNull("switch off", sms("5550000"));
    }

    /** rings, checks that the started service flashes on, then answers; returns the stopped services */
    void ringFlashAndAnswer(Class<? extends android.app.Service> type) throws Exception {
        Intent intent = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The host only records the start request, so the test creates and starts the service
        // itself with the same intent.
        ServiceController<? extends android.app.Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // The type two service flashes only from surfaceCreated, which the test calls itself with
        // the service's own holder.
        if (controller.get() instanceof CallFlashingServiceTypeTWO) {
            CallFlashingServiceTypeTWO two = (CallFlashingServiceTypeTWO) controller.get();
            two.surfaceCreated(two.surfaceView.getHolder());
        }
        // Six recorded modes, at least three torch and off pairs, show the call flashing going on.
        Host.idleUntil(() -> Host.FlashRecordingCamera.flash_modes.size() >= 6);

        // Going off hook starts nothing and stops both call services, type one first.
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertEquals(CallFlashingServiceTypeONE.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(CallFlashingServiceTypeTWO.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        int flashes = Host.FlashRecordingCamera.flash_modes.size();
        // 400 ms spans two 100 ms on and off cycles; no new mode in that time means the flashing
        // ended with the service.
        Thread.sleep(400);
        assertEquals(flashes, Host.FlashRecordingCamera.flash_modes.size());
    }

    @Test
    public void incomingCallFlashesUntilAnswered() throws Exception {
        ringFlashAndAnswer(CallFlashingServiceTypeONE.class);
        Host.prefs().edit().putInt(key(R.string.FLASH_TYPE_PREF_KEY), 1).commit();
        ringFlashAndAnswer(CallFlashingServiceTypeTWO.class);
        // With the calls switch off, ringing starts no service at all.
        Host.prefs().edit().putBoolean(key(R.string.ringing_alert_pref_key), false).commit();
        assertNull("calls switch off", phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
    }

    /** whether a call service created for a call from the number goes on to flash */
    static boolean flashesFor(String number) {
        // Both services read the caller's number from these static fields, so they are set before
        // create.
        CallFlashingServiceTypeONE.PHONE_NUMBER_STRING = number;
        CallFlashingServiceTypeTWO.PHONE_NUMBER_STRING = number;
        ServiceController<CallFlashingServiceTypeONE> one = Robolectric.buildService(CallFlashingServiceTypeONE.class).create();
        ServiceController<CallFlashingServiceTypeTWO> two = Robolectric.buildService(CallFlashingServiceTypeTWO.class).create();
        // A service whose checks reject the call stops itself during create, so not stopped means
        // it flashes; both types must agree.
        boolean flashes = !shadowOf(one.get()).isStoppedBySelf();
        assertEquals(flashes, !shadowOf(two.get()).isStoppedBySelf());
        one.destroy();
        two.destroy();
        return flashes;
    }

    @Test
    public void callFilterAndRingerModeRules() throws Exception {
        String mode = key(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY);
        // Mode 0 flashes even when the number is unknown.
        assertTrue("all: no number", flashesFor(null));
        Host.prefs().edit().putInt(mode, 1).commit();
        assertTrue("contacts: a contact", flashesFor("5551234"));
        // The fake provider matches with PhoneNumberUtils.compare, so the +1 form still finds Ann.
        assertTrue("contacts: a contact, with the country code", flashesFor("+15551234"));
        assertFalse("contacts: a stranger", flashesFor("5550000"));
        assertFalse("contacts: no number", flashesFor(null));
        Host.prefs().edit().putInt(mode, 2).commit();
        assertFalse("unknown: a contact", flashesFor("5551234"));
        assertTrue("unknown: a stranger", flashesFor("5550000"));
        Host.prefs().edit().putInt(mode, 3).commit();
        // Opening the database copies it from the asset first, so r_numbers exists and is empty.
        Host.database().close();
        assertFalse("selected: empty number", flashesFor(""));
        assertFalse("selected: not stored", flashesFor("5550000"));

        Host.prefs().edit().putInt(mode, 0).commit();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        int[] keys = {R.string.STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_PREF_KEY, R.string.STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_PREF_KEY,
                R.string.STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY};
        // Each ringer mode flashes until its own stop key is set; keys set in earlier rounds stay
        // on and must not block the next mode.
        for (int i = 0; i < modes.length; i++) {
            audioManager.setRingerMode(modes[i]);
            assertTrue(flashesFor("5550000"));
            Host.prefs().edit().putBoolean(key(keys[i]), true).commit();
            assertFalse(flashesFor("5550000"));
        }
    }
}
