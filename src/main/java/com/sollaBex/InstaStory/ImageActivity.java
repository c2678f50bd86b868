/*
 * A fullscreen screen that loads one image from the "url" intent extra with Glide and lets the
 * user save it to storage, share it, or send it to one app package. Glide delivers the decoded
 * image into the bitmap field, and all three action buttons refuse to act until that field is set.
 * Each button click raises a counter that is persisted in SharedPreferences, and
 * displayInterstitial shows an interstitial ad once the counter reaches 3 and an ad has loaded.
 * Saving writes a timestamped JPEG to a public app folder and registers it with the media scanner.
 * Sharing and reposting write a JPEG into myCacheDir and hand its file Uri to an ACTION_SEND
 * intent.
 */
package com.sollaBex.InstaStory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ImageActivity extends AppCompatActivity {
    ImageView imgFull;
    private InterstitialAd interstitial;
    FloatingActionButton txtDownload, txtShare, txtRepost;
    FloatingActionMenu materialDesignFAM;
    SharedPreferences loadCounter, saveCounter, preferences;
    /**
     * Clicks since the last shown ad, restored from and written back to the "myCounterValue"
     * preferences under "counterValue" so it survives restarts.
     */
    private int counter = 0;
    ProgressBar progressBar;
    /**
     * Stays null until Glide's onResourceReady runs, and every button handler checks it before
     * writing any file.
     */
    Bitmap bitmap;
    /**
     * Cache folder for share and repost images, set at the end of onCreate; getCacheFilename reads
     * it, so no button click can use it before onCreate finishes.
     */
    public File myCacheDir;
    public String strTitle, downloadURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag is set before setContentView so the layout is first drawn without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);
        // Both extras may be null if the launching intent lacks them; downloadURL is handed to
        // Glide unchanged.
        strTitle = getIntent().getStringExtra("username");
        downloadURL = getIntent().getStringExtra("url");
        // initView must run before setClick, because setClick attaches listeners to the views that
        // initView looks up.
        initView();
        setClick();
        // Uses the external cache only when external storage is mounted, otherwise the internal
        // cache; in both cases the ".data" subfolder is created later by getCacheFilename.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            myCacheDir = new File(getExternalCacheDir() + "/.data");
        } else {
            myCacheDir = new File(getCacheDir() + "/.data");
        }
    }

    /**
     * Initialize Views
     */
    private void initView() {
        imgFull = findViewById(R.id.full_image);
        progressBar = findViewById(R.id.progressbar_image);
        txtDownload = findViewById(R.id.txt_download);
        txtShare = findViewById(R.id.txt_share);
        txtRepost = findViewById(R.id.txt_repost);
        materialDesignFAM = findViewById(R.id.material_design_android_floating_action_menu);

        // SIZE_ORIGINAL makes Glide decode at the source resolution rather than the view size, so
        // the saved and shared JPEGs keep full detail; the progress bar is hidden only on success.
        Glide.with(this)
                .load(downloadURL)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        bitmap = resource;
                        imgFull.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                    }
                });
        // Creates the ad object once, and the same instance is reused and reloaded after every
        // click.
        interstitial = new InterstitialAd(this);
        // Ad unit depends on the current date
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so month <= 8 covers January through September; together
        // with the year test this picks between two ad unit ids from string resources.
        if ((month <= 8) && (year <= 2019))
            interstitial.setAdUnitId(getResources().getString(R.string.interstitial_id_one));
        else
            interstitial.setAdUnitId(getResources().getString(R.string.interstitial_id_two));
        loadInterstitial();
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), 0);
        //Load Current Counter
        loadCounter = getSharedPreferences("myCounterValue", 0);
        // Defaults to 0 on first run when no value is stored.
        counter = loadCounter.getInt("counterValue", 0);
    }

    /**
     * Requests a new ad into the single interstitial; isLoaded in displayInterstitial reports
     * whether a request has finished.
     */
    private void loadInterstitial() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * apply writes asynchronously, so the click handler does not block on disk.
     */
    private void saveCounter() {
        saveCounter = getSharedPreferences("myCounterValue", 0);
        SharedPreferences.Editor editor = saveCounter.edit();
        editor.putInt("counterValue", counter);
        editor.apply();
    }

    /**
     * Set button action
     */
    private void setClick() {
        // Save handler: counts the click, may show an ad, persists the counter, requests the next
        // ad, then writes the image if it has loaded.
        txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // displayInterstitial may reset the counter to 0, so it runs before saveCounter to
                // make the reset the persisted value.
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                //Save The Current Counter Status
                saveCounter();
                //Load Interstitial
                loadInterstitial();
                if (bitmap != null) {
                    File fileSave;
                    try {
                        // getFilename throws IOException if it cannot create the file, which sends
                        // control to the outer catch and its error toast.
                        fileSave = getFilename();
                        FileOutputStream ostream = new FileOutputStream(fileSave);
                        try {
                            // JPEG at quality 90; the inner catch handles only
                            // FileNotFoundException, so an IOException from flush or close also
                            // reaches the outer catch.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                            ostream.flush();
                            ostream.close();
                            // The toast appears as soon as the stream closes, before the media
                            // scan below completes.
                            Helper.showToast(ImageActivity.this, "Saved",  Toast.LENGTH_LONG);

                            // On API 19 and later the single file is scanned so the gallery lists
                            // it; older releases instead get an ACTION_MEDIA_MOUNTED broadcast for
                            // the file Uri.
                            if (Build.VERSION.SDK_INT >= 19) {
                                MediaScannerConnection.scanFile(
                                        ImageActivity.this,
                                        new String[]{fileSave.getAbsolutePath()},
                                        null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.e("ExternalStorage", "Scanned " + path + ":");
                                            }
                                        });
                            } else {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(fileSave)));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Helper.showToast(ImageActivity.this, "Error while saving", Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this,getString(R.string.wait_loading),Toast.LENGTH_LONG);
                }
            }
        });

        // Share handler: same counter and ad steps as save, then writes the image to the cache and
        // offers it through a chooser.
        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                //Save The Current Counter Status
                saveCounter();
                //Load Interstitial
                loadInterstitial();
                if (bitmap != null) {
                    // The name is the current time in milliseconds, so a file with that name
                    // normally does not exist yet and the write block below runs.
                    File fileSave = getCacheFilename(String.valueOf(System.currentTimeMillis()));
                    if (!fileSave.exists()) {
                        try {
                            FileOutputStream ostream = new FileOutputStream(fileSave);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                                ostream.flush();
                                ostream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/jpg");
                                // Add data to the intent, the receiving app will decide what to do with it.
                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileSave));
                                if (fileSave.exists()) {
                                    startActivity(Intent.createChooser(share, "Share"));
                                } else {
                                    Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                                }
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/jpg");
                                // Add data to the intent, the receiving app will decide what to do with it.
                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileSave));
                                if (fileSave.exists()) {
                                    startActivity(Intent.createChooser(share, "Share"));
                                } else {
                                    Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                                }
                                return;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/jpg");
                            // Add data to the intent, the receiving app will decide what to do with it.
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileSave));
                            if (fileSave.exists()) {
                                startActivity(Intent.createChooser(share, "Share"));
                            } else {
                                Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                            }
                            return;
                        }
                    }
                    // Success path: the file exists after a completed write, so the chooser is
                    // shown with the image as EXTRA_STREAM.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpg");
                    // Add data to the intent, the receiving app will decide what to do with it.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileSave));
                    if (fileSave.exists()) {
                        startActivity(Intent.createChooser(share, "Share"));
                    } else {
                        Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });

        // Repost handler: the same counter, ad and cache-write steps as share, but the intent is
        // limited to one package with setPackage.
        txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                //Save The Current Counter Status
                saveCounter();
                //Load Interstitial
                loadInterstitial();
                if (bitmap != null) {
                    File fileSave = getCacheFilename(String.valueOf(System.currentTimeMillis()));
                    if (!fileSave.exists()) {
                        try {
                            FileOutputStream ostream = new FileOutputStream(fileSave);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                                ostream.flush();
                                ostream.close();
                            } catch (FileNotFoundException e) {
                                // Uri.fromFile returns a non-null Uri for a non-null file, so on
                                // this failure path the error toast is shown and the handler
                                // returns.
                                e.printStackTrace();
                                Uri imageUri = Uri.fromFile(fileSave);
                                if (imageUri != null) {
                                    Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                                } else {
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    share.setType("image/*");
                                    share.setPackage("com.instagram.android");
                                    startActivity(Intent.createChooser(share, "Share this story to Instagram.."));
                                }
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Uri imageUri = Uri.fromFile(fileSave);
                                if (imageUri != null) {
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    share.setType("image/*");
                                    share.setPackage("com.instagram.android");
                                    startActivity(Intent.createChooser(share, "Share this story to Instagram.."));
                                } else {
                                    Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                                }
                                return;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Uri imageUri = Uri.fromFile(fileSave);
                            if (imageUri != null) {
                                Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                            } else {
                                Intent share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                                share.setType("image/*");
                                share.setPackage("com.instagram.android");
                                startActivity(Intent.createChooser(share, "Share this story to Instagram.."));
                            }
                            return;
                        }
                    }
                    // After a completed write the Uri is non-null, so the intent targets the named
                    // package through a chooser.
                    Uri imageUri = Uri.fromFile(fileSave);
                    if (imageUri != null) {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.setType("image/*");
                        share.setPackage("com.instagram.android");
                        startActivity(Intent.createChooser(share, "Share this story to Instagram.."));
                    } else {
                        Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Shows the ad only once both conditions hold; for example, a stored counter of 2 becomes 3 on
     * a click, and with an ad loaded it is shown and the counter drops to 0. If no ad has loaded,
     * the counter keeps rising (4, 5, ...) and the next click after a load shows it.
     */
    private void displayInterstitial() {
        if (interstitial.isLoaded()) {
            if (counter >= 3) {
                counter = 0;
                interstitial.show();
            }
        }
    }

    /**
     * Builds "storysaver+" plus a yyyyMMddHHmmss stamp, so two saves within the same second get
     * the same name and the second write replaces the first.
     */
    public File getFilename() throws IOException {
        //getting the filename
        String filename = "storysaver+" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

        File file;
        //if the storage is mounted, saving on the external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
            file = new File(path.getAbsolutePath() + "/" + filename);
            // mkdir creates only the last folder level, relying on the external storage root
            // already existing; createNewFile returns false without error if the file is already
            // there.
            if (!path.exists())
                path.mkdir();
            if (!file.exists())
                //if the file does not exist create it
                file.createNewFile();
        } else {
            //if the external storage is not available, save to the internal storage.
            file = new File(getFilesDir(), getString(R.string.app_name) + "/" + filename);
            if (!file.exists())
                file.getParentFile().mkdirs();
        }

        return file;
    }

    /**
     * Makes sure the cache folder exists, then returns a File named name plus ".jpg" inside it
     * without creating it; any exception is logged and null is returned.
     */
    public File getCacheFilename(String name) {
        try {
            if (!myCacheDir.exists()) {
                myCacheDir.mkdir();
            }

            String filename = myCacheDir.getAbsolutePath() + "/" + name + ".jpg";
            return new File(filename);
        } catch (Exception e) {
            Log.e("imgactivity", "Exception" + e);
            return null;
        }
    }


    /**
     * The toolbar home button is routed through onBackPressed so leaving that way also gets the
     * slide animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * overridePendingTransition is called after super.onBackPressed has started finishing the
     * activity, so the right-slide animations replace the default exit transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
