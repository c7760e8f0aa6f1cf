/*
 * Turns any broadcast it receives into a wakeful start of FlashingServiceTypeOne; the incoming
 * intent's action and extras are not passed on.
 */
package torrotra.flashonnotifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class StartTypeOneFlashingReceiver extends WakefulBroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, FlashingServiceTypeOne.class);
        // startWakefulService takes a partial wake lock, released only when completeWakefulIntent
        // is called with this intent.
        startWakefulService(context, serviceIntent);
    }
}
