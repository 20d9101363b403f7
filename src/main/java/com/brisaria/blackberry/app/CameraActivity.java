/*
 * Opens the system camera so it writes a JPEG to a timestamped file under Teem/Images in external
 * storage, then compresses it and answers a Cordova callback with the resulting path. A caller
 * must set the static callbackContext, and optionally call setSelfiMode, before starting this
 * activity, because the result is sent through that shared field. The file name is saved with the
 * instance state, so a recreated activity can still find the photo the camera wrote. Also holds a
 * MediaStore ID lookup and a task that writes a 170×170 copy of the photo.
 */
package com.brisaria.blackberry.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Uses Camera INTENT of Android to capture the image from camera.
 */

public class CameraActivity extends Activity {

    /**
     * onActivityResult answers only results carrying this request code.
     */
    static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Static, so it must be set before the activity starts; onActivityResult and
     * LoadImagesFromSDCard send their result through it.
     */
    public static CallbackContext callbackContext;
    public static Activity mActivity;
    /**
     * Shared by the capture launch, the result handlers and LoadImagesFromSDCard; it always points
     * at the file last named by getFilename or restored from the saved state.
     */
    static Uri imageUri = null;
    static boolean selfiMode = false;
    static TextView imageDetails = null;
    public static ImageView showImg = null;
    protected Uri uri;
    CameraActivity cameraActivity = null;
    String fileName = null;
    private String mCurrentPhotoPath;

    final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            fileName = getFilename();
            imageUri = Uri.fromFile(new File(fileName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the orientation so turning the device does not rotate this activity.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.cp1);
        cameraActivity = this;
        // create Intent to take a picture and return control to the calling
        // application
        if (savedInstanceState == null) {
            fileName = getFilename();
            imageUri = Uri.fromFile(new File(fileName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // selfiMode is static, so it stays in effect for later captures until setSelfiMode
            // changes it.
            if (selfiMode) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } else {
            fileName = savedInstanceState.getString("fileName");
            imageUri = Uri.fromFile(new File(fileName));
        }
    }

    /**
     * Makes the next capture ask for the front camera.
     */
    public static void setSelfiMode(boolean mode) {
        selfiMode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Lets onCreate rebuild imageUri if the activity is recreated while the camera is open.
        savedInstanceState.putString("fileName", fileName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every capture result answers the callback and closes the activity: the photo's path, or
        // an error when the capture was cancelled or the photo could not be kept.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                CompressUtils compressUtils = new CompressUtils();
                // imageUri was built with Uri.fromFile, so getPath gives the file path; the path
                // that compressImage returns is what the callback receives.
                String photoPath = compressUtils.compressImage(imageUri.getPath());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, photoPath);
                callbackContext.sendPluginResult(pluginResult);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to keep the photo"));
                finish();
            }
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Camera cancelled"));
            finish();
        }
    }

    /**
     * Looks up the MediaStore _ID for a content URI and returns it as a string. It returns "0"
     * when no row matches, and in that case it also writes "No Image" into imageDetails.
     * getColumnIndexOrThrow throws if the provider has no _ID column.
     */
    public static String convertImageUriToFile(Uri imageUri, Activity activity) {
        Cursor cursor = null;
        int imageID = 0;

        /*********** Which columns values want to get *******/
        String[] proj = {MediaStore.Images.Media._ID};

        cursor = activity.managedQuery(imageUri, proj, // Which columns to
                // return
                null, // WHERE clause; which rows to return (all rows)
                null, // WHERE clause selection arguments (none)
                null); // Order-by clause (default)

        int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

        /************ No matching image ************/
        if (cursor.getCount() == 0) {
            imageDetails.setText("No Image");
        }

        /*********** Read the image id ***********/
        else {
            if (cursor.moveToFirst()) {
                imageID = cursor.getInt(file_ColumnIndex);
            }
        }

        return "" + imageID;
    }

    /**
     * Despite the name, this rotates rather than scales: it takes the bitmapWidth × bitmapHeight
     * region from the top-left corner and turns it 90 degrees, with filtering.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
    }

    /**
     * Creates the directory when needed and names the file after the current time in milliseconds,
     * so two calls within the same millisecond give the same path.
     */
    public String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(),
                "Teem/Images");
        if (!file.exists()) {
            file.mkdirs();
        }
        String path = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
        mCurrentPhotoPath = path;
        return path;
    }

    /**
     * Does the same work as a successful capture result, but on the UI thread.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CompressUtils compressUtils = new CompressUtils();
                    String photoPath = compressUtils.compressImage(imageUri.getPath());
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, photoPath);
                    callbackContext.sendPluginResult(pluginResult);
                    finish();
                }
            });
        }
    };

    public class LoadImagesFromSDCard extends  AsyncTask<String, Void, Void> {

        private  ProgressDialog Dialog = new ProgressDialog(CameraActivity.this);

        Bitmap mBitmap;

        protected  void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... urls) {

            try {
				/* Open the file via a Streaming buffer */
                Bitmap newBitmap;
                Bitmap b = BitmapFactory.decodeStream(getContentResolver().openInputStream(
                        imageUri));

				/* Resize the original bitmap */
                if (b != null) {

                    newBitmap = Bitmap.createScaledBitmap(b, 170, 170, true);
                    // The full-size bitmap is released once the scaled copy exists.
                    b.recycle();
                    if (newBitmap != null) {
                        mBitmap = newBitmap;
                    }
                    String filename = getFilename();
                    FileOutputStream out = null;
                    try{
                        out = new FileOutputStream(filename);
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        uri = Uri.fromFile(new File(filename));
                    } catch (FileNotFoundException e){
                        e.printStackTrace();
                    } finally {
                        Utils.closeTheResorceStream(out);
                    }
                }

            } catch (IOException e) {
                // Error fetching image
                cancel(true);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs only when the task was not cancelled; an IOException cancels it, so this does
            // not run in that case.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, uri.toString());
            callbackContext.sendPluginResult(pluginResult);
            finish();
        }
    }


}
