/* Stand-in for Google Play services, an on-device service that does not run here: only the members the app calls. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/** Registration hands out a fresh token for the sender. */
public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("MISSING_SENDER");
        }
        return senderIds[0] + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
