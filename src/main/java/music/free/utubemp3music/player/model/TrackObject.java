package music.free.utubemp3music.player.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

import unnamed.SoundCloudClient;
import unnamed.StringUtils;

/**
 * One song: either a local MediaStore track (it has a file path) or an online track (it has a
 * stream link). Persisted with Gson in the track list files.
 */
public class TrackObject implements Cloneable {

    /**
     * For local tracks this is the MediaStore audio id that getURI appends.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("title")
    private String title;

    @SerializedName("user")
    private UserObject userObject;

    // milliseconds
    @SerializedName("duration")
    private long duration;

    @SerializedName("artwork_url")
    private String artworkUrl;

    @SerializedName("stream_url")
    private String streamUrl;

    // local file; empty for online tracks
    @SerializedName("path")
    private String path;

    @SerializedName("date_created")
    private Date dateCreated;

    @SerializedName("album_id")
    private long albumId;

    @SerializedName("artist_id")
    private long artistId;

    // runtime flags, the libraries re-apply them after loading
    private transient boolean isFavorites;
    private transient boolean isNativeAds;

    /**
     * Only the path decides the kind: a non-empty path makes the track offline.
     */
    public TrackObject(long id, String path, String title) {
        this.id = id;
        this.path = path;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the JSON has no user object.
     */
    public String getAuthor() {
        return userObject != null ? userObject.getUsername() : null;
    }

    public void setUserObject(UserObject userObject) {
        this.userObject = userObject;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Milliseconds, as getStrDuration expects.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Duration as "m:ss", or "h:mm:ss" from one hour up.
     */
    public String getStrDuration() {
        // Integer division drops the leftover milliseconds, so 59999 ms shows as 0:59. Examples:
        // 3725000 ms gives 1:02:05, and 185000 ms gives 3:05.
        long seconds = duration / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public String getPath() {
        return path;
    }

    public boolean isOfflineTrack() {
        // A null or empty path means an online track; every local or online branch uses this test.
        return !StringUtils.isEmpty(path);
    }

    /**
     * MediaStore content URI of an offline track (the image loader reads its embedded art from it);
     * null for online tracks.
     */
    public Uri getURI() {
        if (isOfflineTrack()) {
            // Valid because the ids of local tracks are MediaStore ids.
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
        return null;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public boolean isFavorites() {
        return isFavorites;
    }

    public void setFavorites(boolean isFavorites) {
        this.isFavorites = isFavorites;
    }

    public boolean isNativeAds() {
        return isNativeAds;
    }

    /**
     * Link for MediaPlayer.setDataSource: the file path of an offline track, else the resolved
     * stream URL. May block on the network; null when nothing can be played.
     */
    public String startGetLinkStream(Context context) {
        if (isOfflineTrack()) {
            return path;
        }
        return SoundCloudClient.resolveStreamUrl(streamUrl);
    }

    public TrackObject cloneObject() {
        try {
            // Shallow copy: the UserObject and the Date are shared with the original, and the
            // transient flags are copied too.
            return (TrackObject) super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
