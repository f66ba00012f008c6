package music.free.utubemp3music.player.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Chart answer: {"collection":[{"track":{...}}, ...]}.
 */
public class ResultCollectionObject {

    @SerializedName("collection")
    private ArrayList<TrackItem> collection;

    /**
     * The unwrapped tracks (entries without a track are skipped), or null without a collection.
     */
    public ArrayList<TrackObject> getListTrackObjects() {
        // Null means the answer had no collection, which is not the same as an empty list.
        if (collection == null) {
            return null;
        }
        ArrayList<TrackObject> list = new ArrayList<TrackObject>();
        for (TrackItem item : collection) {
            // Null entries and entries without a track are dropped rather than added as null.
            if (item != null && item.track != null) {
                list.add(item.track);
            }
        }
        return list;
    }

    private static class TrackItem {
        @SerializedName("track")
        TrackObject track;
    }
}
