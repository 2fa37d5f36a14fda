/*
 * Checks the scan screen's drawer. The help and version items open their screens, and the photo
 * item opens AlbumActivity for request 101. The album sorts its items and returns the chosen ones,
 * an empty album shows its empty view, and an open drawer stops device requests until it closes.
 * FakeMedia is registered under the media authority, so the album's MediaStore queries read its
 * static rows.
 */
package cn.com.syretix.anyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import camera.DeviceStandIn;
import cn.com.syretix.anyscope.activities.HelpInfoActivity;
import cn.com.syretix.anyscope.activities.VersionActivity;
import cn.com.syretix.anyscope.easyphoto.AlbumActivity;

public class DrawerTest extends ScanTestSupport {
    /** Stands in for Android's media provider: rows of {_id, date_added}. */
    public static class FakeMedia extends ContentProvider {
        /**
         * Static, so rows can be set before the provider is built; values from an earlier test
         * remain, so each test that opens the album sets both first.
         */
        static Object[][] images = {};
        static Object[][] videos = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection, so each row must list _ID and then
            // DATE_ADDED, as the album asks.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Video content URIs have video in their path; every other URI gets the image rows.
            for (Object[] row : uri.getPath().contains("video") ? videos : images) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // true reports that the provider loaded.
            return true;
        }

        /**
         * The album only queries, so type lookups and writes return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Menu menu() {
        return ((NavigationView) startApp().findViewById(R.id.navigation_view)).getMenu();
    }

    private AlbumActivity openAlbum() {
        // MediaStore URIs use the media authority, so this routes the album's queries to
        // FakeMedia.
        Robolectric.buildContentProvider(FakeMedia.class).create("media");
        menu().performIdentifierAction(R.id.nav_photo, 0);
        // Robolectric records the start without launching it, so the album is built by hand from
        // the recorded intent.
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, album.requestCode);
        return Robolectric.buildActivity(AlbumActivity.class, album.intent).setup().get();
    }

    @Test
    public void menuItemsOpenHelpAndVersion() {
        Menu menu = menu();
        opened();
        menu.performIdentifierAction(R.id.nav_help, 0);
        assertTrue(opened().contains(HelpInfoActivity.class.getName()));
        menu.performIdentifierAction(R.id.nav_version, 0);
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The package's version name under test is 1.0.
        assertEquals("Version 1.0", ((TextView) version.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void albumListsNewestFirstAndReturnsChosen() {
        // Images 1 (added 100) and 2 (300) and video 7 (200) sort to image 2, video 7, image 1.
        FakeMedia.images = new Object[][]{{1L, 100L}, {2L, 300L}};
        FakeMedia.videos = new Object[][]{{7L, 200L}};
        AlbumActivity album = openAlbum();
        Uri newest = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
        Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        GridView grid = album.findViewById(R.id.album_grid);
        assertEquals(3, grid.getCount());
        assertEquals(Arrays.asList(newest, video), Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1)));
        // The first three taps select image 1, the video and image 2; the fourth unselects image
        // 1, leaving the video and then image 2. The scan screen's count therefore allows at least
        // three.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        album.findViewById(R.id.album_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(Arrays.asList(video, newest), shadowOf(album).getResultIntent().getParcelableArrayListExtra(AlbumActivity.EXTRA_RESULT));
    }

    @Test
    public void emptyAlbumSaysSo() {
        FakeMedia.images = new Object[0][];
        FakeMedia.videos = new Object[0][];
        // Both queries are empty, so the empty view is visible.
        assertEquals(View.VISIBLE, openAlbum().findViewById(R.id.album_empty).getVisibility());
    }

    @Test
    public void openDrawerPausesPolling() throws Exception {
        DeviceStandIn.start("ZZZZZZ", "80");
        int before = DeviceStandIn.requests.get();
        DrawerLayout drawer = startApp().findViewById(R.id.drawer_layout);
        // Two requests follow start; with the drawer open, 5000 ms and then 300 ms bring none, and
        // closing the drawer brings the third.
        waitFor(0, () -> DeviceStandIn.requests.get() == before + 2);
        drawer.openDrawer(GravityCompat.START, false);
        waitFor(5000, () -> true);
        settle(300);
        assertEquals(before + 2, DeviceStandIn.requests.get());
        drawer.closeDrawer(GravityCompat.START, false);
        waitFor(5000, () -> DeviceStandIn.requests.get() == before + 3);
    }
}
