package torrotra.flashonnotifications;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Flashes for an SMS or a notification as FlashingServiceTypeOne does, with the camera preview
 * shown on a 1x1 overlay SurfaceView as in CallFlashingServiceTypeTWO, for devices whose flash
 * needs one. Flashing starts only in surfaceCreated, after the view is attached.
 */
public class FlashingServiceTypeTwo extends FlashingServiceTypeOne implements SurfaceHolder.Callback {
	WindowManager windowManager;
	SurfaceView surfaceView;

	@Override
	void start_flashing_thread() {
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		surfaceView = new SurfaceView(getApplicationContext());
		CallFlashingServiceTypeTWO.start_camera_flash_type2(windowManager, surfaceView, this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		preview_holder = holder;
		super.start_flashing_thread();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onDestroy() {
		try {
			// Throws, and is caught, when no overlay was added.
			windowManager.removeView(surfaceView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
