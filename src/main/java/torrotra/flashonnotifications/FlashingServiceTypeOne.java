/*
 * Flashes the camera torch a set number of times, 3 by default, and then stops itself. onCreate
 * takes a partial wake lock and, unless the ringer-mode preference forbids it, starts a thread
 * that opens the camera, blinks it, releases it, calls stopSelf and releases the wake lock.
 * onStartCommand goes foreground only when flashing will happen and hands the start intent to the
 * matching receiver's completeWakefulIntent. onDestroy sets stop_flashing_thread, interrupts the
 * thread and releases the camera and the wake lock.
 */
package torrotra.flashonnotifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

public class FlashingServiceTypeOne extends Service {
	volatile Camera camera;
	volatile boolean stop_flashing_thread = false;
	/**
	 * Decided in onCreate and read in onStartCommand, which runs after onCreate.
	 */
	boolean start_flashing = true;
	Thread thread;
	/**
	 * Volatile because the flashing thread and onDestroy can both release it.
	 */
	volatile PowerManager.WakeLock wakeLock;
	// the camera preview display; FlashingServiceTypeTwo sets it, type one flashes without one
	SurfaceHolder preview_holder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashingServiceTypeTwo");
		// Acquired before the ringer check, so it is held even when flashing is skipped; onDestroy
		// releases it if it is still held.
		wakeLock.acquire();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// getting ringer mode
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringer_mode = audioManager.getRingerMode();
		// deciding whether to flash or not depending on ringer mode
		start_flashing = true;
		switch (ringer_mode) {
		case AudioManager.RINGER_MODE_SILENT:
			if (sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_SILENT_MODE_PREF_KEY), false))
				start_flashing = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_VIBRATION_MODE_PREF_KEY), false))
				start_flashing = false;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if (sharedPreferences.getBoolean(getResources().getString(R.string.STOP_FLASHING_IN_NORMAL_MODE_PREF_KEY), false))
				start_flashing = false;
			break;
		default:
			break;
		}
		// flashing according to flash settings needed ?
		if (start_flashing) {
			stop_flashing_thread = false;
			start_flashing_thread();
		}
	}

	// FlashingServiceTypeTwo puts this off until its preview surface exists.
	void start_flashing_thread() {
		// The flash work runs off the main thread because it sleeps between flashes; when done, it
		// stops the service and releases the wake lock.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				start_camera_flash_type1();
				stopSelf();// self killing
				try {
					wakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// no need to go foreground if dont need to flash
		if (start_flashing) {
			// make it foreground
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(getResources().getString(R.string.app_name));
			builder.setOngoing(true);
			builder.setContentText(getResources().getString(R.string.click_here_to_stop_flash_blinking));
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.ic_flash_note);
			Intent FLASH_SERVICE_KILL_INTENT = new Intent(this, StopFlashingForAllReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 111, FLASH_SERVICE_KILL_INTENT, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			Notification notification = builder.build();
			startForeground(7, notification);
			// Goes foreground first, then calls completeWakefulIntent on the start intent.
			StartTypeOneFlashingReceiver.completeWakefulIntent(intent);
		} else {
			StartTypeTwoFlashingRecever.completeWakefulIntent(intent);
			// With no flashing, the service stops at once; the null thread makes the interrupt in
			// onDestroy throw, and that exception is caught.
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void start_camera_flash_type1() {
		try {
			camera = Camera.open();
			if (camera != null) {
				Camera.Parameters params_OFF = camera.getParameters();
				params_OFF.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				Camera.Parameters params_TORCH = camera.getParameters();
				params_TORCH.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				// default values for number of flash, flash on and flash off
				int number_of_flashes_per_notification = 3, flash_on_peroid = 500, flash_off_peroid = 1000;
				// now lets work on preferences
				String number_of_flasheString, flash_on_peroid_String, flash_off_peroid_String;
				SharedPreferences thread_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				number_of_flasheString = thread_sharedPreferences.getString(getResources().getString(R.string.number_of_flashes_per_notifiction_pref_key),
						"3");
				flash_on_peroid_String = thread_sharedPreferences.getString(getResources().getString(R.string.flash_on_peroid_pref_key), "500");
				flash_off_peroid_String = thread_sharedPreferences.getString(getResources().getString(R.string.flash_off_peroid_pref_key), "1000");
				try {
					// periods must be between 100 and 5000 milliseconds
					number_of_flashes_per_notification = Integer.parseInt(number_of_flasheString);
					flash_on_peroid = Integer.parseInt(flash_on_peroid_String);
					flash_off_peroid = Integer.parseInt(flash_off_peroid_String);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The checks also run when a later value fails to parse after an earlier one.
				// The count is raised to at least 1 and has no upper bound.
				if (number_of_flashes_per_notification < 1)
					number_of_flashes_per_notification = 1;// wrong use wise choices
				if (flash_on_peroid > 5000 || flash_on_peroid < 100)
					flash_on_peroid = 500;// wrong use wise choices
				if (flash_off_peroid > 5000 || flash_off_peroid < 100)
					flash_off_peroid = 1000;// wrong use wise choices
				// we finally got flash values.
				// finally lets bloody start
				try {
					if (preview_holder != null)
						camera.setPreviewDisplay(preview_holder);
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// The loop ends after the set count or when onDestroy sets the flag; for
					// example, 3 flashes at 500 + 1000 ms take about 4.5 s. The try wraps the
					// whole loop, so an interrupt from onDestroy ends it at once.
					for (int i = 0; i < number_of_flashes_per_notification && !stop_flashing_thread; i++) {
						camera.setParameters(params_TORCH);
						Thread.sleep(flash_on_peroid);
						camera.setParameters(params_OFF);
						Thread.sleep(flash_off_peroid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					camera.stopPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If onDestroy has already released the camera, an exception from this call is
				// caught by the outer handler.
				camera.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The flag is set before the interrupt so that the loop condition stops any further flash.
		stop_flashing_thread = true;
		try {
			thread.interrupt();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			camera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			camera.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The isHeld check skips the release when the flashing thread has already freed the
			// lock.
			if (wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
