package music.free.utubemp3music.player;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import music.free.utubemp3music.player.model.GenreObject;

import unnamed.SelectGenreAdapter;

/**
 * Lets the user pick the favourite genres shown in the home "for you" row. MainActivity stays
 * under this screen, so leaving it simply finishes it.
 */
public class SelectedGenreActivity extends DBFragmentActivity {

    public static final String TAG = SelectedGenreActivity.class.getSimpleName();

    private SelectGenreAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_genre);

        setupToolbar(R.string.title_choose_genres);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Images are kept in memory and on disk, so scrolling the grid back does not load them
        // again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        // Each catalogue genre's selected flag already mirrors the favourites (set by loadGenres).
        adapter = new SelectGenreAdapter(this, dataManager.getGenreMusic(), regularFont, boldFont, options, 0);
        adapter.setListener(new SelectGenreAdapter.OnSelectGenreListener() {
            @Override
            public void onSelectGenreClick(GenreObject genre) {
                // The favourites list is the object the home row shows, so MainActivity only has
                // to refresh its adapter.
                if (genre.isSelected())
                    dataManager.removeFavoriteGenre(genre);
                else
                    dataManager.addFavoriteGenre(genre);
                // The flag is read back from the favourites instead of being toggled, so the check
                // mark always shows what the list actually holds after the add or remove.
                genre.setSelected(dataManager.isFavoriteGenre(genre.getId()));
                // The whole grid is redrawn because only the genre object changed, not the list
                // passed to the adapter.
                adapter.notifyDataSetChanged();
            }
        });
        ((GridView) findViewById(R.id.grid_genres)).setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
