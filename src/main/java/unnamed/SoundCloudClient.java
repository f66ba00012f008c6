package unnamed;

import java.io.InputStream;
import java.util.ArrayList;

import music.free.utubemp3music.player.model.TrackObject;

/**
 * Blocking calls to the SoundCloud API; run them on a pool thread. The API address and the client
 * id are read from the system properties "soundcloud.api.url" and "soundcloud.client.id" on each
 * call. Every call returns null on failure.
 */
public class SoundCloudClient {

    /**
     * Read on every call, so a property set at run time, as Device.startServer does, applies to
     * the next request.
     */
    private static String getApiUrl() {
        return System.getProperty("soundcloud.api.url", "https://api.soundcloud.com");
    }

    private static String getClientId() {
        return System.getProperty("soundcloud.client.id", "");
    }

    /**
     * Searches tracks. The query must already be URL-encoded.
     */
    public static ArrayList<TrackObject> searchTracks(String encodedQuery, int offset, int limit) {
        // offset and limit page the results: offset 20 with limit 20 asks for the second page of
        // twenty.
        String url = getApiUrl() + "/tracks?q=" + encodedQuery + "&offset=" + offset + "&limit="
                + limit + "&client_id=" + getClientId();
        InputStream stream = HttpUtils.openStream(url);
        return stream != null ? TrackJsonParser.parseTracks(stream) : null;
    }

    /**
     * Chart of a genre. kind is "top" or "trending"; keyword is the genre key, for example
     * "all-music".
     */
    public static ArrayList<TrackObject> getChartTracks(String keyword, String kind, int offset,
                                                        int limit) {
        // The genre is sent as "soundcloud:genres:<keyword>" with the colons already encoded as
        // %3A; kind and keyword go in as given.
        String url = getApiUrl() + "/charts?kind=" + kind + "&genre=soundcloud%3Agenres%3A" + keyword
                + "&offset=" + offset + "&limit=" + limit + "&client_id=" + getClientId();
        InputStream stream = HttpUtils.openStream(url);
        return stream != null ? TrackJsonParser.parseHotTracks(stream) : null;
    }

    /**
     * Returns the playable address of a track's stream link: the link with the client id added
     * when one is set. Null for an empty link.
     */
    public static String resolveStreamUrl(String streamUrl) {
        if (StringUtils.isEmpty(streamUrl)) {
            return null;
        }
        String clientId = getClientId();
        if (StringUtils.isEmpty(clientId)) {
            return streamUrl;
        }
        // Uses & when the link already has a query: "…/stream?x=1" becomes
        // "…/stream?x=1&client_id=ID".
        return streamUrl + (streamUrl.contains("?") ? "&" : "?") + "client_id=" + clientId;
    }
}
