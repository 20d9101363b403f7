/*
 * Cordova plugin whose only action, openCache, opens the system's details screen for
 * Constants.PACKAGE_NAME, falling back to the list of all applications when no activity can show
 * it.
 */
package com.brisaria.blackberry.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class Settings extends CordovaPlugin {
    @Override
    public boolean execute(String action, CordovaArgs data, CallbackContext callbackContext) throws JSONException {
        // Success is reported once either screen starts; returning false for other actions makes
        // Cordova report them as invalid.
        if(action.equals("openCache")) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + Constants.PACKAGE_NAME));
                cordova.getActivity().startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                cordova.getActivity().startActivity(i);
            }
            callbackContext.success();
            return true;
        }
        return false;
    }

}
