/*
 * Checks ApsAdapter inside a Robolectric activity against a local HTTP server that serves two
 * 20x20 PNGs. Setup builds a two-row RecyclerView and forces a layout pass, so row views exist
 * before any test runs. One test waits for the row images and reads the row texts. The other taps
 * rows and inspects the view intents they start, first with no browser registered and then with
 * one.
 */
package com.sollaBex.InstaStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaBex.InstaStory.Adapters.ApsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApsAdapterTest {
    private TestServer server;
    private Activity activity;
    private RecyclerView list;

    @Before
    public void showRows() throws Exception {
        // Image URLs point at the local server, so the adapter loads images over real HTTP; the
        // page URLs are never fetched, only carried in intents.
        server = new TestServer(Map.of("alice.png", TestServer.png(20, 20), "bob.png", TestServer.png(20, 20)));
        ArrayList<DataObject> rows = new ArrayList<>();
        rows.add(new DataObject("Alice", "alice", server.url("alice.png"), "https://example.com/alice"));
        rows.add(new DataObject("Bob", "bob", server.url("bob.png"), "https://example.com/bob"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ApsAdapter(rows, activity));
        activity.setContentView(list);
        // Without an explicit measure and layout the RecyclerView creates no child rows; a raw
        // 1000 is a MeasureSpec of size 1000 in UNSPECIFIED mode, because that mode's bits are
        // zero.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void rowsShowTheirNamesAndLoadTheirImages() throws Exception {
        assertEquals(2, list.getChildCount());
        // Images arrive off the main thread, so the main looper is pumped until the second row has
        // a drawable; idleUntil gives up quietly, leaving the asserts below to fail.
        TestServer.idleUntil(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.img_user)).getDrawable() != null);
        for (int i = 0; i < 2; i++) {
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.img_user)).getDrawable());
        }
        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(R.id.txtname)).getText().toString());
        assertEquals("bob", ((TextView) list.getChildAt(1).findViewById(R.id.txtusername)).getText().toString());
    }

    @Test
    public void aTapOpensTheRowsUrlInChromeOrElseInAnyBrowser() {
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/alice"), intent.getData());
        // Masking the flags keeps the check independent of any other flags set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("com.android.chrome", intent.getPackage());

        // From here startActivity throws for any intent that no activity resolves. The browser
        // component and https VIEW filter added below match only intents with no package, so row
        // 1's started intent shows what the adapter sends when the package-bound one cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        list.getChildAt(1).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/bob"), intent.getData());
        assertNull(intent.getPackage());
    }
}
