/*
 * Flashes the camera light on and off for an incoming call while the service is running. The
 * caller puts the number in the static PHONE_NUMBER_STRING and then starts the service. onCreate
 * takes a wake lock and checks the ringer-mode preferences and the number filter; if either check
 * fails it stops the service, otherwise it starts a worker thread that toggles the torch.
 * onStartCommand posts an ongoing foreground notification, and tapping it sends a broadcast to
 * StopFlashingForAllReceiver. onDestroy raises the stop flag, interrupts the thread, and releases
 * the camera and the wake lock.
 */
package torrotra.flashonnotifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.File;

public class CallFlashingServiceTypeONE extends Service
{
    /**
     * Shared between whoever starts the service and onCreate, which copies it and then resets it.
     * It is volatile so a value written on another thread is visible here.
     */
    static volatile String PHONE_NUMBER_STRING = "";

    Thread thread;
    volatile Camera camera;
    /**
     * Written by onDestroy on the main thread and polled by the flashing loop, so it is volatile
     * to make the change reach the loop.
     */
    volatile boolean stop_flashing_thread = false;
    /**
     * A partial wake lock keeps the CPU running, so the sleep-and-toggle loop keeps going while
     * the screen is off.
     */
    volatile PowerManager.WakeLock wakeLock;

    String LOCAL_PHONE_NUMBER = "";


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The lock is taken before any early return; it is released only in onDestroy, which runs
        // after stopSelf.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallFlashingServiceTypeONE");
        wakeLock.acquire();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // A true preference for the current ringer mode stops the service before any flashing
        // starts. A ringer mode not listed here falls through with no check.
        switch(audioManager.getRingerMode())
        {
            case AudioManager.RINGER_MODE_SILENT:
            {
                if(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_PREF_KEY), false))
                {
                    stopSelf();
                    return;
                }
            }
            break;
            case AudioManager.RINGER_MODE_VIBRATE:
            {
                if(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_PREF_KEY), false))
                {
                    stopSelf();
                    return;
                }
            }
            break;
            case AudioManager.RINGER_MODE_NORMAL:
            {
                if(sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY), false))
                {
                    stopSelf();
                    return;
                }
            }
            break;
        }

        // The value 0 is used when the key is absent, and with 0 no number check applies. With 1
        // the number must be a contact, with 2 it must not be a contact, and with 3 it must appear
        // in the r_numbers table.
        int which_number_to_flash = sharedPreferences.getInt(getResources().getString(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY), 0);

        // Modes 1 and 3 need a number to compare, so a null or empty number stops the service in
        // those modes.
        if(PHONE_NUMBER_STRING == null)
        {
            if(which_number_to_flash == 1 || which_number_to_flash == 3)
            {
                stopSelf();
                return;
            }
        }
        else
        {
            if(PHONE_NUMBER_STRING.isEmpty() && (which_number_to_flash == 1 || which_number_to_flash == 3))
            {
                stopSelf();
                return;
            }
        }

        if(PHONE_NUMBER_STRING != null)
            LOCAL_PHONE_NUMBER = PHONE_NUMBER_STRING;

        // Reset so that a later start without a fresh number doesn't reuse this call's number.
        PHONE_NUMBER_STRING = "";

        boolean is_a_contact_number = IS_NUMBER_IN_CONTACTS(this, LOCAL_PHONE_NUMBER);

        switch(which_number_to_flash)
        {
            case 1:
            {
                if(!is_a_contact_number)
                {
                    stopSelf();
                    return;
                }
            }
            break;
            case 2:
            {
                if(is_a_contact_number)
                {
                    stopSelf();
                    return;
                }
            }
            break;
            case 3:
            {
                if(!IS_NUMBER_IN_TABLE(this, "r_numbers", LOCAL_PHONE_NUMBER))
                {
                    stopSelf();
                    return;
                }
            }

        }

        // Reset before the thread starts, so the loop always begins in the running state.
        stop_flashing_thread = false;

        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                start_camera_flash_type1();
            }
        });
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification.Builder builder = new Notification.Builder(CallFlashingServiceTypeONE.this);
        builder.setContentTitle(getResources().getString (R.string.app_name));
        builder.setOngoing(true);
        builder.setContentText(getResources().getString (R.string.click_here_to_stop_flash_blinking));
        builder.setWhen(System.currentTimeMillis());

        builder.setSmallIcon (R.drawable.ic_flash_note);

        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 111 and replaces its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast (CallFlashingServiceTypeONE.this,111,new Intent(CallFlashingServiceTypeONE.this,StopFlashingForAllReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        startForeground(7,builder.build());

        // START_NOT_STICKY means the system won't recreate the service after killing it, so no
        // flashing resumes without a new start.
        return Service.START_NOT_STICKY;
    }

    private void start_camera_flash_type1()
    {
        try
        {
            camera = Camera.open();
            if(camera != null)
            {
                // The two parameter sets are fetched once and differ only in flash mode, so each
                // pass of the loop just swaps them in.
                Camera.Parameters params_OFF = camera.getParameters();
                params_OFF.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                Camera.Parameters params_TORCH = camera.getParameters();
                params_TORCH.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                SharedPreferences thread_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String flash_on_peroid_String = thread_sharedPreferences.getString(getResources().getString(R.string.flash_on_peroid_pref_key),"500");
                String flash_off_peroid_String = thread_sharedPreferences.getString(getResources().getString(R.string.flash_off_peroid_pref_key),"1000");

                // Periods are in milliseconds. Values outside 100..5000 fall back to 500 on or
                // 1000 off, so "50" on becomes 500. A string that fails to parse keeps its
                // default, and the range checks still run.
                int flash_on_peroid = 500;
                int flash_off_peroid = 1000;
                try
                {
                    // Both values are parsed inside one try block. If the on string fails to
                    // parse, the off string is never parsed and both keep their defaults.
                    flash_on_peroid = Integer.parseInt(flash_on_peroid_String);
                    flash_off_peroid = Integer.parseInt(flash_off_peroid_String);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(flash_on_peroid > 5000 || flash_on_peroid < 100)
                    flash_on_peroid = 500;
                if(flash_off_peroid > 5000 || flash_off_peroid < 100)
                    flash_off_peroid = 1000;

                try
                {
                    // A failure to start the preview is only logged, and the loop still tries to
                    // switch the torch.
                    camera.startPreview();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // The interrupt sent by onDestroy wakes whichever sleep is running, and the
                // exception is caught, so the flag is checked again at once instead of after a
                // full period.
                while(stop_flashing_thread == false)
                {
                    try
                    {
                        camera.setParameters(params_TORCH);//TURN  ON  THE  FLASHLIGHT
                        Thread.sleep(flash_on_peroid);
                        camera.setParameters(params_OFF);//      TURN  OFF  THE  FLASHLIGHT
                        Thread.sleep(flash_off_peroid);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    camera.stopPreview();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                camera.release();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        // The flag is set before the interrupt, so the catch-and-recheck in the loop sees true and
        // exits.
        stop_flashing_thread = true;
        try
        {
            // After an early return in onCreate, thread and camera are both null. Each step is
            // wrapped in its own try block, so the null-pointer failure of one step doesn't skip
            // the wake lock release below.
            thread.interrupt();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            camera.stopPreview();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            camera.release();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if(wakeLock.isHeld())
                wakeLock.release();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns true when the contacts phone-lookup query finds at least one row. A null number, a
     * null cursor or any exception gives false.
     */
    static boolean IS_NUMBER_IN_CONTACTS(Context context, String phone_number)
    {
        boolean is_a_contact_number = false;
        if(phone_number != null)
        {
            try
            {
                ContentResolver contentResolver = context.getContentResolver();
                // The PhoneLookup filter URI matches the number against stored contact numbers in
                // whatever format they were saved.
                Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_number);

                Cursor cursor = contentResolver.query(searchUri, null, null, null, null);
                if(cursor != null)
                {
                    if(cursor.moveToNext())
                        is_a_contact_number = true;

                    cursor.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return is_a_contact_number;
    }

    /**
     * Scans every row of the table's "numbers" column in the "mydata" database with
     * PhoneNumberUtils.compare, which tolerates formatting differences. The first match ends the
     * scan; with no match the answer is false.
     */
    static boolean IS_NUMBER_IN_TABLE(Context context, String table_name, String phone_number)
    {
        File file = new File(context.getFilesDir(), "mydata");
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = sqLiteDatabase.query(table_name, null, null, null, null, null, null);
        String saved_number;
        boolean number_is_in_selected_numbers = false;

        int column_index = cursor.getColumnIndex("numbers");
        while(cursor.moveToNext())
        {
            saved_number = cursor.getString(column_index);
            number_is_in_selected_numbers = PhoneNumberUtils.compare(saved_number, phone_number);
            // The break keeps the true result; without it, a later row that doesn't match would
            // overwrite it with false.
            if(number_is_in_selected_numbers)
                break;
        }
        cursor.close();
        sqLiteDatabase.close();
        return number_is_in_selected_numbers;
    }
}// END OF CLASS
