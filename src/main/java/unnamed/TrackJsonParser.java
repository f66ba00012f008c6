/*
 * Turns JSON into model lists with Gson: genres and playlists from strings, and track arrays and a
 * wrapped hot-track collection from streams. Every method returns null for missing input or a
 * parse failure instead of throwing, so callers must null-check the result. The two stream methods
 * close any non-null stream they receive, whether parsing succeeds or not.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.ResultCollectionObject;
import music.free.utubemp3music.player.model.TrackObject;

public class TrackJsonParser implements AppConstants {
  public static final String TAG = TrackJsonParser.class.getSimpleName();

  public static ArrayList<GenreObject> parseGenres(final String stringGenresObjects) {
    // Both null and empty strings are rejected here, whereas parsePlaylists checks only for null.
    if (!StringUtils.isEmpty(stringGenresObjects)) {
      try {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(stringGenresObjects, new TypeToken<ArrayList<GenreObject>>() {
            }.getType());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return null;
  }

  public static ArrayList<PlaylistObject> parsePlaylists(final String stringResultObject) {
    if (stringResultObject != null) {
      try {
        Gson gson = new GsonBuilder().create();
        ArrayList<PlaylistObject> listPlaylistObjects =
            gson.fromJson(stringResultObject, new TypeToken<ArrayList<PlaylistObject>>() {
            }.getType());
        // A playlist whose JSON lacks the track-id list would otherwise keep it null, so each one
        // gets an empty list that callers can iterate or add to.
        if (listPlaylistObjects != null && listPlaylistObjects.size() > 0) {
          for (PlaylistObject playlistObject : listPlaylistObjects) {
            if (playlistObject.getListTrackIds() == null) {
              playlistObject.setListTrackIds(new ArrayList<>());
            }
          }
        }
        return listPlaylistObjects;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return null;
  }

  public static ArrayList<TrackObject> parseTracks(InputStream iStream) {
    if (iStream == null) {
      // The exception is only logged, never thrown, and the method then returns null.
      new Exception(TAG + " data can not null").printStackTrace();
      return null;
    }
    ArrayList<TrackObject> trackObjects = null;
    try {
      Gson gson = new GsonBuilder().create();
      Type listType = new TypeToken<ArrayList<TrackObject>>() {
      }.getType();
      // The reader uses the platform default charset, and the stream must hold a top-level JSON
      // array.
      trackObjects = gson.fromJson(new InputStreamReader(iStream), listType);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Closing runs even after a parse failure; a failure to close is only logged.
      if (iStream != null) {
        try {
          iStream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return trackObjects;
  }

  public static ArrayList<TrackObject> parseHotTracks(InputStream iStream) {
    if (iStream == null) {
      new Exception(TAG + " data can not null").printStackTrace();
      return null;
    }
    ArrayList<TrackObject> listTrackObjects = null;
    try {
      Gson gson = new GsonBuilder().create();
      // Unlike parseTracks, this expects a top-level object whose track list is taken from
      // ResultCollectionObject; an array here fails and yields null.
      ResultCollectionObject resultObject =
          gson.fromJson(new InputStreamReader(iStream), ResultCollectionObject.class);
      if (resultObject != null) {
        listTrackObjects = resultObject.getListTrackObjects();
        Logger.debug(TAG, "=========>parsingListHotTrackObjects=" + (listTrackObjects != null
            ? listTrackObjects.size() : 0));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (iStream != null) {
        try {
          iStream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return listTrackObjects;
  }
}
