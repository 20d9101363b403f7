/* Stand-in for Google Play services, an on-device service that does not run here: only the members the app calls. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
