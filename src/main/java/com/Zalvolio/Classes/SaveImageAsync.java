/*
 * Saves a bitmap as a PNG in the album directory, named after the source URL's base name, then has
 * the media scanner index the file. The four-argument constructor supplies the context, bitmap and
 * URL that the toasts and the save rely on. doInBackground writes the file and sets imagepath and
 * imageSaved, while the toasts run on the UI thread before and after it. Only if imageSaved is
 * still true does onPostExecute call startScan, whose connection callbacks scan imagepath and then
 * disconnect.
 */
package com.Zalvolio.Classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.Zalvolio.GhostApp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

// Async Task that saves the image.
// When done, alerts media scan to search for the .png.
public class SaveImageAsync extends AsyncTask<String, String, String> implements
        MediaScannerConnection.MediaScannerConnectionClient {
    private Context mContext;
    private MediaScannerConnection conn;
    private String imagepath;
    private Bitmap bitmap;
    private Picasso.LoadedFrom from;
    /**
     * Starts true and is only ever set to false by a failed step, so any failure skips the success
     * toast and the scan.
     */
    private boolean imageSaved = true;
    private String url;

    public SaveImageAsync(Context context, Bitmap bitmap,
                          Picasso.LoadedFrom from, String url) {
        mContext = context;
        this.bitmap = bitmap;
        this.from = from;
        this.url = url;
    }

    public SaveImageAsync() {}

    /**
     * Before starting background thread show a toast
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Toast.makeText(mContext, mContext.getString(R.string.toast_saving_image), Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the bitmap as a .png file in the album storage directory
     */
    @Override
    protected String doInBackground(String... args) {

        // The random UUID is the fallback name, used only if reading the base name throws; for a
        // url ending in cat.jpg the file becomes cat.png.
        String filename = UUID.randomUUID().toString();
        try {
            //grab the image name
            filename = FilenameUtils.getBaseName(url);
            //grab the image Extension
            FilenameUtils.getExtension(url);
        } catch (Exception e){
            Log.e("Fetching image name", e.toString());
            // The file is still written under the UUID name, but with the flag false no toast or
            // scan follows.
            imageSaved = false;
        }

        String dir = Common.getAlbumStorageDir("GhostContact");
        // Kept in a field because onMediaScannerConnected scans this path later, on another
        // callback.
        imagepath = dir + "/" + filename + ".png";

        final File file = new File(imagepath);
        try {
            // createNewFile does nothing if the file exists, and the stream then overwrites it, so
            // a repeated base name replaces the earlier image.
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 75 is ignored. A failed encoding is no save.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 75, ostream))
                imageSaved = false;
            ostream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SavingImage", e.toString());
            imageSaved = false;
        }
        // The result is unused; success is reported through imageSaved instead.
        return null;
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String file_url) {

        if (imageSaved) {

            Toast.makeText(mContext, mContext.getString(R.string.toast_saved_image), Toast.LENGTH_SHORT).show();
            startScan();
        }
    }


    public void startScan() {
        // Disconnecting any earlier connection first means repeated calls never leave an older
        // scanner connection open.
        if (conn != null) {
            conn.disconnect();
        }
        conn = new MediaScannerConnection(mContext, this);
        conn.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            // Runs once connect() has bound the scanner; an IllegalStateException is logged, not
            // rethrown.
            conn.scanFile(imagepath, "image/png");
        } catch (IllegalStateException ex) {
            Log.e("Error Scanning image", "Image path: " + imagepath + " Error :" + ex.toString());
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Ends the connection opened in startScan once the scanner reports the file done.
        conn.disconnect();
    }
}
