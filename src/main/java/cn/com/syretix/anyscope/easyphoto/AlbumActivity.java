/*
 * Builds one list of content URIs from MediaStore queries, images first and then videos if the
 * extra asks for them. Each item's DATE_ADDED goes into a map that only the sort uses. An
 * anonymous adapter serves the list to the grid. The selected list is shared by the adapter, which
 * colours chosen cells, and by the click listener, which edits it and refreshes the grid. Done
 * returns selected in the order the items were tapped.
 */
package cn.com.syretix.anyscope.easyphoto;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import cn.com.syretix.anyscope.R;

/**
 * Lists the images of MediaStore, and the videos too when asked, newest first. A tap selects or
 * unselects an item, up to the count; done returns the chosen content URIs.
 */
public class AlbumActivity extends Activity {
    /**
     * Intent extras read in onCreate; EasyPhotos.Builder writes VIDEO and COUNT.
     */
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_RESULT = "result";

    /**
     * items holds the grid's rows in display order, selected holds chosen URIs in tap order, and
     * dates maps each item to its DATE_ADDED.
     */
    private final ArrayList<Uri> items = new ArrayList<>();
    private final ArrayList<Uri> selected = new ArrayList<>();
    private final Map<Uri, Long> dates = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // Without the extra, only one item can be chosen.
        int count = getIntent().getIntExtra(EXTRA_COUNT, 1);
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (getIntent().getBooleanExtra(EXTRA_VIDEO, false)) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        // Sorts newest first: images dated 100 and 300 and a video dated 200 come out as 300, 200,
        // 100. List.sort is stable, so items with equal dates keep images before videos.
        items.sort(Comparator.comparing(dates::get, Comparator.reverseOrder()));
        // The empty view shows only when both queries returned nothing.
        findViewById(R.id.album_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        GridView grid = findViewById(R.id.album_grid);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are recycled, so every property is set again below and a reused cell keeps
                // nothing from its earlier item.
                ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(AlbumActivity.this);
                cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setPadding(8, 8, 8, 8);
                Uri uri = items.get(position);
                // Colour 0 is transparent, which clears the highlight left on a recycled cell.
                cell.setBackgroundColor(selected.contains(uri) ? getColor(R.color.selected) : 0);
                // The engine comes from EasyPhotos.createAlbum, which stores it before the album
                // is started.
                EasyPhotos.imageEngine.loadPhoto(AlbumActivity.this, uri, cell);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Uri uri = items.get(position);
            // remove returns true when the URI was already chosen, which unselects it; otherwise
            // the URI is added only while below the count. With a count of 2, a third new tap is
            // ignored.
            if (!selected.remove(uri) && selected.size() < count) {
                selected.add(uri);
            }
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.album_done).setOnClickListener(v -> {
            // The result list is selected itself, in tap order.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_RESULT, selected));
            finish();
        });
    }

    private void query(Uri base) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED};
        // query may return null, and the loop then adds nothing; try-with-resources closes the
        // cursor and skips a null one.
        try (Cursor cursor = getContentResolver().query(base, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is _ID and column 1 is DATE_ADDED, as in the projection; appending the
                // id to the base gives the item's content URI.
                Uri uri = ContentUris.withAppendedId(base, cursor.getLong(0));
                items.add(uri);
                dates.put(uri, cursor.getLong(1));
            }
        }
    }
}
