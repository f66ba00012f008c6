package music.free.utubemp3music.player.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * User playlist. Only the id, the name and the track ids are persisted; the tracks are resolved
 * from the shared playlist track list when loading.
 */
public class PlaylistObject extends MusicGroupObject {

    /**
     * Only the ids are serialised; the inherited track list is transient.
     */
    @SerializedName("track_ids")
    private ArrayList<Long> listTrackIds;

    public PlaylistObject(long id, String name) {
        super(id, name);
        // Non-null when built here, but a Gson load can leave it null, hence the null checks
        // below.
        listTrackIds = new ArrayList<Long>();
    }

    public ArrayList<Long> getListTrackIds() {
        return listTrackIds;
    }

    public void setListTrackIds(ArrayList<Long> listTrackIds) {
        this.listTrackIds = listTrackIds;
    }

    /**
     * @param alsoRecordId true for a newly added song (its id is stored once); false when
     *                     rebuilding the list from the stored ids
     */
    public void addTrackObject(TrackObject trackObject, boolean alsoRecordId) {
        // The object list accepts duplicates; only the stored ids are kept unique.
        getListTrackObjects().add(trackObject);
        if (alsoRecordId) {
            if (listTrackIds == null) {
                listTrackIds = new ArrayList<Long>();
            }
            // The long is boxed to Long, so contains compares by value.
            if (!listTrackIds.contains(trackObject.getId())) {
                listTrackIds.add(trackObject.getId());
            }
        }
    }

    /**
     * Removes the track with the same id (any instance) and its stored id.
     */
    public void removeTrackObject(TrackObject trackObject) {
        long trackId = trackObject.getId();
        Iterator<TrackObject> iterator = getListTrackObjects().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == trackId) {
                iterator.remove();
            }
        }
        if (listTrackIds != null) {
            // Removes the first matching id value, not an index.
            listTrackIds.remove(Long.valueOf(trackId));
        }
    }

    /**
     * True if the playlist holds the id (read from the stored ids).
     */
    public boolean containsTrack(long trackId) {
        // Reads the stored ids, so it works before the track objects are resolved.
        return listTrackIds != null && listTrackIds.contains(trackId);
    }
}
