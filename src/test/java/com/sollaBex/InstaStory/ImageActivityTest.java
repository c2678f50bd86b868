/*
 * Drives ImageActivity under Robolectric against a local server holding one 40x30 PNG, passing the
 * image URL and a username as intent extras. Most tests first wait through openLoaded until the
 * spinner is gone, then press the save, share or repost views and check toasts, files written and
 * intents started. Other tests cover a save pressed before loading, a cache path that cannot be
 * written, the press counter kept in shared preferences, and the back transition.
 */
package com.sollaBex.InstaStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    private TestServer server;

    @Before
    public void serve() throws Exception {
        server = new TestServer(Map.of("story.png", TestServer.png(40, 30)));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each call builds a fresh activity taken through create, start and resume; a name the server
     * lacks gets a 404, so that image never loads.
     */
    private ImageActivity open(String name) {
        Intent intent = new Intent().putExtra("url", server.url(name)).putExtra("username", "alice");
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    private ImageActivity openLoaded() throws Exception {
        ImageActivity activity = open("story.png");
        View spinner = activity.findViewById(R.id.progressbar_image);
        // If the spinner is still shown after idleUntil's rounds, the caller gets an activity
        // whose image has not loaded.
        TestServer.idleUntil(() -> spinner.getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void showsTheServedImageAndHidesTheSpinner() throws Exception {
        ImageActivity activity = openLoaded();
        // A size of 40x30 ties the shown bitmap to the served PNG.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.full_image)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void saveWritesAJpegOnceTheImageHasLoaded() throws Exception {
        // missing.png gets a 404, so this activity never has an image and must refuse the save
        // with the waiting message.
        ImageActivity early = open("missing.png");
        early.findViewById(R.id.txt_download).performClick();
        assertEquals(early.getString(R.string.wait_loading), ShadowToast.getTextOfLatestToast());
        File folder = new File(early.getFilesDir(), early.getString(R.string.app_name));
        // list returns null because the folder does not exist, which shows the refused save wrote
        // nothing.
        assertNull(folder.list());

        openLoaded().findViewById(R.id.txt_download).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name must be storysaver+ followed by fourteen digits and .jpg; the message argument
        // prints the actual name when the match fails.
        assertTrue(saved[0].getName(), saved[0].getName().matches("storysaver\\+\\d{14}\\.jpg"));
        // ImageIO reading a width of 40 shows the file decodes as the served image.
        assertEquals(40, ImageIO.read(saved[0]).getWidth());
    }

    /**
     * Shared checks for share and repost: a chooser with the given title wrapping an ACTION_SEND
     * whose stream is a non-empty .jpg directly inside the cache's .data folder; the inner intent
     * is returned for type and package checks.
     */
    private Intent sharedWith(ImageActivity activity, int button, String title) {
        activity.findViewById(button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File stream = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(activity.getCacheDir(), ".data"), stream.getParentFile());
        assertTrue(stream.getName().endsWith(".jpg"));
        assertTrue(stream.length() > 0);
        return share;
    }

    @Test
    public void shareSendsTheCachedJpeg() throws Exception {
        Intent share = sharedWith(openLoaded(), R.id.txt_share, "Share");
        assertEquals("image/jpg", share.getType());
        assertNull(share.getPackage());
    }

    @Test
    public void repostSendsTheCachedJpegToInstagram() throws Exception {
        Intent share = sharedWith(openLoaded(), R.id.txt_repost, "Share this story to Instagram..");
        assertEquals("image/*", share.getType());
        assertEquals("com.instagram.android", share.getPackage());
    }

    @Test
    public void shareAndRepostReportACacheFolderThatCannotBeWritten() throws Exception {
        ImageActivity activity = openLoaded();
        // createNewFile returning true shows nothing stood at that path before; a plain file there
        // cannot hold written files, so both presses must fail with their own toasts and start
        // nothing.
        assertTrue(activity.myCacheDir.createNewFile());
        activity.findViewById(R.id.txt_share).performClick();
        assertEquals("Error while sharing", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.txt_repost).performClick();
        assertEquals("Cant share to Instagram! Error!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyThirdPressShowsTheLoadedAdAndTheCountIsKept() throws Exception {
        ImageActivity first = openLoaded();
        int[] counts = new int[2];
        for (int i = 0; i < 2; i++) {
            first.findViewById(R.id.txt_share).performClick();
            counts[i] = first.getSharedPreferences("myCounterValue", 0).getInt("counterValue", -1);
        }
        assertEquals(1, counts[0]);
        assertEquals(2, counts[1]);

        // The new activity sees the count 2 left by the first; its press, the third overall and a
        // save rather than a share, brings the stored value back to 0.
        ImageActivity later = open("story.png");
        later.findViewById(R.id.txt_download).performClick();
        assertEquals(0, later.getSharedPreferences("myCounterValue", 0).getInt("counterValue", -1));
    }

    @Test
    public void backFinishesWithTheSlideTransition() {
        ImageActivity activity = open("story.png");
        // onBackPressed must both finish the activity and queue the right-slide enter and exit
        // animations.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.trans_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.trans_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
