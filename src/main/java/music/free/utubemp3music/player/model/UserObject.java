package music.free.utubemp3music.player.model;

import com.google.gson.annotations.SerializedName;

/**
 * Artist of a track, stored nested inside the track JSON.
 */
public class UserObject {

    @SerializedName("username")
    private String username;

    /**
     * Gson fills username from the "username" key; this constructor builds one in code.
     */
    public UserObject(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
