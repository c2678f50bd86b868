/*
 * Runs one app screen under Robolectric from system properties and prints what a user would see,
 * without asserting anything. An image or video screen gets the url and username properties as
 * intent extras and reports the image size and spinner state, or the video path. It then works
 * through the comma-separated press list, printing toasts, newly written files and started intents
 * after each press. The list screen builds ApsAdapter rows from the items property, waits for
 * their images, prints each row and taps it.
 */
package com.sollaBex.InstaStory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaBex.InstaStory.Adapters.ApsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts a screen of the app in its host, Robolectric, and prints what a user would see:
 * mvn -q test -Dtest=Start -Dscreen=image|video -Durl=URL [-Dusername=NAME] [-Dpress=download,share,repost,back]
 * mvn -q test -Dtest=Start -Dscreen=list -Ditems="Name|username|imageUrl|pageUrl;..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        if ("list".equals(System.getProperty("screen"))) {
            list();
            return;
        }
        boolean video = "video".equals(System.getProperty("screen"));
        // A missing username becomes an empty extra, while a missing url is passed as null.
        Intent intent = new Intent().putExtra("url", System.getProperty("url"))
                .putExtra("username", System.getProperty("username", ""));
        Class<? extends Activity> screen = video ? VideoActivity.class : ImageActivity.class;
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Only the path given to the VideoView is printed; nothing is played here.
        if (video) {
            System.out.println("video path: " + shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoPath());
        } else {
            ImageView image = activity.findViewById(R.id.full_image);
            TestServer.idleUntil(() -> image.getDrawable() != null);
            BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
            // idleUntil ends quietly on timeout, so a still-empty ImageView is printed as not
            // loaded.
            System.out.println(shown == null ? "image: not loaded" : "image: " + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight());
            // 0 is View.VISIBLE, so INVISIBLE and GONE both print as gone.
            System.out.println("spinner: " + (activity.findViewById(R.id.progressbar_image).getVisibility() == 0 ? "shown" : "gone"));
        }
        // With no press property the split yields one empty string, which the isEmpty check skips.
        for (String press : System.getProperty("press", "").split(",")) {
            if (press.equals("back")) {
                activity.onBackPressed();
                System.out.println("back: finished " + activity.isFinishing() + ", transition "
                        + name(activity, shadowOf(activity).getPendingTransitionEnterAnimationResourceId()) + " / "
                        + name(activity, shadowOf(activity).getPendingTransitionExitAnimationResourceId()));
            } else if (!press.isEmpty()) {
                press(activity, press);
            }
        }
    }

    private static void press(Activity activity, String press) throws Exception {
        // Files and the toast count are snapshotted first, so only what this press produces is
        // reported.
        List<Path> before = files(activity);
        int toasts = ShadowToast.shownToastCount();
        // Any word other than download or share falls through to the repost button.
        int id = press.equals("download") ? R.id.txt_download : press.equals("share") ? R.id.txt_share : R.id.txt_repost;
        System.out.println("press " + press);
        activity.findViewById(id).performClick();
        // A press may finish on a background thread, so the looper is pumped until a new toast
        // appears or an activity is queued; peek leaves the queue intact for printStarted.
        TestServer.idleUntil(() -> ShadowToast.shownToastCount() > toasts || shadowOf(activity).peekNextStartedActivity() != null);
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Path file : files(activity)) {
            if (!before.contains(file)) {
                System.out.println("  file written: " + file + " (" + Files.size(file) + " bytes)");
            }
        }
        printStarted(activity);
    }

    private static List<Path> files(Activity activity) throws Exception {
        // Both the files folder and the cache are walked because saves and shared copies land in
        // different places; try-with-resources closes the walk streams.
        try (Stream<Path> files = Stream.concat(Files.walk(activity.getFilesDir().toPath()), Files.walk(activity.getCacheDir().toPath()))) {
            // Glide's image_manager_disk_cache folder is left out, so image loading does not show
            // up as written files.
            return files.filter(Files::isRegularFile).filter(file -> !file.toString().contains("image_manager_disk_cache"))
                    .collect(Collectors.toList());
        }
    }

    private static void printStarted(Activity activity) {
        // Drains every queued started intent, since each getNextStartedActivity call removes one.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                System.out.println("  chooser \"" + started.getStringExtra(Intent.EXTRA_TITLE) + "\" for:");
                // A chooser is replaced by the intent it wraps, so the printed line shows the real
                // action, type, package and stream.
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            System.out.println("  started " + started.getAction() + " type " + started.getType() + " package " + started.getPackage()
                    + " data " + started.getData() + " stream " + started.getParcelableExtra(Intent.EXTRA_STREAM)
                    + " flags 0x" + Integer.toHexString(started.getFlags()));
        }
    }

    private static String name(Activity activity, int id) {
        // 0 means no transition was set.
        return id == 0 ? "none" : activity.getResources().getResourceEntryName(id);
    }

    /** The caller's part for ApsAdapter: an Activity showing a RecyclerView of the given rows. */
    private static void list() throws Exception {
        // Items are split on ; and then on an escaped |, because a bare | is regex alternation;
        // every item needs four fields, so an empty or missing items property fails at the second
        // field.
        ArrayList<DataObject> rows = new ArrayList<>();
        for (String item : System.getProperty("items", "").split(";")) {
            String[] parts = item.split("\\|");
            rows.add(new DataObject(parts[0], parts[1], parts[2], parts[3]));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ApsAdapter(rows, activity));
        activity.setContentView(list);
        // A height of 100000 lets the layout pass create a child for many more rows than 1000
        // pixels would hold.
        list.measure(1000, 100000);
        list.layout(0, 0, 1000, 100000);
        // Waits until every laid-out row has a drawable; on timeout the empty rows print as not
        // loaded.
        TestServer.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((ImageView) list.getChildAt(i).findViewById(R.id.img_user)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.txtname)).getText()
                    + " / " + ((TextView) list.getChildAt(i).findViewById(R.id.txtusername)).getText()
                    + ", image " + (((ImageView) list.getChildAt(i).findViewById(R.id.img_user)).getDrawable() == null ? "not loaded" : "loaded"));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("tap row " + i);
            // Started intents are printed after each tap, so they are attributed to the right row.
            list.getChildAt(i).performClick();
            printStarted(activity);
        }
    }
}
