package music.free.utubemp3music.player.model;

/**
 * MediaStore album.
 */
public class AlbumObject extends MusicGroupObject {

    // ALBUM_ART column: a file path or null
    private String albumArt;

    /**
     * The album art stays null until setAlbumArt is called.
     */
    public AlbumObject(long id, String name) {
        super(id, name);
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }
}
