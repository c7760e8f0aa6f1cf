/*
 * Stops the four flashing service classes one after another whenever any broadcast arrives,
 * regardless of its action or extras.
 */
package torrotra.flashonnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopFlashingForAllReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each stop has its own try block, so an exception from one stopService call is printed
        // and the remaining services are still stopped.
        try{
            Intent serviceIntent = new Intent(context, FlashingServiceTypeOne.class);
            context.stopService(serviceIntent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try{
            Intent serviceIntent = new Intent(context, FlashingServiceTypeTwo.class);
            context.stopService(serviceIntent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // stopService on a service that is not running simply returns false, so all four can be
        // stopped without checking which one is active.
        try{
            Intent serviceIntent = new Intent(context, CallFlashingServiceTypeONE.class);
            context.stopService(serviceIntent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try{
            Intent serviceIntent = new Intent(context, CallFlashingServiceTypeTWO.class);
            context.stopService(serviceIntent);
        }
        catch (Exception e){
            e.printStackTrace();
        }



    }
}
