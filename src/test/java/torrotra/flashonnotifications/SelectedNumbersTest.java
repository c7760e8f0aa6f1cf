/*
 * Tests the screens that keep lists of phone numbers: Select_SMS_FlashingNumbers, backed by
 * sms_numbers; SelectedCallNumbersActivity, backed by r_numbers; and ShowCallLogActivity, which
 * returns a picked number. setUp fills the contacts and call-log providers through Host.provide
 * and seeds sms_numbers with two numbers, so every test begins with a contact Ann for 5551234567
 * and three call-log rows. The helpers drive the UI as a user would: open waits for the search box
 * to become enabled, type adds a number through the add menu, and delete taps a row and confirms.
 * Assertions check both the shown list and the table behind it.
 */
package torrotra.flashonnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torrotra.flashonnotifications.Host.key;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectedNumbersTest {

    @Before
    public void setUp() throws Exception {
        // The contact stores the number formatted as "(555) 123-4567" in all three columns, while
        // the table holds 5551234567; the list must still show Ann, so the lookup has to match
        // across punctuation.
        Host.provide(ContactsContract.AUTHORITY, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER}, new Object[]{"Ann", "(555) 123-4567", "(555) 123-4567"});
        // 5557777 appears twice in the call log; the call-log screen is expected to list it only
        // once.
        Host.provide(CallLog.AUTHORITY, new String[]{CallLog.Calls.NUMBER}, new Object[]{"5557777"}, new Object[]{"5558888"}, new Object[]{"5557777"});
        SQLiteDatabase database = Host.database();
        for (String number : new String[]{"5559999", "5551234567"}) {
            ContentValues values = new ContentValues();
            values.put("numbers", number);
            database.insert("sms_numbers", null, values);
        }
        database.close();
    }

    static <T extends Select_SMS_FlashingNumbers> T open(Class<T> type) throws Exception {
        final T activity = Robolectric.buildActivity(type).setup().get();
        // An enabled search box marks the end of loading, so tests wait on it rather than on a
        // fixed number of looper passes.
        Host.idleUntil(() -> activity.searchEditText.isEnabled());
        return activity;
    }

    static List<String> listed(ListView listView) {
        List<String> items = new ArrayList<>();
        // Reads the items through the adapter, so the result reflects any active search filter.
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            items.add((String) listView.getAdapter().getItem(i));
        return items;
    }

    /** adds a number by hand through the add menu; true when it was refused as a repeat */
    static boolean type(Select_SMS_FlashingNumbers activity, String number) {
        // The add menu opens a chooser: item 0 picks from contacts, item 1 opens the call log, and
        // item 2, used here, is manual entry.
        shadowOf(activity).clickMenuItem(R.id.add_item1);
        Host.chooseItem(2);
        // The entry dialog's custom frame holds the EditText as its first child.
        ViewGroup custom = Host.dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(number);
        Host.pressButton(DialogInterface.BUTTON_POSITIVE);
        // Returns true only when the latest toast text is the repeat-failure message.
        return activity.getString(R.string.repeated_number_addition_failed).equals(ShadowToast.getTextOfLatestToast());
    }

    static void delete(ListView listView, int position) {
        // populateItems creates the row views, so getChildAt returns a real row; the click opens a
        // confirmation whose positive button deletes the number.
        shadowOf(listView).populateItems();
        listView.performItemClick(listView.getChildAt(position), position, position);
        Host.pressButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void smsNumbersAreListedWithNamesSearchedAddedAndDeleted() throws Exception {
        Select_SMS_FlashingNumbers activity = open(Select_SMS_FlashingNumbers.class);
        // A number with no contact is shown bare; a matched one is shown as name, newline, number,
        // in table order.
        assertEquals(Arrays.asList("5559999", "Ann\n5551234567"), listed(activity.listView));
        // The search matches the contact name regardless of case: "ann" finds "Ann".
        activity.searchEditText.setText("ann");
        assertEquals(Arrays.asList("Ann\n5551234567"), listed(activity.listView));
        activity.searchEditText.setText("");

        assertFalse(type(activity, "5550000"));
        assertEquals(Arrays.asList("5559999", "Ann\n5551234567", "5550000"), listed(activity.listView));
        delete(activity.listView, 1);
        assertEquals(Arrays.asList("5559999", "5550000"), listed(activity.listView));
        // Deleting a row removes it from sms_numbers as well as from the list.
        assertEquals(Arrays.asList("5559999", "5550000"), Host.column("sms_numbers", "numbers"));
    }

    @Test
    public void numbersCanBeAddedOnceTheListHasLoaded() throws Exception {
        final Select_SMS_FlashingNumbers activity;
        // While this block holds Host.class's lock, the add item must be disabled during the
        // contact lookups; after the lock is released, the test waits for loading to finish and
        // expects the item enabled.
        synchronized (Host.class) {
            activity = Robolectric.buildActivity(Select_SMS_FlashingNumbers.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("while the contact lookups run", shadowOf(activity).getOptionsMenu().findItem(R.id.add_item1).isEnabled());
        }
        Host.idleUntil(() -> activity.searchEditText.isEnabled());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.add_item1).isEnabled());
    }

    @Test
    public void numbersAreAddedFromContactsAndFromTheCallLog() throws Exception {
        SQLiteDatabase database = Host.database();
        // Empties the table, so only numbers added in this test are counted.
        database.delete("sms_numbers", null, null);
        database.close();
        Select_SMS_FlashingNumbers activity = open(Select_SMS_FlashingNumbers.class);
        shadowOf(activity).clickMenuItem(R.id.add_item1);
        Host.chooseItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The contact picker must ask for phone-number items.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // Returning contact data row 1 adds its number, stored and listed as 5551234567 without
        // punctuation.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));

        shadowOf(activity).clickMenuItem(R.id.add_item1);
        Host.chooseItem(1);
        Intent call_log = shadowOf(activity).getNextStartedActivity();
        ShowCallLogActivity call_log_screen = Robolectric.buildActivity(ShowCallLogActivity.class, call_log).setup().get();
        ListView calls = (ListView) ((ViewGroup) call_log_screen.findViewById(android.R.id.content)).getChildAt(0);
        // The repeated 5557777 is shown once, and numbers keep the order in which they first
        // appear.
        assertEquals(Arrays.asList("5557777", "5558888"), listed(calls));
        shadowOf(calls).populateItems();
        // Picking row 1 (5558888) finishes the screen with a result, which the test delivers back
        // to the list screen.
        calls.performItemClick(calls.getChildAt(1), 1, 1);
        assertTrue(call_log_screen.isFinishing());
        shadowOf(activity).receiveResult(call_log, shadowOf(call_log_screen).getResultCode(), shadowOf(call_log_screen).getResultIntent());

        // A second call-log screen left with back returns RESULT_CANCELED and adds nothing, so the
        // list still has two numbers.
        call_log_screen = Robolectric.buildActivity(ShowCallLogActivity.class, call_log).setup().get();
        call_log_screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(call_log_screen).getResultCode());

        assertEquals(Arrays.asList("5551234567", "5558888"), listed(activity.listView));
        assertEquals(Arrays.asList("5551234567", "5558888"), Host.column("sms_numbers", "numbers"));
        // Adding the contact's number by hand is refused as a repeat, and the list stays at two.
        assertTrue("the contact again", type(activity, "5551234567"));
        assertEquals(2, listed(activity.listView).size());
    }

    @Test
    public void selectedCallNumbersAreKeptInTheirOwnTableAndPassTheCallFilter() throws Exception {
        SelectedCallNumbersActivity activity = open(SelectedCallNumbersActivity.class);
        // r_numbers starts empty; setUp seeded only sms_numbers.
        assertEquals(Arrays.asList(), listed(activity.listView));
        assertFalse(type(activity, "5550000"));
        assertFalse(type(activity, "5556666"));
        // The third entry repeats the first and is refused.
        assertTrue(type(activity, "5550000"));
        delete(activity.listView, 1);
        assertEquals(Arrays.asList("5550000"), listed(activity.listView));
        assertEquals(Arrays.asList("5550000"), Host.column("r_numbers", "numbers"));
        // Changes on this screen must leave sms_numbers untouched.
        assertEquals(Arrays.asList("5559999", "5551234567"), Host.column("sms_numbers", "numbers"));

        // With the calls filter preference at 3, a call flashes only for a number in r_numbers:
        // "555-0000" passes despite the dash, and the deleted 5556666 does not.
        Host.prefs().edit().putInt(key(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY), 3).commit();
        assertTrue(CallAndSmsFlashTest.flashesFor("555-0000"));
        assertFalse(CallAndSmsFlashTest.flashesFor("5556666"));
    }
}
