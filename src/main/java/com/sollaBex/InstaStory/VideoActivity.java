/*
 * Plays a video from the "url" extra in a looping, full-screen VideoView and offers three floating
 * actions: save, share and repost. Each action checks connectivity with Helper.isNetwork and then
 * runs an AsyncTask that downloads the same URL again. igSaver streams it into a timestamped .mp4
 * in a folder named after the app, showing a percentage, and then has the media scanner index the
 * file. igShare and igRepost both call getLocalVideoUri, which copies the video into a ".data"
 * cache folder, and then send that file URI with ACTION_SEND. Each task shows a ProgressDialog in
 * onPreExecute and dismisses it in onPostExecute on the main thread.
 */
package com.sollaBex.InstaStory;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideoActivity extends AppCompatActivity {
    public String downloadURL;
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton txtDownload, txtShare, txtRepost;
    ProgressBar progressBar;
    public File myCacheDir;
    public String strTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is applied before setContentView so that the layout is drawn without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        this.strTitle = getIntent().getStringExtra("username");
        // The URL has to be read before initView, because initView hands it straight to the
        // player.
        this.downloadURL = getIntent().getStringExtra("url");
        initView();
        setClick();
        // Without external storage, temporary copies go to the internal cache. The ".data" folder
        // itself is created later, in getLocalVideoUri.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.myCacheDir = new File(getExternalCacheDir() + "/.data");
        } else {
            this.myCacheDir = new File(getCacheDir() + "/.data");
        }
    }

    private void initView() {
        this.txtDownload = findViewById(R.id.txt_download);
        this.txtShare = findViewById(R.id.txt_share);
        this.txtRepost = findViewById(R.id.txt_repost);
        this.materialDesignFAM = findViewById(R.id.material_design_android_floating_action_menu);
        this.progressBar = findViewById(R.id.progressbar_video);
        final VideoView video = findViewById(R.id.videoView);
        // The spinner is hidden only once the player has prepared; if preparation never finishes,
        // it stays visible.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
            }
        });

        try {
            // Playback streams directly from the remote URL; no local file is involved until an
            // action button is used.
            video.setVideoPath(this.downloadURL);
            video.setMediaController(new MediaController(this));
            // Restarting from the completion callback makes the video loop for as long as the
            // screen is open.
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    video.start();
                }
            });
            // VideoView accepts start before it is prepared and begins playing once preparation
            // completes.
            video.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void setClick() {
        this.txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown, and no task or dialog is started; the
                // other two buttons follow the same rule.
                if (Helper.isNetwork(VideoActivity.this)) {
                    new igSaver().execute();
                } else {
                    Helper.showToast(VideoActivity.this, getString(R.string.internet_problem), Toast.LENGTH_LONG);
                }
            }
        });
        this.txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isNetwork(VideoActivity.this)) {
                    new igShare().execute();
                } else {
                    Helper.showToast(VideoActivity.this, getString(R.string.internet_problem), Toast.LENGTH_LONG);
                }
            }
        });
        this.txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isNetwork(VideoActivity.this)) {
                    new igRepost().execute();
                } else {
                    Helper.showToast(VideoActivity.this, getString(R.string.internet_problem), Toast.LENGTH_LONG);
                }
            }
        });
    }

    public Uri getLocalVideoUri() {
        if (!this.myCacheDir.exists()) {
            // myCacheDir is assigned in onCreate, which completes before any button can start a
            // task that reaches this line.
            this.myCacheDir.mkdir();
        }
        // Naming by currentTimeMillis gives each share or repost a fresh file in the cache folder.
        File file = new File(this.myCacheDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4");
        // mkdirs also creates any missing parents of the ".data" folder, which the single-level
        // mkdir above cannot.
        file.getParentFile().mkdirs();
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // getContent opens a separate connection, and for a plain HTTP resource it yields the
            // response body as an InputStream.
            InputStream inputStream = (InputStream) new URL(this.downloadURL).getContent();
            byte[] buf = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at the end of the stream, then closes
            // both streams and returns the URI.
            while (true) {
                int x = inputStream.read(buf);
                if (x == -1) {
                    out.close();
                    inputStream.close();
                    return Uri.fromFile(file);
                }
                out.write(buf, 0, x);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Callers treat null as a failed download and show an error toast.
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home item is handled here; other items go to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // The transition is set after super.onBackPressed has finished the activity, so the
            // slide animation applies to the exit.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads a cache copy in the background, then opens the system share chooser. If the
     * download failed, uri is null and the error toast is shown instead.
     */
    private class igShare extends AsyncTask<String, String, List<String>> {
        ProgressDialog pDialog;
        Uri uri;

        @Override
        protected void onPreExecute() {
            this.pDialog = new ProgressDialog(VideoActivity.this);
            this.pDialog.setMessage("Sharing the video");
            this.pDialog.setCanceledOnTouchOutside(false);
            this.pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... strings) {
            try {
                this.uri = VideoActivity.this.getLocalVideoUri();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is not used; the outcome reaches onPostExecute through the uri field.
            return null;
        }


        @Override
        protected void onPostExecute(List<String> result) {
            this.pDialog.dismiss();
            if (this.uri == null) {
                Helper.showToast(VideoActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The wildcard type lets the chooser offer any app that accepts video.
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, this.uri);
                VideoActivity.this.startActivity(Intent.createChooser(intent, "Share video"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the video to a visible folder and reports percentage progress while it downloads. A
     * null file at the end signals failure.
     */
    private class igSaver extends AsyncTask<String, Integer, List<String>> {
        File file;
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            this.pDialog = new ProgressDialog(VideoActivity.this);
            this.pDialog.setMessage("Saving the video to the folder " + VideoActivity.this.getString(R.string.app_name));
            // A horizontal bar that shows setProgress values out of the setMax of 100.
            this.pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pDialog.setCanceledOnTouchOutside(false);
            this.pDialog.setMax(100);
            this.pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... strings) {
            File directory;
            // The name carries a timestamp to the second, so saves made in different seconds get
            // different names.
            String filename = "storysaver+" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4";
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // On mounted external storage the target is a folder named after the app at the
                // storage root; mkdir is enough because the root already exists.
                directory = new File(Environment.getExternalStorageDirectory() + "/" + VideoActivity.this.getString(R.string.app_name));
                this.file = new File(directory.getAbsolutePath() + "/" + filename);
                if (!directory.exists()) {
                    directory.mkdir();
                }
                if (!this.file.exists()) {
                    try {
                        this.file.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Otherwise the file goes to a subfolder of the app's private files directory,
                // created with mkdirs.
                this.file = new File(VideoActivity.this.getFilesDir(), VideoActivity.this.getString(R.string.app_name) + "/" + filename);
                if (!this.file.getParentFile().exists()) {
                    this.file.getParentFile().mkdirs();
                }
            }
            try {
                // This first connection only reads the Content-Length, and the bytes themselves
                // come from a second request.
                HttpURLConnection connection = (HttpURLConnection) new URL(VideoActivity.this.downloadURL).openConnection();
                connection.connect();
                // getContentLength returns -1 when the header is missing, which turns off the
                // percentage below.
                int fileLength = connection.getContentLength();
                connection.disconnect();
                FileOutputStream out = new FileOutputStream(this.file);
                InputStream inputStream = (InputStream) new URL(VideoActivity.this.downloadURL).getContent();
                long total = 0;
                byte[] buf = new byte[1024];
                while (true) {
                    int x = inputStream.read(buf);
                    if (x == -1) {
                        break;
                    }
                    total += x;
                    // The multiplication by 100 is done in long before dividing, so it keeps
                    // precision and does not overflow int. For example, 512000 of 2048000 bytes
                    // gives 51200000 / 2048000 = 25. Without a known length no percentage is shown.
                    if (fileLength > 0) {
                        publishProgress((int) (100 * total / fileLength));
                    }
                    out.write(buf, 0, x);
                }
                out.close();
                inputStream.close();
                return null;
            } catch (Exception e2) {
                e2.printStackTrace();
                // A failed download leaves no partial file, and onPostExecute reports the error.
                this.file.delete();
                this.file = null;
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage passed to publishProgress, applied on the main thread.
            this.pDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            try {
                this.pDialog.dismiss();
                // A null file means doInBackground hit an exception and already deleted the
                // partial file.
                if (this.file == null) {
                    Helper.showToast(VideoActivity.this, "Error while downloading, try later", Toast.LENGTH_LONG);
                    return;
                }
                Helper.showToast(VideoActivity.this, "Saved", Toast.LENGTH_LONG);
                // From API 19 the scanner indexes the new file so gallery apps can list it; the
                // empty listener ignores the result. Older versions broadcast ACTION_MEDIA_MOUNTED
                // for the file URI instead.
                if (Build.VERSION.SDK_INT >= 19) {
                    MediaScannerConnection.scanFile(VideoActivity.this, new String[]{this.file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    });
                } else {
                    VideoActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(this.file)));
                }
            } catch (Exception e) {
                // Any exception while reporting ends in the same error toast that a failed
                // download shows.
                Helper.showToast(VideoActivity.this, "Error while downloading, try later", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Works like igShare, but targets a single app package and shows its own error toast.
     */
    private class igRepost extends AsyncTask<String, String, List<String>> {
        ProgressDialog pDialog;
        Uri uri;

        @Override
        protected void onPreExecute() {
            this.pDialog = new ProgressDialog(VideoActivity.this);
            this.pDialog.setMessage("Reposting the video");
            this.pDialog.setCanceledOnTouchOutside(false);
            this.pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... strings) {
            try {
                // Produces the same cache copy as igShare; a null uri means the copy failed.
                this.uri = VideoActivity.this.getLocalVideoUri();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            this.pDialog.dismiss();
            try {
                if (this.uri != null) {
                    Intent instagram = new Intent();
                    instagram.setAction(Intent.ACTION_SEND);
                    instagram.putExtra(Intent.EXTRA_STREAM, this.uri);
                    instagram.setType("video/*");
                    // Restricts the send intent to one fixed app package.
                    instagram.setPackage("com.instagram.android");
                    VideoActivity.this.startActivity(Intent.createChooser(instagram, "Share this story to Instagram."));
                    // Returning here skips the error toast, which is therefore reached only when
                    // uri is null or starting the chooser threw.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Helper.showToast(VideoActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
        }
    }
}
