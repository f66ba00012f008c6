/*
 * Runs the main screen: a home fragment, a bottom-sheet music player that collapses to a control
 * bar, a left navigation drawer and a toolbar search with online suggestions. Drawer rows, search
 * and public open* methods push fragments into R.id.container through showFragment, with the
 * current top fragment tag (or the home fragment id when none) as parent. handleBack pops them and
 * restores the toolbar, menu items and drawer highlight. PlaybackListener callbacks mirror
 * playback state onto the control bar and the player fragment, and user commands go out as service
 * actions. In onCreate the bottom sheet views are bound before restorePlayback, because
 * restorePlayback writes track info into them.
 */
package music.free.utubemp3music.player;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import music.free.utubemp3music.player.behavior.DBBottomSheetBehavior;
import music.free.utubemp3music.player.fragment.FragmentAboutUs;
import music.free.utubemp3music.player.fragment.FragmentDetailTracks;
import music.free.utubemp3music.player.fragment.FragmentGridGenres;
import music.free.utubemp3music.player.fragment.FragmentHome;
import music.free.utubemp3music.player.fragment.FragmentMeloCloud;
import music.free.utubemp3music.player.fragment.FragmentPlayerListenMusic;
import music.free.utubemp3music.player.fragment.FragmentPlaylistHome;
import music.free.utubemp3music.player.fragment.FragmentSearch;
import music.free.utubemp3music.player.fragment.FragmentTopCharts;
import music.free.utubemp3music.player.model.AlbumObject;
import music.free.utubemp3music.player.model.FolderObject;
import music.free.utubemp3music.player.model.GenreObject;
import music.free.utubemp3music.player.model.MusicGroupObject;
import music.free.utubemp3music.player.model.PlaylistObject;
import music.free.utubemp3music.player.model.TrackObject;
import music.free.utubemp3music.player.view.BackgroundBlurHelper;
import music.free.utubemp3music.player.view.CircularProgressBar;
import music.free.utubemp3music.player.view.MaterialDesignIconView;

import unnamed.PlaybackManager;
import unnamed.MusicLibrary;
import unnamed.SuggestionParser;
import unnamed.ThreadPoolManager;
import unnamed.PlaybackListener;
import unnamed.StatusListener;
import unnamed.AppPrefs;
import unnamed.HttpUtils;
import unnamed.StringUtils;
import unnamed.SuggestionCursorAdapter;

/**
 * Serves as its own click listener (only the play button), its own playback listener and the base
 * activity's callback, so the base class and the player both report back into the same instance.
 */
public class MainActivity extends DBFragmentActivity
        implements View.OnClickListener, PlaybackListener, DBFragmentActivity.ActivityCallback {

    public static final String TAG = MainActivity.class.getSimpleName();

    private FragmentHome homeFragment;
    private FragmentPlayerListenMusic playerFragment;
    private AppBarLayout appBarLayout;
    private Drawable menuIcon;
    private Drawable backIcon;
    /**
     * Last id passed to highlightMenuItem. restoreDrawerSelection reapplies it after a Back, and
     * searchMusic sets it to -1.
     */
    private int selectedNavigationId;
    /**
     * Suggestion texts in the same order as the cursor rows, so a clicked row position indexes
     * straight into this list.
     */
    private ArrayList<String> suggestions;
    /**
     * Null until onCreateOptionsMenu runs, which is why setSearchVisible and setPlayerMenuVisible
     * check it first.
     */
    private Menu optionsMenu;

    /* Search suggestions cursor */
    private String[] cursorColumns;
    /**
     * One row buffer that the suggestion loop refills for each row before passing it to addRow.
     */
    private Object[] cursorRow;
    /**
     * Replaced on each new batch of suggestions. The old cursor is closed first, and onDestroy
     * closes the last one.
     */
    private MatrixCursor suggestionCursor;

    /* Music Player UI */
    private View listenMusicLayout;
    private MaterialDesignIconView playButton;
    private CircularProgressBar loadingIndicator;
    /**
     * Controls the player sheet; its state (collapsed or expanded) decides what Back, the control
     * bar tap and switchPlayerMode do.
     */
    private DBBottomSheetBehavior<View> bottomSheet;
    /**
     * Options for the control bar artwork, with a default music placeholder while loading; cached
     * in memory and on disk.
     */
    public DisplayImageOptions songImageOptions;
    public DisplayImageOptions diskImageOptions;
    /**
     * Read from the launching intent; when true, the sheet is expanded once on the first window
     * focus change and the flag is cleared.
     */
    public boolean openPlayerOnStart;
    /**
     * Height of the collapsed sheet, taken from the size_img_big dimension.
     */
    private int peekHeight;
    private TextView songTitleView;
    private TextView singerView;
    private ImageView songImageView;
    private FrameLayout playContainer;
    private RelativeLayout controlLayout;
    /**
     * Makes onWindowFocusChanged act only on its first call, so focus coming back later does not
     * reopen the player.
     */
    private boolean focusHandled;

    /* Background Effect on Music Player */
    private RelativeLayout backgroundLayout;
    /**
     * Blur helper bound to the background image view; public so other code can reach it through
     * the activity.
     */
    public BackgroundBlurHelper backgroundBlur;

    /* Drawer Options */
    private DrawerLayout drawerLayout;
    private LinearLayout leftMenuLayout;
    private RelativeLayout drawerContent;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Keeps the titles the action bar shows while the drawer is open and after it closes.
     */
    private ActionBarTitleHelper actionBarTitles;

    /**
     * Filled by addDrawerItem in navigationIds order, so index i here is the icon of
     * navigationIds[i].
     */
    private ArrayList<MaterialDesignIconView> menuIcons = new ArrayList<>();
    private ArrayList<TextView> menuTitles = new ArrayList<>();
    private ArrayList<View> menuRows = new ArrayList<>();

    /**
     * On Activity Created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so its shared fields (fonts, data manager, fragment stack)
        // exist before the setup below uses them.
        super.onCreate(savedInstanceState);

        /* Get Setup value */
        Intent intent = getIntent();
        // Missing extra means false, so a plain launch keeps the player collapsed.
        if (intent != null)
            openPlayerOnStart = intent.getBooleanExtra("value", false);

        /* Set current state of APP */
        AppPrefs.setOnline(this, true);

        /* Init songImageOptions */
        songImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).showImageOnLoading(R.drawable.ic_rect_music_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        // Same caching as songImageOptions; only the placeholder shown while loading differs.
        diskImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).showImageOnLoading(R.drawable.ic_disk)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        // After the image options: the layout's fragments (home, player) build their adapters
        // with them while it is inflated.
        setContentView(R.layout.activity_app_bar_main);

        /* Init Toolbar */
        setupToolbar(R.string.title_listen_now);
        // Called right after setupToolbar: setupDrawer, which comes next, reads
        // getSupportActionBar through ActionBarTitleHelper and needs the toolbar already in place.
        setExitOnBack(true);

        /* Init Fragments Layout */
        initFragments();

        /* Init AppBar */
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        /* Init Drawer menu */
        setupDrawer();

        /* Init Fragments */
        homeFragment = (FragmentHome) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
        // Both fragments come from the inflated layout and may be null, so each later use checks
        // them first.
        playerFragment = (FragmentPlayerListenMusic) getSupportFragmentManager().findFragmentById(R.id.fragment_listen_music);

        /* Register Player CallBacks */
        registerPlayerCallback(this);

        /* Activity Resumed */
        isResumed = true;

        /* Objects of Background Effects */
        backgroundLayout = (RelativeLayout) findViewById(R.id.layout_bg);
        ImageView imgBg = (ImageView) findViewById(R.id.img_bg);
        // The helper is bound to the img_bg view, which setupBottomSheet also makes swallow every
        // touch.
        backgroundBlur = new BackgroundBlurHelper(this, imgBg);

        // Called with false, the same way on every creation.
        showRatingDialog(false);

        // Ads are set up here once and again in onConnectivityChanged whenever the connection
        // comes back.
        initAds();

        /* Init Bottom Menu Player */
        setupBottomSheet();

        /* Restore the latest playback data */
        restorePlayback();
    }

    /**
     * Restore the latest data of Playback
     */
    private void restorePlayback() {
        // A current track means the player manager already holds a queue. The UI is then re-synced
        // to it instead of building a new queue from the library.
        TrackObject track = PlaybackManager.getInstance().getCurrentTrack();
        if (track != null) {
            // With play true and the same queue, checkInternetForTrack keeps the queue, sees the
            // track is already current and only syncs the play icon, or starts playback if no
            // media player exists yet.
            checkInternetForTrack(track, PlaybackManager.getInstance().getQueue(), true);
            if (playerFragment != null) playerFragment.reloadTracks();
        } else {
            // An empty or null library leaves the queue untouched, so the bar keeps its layout
            // defaults.
            ArrayList<TrackObject> tracks = dataManager.getAllTracks();
            if (tracks != null && tracks.size() > 0) {
                // Starts from the track id saved in preferences. If that id is not in the library,
                // the first track is used instead.
                TrackObject startTrack = dataManager.findTrackInList(tracks, AppPrefs.getTrackId(this));
                if (startTrack == null)
                    startTrack = tracks.get(0);

                // A copy is queued so that later edits to the library's list do not
                // change the playing queue.
                PlaybackManager.getInstance().setQueue((ArrayList<TrackObject>) tracks.clone());
                // Only selects the track; nothing is sent to the service here, so playback waits
                // for the play button.
                PlaybackManager.getInstance().selectTrack(startTrack);
                // Fills the control bar and the player fragment with the chosen track even though
                // it is not playing.
                updatePlayerInfo(startTrack);
                if (playerFragment != null) playerFragment.reloadTracks();
            }
        }
    }

    /**
     * Init the bottom sheet player
     */
    private void setupBottomSheet() {
        listenMusicLayout = findViewById(R.id.layout_listen_music);
        // Sheet and control bar share the main color from preferences so the collapsed bar blends
        // with the sheet.
        listenMusicLayout.setBackgroundColor(AppPrefs.getMainColor(this));
        // Returning true consumes every touch on the background image, so touches on empty sheet
        // areas never reach the views behind it.
        findViewById(R.id.img_bg).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        playButton = (MaterialDesignIconView) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        playContainer = (FrameLayout) findViewById(R.id.play_container);
        controlLayout = (RelativeLayout) findViewById(R.id.layout_control_music);
        // A tap on the collapsed control bar opens the full player; in any other state the tap
        // does nothing.
        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        controlLayout.setBackgroundColor(AppPrefs.getMainColor(this));
        songTitleView = (TextView) findViewById(R.id.tv_song);
        songTitleView.setTypeface(regularFont);
        songTitleView.setSelected(true);
        singerView = (TextView) findViewById(R.id.tv_singer);
        singerView.setTypeface(regularFont);
        songImageView = (ImageView) findViewById(R.id.img_song);
        loadingIndicator = (CircularProgressBar) findViewById(R.id.img_status_loading);

        // The behavior is attached to the listen-music layout. From here on, all expand and
        // collapse requests go through bottomSheet.
        bottomSheet = DBBottomSheetBehavior.from(listenMusicLayout);
        peekHeight = getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        bottomSheet.setPeekHeight(peekHeight);
        // The sheet starts collapsed; openPlayerOnStart expands it later, in onWindowFocusChanged.
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // The full-size artwork is loaded only on the first expansion; after that,
            // updatePlayerInfo loads artwork as tracks change.
            private boolean artworkLoaded;
            // Slide offset from the previous onSlide call; comparing against it tells whether the
            // sheet is moving up.
            private float lastOffset;
            // Makes the app bar collapse only once per upward drag; it is reset when the sheet
            // settles collapsed.
            private boolean appBarCollapsed;

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setAppBarExpanded(false);
                    // Swaps the control bar for the full player and sets the navigation icon to
                    // back.
                    switchPlayerMode(true);
                    if (!artworkLoaded) {
                        artworkLoaded = true;
                        playerFragment.loadArtwork(PlaybackManager.getInstance().getCurrentTrack(), true);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Clearing the flag lets the next upward drag collapse the app bar again.
                    appBarCollapsed = false;
                    setAppBarExpanded(true);
                    switchPlayerMode(false);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Collapses the app bar when the sheet moves up, but not on the first event of a
                // drag from rest, where lastOffset is still 0. Example: offsets 0.1 then 0.2
                // collapse it once, and 0.3 after that does nothing.
                if (lastOffset > 0 && slideOffset > lastOffset && !appBarCollapsed) {
                    setAppBarExpanded(false);
                    appBarCollapsed = true;
                }
                lastOffset = slideOffset;
                // Both layouts are made visible while dragging so they can cross-fade;
                // switchPlayerMode hides one again once the sheet settles.
                controlLayout.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.VISIBLE);
                // Cross-fade: at offset 0.25 the control bar has alpha 0.75 and the full player
                // 0.25; at 1 only the player shows.
                controlLayout.setAlpha(1 - slideOffset);
                playContainer.setAlpha(slideOffset);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Deferred to the first focus change rather than done in onCreate; later focus changes,
        // such as returning from another screen, do not reopen the player.
        if (!focusHandled) {
            focusHandled = true;
            if (openPlayerOnStart) {
                openPlayerOnStart = false;
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Locks or unlocks dragging of the player sheet; state changes through setState still work.
     */
    public void setSheetDraggable(boolean enabled) {
        bottomSheet.setDraggable(enabled);
    }

    /**
     * Init the Drawer menu
     */
    private void setupDrawer() {
        backIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        menuIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);

        // Container that addDrawerItem fills with one inflated row per navigation id.
        leftMenuLayout = (LinearLayout) findViewById(R.id.layout_menu_left);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.grey_background));
        drawerContent = (RelativeLayout) findViewById(R.id.left_layout);
        drawerLayout.setDrawerListener(new DrawerToggleListener());
        // Title that accessibility services announce for the start-side drawer.
        drawerLayout.setDrawerTitle(Gravity.START, getString(R.string.app_name));

        actionBarTitles = new ActionBarTitleHelper();
        // Makes the home button show an indicator and hides the app icon. Both drawer titles start
        // as the activity title.
        actionBarTitles.setup();

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // The toggle's own indicator is disabled; setNavigationMode sets the home icon (menu or
        // back arrow) itself.
        drawerToggle.setDrawerIndicatorEnabled(false);

        // navigationIds, titleResIds, iconResIds and dividerFlags are parallel arrays of the same
        // length. The menuIcons, menuTitles and menuRows lists are filled in that same order, so
        // index i matches across all of them.
        final int length = navigationIds.length;
        for (int i = 0; i < length; i++)
            addDrawerItem(navigationIds[i], titleResIds[i], iconResIds[i], dividerFlags[i]);

        // Starts at the root: drawer unlocked, menu icon, and id 1 highlighted, the same id
        // restoreDrawerSelection uses for an empty fragment stack.
        setNavigationMode(false);
        highlightMenuItem(1);
    }

    /**
     * Add drawer items
     */
    public void addDrawerItem(final int navigationId, int titleResId, int iconResId, boolean divider) {
        // Inflated without a parent; the layout params are given when the row is added to
        // leftMenuLayout.
        View view = LayoutInflater.from(this).inflate(R.layout.item_drawer, null);
        MaterialDesignIconView iconView = view.findViewById(R.id.icon_options);
        // The icon is a string resource parsed as HTML and shown as text in the icon view.
        iconView.setText(Html.fromHtml(getString(iconResId)));
        menuIcons.add(iconView);

        TextView textView = view.findViewById(R.id.tv_name);
        textView.setTypeface(boldFont);
        textView.setText(titleResId);
        menuTitles.add(textView);

        view.findViewById(R.id.divider).setVisibility(divider ? View.VISIBLE : View.GONE);
        // The row root is kept so highlightMenuItem can paint its background.
        menuRows.add(view.findViewById(R.id.layout_root));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftMenuLayout.addView(view, layoutParams);

        /* Handler Event when an item of the Drawer menu is touched */
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is captured per row, so each row sends its own navigation id to
                // selectDrawerItem.
                selectDrawerItem(navigationId);
            }
        });
    }

    /**
     * Highlights every row whose id matches and sets the toolbar title from it. With an id that
     * matches no row, for example -1, all rows turn plain and the title is left as it was.
     */
    private void highlightMenuItem(int navigationId) {
        selectedNavigationId = navigationId;
        final int length = navigationIds.length;
        final int accentColor = AppPrefs.getMainColorAccent(this);
        final int blackColor = getResources().getColor(R.color.black);
        final int blackTextColor = getResources().getColor(R.color.black_text);
        for (int i = 0; i < length; i++) {
            // Icon and title use different unselected colors (black_text and black); both use the
            // accent color when highlighted.
            boolean highlighted = navigationId == navigationIds[i];
            if (highlighted)
                setActionBarTitle(titleResIds[i]);
            menuIcons.get(i).setTextColor(highlighted ? accentColor : blackTextColor);
            menuTitles.get(i).setTextColor(highlighted ? accentColor : blackColor);
            // A transparent background removes the highlight.
            menuRows.get(i).setBackgroundColor(highlighted ? getResources().getColor(R.color.highlight_color_menu) : Color.TRANSPARENT);
        }
    }

    /**
     * The base resets its own toolbar; the app bar elevation is cleared here as well so no shadow
     * shows above a transparent toolbar.
     */
    @Override
    public void resetToolbarElevation() {
        super.resetToolbarElevation();
        if (appBarLayout != null)
            ViewCompat.setElevation(appBarLayout, 0);
    }

    /**
     * Puts the card_elevation shadow back on the app bar; restoreToolbar calls it when returning
     * to the root.
     */
    @Override
    public void setToolbarElevation() {
        super.setToolbarElevation();
        if (appBarLayout != null)
            ViewCompat.setElevation(appBarLayout, getResources().getDimensionPixelOffset(R.dimen.card_elevation));
    }

    /**
     * Menu Drawer items events
     */
    private void selectDrawerItem(int navigationId) {
        // The drawer is closed first so the chosen screen is not covered.
        if (drawerLayout.isDrawerOpen(drawerContent))
            drawerLayout.closeDrawer(drawerContent);

        // Ids 7, 8 and 9 keep the current fragment stack and highlight. Every other id pops to the
        // root first, restoring the toolbar as Back does, and moves the highlight.
        if (navigationId != 8 && navigationId != 7 && navigationId != 9) {
            while (handleBack());
            // Runs after popping to the root, so the new highlight and title are not undone by
            // handleBack's restoreDrawerSelection.
            highlightMenuItem(navigationId);
        }

        // Ids with no case here, such as 1, only pop to the root and move the highlight.
        switch (navigationId) {
            case 2:
                openTopCharts();
                break;

            case 3:
                // The My Music fragment gets type -1 from this row, while id 10 opens the same
                // fragment with type 2.
                openMyMusic(-1);
                break;

            case 5:
                openPlaylistHome();
                break;

            case 6:
                openAboutUs();
                break;

            case 8:
                openEqualizer();
                break;

            case 9:
                // Type 14 maps to the my-playlist title in getTitleForType.
                showDetailTracks(14);
                break;

            case 7:
                // openSettings also finishes this activity.
                openSettings();
                break;

            case 10:
                openMyMusic(2);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The lock mode shows which icon is on display. Locked closed means
            // setNavigationMode(true) put up the back arrow, so home acts as Back. Unlocked means
            // the menu icon, so home opens the drawer. Any other lock mode falls through to super.
            int drawerLockMode = drawerLayout.getDrawerLockMode(drawerContent);
            if (drawerLockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                return handleBack();
            else if (drawerLockMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
                if (!drawerLayout.isDrawerOpen(drawerContent))
                    drawerLayout.openDrawer(drawerContent);
                // Consumed even when the drawer is already open.
                return true;
            }
        } else if (id == R.id.action_equalizer)
            openEqualizer();
        else if (id == R.id.action_sleep_mode)
            openSleepMode();

        return super.onOptionsItemSelected(item);
    }

    public void openSelectedGenre() {
        // The start_from extra tells the genre activity it was opened from this screen.
        Intent intent = new Intent(this, SelectedGenreActivity.class);
        intent.putExtra("start_from", "START_FROM_MAIN");
        startActivity(intent);
    }

    /**
     * Open the Fragment of detail tracks
     */
    public void showDetailTracks(int type) {
        // Empty title, visible background layout, back arrow, and transparent toolbar and app bar
        // with no elevation, so the detail list is drawn over that background. restoreToolbar
        // reverses most of this on Back.
        setActionBarTitle("");
        backgroundLayout.setVisibility(View.VISIBLE);
        setNavigationMode(true);
        setToolbarColor(Color.TRANSPARENT);
        resetToolbarElevation();
        appBarLayout.setBackgroundColor(Color.TRANSPARENT);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        // The current top fragment tag is the parent. With an empty tag (nothing pushed yet) the
        // home fragment id is used instead. Every open* method below follows this rule.
        String parent = getCurrentFragmentTag();
        if (StringUtils.isEmpty(parent))
            showFragment("TAG_FRAGMENT_DETAIL_TRACKS", R.id.container, FragmentDetailTracks.class.getName(), R.id.fragment_home, bundle);
        else
            showFragment("TAG_FRAGMENT_DETAIL_TRACKS", R.id.container, FragmentDetailTracks.class.getName(), parent, bundle);
    }

    /**
     * Maps a detail type to a title. Types 14, 22 and 24 give my-playlist. Type 12 depends on the
     * selected group: an AlbumObject gives the album title, and any other group not listed, null
     * included, gives the artist title. Type 16 uses the genre kind ("top" in any case gives top
     * 50), and a null genre gives "". All other types return "".
     */
    public String getTitleForType(int type) {
        String title = "";
        if (type == 14 || type == 22 || type == 24) {
            title = getString(R.string.title_my_playlist);
        } else if (type == 12) {
            MusicGroupObject group = dataManager.getSelectedGroup();
            if (group instanceof PlaylistObject)
                title = getString(R.string.title_my_playlist);
            else if (group instanceof AlbumObject)
                title = getString(R.string.title_album);
            else if (group instanceof FolderObject)
                title = getString(R.string.title_folder);
            else
                title = getString(R.string.title_artist);
        } else if (type == 16) {
            GenreObject genre = dataManager.getSelectedGenre();
            if (genre != null) {
                if (genre.getKind().equalsIgnoreCase("top"))
                    title = getString(R.string.title_top_50);
                else
                    title = getString(R.string.title_new_hot);
            }
        }
        return title;
    }

    /**
     * Open Settings Activity
     */
    public void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        // This activity is finished after starting settings, so its onDestroy runs and the
        // settings screen is left on its own.
        finish();
    }

    /**
     * Open the Fragment About Us
     */
    public void openAboutUs() {
        // About Us hides the search and player menu items; handleBack shows them again.
        setSearchVisible(false);
        setPlayerMenuVisible(false);
        Bundle bundle = new Bundle();
        String parent = getCurrentFragmentTag();
        if (StringUtils.isEmpty(parent))
            showFragment("TAG_FRAGMENT_ABOUT_US", R.id.container, FragmentAboutUs.class.getName(), R.id.fragment_home, bundle);
        else
            showFragment("TAG_FRAGMENT_ABOUT_US", R.id.container, FragmentAboutUs.class.getName(), parent, bundle);
    }

    /**
     * Open My Music Fragment
     */
    public void openMyMusic(int type) {
        // The type is passed through the bundle; selectDrawerItem uses -1 and 2.
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        String parent = getCurrentFragmentTag();
        if (StringUtils.isEmpty(parent))
            showFragment("TAG_FRAGMENT_MY_MUSIC", R.id.container, FragmentMeloCloud.class.getName(), R.id.fragment_home, bundle);
        else
            showFragment("TAG_FRAGMENT_MY_MUSIC", R.id.container, FragmentMeloCloud.class.getName(), parent, bundle);
    }

    /**
     * Open Playlists Fragment
     */
    public void openPlaylistHome() {
        // Same parent rule as showDetailTracks; the bundle is empty.
        Bundle bundle = new Bundle();
        String parent = getCurrentFragmentTag();
        if (StringUtils.isEmpty(parent))
            showFragment("TAG_FRAGMENT_PLAYLIST_HOME", R.id.container, FragmentPlaylistHome.class.getName(), R.id.fragment_home, bundle);
        else
            showFragment("TAG_FRAGMENT_PLAYLIST_HOME", R.id.container, FragmentPlaylistHome.class.getName(), parent, bundle);
    }

    /**
     * Open Top Charts
     */
    public void openTopCharts() {
        // Same parent rule as the other open methods; no arguments are passed.
        Bundle bundle = new Bundle();
        String parent = getCurrentFragmentTag();
        if (StringUtils.isEmpty(parent))
            showFragment("TAG_FRAGMENT_TOP_CHART", R.id.container, FragmentTopCharts.class.getName(), R.id.fragment_home, bundle);
        else
            showFragment("TAG_FRAGMENT_TOP_CHART", R.id.container, FragmentTopCharts.class.getName(), parent, bundle);
    }

    /**
     * Open the genre list
     */
    public void openGenreList(int type) {
        // Type 1 gets the top-charts title; any other type gets the new-and-hot title.
        if (type == 1)
            setActionBarTitle(R.string.title_top_charts_music);
        else
            setActionBarTitle(R.string.title_new_hot_music);

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        String parent = getCurrentFragmentTag();

        if (StringUtils.isEmpty(parent))
            showFragment("TAG_FRAGMENT_LIST_GENRE", R.id.container, FragmentGridGenres.class.getName(), R.id.fragment_home, bundle);
        else
            showFragment("TAG_FRAGMENT_LIST_GENRE", R.id.container, FragmentGridGenres.class.getName(), parent, bundle);
    }

    /**
     * Enable or Disable Search Menu
     */
    private void setSearchVisible(boolean visible) {
        // A no-op before the options menu exists.
        if (optionsMenu != null)
            optionsMenu.findItem(R.id.action_search).setVisible(visible);
    }

    /**
     * Enable or Disable Menu Options of Player
     */
    private void setPlayerMenuVisible(boolean visible) {
        // The equalizer and sleep mode items are shown or hidden together.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_equalizer).setVisible(visible);
            optionsMenu.findItem(R.id.action_sleep_mode).setVisible(visible);
        }
    }

    /**
     * Open Activity SleepMode
     */
    private void openSleepMode() {
        // Starts the activity on top without finishing this one, unlike openSettings.
        Intent intent = new Intent(this, SleepModeActivity.class);
        startActivity(intent);
    }

    /**
     * Open Activity Equalizer
     */
    private void openEqualizer() {
        Intent intent = new Intent(this, EqualizerActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        // Stored for the later visibility toggles, which run only once this is set.
        optionsMenu = menu;
        // setupSearch reports through this listener. onStart clears the query. Non-empty text in
        // onError fetches suggestions for it. A non-empty result is shown in the search box and
        // searched.
        setupSearch(menu, R.id.action_search, new StatusListener() {
            @Override
            public void onStart() {
                searchView.setQuery("", false);
            }

            @Override
            public void onError(String text) {
                if (!StringUtils.isEmpty(text))
                    loadSearchSuggestions(text);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(String result) {
                if (!StringUtils.isEmpty(result)) {
                    searchView.setQuery(result, false);
                    searchMusic(result);
                }
            }
        });
        // Set after setupSearch, which assigns searchView, and so it can be used here.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The position comes from the cursor, whose rows were added in list order, so it
                // indexes the same text in suggestions.
                if (suggestions != null && suggestions.size() > 0) {
                    searchView.setQuery(suggestions.get(position), false);
                    searchMusic(suggestions.get(position));
                }
                // Returning false leaves SearchView's own click handling in place after the search
                // starts.
                return false;
            }
        });
        return true;
    }

    /**
     * Search the audio
     */
    private void searchMusic(String keyword) {
        // The keyword becomes the toolbar title, and the search box is closed before results show.
        setActionBarTitle(keyword);
        closeSearch();
        FragmentSearch fragment = (FragmentSearch) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_MUSIC");
        // An open search fragment is reused with the new keyword rather than pushing another one.
        if (fragment != null) {
            fragment.search(keyword);
        } else {
            // -1 clears the drawer highlight. One fragment is popped and the toolbar is reset
            // before the search fragment is pushed with the keyword under bonus_data.
            highlightMenuItem(-1);
            popFragment(null);
            restoreToolbar();
            Bundle bundle = new Bundle();
            bundle.putString("bonus_data", keyword);
            String parentTag = getCurrentFragmentTag();
            if (StringUtils.isEmpty(parentTag))
                showFragment("TAG_FRAGMENT_SEARCH_MUSIC", R.id.container, FragmentSearch.class.getName(), R.id.fragment_home, bundle);
            else
                showFragment("TAG_FRAGMENT_SEARCH_MUSIC", R.id.container, FragmentSearch.class.getName(), parentTag, bundle);
        }
    }

    /**
     * The lock mode set here is what onOptionsItemSelected reads: back arrow with the drawer
     * locked closed, or menu icon with the drawer unlocked.
     */
    public void setNavigationMode(boolean showBack) {
        if (showBack) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Only a reconnect triggers anything; losing the connection is ignored here.
        if (connected) {
            initAds();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is offered in turn to the player fragment, the expanded sheet, the open drawer, the
        // open search box and the fragment stack. The first that handles it consumes the key. Only
        // when none does, the base activity gets it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (playerFragment != null && playerFragment.onBackPressed())
                return true;

            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                collapsePlayer();
                return true;
            }

            if (drawerLayout.isDrawerOpen(drawerContent)) {
                drawerLayout.closeDrawer(drawerContent);
                return true;
            }

            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                return true;
            }

            if (handleBack())
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void switchPlayerMode(boolean enabled) {
        // When the player opens, the back arrow is shown. When it closes, the menu icon returns,
        // except while the detail tracks fragment is present, which always keeps the back arrow.
        if (getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS") == null)
            setNavigationMode(enabled);
        else
            setNavigationMode(true);

        // At rest only one of the two layouts is visible; during a drag onSlide shows both.
        controlLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);
        playContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Expands or collapses the app bar and sets its shadow. With My Music, search or detail tracks
     * present the elevation is always 0. Otherwise it is card_elevation when expanded and 0 when
     * collapsed.
     */
    public void setAppBarExpanded(boolean expanded) {
        appBarLayout.setExpanded(expanded);

        if (getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_MY_MUSIC") != null
                || getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_SEARCH_MUSIC") != null
                || getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS") != null)
            ViewCompat.setElevation(appBarLayout, 0);
        else
            ViewCompat.setElevation(appBarLayout, expanded ? getResources().getDimension(R.dimen.card_elevation) : 0);
    }

    /**
     * Returns true only when a fragment was popped, which lets selectDrawerItem loop on it to pop
     * down to the root. After each pop the toolbar, the hidden menu items and the drawer highlight
     * are restored.
     */
    private boolean handleBack() {
        if (popFragment(null)) {
            restoreToolbar();
            setPlayerMenuVisible(true);
            setSearchVisible(true);
            restoreDrawerSelection();
            return true;
        }
        return false;
    }

    /**
     * Undoes showDetailTracks: menu icon, main toolbar color, elevation back, and the background
     * layout hidden.
     */
    private void restoreToolbar() {
        setNavigationMode(false);
        setToolbarColor(AppPrefs.getMainColor(this));
        setToolbarElevation();
        backgroundLayout.setVisibility(View.GONE);
    }

    /**
     * An empty stack means the root, so id 1 is highlighted. Otherwise the previous id is applied
     * again, which also resets its title. A null stack changes nothing.
     */
    private void restoreDrawerSelection() {
        if (fragmentStack != null) {
            if (fragmentStack.size() == 0)
                highlightMenuItem(1);
            else
                highlightMenuItem(selectedNavigationId);
        }
    }

    @Override
    public void updateFavorite(long trackId, boolean favorite) {
        super.updateFavorite(trackId, favorite);
        if (homeFragment != null)
            homeFragment.onTrackChanged(trackId, favorite);
        if (playerFragment != null)
            playerFragment.onTrackChanged(trackId, favorite);
    }

    @Override
    public void onRequestRefresh(int type) {
        super.onRequestRefresh(type);
        if (type == 12) {
            if (homeFragment != null)
                homeFragment.refreshData();
            refreshFragments();
        } else if (type == 9) {
            if (getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PLAYLIST_HOME") != null) {
                FragmentPlaylistHome playlistFragment = (FragmentPlaylistHome) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PLAYLIST_HOME");
                if (playlistFragment != null)
                    playlistFragment.refreshData();
            }
            if (getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS") != null) {
                FragmentDetailTracks detailTracks = (FragmentDetailTracks) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_TRACKS");
                if (detailTracks != null)
                    detailTracks.notifyDataChanged();
            }
        } else if (type == 10) {
            // Type 10 work is posted with runOnUiThread, so it touches the fragments on the UI
            // thread whichever thread made the request.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (homeFragment != null)
                        homeFragment.refreshRecentlyPlayed();
                    if (playerFragment != null)
                        playerFragment.reloadTracks();
                }
            });
        } else if (type == 11) {
            if (homeFragment != null)
                homeFragment.notifyDataChanged();
        } else if (type == 15) {
            if (playerFragment != null)
                playerFragment.reloadTracks();
        }
    }

    @Override
    public void onSongAction(int type, long songId) {
        super.onSongAction(type, songId);

        // For type 11, if the song is the one currently playing, the service is told to skip to
        // the next track before the fragments refresh.
        if (type == 11) {
            TrackObject currentTrack = PlaybackManager.getInstance().getCurrentTrack();
            if (currentTrack != null && currentTrack.getId() == songId)
                sendServiceAction(".action.NEXT");
            refreshFragments();
        }
    }

    /* Playback Listeners */
    private void setLoadingState(boolean loading) {
        // INVISIBLE keeps the play button's space in the layout, so the bar does not shift while
        // the spinner shows.
        playButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (playerFragment != null)
            playerFragment.setLoading(loading);
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
        // The icon shows the action the next tap performs: pause while playing, play otherwise.
        if (playing) {
            playButton.setText(Html.fromHtml(getString(R.string.icon_pause)));
        } else {
            playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
        }

        if (playerFragment != null)
            playerFragment.setPlaying(playing);
    }

    @Override
    public void onStopped() {
        // Stopping resets only the icon and the player fragment; the bar's track info stays.
        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
        if (playerFragment != null) {
            playerFragment.resetPlayback();
        }
    }

    @Override
    public void onPreparing() {
        setLoadingState(true);
        // Track info is refreshed here, when the service starts preparing, so track changes made
        // by the service also reach the bar.
        updatePlayerInfo(PlaybackManager.getInstance().getCurrentTrack());
    }

    @Override
    public void onPrepared() {
        // Only the loading state is cleared; onPlayStateChanged sets the icon.
        setLoadingState(false);
    }

    @Override
    public void onProgress(long progress) {
        // Progress goes only to the full player fragment; the control bar shows none.
        if (playerFragment != null)
            playerFragment.updateProgress(progress);
    }

    @Override
    public void onNext() {

    }

    @Override
    public void onPrevious() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
                // With no songs given, startPlayback plays or toggles the existing queue.
                startPlayback(null, null);
                break;
        }
    }

    /**
     * With a non-empty queue, PLAY (with flag true) is sent if no audio session exists yet, and
     * TOGGLE_PLAYBACK otherwise. With an empty queue, the given songs are copied into the queue
     * and the given song is selected, or selectTrackById(0L) when none is given. With no songs
     * either, restorePlayback rebuilds the queue from the library. PLAY is then sent in every
     * empty-queue case.
     */
    public void startPlayback(ArrayList<TrackObject> songs, TrackObject playedSong) {
        ArrayList<TrackObject> tracks = PlaybackManager.getInstance().getQueue();

        if (tracks != null && tracks.size() > 0) {
            if (!PlaybackManager.getInstance().hasAudioSession()) {
                sendServiceAction(".action.PLAY", true);
            } else {
                sendServiceAction(".action.TOGGLE_PLAYBACK");
            }
        } else {
            if (songs != null && songs.size() > 0) {
                // A copy is queued so the caller's list can change without altering the queue.
                PlaybackManager.getInstance().setQueue((ArrayList<TrackObject>) songs.clone());
                if (playedSong != null)
                    PlaybackManager.getInstance().selectTrack(playedSong);
                else
                    PlaybackManager.getInstance().selectTrackById(0L);
            } else {
                restorePlayback();
            }

            sendServiceAction(".action.PLAY", true);
        }
    }

    /**
     * Sets the collapsed state and applies the collapsed-state UI at once, the same three steps
     * onStateChanged runs for a collapse.
     */
    public void collapsePlayer() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        setAppBarExpanded(true);
        switchPlayerMode(false);
    }

    public void showBottomSheetMenu() {

        // The popup is anchored to the btn_menu view and offers the same equalizer and sleep mode
        // actions as the toolbar.
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.btn_menu));
        popup.inflate(R.menu.menu_bottom_sheet);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_equalizer:
                        openEqualizer();
                        break;

                    case R.id.action_sleep_mode:
                        openSleepMode();
                        break;
                }
                // Returning false reports the click as not consumed after the chosen activity
                // opens.
                return false;
            }
        });
        popup.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared player manager and music library are released only when no media player
        // exists; with a media player the queue and library stay in memory.
        try {
            if (PlaybackManager.getInstance().getMediaPlayer() == null) {
                PlaybackManager.getInstance().clear();
                MusicLibrary.getInstance().release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        /* Clear Suggestions Cursor */
        cursorColumns = null;
        cursorRow = null;
        // Closing the suggestion cursor is guarded so a failure there cannot stop the rest of
        // onDestroy.
        try {
            if (suggestionCursor != null) {
                suggestionCursor.close();
                suggestionCursor = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (menuIcons != null) {
            menuIcons.clear();
            menuIcons = null;
        }

        if (menuTitles != null) {
            menuTitles.clear();
            menuTitles = null;
        }
    }

    private void loadSearchSuggestions(final String query) {
        // The network fetch and parsing run on the download pool. Only the adapter swap is posted
        // back to the UI thread, since it touches SearchView.
        ThreadPoolManager.getInstance().getDownloadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The base address can be replaced through the suggest.url system property. hl
                // takes the default locale's country code, and the query is URL-encoded.
                String url = String.format(System.getProperty("suggest.url", "http://suggestqueries.google.com") + "/complete/search?ds=yt&output=toolbar&hl=%1$s&q=%2$s",
                        Locale.getDefault().getCountry(), StringUtils.urlEncode(query));
                final InputStream stream = HttpUtils.openStream(url);
                // A failed connection (null stream) or a failed parse (null list) leaves the
                // current suggestions as they are.
                if (stream != null) {
                    final ArrayList<String> list = SuggestionParser.parse(stream);
                    if (list != null) {
                        /* Display search suggestions */
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is detached before the old cursor is closed, so
                                // SearchView never reads from a closed cursor.
                                searchView.setSuggestionsAdapter(null);
                                if (suggestions != null) {
                                    suggestions.clear();
                                    suggestions = null;
                                }
                                suggestions = list;

                                try {
                                    cursorRow = null;
                                    cursorColumns = null;
                                    if (suggestionCursor != null) {
                                        suggestionCursor.close();
                                        suggestionCursor = null;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Cursor adapters need an _id column; text holds the suggestion
                                // shown in the row.
                                cursorColumns = new String[]{"_id", "text"};
                                cursorRow = new Object[]{0, "default"};
                                suggestionCursor = new MatrixCursor(cursorColumns);
                                final int size = list.size();
                                for (int i = 0; i < size; i++) {
                                    // The _id is the list index, so row i and suggestions.get(i)
                                    // always describe the same suggestion.
                                    cursorRow[0] = i;
                                    cursorRow[1] = list.get(i);
                                    suggestionCursor.addRow(cursorRow);
                                }
                                // The adapter gets both the cursor and the list it was built from.
                                SuggestionCursorAdapter cursorSuggestionAdapter = new SuggestionCursorAdapter(MainActivity.this, suggestionCursor, list);
                                searchView.setSuggestionsAdapter(cursorSuggestionAdapter);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void checkInternetForTrack(TrackObject track, final ArrayList<TrackObject> tracks, final boolean play) {
        // The base check runs first and may already have warned about the connection.
        super.checkInternetForTrack(track, tracks, play);
        // The base warned already: an online track is not played without a connection.
        if (track != null && !track.isOfflineTrack() && !isOnline())
            return;
        // The bar and player fragment show the track even when play is false or the track list is
        // empty.
        updatePlayerInfo(track);
        if (tracks != null && tracks.size() > 0 && play) {
            ArrayList<TrackObject> currentList = PlaybackManager.getInstance().getQueue();
            // ArrayList.equals compares element by element, so an equal list keeps the current
            // queue and position. Only a different list is copied, has its favorite flags set and
            // becomes the new queue.
            if (currentList == null || !currentList.equals(tracks)) {
                ArrayList<TrackObject> queue = (ArrayList<TrackObject>) tracks.clone();
                dataManager.updateFavoriteFlags(queue);
                PlaybackManager.getInstance().setQueue(queue);
            }

            TrackObject current = PlaybackManager.getInstance().getCurrentTrack();
            // Compares by id, so a different TrackObject instance for the same track still counts
            // as current.
            boolean alreadyCurrent = current != null && current.getId() == track.getId();
            if (!alreadyCurrent) {
                // PLAY is sent only if the manager accepted the selection.
                if (PlaybackManager.getInstance().selectTrack(track)) {
                    sendServiceAction(".action.PLAY");
                }
            } else {
                try {
                    // For the same track with a media player already present, only the icon is
                    // synced to isPlaying. Without one, playback starts with PLAY and flag true.
                    if (PlaybackManager.getInstance().getMediaPlayer() != null) {
                        playButton.setText(Html.fromHtml(getString(PlaybackManager.getInstance().isPlaying()
                                ? R.string.icon_pause : R.string.icon_play)));
                    } else {
                        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                        if (PlaybackManager.getInstance().selectTrack(track)) {
                            sendServiceAction(".action.PLAY", true);
                        }
                    }
                } catch (Exception ex) {
                    // On any error the icon is reset to play and the service is told to STOP, so
                    // the bar does not claim a state the player lacks.
                    ex.printStackTrace();
                    playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                    sendServiceAction(".action.STOP");
                }
            }
            // The player fragment reloads its list only when the play branch ran.
            if (playerFragment != null) playerFragment.reloadTracks();
        }
    }

    /**
     * A null track leaves the bar unchanged. Otherwise the player fragment gets the track and its
     * small artwork, and the bar gets artwork, title and artist.
     */
    private void updatePlayerInfo(TrackObject item) {
        if (item != null) {
            if (playerFragment != null) {
                playerFragment.showTrack(item);
                playerFragment.loadArtwork(item, false);
            }
            // Online tracks use their artwork URL. Offline tracks use the track's own URI as the
            // image source instead.
            if (!item.isOfflineTrack()) {
                String coverUrl = item.getArtworkUrl();
                if (!StringUtils.isEmpty(coverUrl)) {
                    if (coverUrl.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(coverUrl, songImageView, songImageOptions);
                    } else {
                        String fileUrl = "file://" + coverUrl;
                        ImageLoader.getInstance().displayImage(fileUrl, songImageView, songImageOptions);
                    }
                } else {
                    songImageView.setImageResource(R.drawable.ic_rect_music_default);
                }
            } else {
                Uri imgUri = item.getURI();
                if (imgUri != null) {
                    String coverUrl = imgUri.toString();
                    ImageLoader.getInstance().displayImage(coverUrl, songImageView, songImageOptions);
                } else {
                    songImageView.setImageResource(R.drawable.ic_rect_music_default);
                }
            }
            // The title is parsed as HTML, so entities in it show as characters.
            songTitleView.setText(Html.fromHtml(item.getTitle()));
            String artistName = item.getAuthor();
            // An empty artist, or "<unknown>" in any case, shows the localized unknown title
            // instead.
            if (!StringUtils.isEmpty(artistName) && !artistName.equalsIgnoreCase("<unknown>"))
                singerView.setText(artistName);
            else
                singerView.setText(R.string.title_unknown);
        }
    }

    @Override
    public void onBeforeExit() {
        super.onBeforeExit();
        // Undoes the online flag set in onCreate and shuts down the thread pool that suggestion
        // loading runs on.
        AppPrefs.setOnline(this, false);
        ThreadPoolManager.getInstance().shutdown();
    }

    /* Menu Drawer Listeners */
    private class DrawerToggleListener implements DrawerLayout.DrawerListener {
        /**
         * Each event is passed to the drawer toggle, and the action bar title is switched on open
         * and close.
         */
        public void onDrawerOpened(View drawerView) {
            drawerToggle.onDrawerOpened(drawerView);
            actionBarTitles.showDrawerTitle();
        }

        public void onDrawerClosed(View drawerView) {
            drawerToggle.onDrawerClosed(drawerView);
            actionBarTitles.restoreTitle();
        }

        public void onDrawerSlide(View drawerView, float slideOffset) {
            drawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        public void onDrawerStateChanged(int newState) {
            drawerToggle.onDrawerStateChanged(newState);
        }
    }

    /**
     * Keeps the action bar titles for the drawer. It calls getSupportActionBar in its constructor,
     * so it must be created after setupToolbar.
     */
    private class ActionBarTitleHelper {
        private final ActionBar actionBar;
        private CharSequence drawerTitle;
        private CharSequence mainTitle;

        public ActionBarTitleHelper() {
            actionBar = getSupportActionBar();
        }

        public void setup() {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            // Both titles are the activity title captured here, so restoreTitle writes that value,
            // not a fragment title set after setup.
            drawerTitle = mainTitle = getTitle();
        }

        public void restoreTitle() {
            actionBar.setTitle(mainTitle);
        }

        public void showDrawerTitle() {
            actionBar.setTitle(drawerTitle);
        }
    }
}
