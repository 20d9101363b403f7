/* Stand-in for Google Play services, an on-device service that does not run here: only the members the app calls. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result already known, handed to each callback on the main thread. */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
