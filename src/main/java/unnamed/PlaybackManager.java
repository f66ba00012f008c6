/*
 * Keeps one shared playback state: the track queue, the selected track and its index, the
 * MediaPlayer, and the audio effects attached to it. setQueue and selectTrackById set the
 * position. getNextTrack and getPreviousTrack move it according to the repeat and shuffle
 * preferences. addTrack and insertNext change the queue while keeping currentIndex on the same
 * track. insertNext also records a pending track, which getNextTrack plays before its normal
 * advance.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import java.util.ArrayList;
import java.util.Random;

import music.free.utubemp3music.player.model.TrackObject;

public class PlaybackManager {
  public static final String TAG = PlaybackManager.class.getSimpleName();

  /**
   * Created lazily by getInstance and dropped by clear, after which the next getInstance call
   * builds a fresh manager.
   */
  private static PlaybackManager instance;

  private ArrayList<TrackObject> queue;
  private TrackObject            currentTrack;

  // track moved or inserted right after the first one; played next when set
  private TrackObject pendingNext;
  private boolean     queueDirty;

  /**
   * Position of currentTrack in the queue; -1 means nothing is selected, which makes both
   * navigation methods return null.
   */
  private int     currentIndex       = -1;
  private Random  random             = new Random();
  private MediaPlayer mediaPlayer;
  private Equalizer equalizer;
  private BassBoost bassBoost;
  private Virtualizer virtualizer;
  private PresetReverb presetReverb;

  private PlaybackManager() {
    super();
  }

  public static PlaybackManager getInstance() {
    if (instance == null) {
      instance = new PlaybackManager();
    }
    return instance;
  }

  /**
   * Empties the queue, drops the random generator and forgets the singleton; the player and
   * effects fields are left untouched.
   */
  public void clear() {
    if (queue != null) {
      queue.clear();
      queue = null;
    }
    random = null;
    instance = null;
  }

  /**
   * Releases each non-null effect in order and nulls its field, so the getters return null until
   * new effects are set.
   */
  public void releaseEffects() {
    try {
      if (equalizer != null) {
        equalizer.release();
        equalizer = null;
      }
      if (bassBoost != null) {
        bassBoost.release();
        bassBoost = null;
      }
      if (virtualizer != null) {
        virtualizer.release();
        virtualizer = null;
      }
      if (presetReverb != null) {
        presetReverb.release();
        presetReverb = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Unlike clear, keeps the instance, player and effects and only drops the queue and selection.
   * Because setQueue stores the caller's list itself, clearing here also empties that list for
   * whoever passed it in.
   */
  public void reset() {
    if (queue != null) {
      queue.clear();
      queue = null;
    }
    queueDirty = false;
    currentIndex = -1;
    currentTrack = null;
  }

  /**
   * The previous list is cleared only when a different list replaces it, so passing the same list
   * again keeps its contents. The selection follows the current track by id. For example, if the
   * current track has id 7 and sits at position 3 of the new list, currentIndex becomes 3. If it
   * is absent, currentIndex becomes 0, and an empty list gives -1. A null list leaves currentIndex
   * unchanged.
   */
  public void setQueue(final ArrayList<TrackObject> list) {
    if (queue != null && queue != list) {
      queue.clear();
      queue = null;
    }
    queueDirty = false;
    if (list != null) {
      int size = list.size();
      if (size > 0) {
        boolean findFirstIndex = true;
        if (currentTrack != null) {
          for (TrackObject track : list) {
            if (currentTrack.getId() == track.getId()) {
              findFirstIndex = false;
              currentIndex = list.indexOf(track);
              break;
            }
          }
        }
        if (findFirstIndex) {
          currentIndex = 0;
        }
      } else {
        currentIndex = -1;
      }
    }
    queue = list;
  }

  /**
   * Linear scan that returns the first queued track with a matching id, or null.
   */
  public TrackObject findTrackById(final long trackId) {
    if (queue != null && queue.size() > 0) {
      for (TrackObject track : queue) {
        if (track.getId() == trackId) {
          return track;
        }
      }
    }
    return null;
  }

  public boolean selectTrack(final TrackObject trackObject) {
    return selectTrackById(trackObject.getId());
  }

  /**
   * Returns false only when there is no queue or it is empty. An unknown id selects the first
   * track and still reports true. For example, queue ids [4, 9] and id 5 give currentTrack id 4,
   * index 0 and true.
   */
  public boolean selectTrackById(final long trackId) {
    boolean success = false;
    if (queue != null && queue.size() > 0) {
      this.currentTrack = findTrackById(trackId);
      if (currentTrack == null) {
        currentTrack = queue.get(0);
      }
      currentIndex = queue.indexOf(currentTrack);
      if (currentIndex < 0) {
        currentIndex = 0;
      } else {
        success = true;
      }
    }
    return success;
  }

  public ArrayList<TrackObject> getQueue() {
    return queue;
  }

  public TrackObject getCurrentTrack() {
    return currentTrack;
  }

  /**
   * Returns -1 when no track is selected.
   */
  public long getCurrentTrackId() {
    return currentTrack != null ? currentTrack.getId() : -1;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Priority order: a pending insertNext track still in the queue, then repeat of the same track
   * (only when the current track just ended, so a manual skip ignores repeat), then a random index
   * under shuffle, then the next index with wrap-around. For example, with 3 tracks and index 2,
   * the index becomes 3, which wraps to 0. Returns null for a missing or empty queue or index -1.
   */
  public TrackObject getNextTrack(final Context context, final boolean isHandlingEndOfTrack) {
    TrackObject track = null;
    if (queue != null) {
      // The pending mark is consumed only when the track is still queued; otherwise it stays set
      // and is checked again on the next call.
      if (pendingNext != null) {
        int index = queue.indexOf(pendingNext);
        if (index >= 0) {
          pendingNext = null;
          currentIndex = index;
          track = queue.get(currentIndex);
          currentTrack = track;
          return track;
        }
      }
      int size = queue.size();
      Logger.debug(TAG, "==========>currentIndex=" + currentIndex);
      if (size > 0 && currentIndex >= 0 && currentIndex <= size) {
        if (AppPrefs.isRepeat(context) && isHandlingEndOfTrack && currentTrack != null) {
          track = currentTrack;
        } else if (AppPrefs.isShuffle(context)) {
          currentIndex = random.nextInt(size);
          currentTrack = queue.get(currentIndex);
          track = currentTrack;
        } else {
          currentIndex = currentIndex + 1;
          if (currentIndex >= size) {
            currentIndex = 0;
            currentTrack = queue.get(currentIndex);
            track = currentTrack;
          } else {
            currentTrack = queue.get(currentIndex);
            track = currentTrack;
          }
        }
      }
    }
    return track;
  }

  /**
   * Repeat has no effect here. Shuffle picks any index, even the current one; otherwise the index
   * steps back and wraps to the end. For example, with 3 tracks, index 0 becomes 2. An index equal
   * to the size steps to the last track.
   */
  public TrackObject getPreviousTrack(final Context context) {
    if (queue != null) {
      int size = queue.size();
      if (size > 0 && currentIndex >= 0 && currentIndex <= size) {
        AppPrefs.isRepeat(context);
        if (AppPrefs.isShuffle(context)) {
          currentIndex = random.nextInt(size);
          currentTrack = queue.get(currentIndex);
          return currentTrack;
        }
        currentIndex = currentIndex - 1;
        if (currentIndex < 0) {
          currentIndex = size - 1;
          currentTrack = queue.get(currentIndex);
          return currentTrack;
        } else {
          currentTrack = queue.get(currentIndex);
          return currentTrack;
        }
      }
    }
    return null;
  }

  public MediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * A zero session id counts as no usable player. Exceptions, such as MediaPlayer throwing in an
   * illegal state, are logged and reported as not playing.
   */
  public boolean isPlaying() {
    try {
      return hasAudioSession() && mediaPlayer.isPlaying();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public boolean hasAudioSession() {
    try {
      int sessionId = mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
      return sessionId != 0;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public void setMediaPlayer(MediaPlayer mediaPlayer) {
    this.mediaPlayer = mediaPlayer;
  }

  public Equalizer getEqualizer() {
    return equalizer;
  }

  public void setEqualizer(Equalizer equalizer) {
    this.equalizer = equalizer;
  }

  public BassBoost getBassBoost() {
    return bassBoost;
  }

  public void setBassBoost(BassBoost bassBoost) {
    this.bassBoost = bassBoost;
  }

  public Virtualizer getVirtualizer() {
    return virtualizer;
  }

  public void setVirtualizer(
      Virtualizer virtualizer) {
    this.virtualizer = virtualizer;
  }

  public PresetReverb getPresetReverb() {
    return presetReverb;
  }

  public void setPresetReverb(
      PresetReverb presetReverb) {
    this.presetReverb = presetReverb;
  }

  public void setQueueDirty(boolean queueDirty) {
    this.queueDirty = queueDirty;
  }

  /**
   * With no queue, the given object itself (not a clone) becomes a one-item queue through
   * setQueue, which also sets the index. Otherwise a track whose id is already queued is rejected,
   * and a clone is added at the front or the end. The method returns whether anything was added.
   */
  public boolean addTrack(final TrackObject track, final boolean isInsertToFirst) {
    boolean added = false;
    if (track != null) {
      if (queue == null) {
        ArrayList<TrackObject> list = new ArrayList<TrackObject>();
        list.add(track);
        setQueue(list);
        added = true;
      } else {
        TrackObject objectFound = findTrackById(track.getId());
        if (objectFound == null) {
          TrackObject cloneTrack = track.cloneObject();
          if (cloneTrack != null) {
            // Inserting at the front shifts the selected track, so the index follows it.
            if (isInsertToFirst) {
              queue.add(0, cloneTrack);
              if (currentIndex >= 0) {
                currentIndex++;
              }
              added = true;
            } else {
              queue.add(cloneTrack);
              added = true;
            }
          }
        }
      }
    }
    return added;
  }

  /**
   * With no queue, the track starts a new one. A new track in a queue of two or more is cloned
   * into position 1 and marked pending; in a shorter queue it is appended without a pending mark.
   * An already queued track is moved to position 1 only if it sits beyond it, so a track at 0 or 1
   * returns false.
   */
  public boolean insertNext(
      final TrackObject track) {
    boolean inserted = false;
    if (track != null) {
      if (queue == null) {
        ArrayList<TrackObject> list = new ArrayList<TrackObject>();
        list.add(track);
        setQueue(list);
        inserted = true;
      } else {
        TrackObject objectFound = findTrackById(track.getId());
        if (objectFound == null) {
          TrackObject copyTrack = track.cloneObject();
          if (copyTrack != null) {
            if (queue.size() >= 2) {
              pendingNext = copyTrack;
              queue.add(1, copyTrack);
              // Inserting at position 1 shifts every entry from 1 onward, so only index 0 stays
              // put.
              if (currentIndex >= 1) {
                currentIndex++;
              }
              inserted = true;
            } else {
              queue.add(copyTrack);
              inserted = true;
            }
          }
        } else {
          int index = queue.indexOf(objectFound);
          if (index > 1) {
            pendingNext = objectFound;
            queue.remove(index);
            queue.add(1, objectFound);
            // The index follows the selected track, which the move may shift or carry to 1.
            if (currentIndex >= 1 && currentIndex <= index) {
              // Example: moving the track at index 4 to 1 turns a currentIndex of 2 into 3 and a
              // currentIndex of 4 into 1. Indexes 0 and 5 are outside the shifted range and stay
              // as they are.
              currentIndex = currentIndex == index ? 1 : currentIndex + 1;
            }
            inserted = true;
          }
        }
      }
    }
    return inserted;
  }

  public boolean containsTrack(final long trackId) {
    if (queue != null && queue.size() > 0) {
      for (TrackObject track : queue) {
        if (track.getId() == trackId) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when the id is at position 0 or 1; a queue with fewer than two tracks always gives false.
   */
  public boolean isUpcoming(
      final long trackId) {
    try {
      if (queue != null && queue.size() >= 2) {
        return queue.get(1).getId() == trackId || queue.get(0).getId() == trackId;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }
}
