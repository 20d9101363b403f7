/* Stand-in for Google Play services, an on-device service that does not run here: only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
