package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's media provider (MediaStore, authority "media"), which the host
 * lacks. It answers queries on MediaStore.Audio.Media, .Artists and .Albums with rows computed
 * from the audio files under the public Music folder of the external storage; WAV files carry
 * their title, artist, album and duration (see WavFiles). Registered by the start command and
 * the tests, not by the manifest.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String UNKNOWN = "<unknown>";
    private static final String[] MEDIA_COLUMNS = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.IS_MUSIC};
    private static final String[] ARTIST_COLUMNS = {MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST};
    private static final String[] ALBUM_COLUMNS = {MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The table is the Uri's last segment: "media", "artists" or "albums". Every row is music,
     * so the IS_MUSIC = 1 selection keeps them all; the projection is ignored (all columns).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any other selection is ignored too, whereas the platform provider filters rows by it.
        String table = uri.getLastPathSegment();
        String[] columns = "artists".equals(table) ? ARTIST_COLUMNS
                : "albums".equals(table) ? ALBUM_COLUMNS : MEDIA_COLUMNS;
        Map<Object, Object[]> rows = new LinkedHashMap<Object, Object[]>();
        for (File file : audioFiles(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), new ArrayList<File>())) {
            String[] tags = WavFiles.tags(file);
            String title = orDefault(tags[0], file.getName().replaceFirst("\\.[^.]*$", ""));
            String artist = orDefault(tags[1], UNKNOWN);
            String album = orDefault(tags[2], UNKNOWN);
            if (columns == ARTIST_COLUMNS) {
                rows.put(artist, new Object[] {id(artist), artist});
            } else if (columns == ALBUM_COLUMNS) {
                // ALBUM_ART is always null here. The platform provider gives a cover path when it
                // has one.
                rows.put(album, new Object[] {id(album), album, null});
            } else {
                rows.put(file, new Object[] {id(file.getAbsolutePath()), title, artist, album,
                        id(artist), id(album), WavFiles.durationMs(file), file.getAbsolutePath(),
                        file.lastModified() / 1000, 1});
            }
        }
        List<Object[]> list = new ArrayList<Object[]>(rows.values());
        if (sortOrder != null) {
            // "<column> ASC|DESC", compared as text ignoring case
            final int index = Arrays.asList(columns).indexOf(sortOrder.trim().split("\\s+")[0]);
            final int sign = sortOrder.trim().toUpperCase().endsWith("DESC") ? -1 : 1;
            if (index >= 0) {
                Collections.sort(list, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        // Numbers sort as text here, so a duration of 100000 ms comes before 30000
                        // ms. The platform provider sorts through SQL.
                        return sign * String.valueOf(a[index]).compareToIgnoreCase(String.valueOf(b[index]));
                    }
                });
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : list) {
            cursor.addRow(row);
        }
        return cursor;
    }

    /** Audio files under the folder and its subfolders, in name order. */
    private static List<File> audioFiles(File folder, List<File> found) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    audioFiles(file, found);
                } else if (file.getName().matches("(?i).*\\.(wav|mp3|m4a|ogg|flac)")) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    /** Stable id from a path or a name, so the three tables agree. */
    private static long id(String key) {
        return key.hashCode() & 0xffffffffL;
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update change nothing here, whereas the platform provider writes them
        // to its database.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
