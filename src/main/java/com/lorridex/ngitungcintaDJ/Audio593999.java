/*
 * Shows an audio playlist with transport controls and keeps it in step with a bound playback
 * service and a bound cache service. The playlist is either built directly from resource arrays or
 * loaded and expanded by a playlist manager service, whose results come back as local broadcasts.
 * Each loaded playlist is handed to the playback service when it matches the one the service
 * holds. Both bindings and all three broadcast receivers are set up in onStart and torn down in
 * onStop, so audioService and audioCacheService can be null at almost any point and most handlers
 * check them first. Shuffle and repeat choices are kept in shared preferences and reapplied to
 * every playlist that arrives.
 */
package com.lorridex.ngitungcintaDJ;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own track-select and
 * context-menu listener; refreshPlaylistView passes it three times to the adapter constructor so
 * that row taps and long presses come back here.
 */
public class Audio593999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * The single file name shared by every load, save and expand request sent to the playlist
     * manager, and by the load intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio593999_playlist.json";

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when the class is not listed, and is passed to AppTitles to build the fallback share
     * text.
     */
    int activityIndex = -1;

    /**
     * Sound type waiting on a permission step: 1 for ringtone, 2 for notification sound, 3 for
     * alarm sound, matching the request codes used with the permission and settings flows; -1
     * means nothing is waiting.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index of the track to set as a sound once permission arrives; it is cleared to -1
     * together with pendingRequestCode whenever the request completes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the player preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new shuffle or repeat message
     * replaces the text of one toast.
     */
    private Toast toast = null;
    /**
     * Color for active icons and text, replaced by applyThemeColors once a toolbar color is known.
     */
    private int baseColor = -536870913;
    /**
     * Color for inactive indicators such as shuffle off or repeat off; applyThemeColors derives it
     * from baseColor.
     */
    private int tintColor = -536870913;

    /**
     * True between onServiceConnected and onStop; it decides whether playTrack has to bind before
     * the UI can be refreshed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so a second onStart or playTrack does not start another
     * bind while the first one is still connecting.
     */
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries and options menu items are offered; none of
     * them is reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable will apply to the current time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posts run on the main thread; metadata
     * callbacks use it to touch dialogs and views from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; it is played once, as soon as both the
     * playlist and the playback service are present, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean ready = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme has the
     * material style.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Background color most recently reported by onToolbarSwatchReady, applied to the music
     * controls bar.
     */
    private int toolbarColor;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True while the cache service connection is live; onStart binds again only when it is false.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister every receiver through it,
     * so broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop, so it never outlives
     * the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playback service connection; on connect it decides whose playlist wins, then runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back a binder that holds a reference to itself; audioService may
            // still end up null, and the steps below check for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the controls reflect whatever the service
            // is already doing.
            refreshPlaybackUi();
            // If the service is paused on this same playlist, the elapsed time resumes blinking as
            // it would after a pause broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // When both sides have a playlist, a non-empty service playlist is adopted only if it
            // is the same playlist; a different non-empty one is left alone so the service keeps
            // playing it, and an empty or missing one is replaced by the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance means the current index and player state
                        // seen by the adapter are the ones the service updates.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track index from the intent takes precedence over a pending request
                // to start at track 0; both are cleared so auto-play happens only once per
                // request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it points the service at the shared cache file, merges
     * the activity's own file and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // The service must end up using this file: with no cache loaded it simply switches;
            // with a different file loaded it switches directly when the old name is empty, and
            // otherwise first stores and saves the old cache under its own name so its entries are
            // kept.
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                if (cacheService.cache == null) {
                    cacheService.setCurrentFile(fileName, false);
                } else if (!fileName.equals(cacheService.currentFileName)) {
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                        cacheService.setCurrentFile(fileName, true);
                    } else {
                        AudioCacheService.putCacheMap(cacheService.currentFileName, cacheService.cache);
                        cacheService.saveCache(cacheService.currentFileName);

                        cacheService.setCurrentFile(fileName, false);
                    }
                }
            }
            String activityFileName = "Audio593999" + "_cache.dat";
            if (activityFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityFileName) && !activityFileName.equals(cacheService.currentFileName)) {
                // Merge the activity's own cache file into the shared one
                Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                cacheIntent.putExtra(AudioCacheService.EXTRA_FILENAME, activityFileName);
                cacheIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                cacheService.startService(cacheIntent);
            }
            // Each connection starts a fresh sync that reconciles cache entries for this playlist
            // with the files on disk and with the service's playback state.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio593999.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheApi is dropped with the binding, so it has to be obtained again after a rebind.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Lowercasing "Audio" and appending the suffix gives "audio_event".
     */
    private static String getAudioEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions, which the adapter can report when no row applies, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the track position as its item id and the action as its group id, which is
     * how onContextItemSelected recovers both; nothing is added when the position is invalid.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A missing playlist or out-of-range position yields an empty menu rather than an
        // exception.
        boolean validPosition = (playlist != null && playlist.isValidIndex(position));

        if (validPosition) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The per-track actions that onContextItemSelected handles under groups 11 to 19
                CacheItem.CacheState state = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getItem(item.url).state;
                boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                boolean cached = audioCacheService != null && audioCacheService.isItemCached(item.url);
                // A track is current only when the service holds this same playlist and this row
                // is its current index.
                boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                // Download entries are offered only for downloadable, non-live tracks that are
                // neither cached already nor queued or downloading.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Play is shown unless this row is the track the service is playing right now; in
                // that case pause replaces it.
                if (!(current && audioService.isPlaying())) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop and rewind make sense only for the current track when the service is not
                // stopped.
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // An index that is valid but has no item still gets a generic title and the sound
                // and share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio; notification, alarm and share only need their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(PLAYLIST_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PLAYLIST_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PLAYLIST_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(PLAYLIST_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These views are looked up lazily and cached; onStop clears seekBar and titleView so they are
     * found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text put in the title view, kept even when the view is missing; it is saved with the
     * instance state and compared against the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Group ids for the fixed entries of the track context menu; the cache and playback entries
     * use the plain numbers 11 to 19.
     */
    private static final int PLAYLIST_MENU_GROUP_ID_RINGTONE = 1;
    private static final int PLAYLIST_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int PLAYLIST_MENU_GROUP_ID_SHARE = 4;
    private static final int PLAYLIST_MENU_GROUP_ID_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs; the progress dialog is shown first and onPrepareDialog starts
     * the metadata lookup that later replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True when the playlist comes from the playlist manager, through loading or expanding, rather
     * than straight from resource arrays; it is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the playlist and the service are both available.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item from the last options menu, or null when the menu has not been
     * created or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * The track-info fields below are saved in onSaveInstanceState and read back in onCreate, so
     * an open info dialog reappears with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being looked up; non-null means the progress dialog is active, and
     * it is saved so the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Running metadata lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Last live stream URL that returned no metadata; isNewUrl compares against it so the same
     * stream is not queried again, and it is saved with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * The activity's playlist; it can be swapped for the service's instance when both are the same
     * playlist, and is replaced by each playlist the manager reports.
     */
    private Playlist playlist;

    private CacheServiceApi cacheApi;

    /**
     * A value of -1 means no color was found; only a real background is applied to the controls
     * bar, while the icon color always goes through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * An iconColor of -1 asks for the icon color of the toolbar theme; if the theme attribute is
     * missing, baseColor keeps its previous value. The inactive tint is then derived from
     * baseColor, and every control found is recolored: base for buttons, title and times, tint for
     * the shuffle and repeat indicators.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                baseColor = iconColor;
            }
        } else {
            baseColor = iconColor;
        }

        tintColor = baseColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), baseColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(baseColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(baseColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(baseColor);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.action.LOAD", null, this, Audio593999_PlaylistManager.class);
        intent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist index moves even when nothing is played; playback starts only when an item
     * exists at that index and the service is present.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Starting the service with the play action, besides binding, lets playback continue
            // when the activity unbinds in onStop.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // fetch the new now-playing text.
            titleView = null;

            // If the connection has not come up yet, binding with the same intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is kept in statusText even when the view is not available, so it can be restored
     * later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Before asking the manager to expand the resource arrays, a playlist with the fixed id,
     * current modes and owner class is published as the manager's current playlist. The manager is
     * told to save the expanded result to the playlist file, and the refresh spinner stays on
     * until an expanded or error broadcast turns it off.
     */
    private void startPlaylistExpand() {
        Intent serviceIntent = new Intent("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593999_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio593999/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio593999_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593999_track_files);
        serviceIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593999_track_titles);
        serviceIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593999_track_descriptions);
        serviceIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593999_track_types);
        serviceIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        enableRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. The saved scroll
     * position is then restored and any pending auto-play is tried.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListIndex();
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist, so a paused session of this playlist is not restarted. When the playlist
            // or the service is still missing, the request stays pending for onServiceConnected.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing requested, the method returns without touching the auto-play
                    // flags.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which this class uses for the per-activity list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorridex.ngitungcintaDJ.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins whenever preferences are available, since loadSavedRepeatMode then
     * always returns a value; with no saved key that value is OFF even if the playlist says
     * ALL_TRACKS. The playlist, the service and OFF are consulted only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, defaulting to SEQUENTIAL, with the
     * playlist, the service and SEQUENTIAL only as fallbacks when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads the shuffle mode under the PLAYLIST_MODE key; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int scrollIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track in the
     * per-activity preferences; commit writes synchronously before onPause or a refresh continues.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (topVisiblePosition == RecyclerView.NO_POSITION) {
                topVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as the activity; most UI
     * updates and seek requests are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * Assumes a phone radio unless the telephony manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean phoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneService = false;
            }
        }
        return phoneService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress view on the refresh item; if the menu has not been created yet,
     * refreshPending records the request so onCreateOptionsMenu can apply it.
     */
    private void enableRefreshAction() {
        boolean menuItemMissing = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            menuItemMissing = false;
        }
        refreshPending = menuItemMissing;
    }

    /**
     * Removes the progress view and drops any pending request.
     */
    private void disableRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * The seek bar is looked up again on every call. When the service is missing or on another
     * playlist, every control is reset to the no-track state and the rows are redrawn; otherwise
     * the seek bar, times and title are filled from the service, and the seek listener is
     * installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                restartBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range equals the track duration, so progress values and seekTo
                // arguments share the same unit as getPosition.
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced when it was never set or still says no track, so a
                // message put there by a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String text = audioService.getNowPlayingText();
                    setTitleText(text);
                }

                String timeText;
                int position = audioService.getPosition();
                // A position of -1 means the service cannot report one; the bar and the time then
                // show zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                // While playing, progressUpdater takes over and advances the bar once a second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; when the service is on another playlist the time label
                    // follows the drag but no seek is sent.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            boolean playing;
            if (audioService != null) {
                playing = audioService.isPlaying();
            } else {
                playing = false;
            }
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only while playing and only when the
     * service is on this playlist, so playback of another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is published to the manager
     * first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.action.SAVE", null, this, Audio593999_PlaylistManager.class);
        saveIntent.putExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio593999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink and makes the time visible again so it is not left hidden mid-cycle.
     */
    private void restartBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time while playback is paused
    private void startBlinking() {
        // The running flag keeps a second call from posting another tick while one is already
        // scheduled.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed time without touching the total time or the title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are redrawn from the modes getShuffleMode and getRepeatMode resolve, so
     * saved preferences decide what is shown.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593999_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasStyle(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestSettingsAndSet uses for the system write-settings screen.
     * When the permission is now granted and a request is pending, the flow continues with the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as started intents. Previous and next act on the
     * service only when it holds this playlist; otherwise they just move the activity's own index
     * and redraw the rows. The shuffle indicator toggles between two modes and the repeat
     * indicator cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request asks for track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Playback of another playlist is not disturbed; only the highlighted row of this
                // list changes.
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it when turning shuffle on, and
     * then to the service's playlist. The mode is stored in preferences so getShuffleMode returns
     * it from then on, and a toast is shown when text is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order so both stay in step
                boolean copied = false;
                // The service copies this playlist's order when the service has no items or the
                // sizes match; for example, a 10-entry order is copied onto a 10-item service
                // playlist, while a 12-item one is reshuffled by itself.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential mode resets the icon and uses the inactive tint; shuffle keeps the current
     * drawable and uses the active color, and any other value is drawn as sequential.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active color,
     * OFF the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the playlist directly; the preference is
     * then written so later lookups return this mode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The item id is the track position set by onCreateTrackContextMenu and the group id selects
     * the action. Ids of -1 and unknown groups go to the superclass; every handled group returns
     * true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            // The progress dialog opens first; onPrepareDialog starts the lookup for
            // trackInfoItem.
            if (groupId == PLAYLIST_MENU_GROUP_ID_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            switch (groupId) {
                // When settings can be written the flow goes straight to the storage permission;
                // otherwise the user is sent to the write-settings screen first. Codes 1, 2 and 3
                // travel with the request and pick the sound type at the end.
                case PLAYLIST_MENU_GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestSettingsAndSet(1, position);
                        }
                    }
                    break;

                case PLAYLIST_MENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestSettingsAndSet(2, position);
                        }
                    }
                    break;

                case PLAYLIST_MENU_GROUP_ID_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestSettingsAndSet(3, position);
                        }
                    }
                    break;

                case PLAYLIST_MENU_GROUP_ID_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // When buildNowPlayingText yields nothing, the share text falls
                                // back to listening to the activity title.
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTitles.getActivityTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case 11:
                    // Download the track and play it once cached
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Two separate codes from the generator keep the play and load pending
                            // intents from matching each other or earlier ones, since pending
                            // intents with equal intents and codes would be shared.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play request names the track, the playlist id and the manager
                            // prefix, and carries a pending intent for the manager's load request
                            // on the playlist file; the cache service fires the play intent once
                            // the download completes.
                            Intent playIntent = new Intent("com.lorridex.ngitungcintaDJ.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_MANAGER_PREFIX", Audio593999_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio593999_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested by starting the service with the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.url);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only; a bound cache service is called directly, otherwise a download
                // intent without autoplay is sent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.url);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(selectedItem.url);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel a queued or running download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String url = selectedItem.url;
                            if (cacheService.cache != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = cacheService.cache.getState(url);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.example.ngitungcintaDJ.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                                    cancelIntent.putExtra("com.example.ngitungcintaDJ.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Group 15 is handled exactly like play.
                case 14:
                case 15:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop apply only to the current track of this playlist; retries and
                    // auto-resume are cleared first so the service does not start it again on its
                    // own.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUrl(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUrl(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // The cached copy is deleted through the bound service or, when unbound, through a
                // delete intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(selectedItem.url);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and the list, works out activityIndex, restores
     * saved state, reads the auto-play request and then picks where the playlist comes from,
     * before applying volume, ad and theme settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593999_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id of their own root view.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks for this class among the listed activity names, each prefixed with the package
        // name; for example a class p.Audio593999 matches the entry Audio593999 in package p. No
        // match leaves -1.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int count = activityClassNames.length;
            int i;
            for (i = 0; i < count; ++i) {
                if (thisClassName.equals(packagePrefix + activityClassNames[i])) {
                    break;
                }
            }
            if (i >= count) {
                i = -1;
            }
            activityIndex = i;
        }

        // restoringTrackInfo is true when a track-info dialog or a metadata lookup is being
        // restored. It forces a fresh playlist load further down.
        boolean restoringTrackInfo;
        // Keys match those written in onSaveInstanceState; a saved trackInfoItem means a lookup
        // was running and counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, its running load or expand will report back by broadcast, so
        // no new request is sent; on a fresh start the flags are only derived, and the spinner is
        // shown if an expand is running.
        if (Audio593999_PlaylistManager.isBusy(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio593999_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist file younger than a day is reused on a normal start. If the
                // activity is restoring a track-info dialog or a pending lookup, the age is 0, so
                // the file is reloaded regardless of age.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built here directly from the four resource arrays
                // with the saved modes, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio593999/playlist_0";
                builder.sourceType = Playlist.PlaylistBuilder.PlaylistSourceType.RESOURCE_ARRAYS;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio593999_track_files);
                String[] titles = res.getStringArray(R.array.Audio593999_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio593999_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio593999_track_types);
                builder.setTrackArrays(files, titles, descriptions, types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Makes the volume keys adjust music playback while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO inflates a view that is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; dismissing or cancelling clears
     * showingTrackInfo so it is not restored. Cancelling the progress dialog stops the lookup and
     * removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener infoCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(infoCancelListener);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item is kept only when the
     * playlist can be refreshed, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                enableRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the item and service references before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items are handled only when a playlist exists; shuffle items are applied and then
     * still passed to the superclass because handled is false. Refresh stores the list position
     * before expanding again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            // Scrolls to the service's current index only when the service is on this playlist and
            // has a track.
            if (isPlayingCurrentPlaylist() && audioService.hasTrack() && audioService.getPlaylist().getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.refresh) {
            saveListState();
            startPlaylistExpand();

            getAudioEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.share) {
            String shareText = "";

            // With a service track the text is listening to plus the now-playing text, then the
            // URL if shareable; otherwise it comes from the playlist's current item, and the
            // activity title is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTitles.getActivityTitle(this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        } else {
            handled = false;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Example: title "A", artist "B", track number "3" gives "A (B, 3)", followed by the URL when
     * it is shareable. Without a title, the URL alone is used. A non-empty result is wrapped in
     * listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String trackNumber = audioItem.trackNumber;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasTrackNumber = trackNumber != null && trackNumber.length() > 0;

                // For example, title "A", no artist, album "C" and an empty track number give "A
                // (C)"; with only a track number "3" the result is "A (3)".
                if (hasArtist || hasAlbum || hasTrackNumber) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasTrackNumber) {
                            nowPlayingText += ", " + trackNumber;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasTrackNumber) {
                            nowPlayingText += ", " + trackNumber;
                        }
                    } else if (hasTrackNumber) {
                        nowPlayingText += trackNumber;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, filling the dialog from the current fields or starting the
     * metadata lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each field shows its heading, divider and text only when it is non-empty;
                // otherwise all three are hidden.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title.setText(trackInfoTitle);
                            } else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll offset is applied after the
                                    // dialog's views are laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried for stream metadata unless this URL already failed, in
                // which case an empty result is shown at once. Other tracks read tag metadata
                // remotely or from an asset file, and a missing item dismisses the dialog with a
                // toast.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.url)) {
                            trackInfoItem = item;
                            ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onShoutcastMetadata(TrackResult result) {
                                    // Remember streams that returned no metadata so they are not queried again
                                    if (result == null || result == TrackResult.empty()) {
                                        lastBadUrl = item.url;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(final String title, final String album, final String artist, final String year) {
                                // The lookup is finished, so the task and item are cleared before
                                // the dialog swap is posted to the main thread.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Falls back to the playlist title when the file has
                                            // no title tag.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (!item.isAsset()) {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        } else {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String filePath = item.url;
                                // Assets live under the playlist folder when one is set; for
                                // example folder "music" and URL "a.mp3" open "music/a.mp3".
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    filePath = folderPath + "/" + filePath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.unable_to_retrieve_metadata, item.url);

                                            Toast.makeText(Audio593999.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            trackInfoItem = null;
                            infoTask = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio593999.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Null URLs count as not new, as does the URL that last failed.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Switches from the progress dialog to the info dialog on the main thread. With stream
     * metadata the title gains a blank line and the song title, and the stream text lists online
     * status, listener counts and bitrate; without it only the title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = null;
                    String shoutcastInfo = null;
                    if (result != null && result != TrackResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        title = item.title;
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            title = item.title + separator + separator + songTitle;
                        }

                        int statusId;
                        // Any non-zero status is shown as online.
                        if (result.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        shoutcastInfo = getString(statusId) + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so their sections are hidden for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from the activity's and is not the same playlist as
        // the new one, the method returns and the service is left untouched. Otherwise the new
        // playlist's current index is moved to the service's current item where needed, the player
        // state is copied, and the service gets the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (current.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = current.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks for the file
     * in the service's cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Each tick applies blinkVisible and flips it, so the time alternates between hidden and
     * shown, starting hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the bar and elapsed time to the service position and reposts itself every second only
     * while playing, so the chain ends when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expanded playlist is expanded again and a saved one is
        // reloaded if it is older than 24 hours.
        if (playlistExpandable) {
            // EXPANDED means the playlist was expanded from resources, so it is expanded again;
            // SAVED means it came from the file, which is reloaded if older than a day; other
            // states send nothing.
            AdHelper.reset();
            PlaylistStatus status = Audio593999_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh flags and the title text; the dialog's current
     * scroll position is read from its view so it comes back where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its start action unless a bind is already live or in
     * progress, binds the cache service if needed, registers each receiver only when its field is
     * null, and then refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorridex.ngitungcintaDJ.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorridex.ngitungcintaDJ.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.example.ngitungcintaDJ.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorridex.ngitungcintaDJ.broadcast.STATE_CHANGED");
            filter.addAction("com.lorridex.ngitungcintaDJ.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorridex.ngitungcintaDJ.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorridex.ngitungcintaDJ.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorridex.ngitungcintaDJ.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorridex.ngitungcintaDJ.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorridex.ngitungcintaDJ.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is still loading or
        // expanding.
        if (playlistExpandable && !Audio593999_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views and the spinner are dropped so the next start finds and sets them afresh.
        titleView = null;
        seekBar = null;
        disableRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorridex.ngitungcintaDJ.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorridex.ngitungcintaDJ.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification sound and alarm sound; a grant sets the
     * pending track. The pending request is cleared after any result, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that a phone radio exists; then the
     * ringtone service gets the item, the playlist folder and the type.
     */
    private void setTrackAsType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorridex.ngitungcintaDJ.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorridex.ngitungcintaDJ.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorridex.ngitungcintaDJ.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending fields are set first so the rationale dialog and the permission callback can
     * read them. With storage permission already granted the sound is set at once and the request
     * cleared; otherwise a rationale dialog or the system request follows, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int grantResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setTrackAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is pendingRequestCode, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio593999.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }

    }

    /**
     * After the user agrees, opens the write-settings screen for this package with request code
     * 50; onActivityResult picks the flow up again, and declining or cancelling clears the pending
     * request.
     */
    private void requestSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.lorridex.ngitungcintaDJ");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Only the three sound types have labels; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. State changes update the
     * buttons, blink and title and then redraw the rows; position and now-playing broadcasts
     * update their views; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorridex.ngitungcintaDJ.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.lorridex.ngitungcintaDJ.extra.STATE");
                intent.getIntExtra(
                        "com.lorridex.ngitungcintaDJ.extra.PLAYER_TYPE",
                        0);

                // valueOf throws when the state extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // The pause button appears while preparing, before playback has begun.
                        updatePlayPauseButtons(true);

                        restartBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        restartBlinking();

                        // A stopped player clears the title unless it already reads no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        restartBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorridex.ngitungcintaDJ.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.lorridex.ngitungcintaDJ.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.lorridex.ngitungcintaDJ.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorridex.ngitungcintaDJ.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no track; non-empty text is blanked while the player is
                // stopped and the title is not already no track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if (!"com.lorridex.ngitungcintaDJ.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorridex.ngitungcintaDJ.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorridex.ngitungcintaDJ.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles manager results: loaded and expanded playlists replace the activity's playlist with
     * the saved modes reapplied, not loaded triggers an expand, and errors while expanding turn
     * the spinner off.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares with the old playlist:
                // the service is updated only when it has no playlist or the same one as before.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio593999_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded playlist, now carrying the current modes and index, is written
                    // back to the file.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio593999_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist to hand over.
                disableRefreshAction();

            } else if (!"com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorridex.ngitungcintaDJ.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the modes resolved by getShuffleMode and
     * getRepeatMode, each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries for each track with the files on disk, the network
     * and the service's playback, on a background thread. The loop checks isCancelled on each
     * track, so cancelling in onStop ends it early; the result tells whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio593999 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Read-only storage also counts as mounted, since checking for cached files only
                // needs to read.
                boolean mounted = false;
                String mediaState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState)) {
                    mounted = true;
                }
                boolean downloadConnected = NetworkChecker.isConnected();

                // With the service bound, playback state is folded in as well; without it only the
                // kept flags and downloaded states are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentStream;
                    if (isCurrentPlaylist) {
                        currentStream = activity.audioService.getCurrentItem();
                    } else {
                        currentStream = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameStation;
                            if ((currentStream != null) &&
                                    (item.url != null) && (currentStream.url != null)) {
                                // A row matches the service's current track when the normalized
                                // URLs are equal ignoring case.
                                sameStation = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(currentStream.url));
                            } else {
                                sameStation = false;
                            }
                            if (activity.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept entry whose file is gone, or whose storage is not
                                // mounted, loses its kept flag; an unkept DOWNLOADED entry becomes
                                // kept when its file exists and drops to NONE otherwise, for
                                // example when the file was deleted.
                                if (cacheItem.keep) {
                                    if (!(mounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when connected and the track
                                // is downloadable and not live; rows still marked PLAYING or
                                // STREAMING but no longer the service's current track become
                                // STOPPED.
                                if (downloadConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !sameStation)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone otherwise.
                            if (isCurrentPlaylist && sameStation) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (mounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the rows on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
