/*
 * Turns each incoming push message into a stored update and a system notification.
 * onMessageReceived reads userName, info and category from the message bundle. When info is a JSON
 * object flagged for insertion, it saves that object as a row of latestUpdate and rewrites info
 * into a compact notification payload. If all three values are then non-empty, the message goes
 * through GCMPlugin.addMessage, and the returned JSON is handed to generateNotification.
 * generateNotification picks a picture, long-text or plain layout and posts the notification under
 * a fresh id from a static counter, with getBitmapFromURL supplying images.
 */
package com.brisaria.blackberry.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.brisaria.blackberry.db.Database;
import com.brisaria.blackberry.db.SQLiteHelper;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService {
    public static final int MESSAGE_NOTIFICATION_ID = 435345;
    /**
     * Next id for posted notifications, post-incremented on every post (first 0, then 1, and so
     * on), so each message stays its own entry rather than replacing the previous one; being
     * static, it starts again at 0 when the process restarts.
     */
    private static int notificationId = 0;

    @Override
    public synchronized void onMessageReceived(String from, Bundle data) {
        String user = data.getString("userName");
        String info = data.getString("info");
        String category = data.getString("category");
        Constants.lastUpdateNotification = true;
        JSONObject infoObj;
        JSONObject notifyObj;
        try {
            // The database helper is created here on first use, so the insert below works even
            // when nothing else has set Database.dbHelper yet.
            if (Database.dbHelper == null)
                Database.dbHelper = new SQLiteHelper(getApplication().getBaseContext());
            notifyObj = new JSONObject();
            // If info is missing or not a JSON object, the JSONException skips the storing step and
            // info keeps the raw text for the notification check below.
            if (info == null)
                throw new JSONException("The message has no info");
            infoObj = new JSONObject(info);
            infoObj.put("recipient", user);
            // otherTypeNotify is moved out of the stored row into the notification payload, so it
            // is not written to latestUpdate but still reaches the notification.
            if (infoObj.has("otherTypeNotify")) {
                notifyObj.put("otherTypeNotify", infoObj.get("otherTypeNotify"));
                infoObj.remove("otherTypeNotify");
            }
            JSONArray jsonArr = new JSONArray();
            jsonArr.put(infoObj);
            // Only a value equal to the string "true" matches; a JSON boolean true comes back as a
            // Boolean and fails equals, so such a message is not stored and info keeps its raw
            // text.
            if (infoObj.has("isInsert") && infoObj.get("isInsert").equals("true")) {
                // The flag is no column of latestUpdate; left in, it fails the insert.
                infoObj.remove("isInsert");
                Database.insert("latestUpdate", jsonArr);
                // Each get throws if its key is missing; the row is already inserted by then, so
                // the catch leaves info as the original JSON text and the notification is built
                // from that.
                notifyObj.put("payload", infoObj.get("description"));
                notifyObj.put("category", infoObj.get("category"));
                notifyObj.put("sender", infoObj.get("userName"));
                notifyObj.put("subcategory", infoObj.get("subcategory"));
                notifyObj.put("blobKey", infoObj.get("blobKey"));
                info = notifyObj.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println("notification error123===" + e.getMessage());
        }
        if ((user != null) && (info != null) && (category != null) && (!user.isEmpty()) && (!info.isEmpty()) && (!category.isEmpty())) {
            // addMessage returns the JSON for the notification; the type field marks it as a
            // notification, and the whole object reaches DemoActivity as the message extra.
            JSONObject json = GCMPlugin.addMessage(user, info, category);
            try {
                json.put("type", "notification");
            } catch (JSONException e) {
                e.printStackTrace();
                System.out.println("notification error===" + e.getMessage());
            }
            Context context = getBaseContext();
            generateNotification(context, json);
        }
    }

    /**
     * A message without a sender or payload key throws JSONException at its get call; the catch at
     * the end swallows it, so no notification is posted for that message.
     */
    private void generateNotification(Context context, JSONObject message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            String title = context.getString(R.string.app_notificationName);
            Intent notificationIntent = new Intent(context, DemoActivity.class);
            notificationIntent.removeExtra("sender");
            notificationIntent.removeExtra("message");
            notificationIntent.putExtra("sender", message.get("sender").toString());
            notificationIntent.putExtra("message", message.toString());
            // bring an existing activity to the front instead of starting a new one
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A different request code per notification keeps each PendingIntent separate, so
            // tapping an older notification still delivers its own extras; the millisecond clock
            // is cut to int, which only needs to differ between calls.
            int requestID = (int) System.currentTimeMillis();
            int flag = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pIntent = PendingIntent.getActivity(context, requestID, notificationIntent, flag);
            NotificationCompat.Builder mBuilder;
            // On Lollipop and later the app icon is also decoded and scaled to the system's
            // large-icon size; earlier versions get only the small icon, with maximum priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
                int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                largeIcon = Bitmap.createScaledBitmap(largeIcon, height, width, false);
                mBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(message.get("payload").toString())
                        .setContentIntent(pIntent);
            } else {
                mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText(message.get("payload").toString())
                        .setContentIntent(pIntent);

            }
            // Layout choice: a blobKey with an absent or short payload (length at most
            // Constants.Push_Notification_Txt_Length) gets a big picture when the key names a .png
            // or .jpg, and no expanded style otherwise; every other message gets BigTextStyle so a
            // long payload is shown in full.
            if (message.has("blobKey") && (!message.has("payload") || message.getString("payload").length() <= Constants.Push_Notification_Txt_Length)) {

                if (message.has("blobKey") && (message.getString("blobKey").contains(".png") || message.getString("blobKey").contains(".jpg"))) {
                    // The image is downloaded here, before the notification is posted; a failed
                    // download gives a null bitmap.
                    Bitmap bitMapBigImg = getBitmapFromURL(message.getString("blobKey"));
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitMapBigImg).setBigContentTitle(title).setSummaryText(message.get("payload").toString()));
                }
            } else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.get("payload").toString()));

            }
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            // The pattern waits 0 ms, vibrates 100 ms, pauses 200 ms, then vibrates 300 ms.
            mBuilder.setVibrate(new long[]{0, 100, 200, 300});
            mBuilder.setColor(Color.GRAY);
            notificationManager.notify(
                    notificationId++,
                    mBuilder.build());

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * To get Bitmap from URL.
     * */
    public static Bitmap getBitmapFromURL(String src) {
        // Returns null when connecting or reading fails with an IOException, or when the response
        // body is not an image BitmapFactory can decode.
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }
}
