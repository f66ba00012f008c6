/*
 * Singleton that holds the player's music library in memory and writes its user lists to JSON
 * files in a hidden folder on external storage. Device tracks come from a MediaStore query into
 * allTracks, and albums, artists and folders are built from those same track objects. Favorites,
 * history, played tracks, the shared pool of playlist tracks, playlists and favorite genres are
 * read from and written to .dat files, and most changes are saved on the query thread pool. Call
 * order matters: the playlist-track pool must load before playlists, because playlists store only
 * track ids, and allTracks must load before the groups are built. Each track list is picked by an
 * int type code, and getTrackList maps both the main codes and their aliases to a list.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import music.free.utubemp3music.player.DBFragmentActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.model.AlbumObject;
import music.free.utubemp3music.player.model.FolderObject;
import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.model.MusicGroupObject;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.model.UserObject;

/**
 * Every list field starts null and stays null until its load method runs. Most callers treat null
 * as "nothing to do", so an unloaded library gives empty results rather than errors.
 */
public class MusicLibrary implements AppConstants {
	public static final String TAG = MusicLibrary.class.getSimpleName();
	/**
	 * Created on the first getInstance call. release sets it back to null, so the next getInstance
	 * builds a new, empty library that needs loading again.
	 */
	private static MusicLibrary instance;
	/**
	 * Genres read from the region's asset file. loadGenres marks each one selected when its id is
	 * among the favorite genres.
	 */
	private ArrayList<GenreObject> genreMusic;
	/**
	 * Besides the user's choices, this list holds an "all music" entry at index 0 and addMoreGenre
	 * at the end. Neither of those two is saved to disk.
	 */
	private ArrayList<GenreObject> favoriteGenres;
	/**
	 * Type 1 list. Entries are clones, always flagged favorite, and insertTrack keeps at most 50
	 * of them, newest first.
	 */
	private ArrayList<TrackObject> favoriteTracks;
	/**
	 * Type 5 pool that every playlist resolves its track ids against. addSongToPlaylist adds a
	 * track id to it only when that id is not already present.
	 */
	private ArrayList<TrackObject> playlistTracks;
	private ArrayList<TrackObject> historyTracks;
	private ArrayList<TrackObject> playedTracks;
	private ArrayList<PlaylistObject> listPlaylistObjects;
	/**
	 * Tracks on the device, sorted newest first. The albums, artists and folders hold these same
	 * objects, not copies.
	 */
	private ArrayList<TrackObject> allTracks;
	private ArrayList<TrackObject> currentTracks;
	private MusicGroupObject selectedGroup;
	/**
	 * addMoreGenre is kept as a field so addFavoriteGenre can insert new genres just before it.
	 */
	private GenreObject selectedGenre, addMoreGenre;
	/**
	 * A non-null value means the image loader has already been set up for this instance.
	 */
	private ImageLoaderConfiguration mImageLoaderConfig;
	/**
	 * albums, artists and folders are built lazily by loadGroups and returned as live lists by
	 * getGroupsByType.
	 */
	private ArrayList<MusicGroupObject> artists;
	private ArrayList<FolderObject> folders;
	private ArrayList<AlbumObject> albums;

	public static MusicLibrary getInstance() {
		if (instance == null) {
			instance = new MusicLibrary();
		}
		return instance;
	}

	/**
	 * Sets up the image loader once per library instance: memory and disk images capped at
	 * 300x300, a disk cache of 52428800 bytes (50 MiB), and tasks run in FIFO order.
	 */
	public void initImageLoader(Context context) {
		if (mImageLoaderConfig == null) {
			mImageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
					.memoryCacheExtraOptions(300, 300).threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.imageDownloader(new EmbeddedArtDownloader(context))
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(52428800)
					.diskCacheExtraOptions(300, 300, null)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.writeDebugLogs().build();
			ImageLoader.getInstance().init(mImageLoaderConfig);
		}
	}

	/**
	 * The order is required. Favorites load before allTracks so loadAllTracks can set favorite
	 * flags, and the type 5 pool loads before loadPlaylists so stored ids can be resolved to
	 * tracks.
	 */
	public void loadLibrary(Context context) {
		loadTrackList(1);
		loadTrackList(11);
		loadTrackList(10);
		loadTrackList(5);
		loadPlaylists();
		loadAllTracks(context);
	}

	private MusicLibrary() {
	}

	/**
	 * Each list is cleared before its field is nulled, so a caller still holding a list from a
	 * getter also sees it empty. Nulling instance at the end throws away the rest of this object's
	 * state.
	 */
	public void release() {
		if (genreMusic != null) {
			genreMusic.clear();
			genreMusic = null;
		}

		if (listPlaylistObjects != null) {
			listPlaylistObjects.clear();
			listPlaylistObjects = null;
		}

		if (favoriteGenres != null) {
			favoriteGenres.clear();
			favoriteGenres = null;
		}

		if (favoriteTracks != null) {
			favoriteTracks.clear();
			favoriteTracks = null;
		}

		if (allTracks != null) {
			allTracks.clear();
			allTracks = null;
		}

		if (historyTracks != null) {
			historyTracks.clear();
			historyTracks = null;
		}

		if (playedTracks != null) {
			playedTracks.clear();
			playedTracks = null;
		}

		if (artists != null) {
			artists.clear();
			artists = null;
		}

		if (folders != null) {
			folders.clear();
			folders = null;
		}

		if (albums != null) {
			albums.clear();
			albums = null;
		}

		mImageLoaderConfig = null;
		instance = null;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers show up here too.
	 */
	public ArrayList<GenreObject> getGenreMusic() {
		return genreMusic;
	}

	public ArrayList<PlaylistObject> getPlaylists() {
		return listPlaylistObjects;
	}

	public void setPlaylists(ArrayList<PlaylistObject> listPlaylistObjects) {
		this.listPlaylistObjects = listPlaylistObjects;
	}

	/**
	 * Does nothing until loadPlaylists has set a list. The add runs under the same lock
	 * savePlaylists uses, and the whole list is then written on the query pool.
	 */
	public void addPlaylist(final PlaylistObject playlist) {
		if (listPlaylistObjects == null || playlist == null) {
			return;
		}

		synchronized (this) {
			listPlaylistObjects.add(playlist);
		}

		ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {

			@Override
			public void run() {
				savePlaylists();
			}
		});
	}

	/**
	 * The match is exact and case-sensitive, unlike genre and folder lookups, which ignore case.
	 */
	public boolean containsPlaylist(String name) {
		if (!StringUtils.isEmpty(name) && listPlaylistObjects != null
				&& listPlaylistObjects.size() > 0) {
			for (PlaylistObject playlistObject : listPlaylistObjects) {
				if (playlistObject.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Renames the object in place and saves every playlist. It does not check that the playlist is
	 * in the list; only the list's contents are written.
	 */
	public void renamePlaylist(PlaylistObject playlist, String name) {
		if (listPlaylistObjects == null || playlist == null
				|| StringUtils.isEmpty(name)) {
			return;
		}
		playlist.setName(name);
		ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {

			@Override
			public void run() {
				savePlaylists();
			}
		});
	}

	// 3: albums, 4: artists, 2: folders
	public ArrayList<? extends MusicGroupObject> getGroupsByType(int type) {
		// Returns null for any other type, and also while that group has not been loaded.
		if (type == 3) {
			return albums;
		} else if (type == 4) {
			return artists;
		} else if (type == 2) {
			return folders;
		}
		return null;
	}

	/**
	 * Folders are built only from allTracks, and albums and artists attach tracks from it, so
	 * loadAllTracks must run first or the groups come out with no tracks.
	 */
	public void loadGroups(Context context, int type) {
		if (type == 3) {
			loadAlbums(context);
		} else if (type == 4) {
			loadArtists(context);
		} else if (type == 2) {
			loadFolders();
		}
	}

	/**
	 * Queries only while the list is null or empty. When the query returns no rows, artists stays
	 * null, so the next call queries again.
	 */
	public void loadArtists(Context context) {
		if (artists == null || artists.size() <= 0) {
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null,
					MediaStore.Audio.Artists.ARTIST + " ASC");
			if (cursor == null) {
				Logger.log(TAG, "Failed to retrieve music: cursor is null :-(");
			} else if (!cursor.moveToFirst()) {
				Logger.log(TAG,
						"Failed to move cursor to first row (no query results).");
				cursor.close();
			} else {
				int idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
				int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
				long id;
				String artist;
				artists = new ArrayList<MusicGroupObject>();
				MusicGroupObject artistObject;
				do {
					id = cursor.getLong(idColumn);
					artist = cursor.getString(artistColumn);
					artistObject = new MusicGroupObject(id, artist);
					artists.add(artistObject);
					// Each artist scans all of allTracks, so the cost is artists times tracks: 100
					// artists and 2,000 tracks give 200,000 id comparisons.
					addTracksToArtist(artistObject);
				} while (cursor.moveToNext());
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The list is replaced even when allTracks is empty. Because the guard checks for size 0, an
	 * empty result is rebuilt on the next call.
	 */
	public void loadFolders() {
		if (folders == null || folders.size() <= 0) {
			folders = new ArrayList<FolderObject>();
			if (allTracks != null && allTracks.size() > 0) {
				FolderObject folderObject;
				String path;
				String title;
				for (TrackObject trackObject : allTracks) {
					// getParent of "/sdcard/Music/a.mp3" is "/sdcard/Music", so every track in
					// that directory lands in the same FolderObject.
					path = new File(trackObject.getPath()).getParent();

					if (StringUtils.isEmpty(path)) {
						continue;
					}

					// findFolder ignores case, so "/Music" and "/music" join one folder, named
					// after whichever path comes first.
					folderObject = findFolder(path);
					if (folderObject == null) {
						title = new File(path).getName();
						// The folder id is derived from the path string, so the same path gives
						// the same id each time the folders are rebuilt.
						folderObject = new FolderObject(path.hashCode(), path,
								title);
						folders.add(folderObject);
					}
					folderObject.addTrackObject(trackObject);
				}
			}
		}
	}

	private FolderObject findFolder(String path) {
		if (folders != null && folders.size() > 0) {
			for (FolderObject folderObject : folders) {
				if (folderObject.getPath().equalsIgnoreCase(path)) {
					return folderObject;
				}
			}
		}
		return null;
	}

	/**
	 * Same pattern as loadArtists. The art path is copied from the ALBUM_ART column as is,
	 * including when the column is null.
	 */
	public void loadAlbums(Context context) {
		if (albums == null || albums.size() <= 0) {
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null,
					MediaStore.Audio.Albums.ALBUM + " ASC");
			if (cursor == null) {
				Logger.log(TAG, "Failed to retrieve music: cursor is null :-(");
			} else if (!cursor.moveToFirst()) {
				Logger.log(TAG,
						"Failed to move cursor to first row (no query results).");
				cursor.close();
			} else {
				int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
				int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
				int albumArtColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
				long id;
				String title;
				String albumArt;
				albums = new ArrayList<AlbumObject>();
				AlbumObject albumObject;
				do {
					id = cursor.getLong(idColumn);
					title = cursor.getString(titleColumn);
					albumArt = cursor.getString(albumArtColumn);
					albumObject = new AlbumObject(id, title);
					albumObject.setAlbumArt(albumArt);
					albums.add(albumObject);
					addTracksToAlbum(albumObject);
				} while (cursor.moveToNext());
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Matches on the MediaStore artist id and adds the shared allTracks objects, so a favorite
	 * flag set on one of them shows in every view.
	 */
	private void addTracksToArtist(MusicGroupObject artistObject) {
		if (artistObject == null || allTracks == null || allTracks.size() <= 0) {
			return;
		}

		for (TrackObject trackObject : allTracks) {
			if (trackObject.getArtistId() == artistObject.getId()) {
				artistObject.addTrackObject(trackObject);
			}
		}
	}

	private void addTracksToAlbum(AlbumObject albumObject) {
		if (albumObject == null || allTracks == null || allTracks.size() <= 0) {
			return;
		}

		for (TrackObject trackObject : allTracks) {
			if (trackObject.getAlbumId() == albumObject.getId()) {
				albumObject.addTrackObject(trackObject);
			}
		}
	}

	/**
	 * The playlist is removed first, so the scan below checks only the remaining playlists. A
	 * track leaves the shared type 5 pool only when no other playlist still holds its id.
	 */
	public synchronized void removePlaylist(final PlaylistObject playlistObject) {
		if (listPlaylistObjects == null || listPlaylistObjects.size() <= 0) {
			return;
		}
		listPlaylistObjects.remove(playlistObject);

		final ArrayList<TrackObject> listDeleteTracks = playlistObject
				.getListTrackObjects();

		boolean wasRemoved = false;
		if (listDeleteTracks != null && listDeleteTracks.size() > 0) {
			boolean canDelete = true;
			for (TrackObject trackObject : listDeleteTracks) {
				canDelete = true;
				for (PlaylistObject playlist : listPlaylistObjects) {
					if (playlist.containsTrack(trackObject.getId())) {
						canDelete = false;
						break;
					}
				}
				if (canDelete) {
					// Removal is by object equality, not by id, unlike removeTrackById.
					playlistTracks.remove(trackObject);
					wasRemoved = true;
				}
			}
			// Empties the removed playlist's own track list once the pool has been updated.
			listDeleteTracks.clear();
		}

		// Copied into a final local so the background task can read it. tracks.dat is rewritten
		// only when the pool actually changed.
		final boolean saveTracks = wasRemoved;
		ThreadPoolManager.getInstance().getQueryPool().execute(new Runnable() {

			@Override
			public void run() {
				savePlaylists();
				if (saveTracks) {
					saveTrackList(5);
				}
			}
		});
	}

	/**
	 * Writes the whole playlist list to playlists.dat as JSON. It returns silently when external
	 * storage is unavailable. It locks the same monitor as the synchronized playlist edits, so a
	 * save never serializes a list that is halfway through a change.
	 */
	public synchronized void savePlaylists() {
		File tempDirectory = getTempDir();

		if (tempDirectory == null || listPlaylistObjects == null) {
			return;
		}

		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<ArrayList<PlaylistObject>>() {
		}.getType();
		String json = gson.toJson(listPlaylistObjects, type);
		Logger.log(TAG, "=============>savePlaylistObjects=" + json
				+ "==>path=" + tempDirectory.getAbsolutePath());
		FileUtils.writeString(tempDirectory.getAbsolutePath(),
				"playlists.dat", json);
	}

	/**
	 * Aliased type codes resolve to the same list, so findTrack(14, id) and findTrack(1, id)
	 * search the same favorites.
	 */
	public TrackObject findTrack(int type, long id) {
		return findTrackInList(getTrackList(type), id);
	}

	public TrackObject findTrackInList(ArrayList<TrackObject> list, long id) {
		if (list != null && list.size() > 0) {
			for (TrackObject trackObject : list) {
				if (trackObject.getId() == id) {
					return trackObject;
				}
			}
		}
		return null;
	}

	/**
	 * Runs insertTrack on the query pool, so the callback fires on that worker thread, not the
	 * caller's.
	 */
	public void addTrack(final int type, final TrackObject trackObject, final Callback callback) {
		ThreadPoolManager.getInstance().getQueryPool()
		.execute(new Runnable() {

			@Override
			public void run() {
				insertTrack(type, trackObject, callback);
			}
		});
	}

	/**
	 * Keeps the list in most-recent-first order. A known id is moved to index 0 without making a
	 * duplicate, and a new id is cloned and put at index 0. Example: a list of 50 gets a new
	 * track, grows to 51, and index 50 (the oldest) is dropped. Moving an existing entry never
	 * changes the size.
	 */
	public void insertTrack(int type, TrackObject trackObject, Callback callback) {
		ArrayList<TrackObject> listTrackObjects = getTrackList(type);

		if (listTrackObjects == null || trackObject == null) {
			return;
		}

		// Locks the list itself, the same monitor removeFavoriteNow and removeTrackById use, so a
		// move, add or trim is never interleaved with another edit.
		synchronized (listTrackObjects) {
			TrackObject oldTrackObject = findTrack(type, trackObject.getId());
			TrackObject copyNewTrackObject;
			if (oldTrackObject != null) {
				// Only favorites carry the flag. Other list types keep whatever the track or its
				// clone already had.
				if (type == 1) {
					oldTrackObject.setFavorites(true);
				}
				listTrackObjects.remove(oldTrackObject);
				listTrackObjects.add(0, oldTrackObject);
			} else {
				copyNewTrackObject = trackObject.cloneObject();
				if (type == 1) {
					copyNewTrackObject.setFavorites(true);
				}
				listTrackObjects.add(0, copyNewTrackObject);
				int size = listTrackObjects.size();
				if (size > 50) {
					listTrackObjects.remove(size - 1);
				}
			}
			saveTrackList(type);
			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	/**
	 * In-memory lists are purged only after the file is actually deleted. When the delete fails or
	 * the path is empty, nothing changes and the callback is not called.
	 */
	public void deleteTrack(TrackObject trackObject, Callback callback) {
		try {
			File file = null;
			String path = trackObject.getPath();
			if (!StringUtils.isEmpty(path)) {
				file = new File(path);
			}

			if (file != null && file.exists() && file.isFile()) {
				try {
					if (file.delete()) {
						// Called with a null callback so favorite.dat is rewritten at once, before
						// the caller's own callback runs below.
						removeFavoriteNow(trackObject, null);
						ArrayList<TrackObject> queue = PlaybackManager
								.getInstance().getQueue();
						removeTrackById(queue, trackObject.getId());
						removeTrackById(allTracks, trackObject.getId());
						removeTrackById(historyTracks, trackObject.getId());
						removeTrackById(favoriteTracks, trackObject.getId());
						removeTrackById(playedTracks, trackObject.getId());
						if (listPlaylistObjects != null
								&& listPlaylistObjects.size() > 0) {
							// removeSongFromPlaylist returns true only once no playlist holds the
							// id anymore, so the loop stops after the last playlist containing the
							// track has dropped it. Each step saves the playlists.
							for (PlaylistObject playlist : listPlaylistObjects) {
								if (removeSongFromPlaylist(trackObject,
										playlist, null, true)) {
									break;
								}
							}
						}

						if (callback != null) {
							callback.onComplete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeFavorite(final TrackObject trackObject,
			final Callback callback) {
		ThreadPoolManager.getInstance().getQueryPool()
		.execute(new Runnable() {

			@Override
			public void run() {
				removeFavoriteNow(trackObject, callback);
			}
		});
	}

	/**
	 * favoriteTracks holds clones, so the stored entry is found again by id instead of removing
	 * the caller's object. The flag is then cleared on the first match by id in each other list.
	 */
	private void removeFavoriteNow(TrackObject trackObject, Callback callback) {
		if (favoriteTracks == null || trackObject == null) {
			return;
		}

		synchronized (favoriteTracks) {
			long id = trackObject.getId();
			TrackObject actualTrack = findTrack(1,
					trackObject.getId());
			if (actualTrack != null) {
				favoriteTracks.remove(actualTrack);
			}
			setFavoriteFlag(allTracks, id, false);
			setFavoriteFlag(playlistTracks, id, false);
			setFavoriteFlag(historyTracks, id, false);
			setFavoriteFlag(playedTracks, id, false);
			saveTrackList(1);
			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	/**
	 * Title and key are both lowercased with Locale.US, so the match ignores case. Matches are
	 * clones. An empty key returns a shallow copy of allTracks. A null or empty allTracks is
	 * returned as is.
	 */
	public ArrayList<TrackObject> searchTracks(String key) {
		ArrayList<TrackObject> list = allTracks;
		if (list != null && list.size() > 0) {
			if (!StringUtils.isEmpty(key)) {
				TrackObject trackObject;
				list = new ArrayList<TrackObject>();
				int max;
				// Reads the size and the items under the allTracks lock, the same lock
				// removeTrackById takes when deleteTrack purges this list, so a delete cannot
				// shrink the list during the scan.
				synchronized (allTracks) {
					max = allTracks.size();
					if (max > 0) {
						for (int i = 0; i < max; i++) {
							trackObject = allTracks.get(i);
							if (trackObject.getTitle()
									.toLowerCase(Locale.US).contains(key.toLowerCase(Locale.US))) {
								list.add(trackObject.cloneObject());
							}
						}
					}
				}
			} else {
				list = (ArrayList<TrackObject>) list.clone();
			}
		}
		return list;
	}

	/**
	 * Removes only the first element with that id. Removing through the iterator lets the loop
	 * delete while walking the list.
	 */
	public boolean removeTrackById(ArrayList<TrackObject> list, long id) {
		if (list != null && list.size() > 0) {
			synchronized (list) {
				Iterator<TrackObject> iterator = list.iterator();
				TrackObject trackObject;
				while (iterator.hasNext()) {
					trackObject = iterator.next();
					if (trackObject.getId() == id) {
						iterator.remove();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Linear scan of favorites. Any exception during the walk is caught and reported as not
	 * favorite.
	 */
	public boolean isFavorite(long id) {
		try {
			if (favoriteTracks != null && favoriteTracks.size() > 0) {
				for (TrackObject trackObject : favoriteTracks) {
					if (trackObject.getId() == id) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * When storage is available, playlists always ends up as a non-null list, even if the file is
	 * missing or unreadable. Without storage it stays null, and addPlaylist and renamePlaylist do
	 * nothing.
	 */
	public void loadPlaylists() {
		File tempDirectory = getTempDir();
		if (tempDirectory != null) {
			String content = FileUtils.readString(
					tempDirectory.getAbsolutePath(),
					"playlists.dat");
			ArrayList<PlaylistObject> list = TrackJsonParser
					.parsePlaylists(content);
			if (list != null && list.size() > 0) {
				setPlaylists(list);
			} else {
				list = new ArrayList<PlaylistObject>();
				setPlaylists(list);
			}

			if (list.size() > 0) {
				for (PlaylistObject playlistObject : list) {
					// Resolves each playlist's stored ids against the type 5 pool, so the pool
					// must already be loaded.
					loadPlaylistTracks(playlistObject);
				}
			}
		}
	}

	/**
	 * Returns the File whether or not mkdirs succeeded, and null only when storage is reported
	 * unavailable or an exception occurs.
	 */
	public File getStorageDir() {
		File rootPath = null;
		if (AppInfo.isStorageAvailable()) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory(),
						"melomusic");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				rootPath = dir;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rootPath;
	}

	/**
	 * Every .dat file this class reads or writes lives in this ".temp" folder, so no storage means
	 * no persistence and every save becomes a silent no-op.
	 */
	public File getTempDir() {
		File tempPath = null;
		File rootPath = getStorageDir();
		if (rootPath != null) {
			tempPath = new File(rootPath, ".temp");
			if (!tempPath.exists()) {
				tempPath.mkdirs();
			}
		}

		return tempPath;
	}

	// 1/14: favorites, 5: playlist tracks, 10/22: history, 11/24: played
	public ArrayList<TrackObject> getTrackList(int type) {
		// The aliases 14, 22 and 24 only work for reads: getFileName and setTrackList recognize
		// only 1, 5, 10 and 11.
		ArrayList<TrackObject> listTrackObjects = null;
		if (type == 1 || type == 14) {
			listTrackObjects = favoriteTracks;
		} else if (type == 5) {
			listTrackObjects = playlistTracks;
		} else if (type == 10 || type == 22) {
			listTrackObjects = historyTracks;
		} else if (type == 11 || type == 24) {
			listTrackObjects = playedTracks;
		}
		return listTrackObjects;
	}

	public String getFileName(int type) {
		String fileName = null;
		if (type == 1) {
			fileName = "favorite.dat";
		} else if (type == 5) {
			fileName = "tracks.dat";
		} else if (type == 10) {
			fileName = "history.dat";
		} else if (type == 11) {
			fileName = "played.dat";
		}
		return fileName;
	}

	public void setTrackList(int type, ArrayList<TrackObject> list) {
		if (type == 1) {
			favoriteTracks = list;
		} else if (type == 5) {
			playlistTracks = list;
		} else if (type == 10) {
			historyTracks = list;
		} else if (type == 11) {
			playedTracks = list;
		}
	}

	/**
	 * Loads only while the list is null or empty. A missing file, a parse failure or an empty
	 * result installs an empty list, so later inserts have somewhere to go. Without storage the
	 * list stays null and insertTrack does nothing.
	 */
	public void loadTrackList(int type) {
		ArrayList<TrackObject> list = getTrackList(type);
		if (list == null || list.size() <= 0) {
			File tempDirectory = getTempDir();
			if (tempDirectory != null) {
				File file = new File(tempDirectory, getFileName(type));
				if (file.exists() && file.isFile()) {
					try {
						list = TrackJsonParser.parseTracks(new FileInputStream(file));
						if (list != null && list.size() > 0) {
							setTrackList(type, list);
							// Every entry read from favorite.dat is flagged favorite, whatever
							// flag value was serialized.
							if (type == 1) {
								for (TrackObject trackObject : list) {
									trackObject.setFavorites(true);
								}
							}
							return;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				setTrackList(type, new ArrayList<TrackObject>());
			}
		}
	}

	/**
	 * Each stored id resolves to its first match in the pool, in the playlist's own id order. Ids
	 * missing from the pool are dropped silently. Cost is ids times pool size.
	 */
	private void loadPlaylistTracks(PlaylistObject playlistObject) {
		if (playlistTracks == null || playlistTracks.size() <= 0) {
			return;
		}

		ArrayList<Long> listIds = playlistObject.getListTrackIds();
		if (listIds == null || listIds.size() <= 0) {
			return;
		}

		for (Long id : listIds) {
			for (TrackObject track : playlistTracks) {
				if (track.getId() == id) {
					playlistObject.addTrackObject(track, false);
					break;
				}
			}
		}
	}

	/**
	 * Duplicates are refused by id. The playlist gets a clone, and the pool gets that same clone
	 * only when its id is not there yet. The callback runs on the calling thread before the save
	 * is queued, and the toast is posted to the UI thread.
	 */
	public synchronized void addSongToPlaylist(
			final DBFragmentActivity activity, final TrackObject trackObject,
			final PlaylistObject playlistObject, boolean showToast,
			final Callback callback) {
		if (trackObject == null || playlistObject == null) {
			return;
		}

		if (playlistObject.containsTrack(trackObject.getId())) {
			if (showToast) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.showToast(R.string.info_song_already_playlist);
					}
				});
			}
			return;
		}

		TrackObject copyTrack = trackObject.cloneObject();
		playlistObject.addTrackObject(copyTrack, true);
		boolean needToAdd = true;
		for (TrackObject track : playlistTracks) {
			if (track.getId() == copyTrack.getId()) {
				needToAdd = false;
				break;
			}
		}
		if (needToAdd) {
			playlistTracks.add(copyTrack);
		}

		if (callback != null) {
			callback.onComplete();
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showToast(String.format(activity
						.getString(R.string.format_add_song_to_playlist),
						trackObject.getTitle(), playlistObject.getName()));
			}
		});

		ThreadPoolManager.getInstance().getQueryPool()
		.execute(new Runnable() {

			@Override
			public void run() {
				savePlaylists();
				saveTrackList(5);
			}
		});
	}

	/**
	 * Returns true only when the id no longer appears in any playlist and was removed from the
	 * pool. The callback runs before that check affects anything. Pass needToSave false to skip
	 * all file writes, for example when batching.
	 */
	public synchronized boolean removeSongFromPlaylist(TrackObject trackObject,
			PlaylistObject playlistObject, Callback callback, boolean needToSave) {
		if (trackObject == null || playlistObject == null) {
			return false;
		}

		playlistObject.removeTrackObject(trackObject);
		boolean canRemove = true;
		for (PlaylistObject playlist : listPlaylistObjects) {
			if (playlist.containsTrack(trackObject.getId())) {
				canRemove = false;
				break;
			}
		}
		if (callback != null) {
			callback.onComplete();
		}

		if (!canRemove) {
			if (needToSave) {
				savePlaylists();
			}
			return canRemove;
		}

		removeTrackById(playlistTracks, trackObject.getId());

		if (needToSave) {
			savePlaylists();
			saveTrackList(5);
		}
		return canRemove;
	}

	/**
	 * The synchronized keyword here covers only scheduling. The removal itself runs later on the
	 * pool and takes the lock through removeSongFromPlaylist.
	 */
	public synchronized void removeSongFromPlaylistAsync(
			final TrackObject trackObject,
			final PlaylistObject playlistObject, final Callback callback) {
		ThreadPoolManager.getInstance().getQueryPool()
		.execute(new Runnable() {

			@Override
			public void run() {
				removeSongFromPlaylist(trackObject, playlistObject, callback,
						true);
			}
		});

	}

	public ArrayList<GenreObject> getFavoriteGenres() {
		return favoriteGenres;
	}

	/**
	 * Asset path example: region "US" becomes "genres/us/genres_music.dat". Favorites come from
	 * favorite_genres.dat, then the synthetic entries are added at both ends. Any exception is
	 * printed and ends loading early.
	 */
	public void loadGenres(Context context) {
		try {
			if (genreMusic == null || genreMusic.size() <= 0) {
				String json = FileUtils.readAssetString(context, String.format(
						"genres/%1$s/%2$s", AppSettings.getRegionCode(context)
								.toLowerCase(Locale.US), "genres_music.dat"));
				genreMusic = TrackJsonParser.parseGenres(json);
				Logger.log(TAG, "======>mListGenreMusic="
						+ (genreMusic != null ? genreMusic.size() : 0));

				File tempDirectory = getTempDir();
				if (tempDirectory != null) {
					json = FileUtils.readString(tempDirectory.getAbsolutePath(),
							"favorite_genres.dat");
					favoriteGenres = TrackJsonParser.parseGenres(json);

					if (favoriteGenres == null) {
						favoriteGenres = new ArrayList<GenreObject>();
					}

					// 50: "all music" entry, -3: "add more" entry
					GenreObject allGenre = new GenreObject(
							String.valueOf(50), "all-music", "top");
					allGenre.setName(context.getString(R.string.title_all_music));
					favoriteGenres.add(0, allGenre);
					addMoreGenre = new GenreObject(
							String.valueOf(-3),
							context.getString(R.string.title_add_more));
					favoriteGenres.add(addMoreGenre);

					Logger.log(
							TAG,
							"======>listFavoriteGenreObjects="
									+ (favoriteGenres != null ? favoriteGenres
											.size() : 0));
					if (genreMusic != null && genreMusic.size() > 0) {
						for (GenreObject genre : genreMusic) {
							// Membership is checked against the full favorites list, synthetic
							// entries included, and ids match ignoring case.
							genre.setSelected(isFavoriteGenre(genre.getId()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getGenreCount() {
		return genreMusic != null ? genreMusic.size() : 0;
	}

	public boolean isFavoriteGenre(String id) {
		if (favoriteGenres != null && favoriteGenres.size() > 0
				&& !StringUtils.isEmpty(id)) {
			for (GenreObject genre : favoriteGenres) {
				if (genre.getId().equalsIgnoreCase(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inserting at the index of addMoreGenre keeps it last: [all, rock, addMore] plus jazz gives
	 * [all, rock, jazz, addMore]. A clone is stored, and the file is rewritten at once.
	 */
	public synchronized boolean addFavoriteGenre(GenreObject genreObject) {
		boolean canAdd = false;
		if (genreObject != null
				&& findGenreById(favoriteGenres, genreObject.getId()) == null) {
			synchronized (favoriteGenres) {
				int index = favoriteGenres.indexOf(addMoreGenre);
				favoriteGenres.add(index, genreObject.cloneObject());
				saveFavoriteGenres();
				canAdd = true;
			}
		}

		return canAdd;
	}

	/**
	 * Removes the first genre whose id matches ignoring case, then saves. Returns false when
	 * nothing matched.
	 */
	public synchronized boolean removeFavoriteGenre(GenreObject genreObject) {
		if (favoriteGenres != null && favoriteGenres.size() > 0
				&& genreObject != null) {
			synchronized (favoriteGenres) {
				Iterator<GenreObject> iterator = favoriteGenres.iterator();
				GenreObject genre;
				while (iterator.hasNext()) {
					genre = iterator.next();
					if (genre.getId().equalsIgnoreCase(
							genreObject.getId())) {
						iterator.remove();
						saveFavoriteGenres();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Entries with an empty id are skipped instead of compared.
	 */
	public GenreObject findGenreById(ArrayList<GenreObject> list, String id) {
		if (list != null && list.size() > 0 && !StringUtils.isEmpty(id)) {
			for (GenreObject genre : list) {
				if (!StringUtils.isEmpty(genre.getId())
						&& id.equalsIgnoreCase(genre.getId())) {
					return genre;
				}
			}
		}
		return null;
	}

	/**
	 * The two synthetic ids are filtered out because loadGenres adds them back on every load. An
	 * empty or null list writes "[]".
	 */
	public synchronized void saveFavoriteGenres() {
		File tempDirectory = getTempDir();
		if (tempDirectory != null) {
			String json = "[]";
			if (favoriteGenres != null && favoriteGenres.size() > 0) {
				Gson gson = new GsonBuilder().create();
				ArrayList<GenreObject> list = new ArrayList<GenreObject>();
				for (GenreObject genreObject : favoriteGenres) {
					// skip the "add more" and "all music" entries
					if (genreObject.getId().equalsIgnoreCase(
							String.valueOf(-3))
							|| genreObject.getId()
							.equalsIgnoreCase(
									String.valueOf(50))) {
						continue;
					}
					list.add(genreObject);
				}
				Type type = new TypeToken<ArrayList<GenreObject>>() {
				}.getType();
				json = gson.toJson(list, type);
			}
			FileUtils.writeString(tempDirectory.getAbsolutePath(),
					"favorite_genres.dat", json);
		}
	}

	/**
	 * Native ad entries are never written, so ads placed in a list do not come back on reload. A
	 * null or empty list writes "[]", and a failure partway through writes whatever was collected.
	 */
	public synchronized void saveTrackList(int type) {
		File tempDirectory = getTempDir();
		if (tempDirectory != null) {
			ArrayList<TrackObject> list = getTrackList(type);
			String json = "[]";
			if (list != null && list.size() > 0) {
				Gson gson = new GsonBuilder().create();
				ArrayList<TrackObject> listTrackObjects = new ArrayList<TrackObject>();
				try {
					for (TrackObject trackObject : list) {
						if (trackObject.isNativeAds()) {
							continue;
						}
						listTrackObjects.add(trackObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Type listType = new TypeToken<ArrayList<TrackObject>>() {
				}.getType();
				json = gson.toJson(listTrackObjects, listType);
			}
			FileUtils.writeString(tempDirectory.getAbsolutePath(), getFileName(type),
					json);
		}
	}

	public MusicGroupObject getSelectedGroup() {
		return selectedGroup;
	}

	public void setSelectedGroup(MusicGroupObject group) {
		this.selectedGroup = group;
	}

	public GenreObject getSelectedGenre() {
		return selectedGenre;
	}

	public void setSelectedGenre(GenreObject selectedGenre) {
		this.selectedGenre = selectedGenre;
	}

	/**
	 * Runs only while allTracks is null or empty. Favorite flags are set only when favorites are
	 * already loaded, which loadLibrary ensures by loading them first.
	 */
	public void loadAllTracks(Context context) {
		if (allTracks == null || allTracks.size() <= 0) {
			allTracks = queryTracks(context);
			sortTracksByDate(allTracks);
			if (favoriteTracks != null && favoriteTracks.size() > 0
					&& allTracks != null && allTracks.size() > 0) {
				for (TrackObject trackObject : allTracks) {
					trackObject.setFavorites(isFavorite(trackObject.getId()));
				}
			}
		}
	}

	/**
	 * Never returns null. A query failure or zero rows gives an empty list, and rows whose file is
	 * gone are skipped.
	 */
	private ArrayList<TrackObject> queryTracks(Context context) {
		ArrayList<TrackObject> list = new ArrayList<TrackObject>();
		try {
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
			Logger.log(TAG, "Query finished. "
					+ (cursor == null ? "Returned NULL." : "Returned a cursor."));

			if (cursor == null) {
				Logger.log(TAG, "Failed to retrieve music: cursor is null :-(");
			} else if (!cursor.moveToFirst()) {
				Logger.log(TAG,
						"Failed to move cursor to first row (no query results).");
				cursor.close();
			} else {
				int artistColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
				int durationColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION);
				int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
				int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				int dateModifiedColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
				int colArtistId = cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
				int colAlbumId = cursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

				long thisId, artistId, albumId;
				String thisTitle, thisArtist, path;
				Date dateModified;
				long duration;
				TrackObject trackObject;
				UserObject userObject;
				do {
					thisId = cursor.getLong(idColumn);
					artistId = cursor.getLong(colArtistId);
					albumId = cursor.getLong(colAlbumId);
					thisArtist = cursor.getString(artistColumn);
					thisTitle = cursor.getString(titleColumn);
					duration = cursor.getLong(durationColumn);
					path = cursor.getString(dataColumn);
					// DATE_MODIFIED is in seconds and Date needs milliseconds: 60 becomes 60,000.
					dateModified = new Date(cursor.getLong(dateModifiedColumn) * 1000);

					if (StringUtils.isEmpty(path)) {
						// In a do-while loop, continue jumps to the moveToNext condition, so
						// skipping a row still moves the cursor forward.
						continue;
					}

					File file = new File(path);
					if (file.exists() && file.isFile()) {
						userObject = new UserObject(thisArtist);
						trackObject = new TrackObject(thisId, path, thisTitle);
						trackObject.setUserObject(userObject);
						trackObject.setDateCreated(dateModified);
						trackObject.setDuration(duration);
						trackObject.setAlbumId(albumId);
						trackObject.setArtistId(artistId);
						list.add(trackObject);
					}
				} while (cursor.moveToNext());
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Sorts in place, newest first, because date2 is compared to date1. Returns false for an empty
	 * list or when the comparison throws, for example on a null date.
	 */
	public boolean sortTracksByDate(ArrayList<TrackObject> list) {
		boolean ok = false;
		if (list != null && list.size() > 0) {
			try {
				Collections.sort(list, new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareByDate((TrackObject) o1,
								(TrackObject) o2);
					};

					public int compareByDate(TrackObject t1, TrackObject t2) {
						Date date1 = t1.getDateCreated();
						Date date2 = t2.getDateCreated();
						return date2.compareTo(date1);
					}
				});
				ok = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	public ArrayList<TrackObject> getAllTracks() {
		return allTracks;
	}

	/**
	 * Each track costs one scan of favorites, so the total is list size times favorites size.
	 */
	public void updateFavoriteFlags(ArrayList<TrackObject> list) {
		if (favoriteTracks != null && list != null && list.size() > 0) {
			for (TrackObject trackObject : list) {
				trackObject.setFavorites(isFavorite(trackObject.getId()));
			}
		}
	}

	/**
	 * Only the first track with the id is changed. The returned index comes from indexOf, which
	 * uses equals, and is -1 when the id is absent.
	 */
	public int setFavoriteFlag(ArrayList<TrackObject> list, long id, boolean isFavorite) {
		if (list != null && list.size() > 0) {
			int pos = -1;
			for (TrackObject track : list) {
				if (track.getId() == id) {
					pos = list.indexOf(track);
					track.setFavorites(isFavorite);
					return pos;
				}
			}
		}
		return -1;
	}

	/**
	 * Keeps the list a detail screen shows as the current tracks.
	 */
	public void setCurrentTracks(ArrayList<TrackObject> list) {
		currentTracks = list;
	}

	/**
	 * Returns the index of the first track with the id, or -1, so the row can be redrawn.
	 */
	public int updateTrackState(ArrayList<TrackObject> list, long id, boolean isPlaying) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == id) {
					return i;
				}
			}
		}
		return -1;
	}
}
