/*
 * Robolectric tests of the Pick and Samples screens against a local HTTP server that is started
 * before each test and stopped after it. The server answers every request from the files under
 * stubs/content, unless the json field is set, in which case any path ending in .json gets that
 * text instead. offline() removes the active network, so Utility.checkOnline falls back to the
 * JSON it last stored in SharedPreferences. pictures() collects the loaded R.id.jpg images by one
 * pixel's colour, and editorIntent() checks that a click started EditorActivity.
 */
package hu.zaldetra.android;

import static hu.zaldetra.android.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The Pick and Samples screens, with the stand-in content server of stubs/content on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    private HttpServer server;
    private String json; // served instead of content.json when set

    @Before
    public void serve() throws Exception {
        // The server binds the exact host and port of content_url, so the app's own downloads of
        // the content JSON and of pictures reach it unchanged.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.content_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Only paths ending in .json are swapped, so a test that sets json still gets its
            // pictures from stubs/content.
            byte[] body = json != null && path.endsWith(".json") ? json.getBytes() : Files.readAllBytes(Paths.get("stubs/content", path));
            // The length is sent before the body, so it must be the byte count of body, not of the
            // string.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * With no active network info, checkOnline reports offline and reads persistentJSONObject from
     * SharedPreferences, so only what an earlier online start in the same test stored is
     * available.
     */
    private static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The colours of the loaded pictures below the view, once n have loaded. */
    private static List<Integer> pictures(View root, int n) throws Exception {
        List<Integer> colours = new ArrayList<>();
        // The list is cleared on every check, so a repeated check counts each picture once; it
        // passes when exactly n images have a drawable.
        waitFor(() -> {
            colours.clear();
            collect(root, colours);
            return colours.size() == n;
        });
        return colours;
    }

    private static void collect(View v, List<Integer> colours) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), colours);
        if (v.getId() == R.id.jpg && ((ImageView) v).getDrawable() != null)
            colours.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1));
    }

    private static Intent editorIntent(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void pickShowsTheDailyPicksAndStartsTheEditor() throws Exception {
        PickActivity a = Robolectric.buildActivity(PickActivity.class).setup().get();
        assertEquals("2026-12-17", ((TextView) a.findViewById(R.id.date)).getText().toString());
        GridViewWithHeaderAndFooter grid = a.findViewById(R.id.listView);
        // The original adapter counts only its 2 items, while pictures() walks the whole grid and
        // so also finds the highlight image, giving 3.
        assertEquals(2, grid.getOriginalAdapter().getCount());
        List<Integer> colours = pictures(grid, 3);
        assertTrue(colours.containsAll(List.of(0xFFE65100, 0xFF2E7D32, 0xFF1565C0))); // highlight, pick1, pick2
        a.findViewById(R.id.buttonStartNow).performClick();
        assertEquals(1340, editorIntent(a).getIntExtra("CMD", 0));
        a.findViewById(R.id.menuBack).performClick();
        assertTrue(a.isFinishing());

        // The first activity has already stored the JSON, yet the offline Pick screen is expected
        // to set no adapter at all.
        offline();
        PickActivity b = Robolectric.buildActivity(PickActivity.class).setup().get();
        assertNull(((GridViewWithHeaderAndFooter) b.findViewById(R.id.listView)).getOriginalAdapter());
    }

    @Test
    public void samplesOpenTheirOriginalsInTheEditorAlsoOffline() throws Exception {
        // This online start fetches and stores the content JSON; the offline start after it must
        // show the samples from that kept copy.
        Robolectric.buildActivity(SamplesActivity.class).setup();
        offline();
        SamplesActivity a = Robolectric.buildActivity(SamplesActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.listView);
        assertEquals(List.of(0xFF6A1B9A, 0xFFAD1457), pictures(grid, 2)); // the two thumbnails
        String root = Utility.persistentJSONObject.getString("imageRoot");
        grid.getChildAt(0).findViewById(R.id.jpg).performClick();
        Intent first = editorIntent(a);
        assertEquals(1336, first.getIntExtra("CMD", 0));
        assertEquals(root + "sample1.png", first.getStringExtra("URL"));
        grid.getChildAt(1).findViewById(R.id.jpg).performClick();
        assertEquals(root + "sample2_thumb.png", editorIntent(a).getStringExtra("URL"));
    }

    @Test
    public void aSampleRowWithoutItsSecondPathStillShows() {
        // The second row lacks its second path; both rows must still be counted.
        json = "{\"imageRoot\": \"http://127.0.0.1/\", \"samples\": [[\"a.png\", \"b.png\"], [\"c.png\"]]}";
        SamplesActivity a = Robolectric.buildActivity(SamplesActivity.class).setup().get();
        assertEquals(2, ((GridView) a.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
