/*
 * Gson-mapped genre entry that also carries a selection flag for the UI. cloneObject gives a
 * shallow copy whose selection and kind can then be changed without touching the original.
 */
package music.free.utubemp3music.player.model;

import com.google.gson.annotations.SerializedName;

/**
 * Chart genre. The keyword is the chart genre slug, the kind is "top" or "trending".
 */
public class GenreObject implements Cloneable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("keyword")
    private String keyword;

    @SerializedName("kind")
    private String kind;

    /**
     * Gson skips transient fields when reading and writing, so a loaded or parsed genre starts
     * unselected.
     */
    private transient boolean selected;

    /**
     * Each constructor leaves the other fields null: this one sets no name, and the next one sets
     * no keyword or kind.
     */
    public GenreObject(String id, String keyword, String kind) {
        this.id = id;
        this.keyword = keyword;
        this.kind = kind;
    }

    public GenreObject(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public GenreObject cloneObject() {
        try {
            // Object.clone copies every field shallowly; it cannot throw here because the class
            // implements Cloneable, so the null return below is not reached.
            return (GenreObject) super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
