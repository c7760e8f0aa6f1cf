/*
 * Flashes the camera torch over and over during an incoming call until the service is destroyed.
 * onCreate takes a partial wake lock, then stops early if the ringer-mode preference or the caller
 * filter rules this call out. The filter can allow contacts, non-contacts or numbers stored in the
 * "r_numbers" table. The caller's number arrives through the static PHONE_NUMBER_STRING, which
 * onCreate copies and then clears. Otherwise it wakes the screen and attaches a 1x1 SurfaceView
 * overlay, and surfaceCreated then opens the camera and starts a thread that toggles the torch
 * until onDestroy sets stop_flashing_thread.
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
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;

/**
 * Flashing starts from the surfaceCreated callback of the overlay, not from onCreate, so nothing
 * blinks until the overlay's surface exists.
 */
public class CallFlashingServiceTypeTWO extends Service implements SurfaceHolder.Callback {
	WindowManager windowManager;
	SurfaceView surfaceView;
	/**
	 * Written in surfaceCreated, then used by the blink thread and by onDestroy, which is why it
	 * is volatile.
	 */
	volatile Camera function_type2_camera;
	/**
	 * Only onDestroy sets this to true; the blink loop checks it once per on/off cycle.
	 */
	volatile boolean stop_flashing_thread = false;
	Thread thread;
	/**
	 * Acquired before any early stopSelf, so it is held on every path; both the blink thread and
	 * onDestroy release it.
	 */
	volatile PowerManager.WakeLock wakeLock;
	SharedPreferences sharedPreferences;
	/**
	 * Static so that Call_recever can set it before startService; it is null when the broadcast
	 * carried no number and "" after onCreate has read it.
	 */
	static volatile String PHONE_NUMBER_STRING = "";
	/**
	 * Stays "" when the static number was null.
	 */
	String LOCAL_PHONE_NUMBER = "";
	/**
	 * Null when onCreate returned early, in which case the isHeld call in onDestroy throws and is
	 * caught.
	 */
	volatile PowerManager.WakeLock open_screen_wak_lock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashingServiceTypeTwo");
		wakeLock.acquire();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// getting ringer mode
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringer_mode = audioManager.getRingerMode();
		// depending on ringer mode stopping itself or not
		switch (ringer_mode) {
		case AudioManager.RINGER_MODE_SILENT:
			if (sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_FOR_CALLS_PREF_KEY), false)) {
				stopSelf();
				return;
			}
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_FOR_CALLS_PREF_KEY), false)) {
				stopSelf();
				return;
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if (sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_FOR_CALLS_PREF_KEY), false)) {
				stopSelf();
				return;
			}
			break;
		default:
			break;
		}
		// depending on contact number preference stopping itself or not
		int which_number_to_flash = sharedPreferences.getInt(getResources().getString(R.string.WHICH_NUMBER_CAUSE_FLASH_CALLS_PREF_KEY), 0);
		// A missing number can never match a contact or a selected number, so filters 1 and 3 stop
		// here, while filter 2 and "any" go on.
		if (PHONE_NUMBER_STRING == null) {
			if (which_number_to_flash == 1 || which_number_to_flash == 3) {
				stopSelf();
				return;
			}
		} else {
			if (PHONE_NUMBER_STRING.isEmpty()) {
				if (which_number_to_flash == 1 || which_number_to_flash == 3) {
					stopSelf();
					return;
				}
			}
		}
		// assigning static phone number variable to local phone number variable
		if (PHONE_NUMBER_STRING != null) {
			LOCAL_PHONE_NUMBER = PHONE_NUMBER_STRING;
		}
		// clearing static phone number variable
		PHONE_NUMBER_STRING = "";
		// The contacts lookup runs for every filter value, even those that ignore its result.
		boolean is_a_contact_number = IS_NUMBER_IN_CONTACTS(LOCAL_PHONE_NUMBER);
		switch (which_number_to_flash) {
		case 1:// contacts only
			if (is_a_contact_number == false) {
				stopSelf();
				return;
			}
			break;
		case 2:// non-contacts only
			if (is_a_contact_number == true) {
				stopSelf();
				return;
			}
			break;
		case 3:// seleted only
			boolean number_is_in_selected_numbers = false;
			File database_file = new File(getFilesDir(), "mydata");
			SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(database_file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = sqLiteDatabase.query("r_numbers", null, null, null, null, null, null);
			int column_index = cursor.getColumnIndex("numbers");
			while (cursor.moveToNext()) {
				String saved_number = cursor.getString(column_index);
				// PhoneNumberUtils.compare matches loosely, so differently formatted forms of one
				// number can match. The flag is overwritten on each row, so the break on the first
				// match keeps it true; without the break, a later non-matching row would reset it.
				number_is_in_selected_numbers = PhoneNumberUtils.compare(saved_number, LOCAL_PHONE_NUMBER);
				if (number_is_in_selected_numbers)
					break;
			}
			cursor.close();
			sqLiteDatabase.close();
			// An empty table leaves the flag false, so the service stops.
			if (number_is_in_selected_numbers == false) {
				stopSelf();
				return;
			}
			break;
		default:
			break;
		}
		// just a wak lock to redraw screen
		open_screen_wak_lock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"r_w");
		open_screen_wak_lock.acquire();
		stop_flashing_thread = false;
		if (windowManager == null)
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (surfaceView == null)// to avoid recreation issue
			surfaceView = new SurfaceView(getApplicationContext());
		// This service is passed as the callback, so its surfaceCreated runs once the overlay is
		// attached.
		start_camera_flash_type2(windowManager, surfaceView, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// foreground
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		builder.setOngoing(true);
		builder.setContentText(getResources().getString(R.string.click_here_to_stop_flash_blinking));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_flash_note);
		Intent FLASH_SERVICE_KILL_INTENT = new Intent(this, StopFlashingForAllReceiver.class);
		// Request code 111 and notification id 7 are also used by FlashingServiceTypeOne, so both
		// services point at the same broadcast PendingIntent, updated in place.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 111, FLASH_SERVICE_KILL_INTENT, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		startForeground(7, notification);
		// After being killed, the service is not restarted.
		return START_NOT_STICKY;// we dont need can restarts
	}

	// starting camera flash
	static void start_camera_flash_type2(WindowManager windowManager, SurfaceView surfaceView, SurfaceHolder.Callback callback) {
		// invisible 1x1 surface view used as camera preview display
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(callback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// A 1x1 TYPE_PHONE window drawn over other apps; FLAG_NOT_FOCUSABLE passes key input to
		// the windows behind it.
		WindowManager.LayoutParams unvisbleLayoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		unvisbleLayoutParams.gravity = Gravity.TOP | Gravity.START;

		try {
			// If addView throws, the error is only printed, surfaceCreated never runs and no
			// flashing starts, while the wake locks stay held until onDestroy.
			windowManager.addView(surfaceView, unvisbleLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		try {
			// Camera.open returns null when the device has no back-facing camera, and then no
			// thread is started.
			function_type2_camera = Camera.open();
			if (function_type2_camera != null) {
				try {
					// A failed preview is only printed; the blink thread still starts.
					function_type2_camera.setPreviewDisplay(holder);
					function_type2_camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// this thread blinks the flash
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Both parameter sets are built once, so each cycle only swaps them in
							// with setParameters.
							Camera.Parameters params_OFF = function_type2_camera.getParameters();
							params_OFF.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							Camera.Parameters params_TORCH = function_type2_camera.getParameters();
							params_TORCH.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							// default values for flash on and flash off
							int flash_on_peroid = 500, flash_off_peroid = 1000;
							// now lets work on preferences
							String flash_on_peroid_String, flash_off_peroid_String;
							flash_on_peroid_String = sharedPreferences.getString(getResources().getString(R.string.flash_on_peroid_pref_key), "500");
							flash_off_peroid_String = sharedPreferences.getString(getResources().getString(R.string.flash_off_peroid_pref_key), "1000");
							// If a string is not numeric, values parsed before it are kept and the
							// rest keep their defaults. The range checks run either way.
							try {
								// periods must be between 100 and 5000 milliseconds
								flash_on_peroid = Integer.parseInt(flash_on_peroid_String);
								flash_off_peroid = Integer.parseInt(flash_off_peroid_String);

							} catch (Exception e) {
								e.printStackTrace();
							}
							// For example, a stored "8000" parses to 8000, which is above 5000, so
							// the on period falls back to 500.
							if (flash_on_peroid > 5000 || flash_on_peroid < 100)
								flash_on_peroid = 500;// wrong use wise choices
							if (flash_off_peroid > 5000 || flash_off_peroid < 100)
								flash_off_peroid = 1000;// wrong use wise choices
							// we finally got flash values.
							// finally lets bloody start
							while (!stop_flashing_thread) {
								try {
									function_type2_camera.setParameters(params_TORCH);
									Thread.sleep(flash_on_peroid);
									function_type2_camera.setParameters(params_OFF);
									Thread.sleep(flash_off_peroid);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// onDestroy also stops and releases the camera, so these calls may run
							// a second time; their exceptions are caught.
							try {
								function_type2_camera.stopPreview();
							} catch (Exception e) {
								e.printStackTrace();
							}
							function_type2_camera.release();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The finally block ends the service whether the loop finished or the
							// setup threw.
							stopSelf();
						}
						try {
							// Wake locks count references by default, so if onDestroy has already
							// released this one, this call throws and the exception is caught.
							wakeLock.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The screen lock is held only until the camera has been opened or has failed, so the
		// screen may dim again while flashing goes on.
		try {
			if (open_screen_wak_lock.isHeld())
				open_screen_wak_lock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onDestroy() {
		// The flag must be set before the interrupt so that the loop exits instead of starting
		// another cycle.
		stop_flashing_thread = true;
		try {
			// The thread is null when the surface was never created; the NullPointerException is
			// caught.
			thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			function_type2_camera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			function_type2_camera.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			windowManager.removeView(surfaceView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (open_screen_wak_lock.isHeld())
				open_screen_wak_lock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Looks the number up through the PhoneLookup filter URI and returns true when at least one
	 * row comes back; a null number, a null cursor or a failed query all give false.
	 */
	private boolean IS_NUMBER_IN_CONTACTS(String phone_number) {
		boolean is_a_contact_number = false;
		if (phone_number != null) {
			try {
				ContentResolver contentResolver = getContentResolver();
				final Uri FILTER_URI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_number);
				final Cursor cursor = contentResolver.query(FILTER_URI, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToNext())
						is_a_contact_number = true;
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return is_a_contact_number;
	}
}
