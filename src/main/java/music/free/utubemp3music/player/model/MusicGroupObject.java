package music.free.utubemp3music.player.model;

import android.content.Context;

import java.util.ArrayList;

import music.free.utubemp3music.player.R;

/**
 * A named group of tracks (artist, and the base of playlists, albums and folders).
 */
public class MusicGroupObject {

    private long id;
    private String name;

    // not persisted; playlists keep their track ids instead
    private transient ArrayList<TrackObject> listTrackObjects;

    public MusicGroupObject(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list, created on first use (also after a Gson load).
     */
    public ArrayList<TrackObject> getListTrackObjects() {
        // Gson skips transient fields, so the list can be null after loading even when a
        // constructor ran earlier.
        if (listTrackObjects == null) {
            listTrackObjects = new ArrayList<TrackObject>();
        }
        return listTrackObjects;
    }

    public void addTrackObject(TrackObject trackObject) {
        getListTrackObjects().add(trackObject);
    }

    /**
     * Track count label: singular format for 0 and 1, plural from 2 up.
     */
    public String getStrNumberSongs(Context context) {
        int size = getListTrackObjects().size();
        // Example: 0 and 1 use format_number_music, while 3 songs use format_number_musics.
        int format = size <= 1 ? R.string.format_number_music : R.string.format_number_musics;
        // The count is passed as a string, so both formats must use %s.
        return String.format(context.getString(format), String.valueOf(size));
    }
}
