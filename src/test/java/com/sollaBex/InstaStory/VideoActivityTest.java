/*
 * Drives VideoActivity under Robolectric against a local server that serves one 2500-byte .mp4 and
 * counts requests. Tests check that playback starts on the URL with a spinner that the prepared
 * callback hides. They also check that save, share and repost copy the exact served bytes into the
 * files folder or the cache's .data folder, and that each shows its own toast on a 404. Downloads
 * run off the main thread, so tests pump the looper until the expected toast or intent appears.
 */
package com.sollaBex.InstaStory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Filling with i % 251 keeps the pattern out of step with 256-byte blocks, so a truncated or
     * shifted copy fails the byte comparison; for example byte 251 is 0 again while byte 256 is 5.
     */
    private static final byte[] VIDEO = new byte[2500];
    private TestServer server;

    static {
        for (int i = 0; i < VIDEO.length; i++) {
            VIDEO[i] = (byte) (i % 251);
        }
    }

    @Before
    public void serve() throws Exception {
        server = new TestServer(Map.of("story.mp4", VIDEO));
    }

    @After
    public void stop() {
        server.stop();
    }

    private VideoActivity open(String name) {
        Intent intent = new Intent().putExtra("url", server.url(name)).putExtra("username", "alice");
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheUrlAndHidesTheSpinnerOncePrepared() {
        VideoActivity activity = open("story.mp4");
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals(server.url("story.mp4"), video.getVideoPath());
        // START shows start was called on the view right after its path was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View spinner = activity.findViewById(R.id.progressbar_video);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric does not prepare media on its own, so the activity's prepared listener is
        // called directly, with null as the player.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** Presses the button on a URL that the server doesn't have, and checks that only the error shows. */
    private void failsWith(int button, String error) throws Exception {
        // missing.mp4 is not among the served files, so the server answers 404.
        VideoActivity missing = open("missing.mp4");
        missing.findViewById(button).performClick();
        TestServer.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Asserted again because idleUntil ends quietly on timeout.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // No intent may be started, so a failed download must not go on to share.
        assertNull(shadowOf(missing).getNextStartedActivity());
    }

    @Test
    public void saveWritesTheServedBytesOnlyWithANetworkAndReportsAFailedDownload() throws Exception {
        VideoActivity offline = open("story.mp4");
        ConnectivityManager manager = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With the active network cleared, the save must show the network message, and a request
        // count of 0 proves nothing was fetched.
        shadowOf(manager).setActiveNetworkInfo(null);
        offline.findViewById(R.id.txt_download).performClick();
        assertEquals(offline.getString(R.string.internet_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests.get());

        // The original network info is restored so the later opens in this test can download.
        shadowOf(manager).setActiveNetworkInfo(connected);
        File folder = new File(offline.getFilesDir(), offline.getString(R.string.app_name));
        failsWith(R.id.txt_download, "Error while downloading, try later");
        // listFiles returns an array, not null, so the folder exists, and its emptiness shows that
        // a failed download leaves no partial file.
        assertEquals(0, folder.listFiles().length);

        open("story.mp4").findViewById(R.id.txt_download).performClick();
        TestServer.idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("storysaver\\+\\d{14}\\.mp4"));
        // The saved file must match the served bytes exactly.
        assertArrayEquals(VIDEO, Files.readAllBytes(saved[0].toPath()));
    }

    private Intent sharedWith(VideoActivity activity, int button, String title) throws Exception {
        activity.findViewById(button).performClick();
        // The chooser appears only once the download has run, so the looper is pumped until an
        // activity is queued; peek leaves it in the queue for the next line.
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        File stream = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(activity.getCacheDir(), ".data"), stream.getParentFile());
        assertTrue(stream.getName().endsWith(".mp4"));
        // The cached copy must be byte-identical to the served video.
        assertArrayEquals(VIDEO, Files.readAllBytes(stream.toPath()));
        return share;
    }

    @Test
    public void shareSendsADownloadedCopyOrReportsAFailedDownload() throws Exception {
        // A successful share carries no package; failsWith then checks a 404 on a fresh activity.
        assertNull(sharedWith(open("story.mp4"), R.id.txt_share, "Share video").getPackage());
        failsWith(R.id.txt_share, "Error while sharing");
    }

    @Test
    public void repostSendsADownloadedCopyToInstagramOrReportsAFailedDownload() throws Exception {
        Intent share = sharedWith(open("story.mp4"), R.id.txt_repost, "Share this story to Instagram.");
        assertEquals("com.instagram.android", share.getPackage());
        failsWith(R.id.txt_repost, "Cant share to Instagram! Error!");
    }

    @Test
    public void backFinishesWithTheSlideTransition() {
        VideoActivity activity = open("story.mp4");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.trans_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.trans_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
