/*
 * Restarts NewLocationService whenever a broadcast arrives, either through the class itself or
 * through the static mMessageReceiver instance, which does the same work. When the intent carries
 * a FetchLocation extra set to false, as NewLocationService sends after its first fix following a
 * FetchPopup request, the GPSPlugin dialog is dismissed.
 */
package com.brisaria.blackberry.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocationServiceRestarterBroadcaster extends BroadcastReceiver {


    public static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
           public void onReceive(final Context context, final Intent intent) {
            try {

                  context.startService(new Intent(context, NewLocationService.class));

                // Intents without the extra, such as those sent from NewLocationService.onDestroy,
                // only restart the service and leave the dialog alone.
                if (intent.hasExtra("FetchLocation")) {
                    boolean fetchLocation = intent.getBooleanExtra("FetchLocation", true);
                    if (fetchLocation != true) {
                        GPSPlugin.dialog.dismiss();
                    }
                }


            } catch (Exception  e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(LocationServiceRestarterBroadcaster.class.getSimpleName(), "Location Service Stops.");
        context.startService(new Intent(context, NewLocationService.class));
        try {
            if (intent.hasExtra("FetchLocation")) {
                boolean fetchLocation = intent.getBooleanExtra("FetchLocation", true);
                if (fetchLocation != true) {
                    GPSPlugin.dialog.dismiss();

                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
