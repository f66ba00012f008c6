package music.free.utubemp3music.player.model;

/**
 * Directory holding local tracks; the name is the directory's own name.
 */
public class FolderObject extends MusicGroupObject {

    private String path;

    /**
     * The path comes before the name, unlike the parent constructor.
     */
    public FolderObject(long id, String path, String name) {
        super(id, name);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
