/*
 * Downloads a PDF from the configured server into the app's private files directory, shows it in a
 * PDFView, and lets the user share it once it exists. onCreate builds the progress dialog before
 * starting DownloadTask, because the task's onPreExecute shows that dialog and its other callbacks
 * update and dismiss it. DownloadTask holds a partial wake lock from onPreExecute until
 * onPostExecute or onCancelled. It streams the response into a fixed file name and reports either
 * null or an error string. Only a null result stores the file in pdfFile, which the share action
 * checks before sending.
 */
package com.solnelin.quantumprogrammingcompiler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageViewerActivity extends AppCompatActivity {

    PDFView pdfView;
    /**
     * Set only by onPostExecute after a download that returned null; it stays null while loading
     * or after an error, so the share action does nothing until then.
     */
    File pdfFile;
    /**
     * Shared with DownloadTask: onPreExecute shows it, onProgressUpdate switches it to a 0–100
     * bar, and onPostExecute dismisses it.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        // Miscellaneous stuff
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(android.R.color.transparent);
        ab.setHomeAsUpIndicator(R.drawable.back);
        ProgressDialog loadingDialog = new ProgressDialog(ImageViewerActivity.this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        setTitle("Image Viewer");
        // The download URL is this base with the IMAGE_URL intent extra appended as is.
        String serverPath = "http://" + GlobalVar.getServer() + "/r-android/";

        // Initialise variables
        pdfView = findViewById(R.id.pdfView);

        // Must exist before execute() below, because execute runs onPreExecute on this thread and
        // that calls show() on this dialog.
        mProgressDialog = new ProgressDialog(ImageViewerActivity.this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling by back button dismisses the dialog and, through the listener set below, also
        // cancels the task.
        mProgressDialog.setCancelable(true);

        // Execute Task
        final DownloadTask downloadTask = new DownloadTask(ImageViewerActivity.this);
        downloadTask.execute(serverPath + getIntent().getStringExtra("IMAGE_URL"));

        // Set cancel listener
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true); //cancel the task
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_share) {
            // Sharing works only after a completed download; the file is exposed through the app's
            // FileProvider authority rather than as a raw file path.
            if (pdfFile != null && pdfFile.exists()) {
                Uri path = FileProvider.getUriForFile(this, getPackageName() + ".provider", pdfFile);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, path);
                startActivity(sendIntent);
            }

        }

        return super.onOptionsItemSelected(item);
    }

    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private File file;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns null on success and a message string on failure; onPostExecute shows a non-null
         * result as a toast instead of loading the PDF. Each run overwrites image.pdf in the files
         * directory.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            File folder;
            folder = getApplicationContext().getFilesDir();
            try {
                file = new File(folder, "image.pdf");

                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For example, a missing file yields "Server returned HTTP 404 Not Found", and
                    // nothing is written.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Cancellation is checked once per 4096-byte chunk. A cancelled task returns null,
                // but AsyncTask then calls onCancelled instead of onPostExecute, so the partial
                // file is never shown.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow for large files; 8192 of
                    // 20000 bytes gives 819200 / 20000 = 40 percent.
                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or a network failure, becomes its
                // toString() as the error message.
                return e.toString();
            } finally {
                // The streams are closed here on every path, including the early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
            // Released in onCancelled or onPostExecute, whichever one AsyncTask calls.
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true), so on that path this is the only
            // release; the dialog's own cancel has already dismissed it.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
            else {
                // Setting the file only here lets the share action treat a non-null pdfFile as a
                // finished download.
                pdfFile = file;
                pdfView.fromFile(pdfFile).load();
            }
        }
    }
}
