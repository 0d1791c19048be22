/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * saves each status to shared preferences and reports results with local broadcasts. A LOAD
 * intent, built by createLoadIntent, reads a file through Playlist.PlaylistFile and, on success,
 * makes it the static current playlist. EXPAND appends tracks from string-array resources to that
 * current playlist and may then save it, and SAVE writes the current playlist to a file, so both
 * need a playlist loaded or set first. CANCEL is handled in onStartCommand on the main thread,
 * which sets flags that the worker checks after its steps. Static helpers read the saved status
 * without a running instance.
 */
package com.lorridex.ngitungcintaDJ;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593999_PlaylistManager extends IntentService
{
	/**
	 * Task of the latest load or save; it is volatile because onStartCommand and onDestroy read it
	 * from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by a CANCEL intent and never set back to false here, so any later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status; broadcastError reports this value, while the persisted
	 * copy serves the static getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by all instances; EXPAND and SAVE read it, and with null they end in
	 * ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	public Audio593999_PlaylistManager()
	{
		super("Audio593999_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		// The action is the prefix plus "action.LOAD", the exact string onHandleIntent compares
		// against.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio593999_PlaylistManager.class);
		intent.putExtra(getExtrasPrefix() + "FILENAME", fileName);

		// A zero or negative value accepts a playlist file of any age.
		// A positive value rejects a playlist file older than that many milliseconds.
		intent.putExtra(getExtrasPrefix() + "MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns a playlist only if the file loaded, was not cancelled and is fresh enough, and then
	 * also notifies AudioService; otherwise it returns null after setting STALE, ERROR_LOADING or
	 * NOT_FOUND, or with status unchanged if the task was cancelled.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistFile();

		if (loadTask != null)
		{
			try
			{
				// The age is measured against the time just before the load starts.
				final long nowAsEpoch = System.currentTimeMillis();

				loadTask.load(this, fileName);

				if (!loadTask.isCancelled())
				{
					final boolean loadFailed = (loadTask.state == Playlist.PlaylistFile.State.FAILED);
					if (!loadFailed)
					{
						final long fileAge = nowAsEpoch - loadTask.lastModified;
						// Example: with a limit of 86,400,000 ms and a file modified 90,000,000 ms
						// ago the status becomes STALE; a modification time in the future also
						// counts as stale, and a limit of 0 skips the check.
						if ((maxAgeMilliSecs > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMilliSecs)))
						{
							// Playlist is completely out of date
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = new Playlist(loadTask, this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getSharedPrefsFile(), Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Shared by all action and broadcast names; without its trailing dot it also names the
	 * preferences file.
	 */
	public static String getActionPrefix()
	{

		return "com.lorridex.ngitungcintaDJ.Audio593999.PlaylistManager.";
	}

	private static String getExtrasPrefix()
	{
		return "com.lorridex.ngitungcintaDJ.PlaylistManager.extra.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an ERROR broadcast
	 * when the playlist is null, the name is null or empty, or the save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Kept in loadTask so onStartCommand can cancel it; onDestroy leaves it alone while
			// the status is SAVING.
			loadTask = new Playlist.PlaylistFile(playlist);

			if (loadTask == null)
			{
				return;
			}

			try
			{
				loadTask.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is set before persisting so a broadcastError that follows sends the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtrasPrefix() + "FILENAME", fileName);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		putPreference(key, status.name());
	}

	private static String getSharedPrefsFile()
	{
		return getActionPrefix().substring(0, getActionPrefix().length() - 1);
	}

	private void putPreference(String key, String value)
	{
		SharedPreferences prefs = getSharedPreferences(getSharedPrefsFile(), Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value);
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtrasPrefix() + "STATUS", status.name());

		if (fileName != null)
		{
			intent.putExtra(getExtrasPrefix() + "FILENAME", fileName);
		}

		if (playlistId != null)
		{
			intent.putExtra(getExtrasPrefix() + "PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Load tasks are cancelled by changing their state, expansions through cancel(); only
		// pending or running tasks are touched.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null))
		{
			if ((loadTask.state == Playlist.PlaylistFile.State.PENDING) || (loadTask.state == Playlist.PlaylistFile.State.RUNNING))
			{
				loadTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}

		if (expandTask != null)
		{
			if ((expandTask.state == Playlist.PlaylistBuilder.PlaylistSourceType.PENDING) || (expandTask.state == Playlist.PlaylistBuilder.PlaylistSourceType.RUNNING))
			{
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((Audio593999_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(getExtrasPrefix() + "FILENAME");
				// The one-day default applies only when the extra is absent; intents from
				// createLoadIntent always carry 0, which accepts any age.
				final long maxAge = intent.getLongExtra(getExtrasPrefix() + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;

				if ((fileName != null) && (!"".equals(fileName)))
				{
					playlist = loadPlaylist(fileName, maxAge);

					// A cancel takes precedence over a returned playlist, which is then not made
					// current.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio593999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio593999_PlaylistManager.getExtrasPrefix() + "FILENAME", fileName);
						broadcastIntent.putExtra(Audio593999_PlaylistManager.getExtrasPrefix() + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio593999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is the one loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Audio593999_PlaylistManager.getExtrasPrefix() + "STATUS", status.name());
						broadcastIntent.putExtra(Audio593999_PlaylistManager.getExtrasPrefix() + "FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ((Audio593999_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesArrayResId = 0;
				int titlesArrayResId = 0;
				int descriptionsArrayResId = 0;
				int trackTypesArrayResId = 0;
				boolean saveAfterExpanding = false;
				String fileName = null;

				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					filesArrayResId = intent.getIntExtra(getExtrasPrefix() + "FILES_RES_ID", 0);
					titlesArrayResId = intent.getIntExtra(getExtrasPrefix() + "TITLES_RES_ID", 0);
					descriptionsArrayResId = intent.getIntExtra(getExtrasPrefix() + "DESCRIPTIONS_RES_ID", 0);
					trackTypesArrayResId = intent.getIntExtra(getExtrasPrefix() + "TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra(getExtrasPrefix() + "FILENAME");

					// Only an empty name skips the flag; a missing name still reads it, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!("".equals(fileName)))
					{
						saveAfterExpanding = intent.getBooleanExtra(getExtrasPrefix()
								+ "SAVE_AFTER_EXPANDING", false);
					}

					// Captured so a cancel that arrives before the build is told apart from one
					// during it; both end as CANCELLED_EXPANDING.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else
					{
						if (basePlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

								if (expandTask != null)
								{
									// Each of the four extras must name a string-array resource; a
									// missing extra leaves id 0, for which getStringArray throws
									// Resources.NotFoundException.
									String[] filesArray = res.getStringArray(filesArrayResId);
									String[] titlesArray = res.getStringArray(titlesArrayResId);
									String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
									String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

									// These fields are assigned by reference, not copied, so the
									// builder starts from the base playlist's own objects.
									expandTask.tracks = basePlaylist.tracks;
									expandTask.properties = basePlaylist.properties;
									expandTask.metadata = basePlaylist.metadata;
									expandTask.extras = basePlaylist.extras;

									// Expand the playlist with the secondary list of URLs
									expandedPlaylist = expandTask.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					if (!cancelledBeforeExpanding && (cancelled || ((expandTask != null) && (expandTask.isCancelled()))))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (!cancelledBeforeExpanding)
					{
						if (expandedPlaylist != null)
						{
							// AudioService is told before currentPlaylist is replaced and the
							// PLAYLIST_EXPANDED broadcast goes out.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio593999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(Audio593999_PlaylistManager.getExtrasPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving sets SAVING and then SAVED or ERROR_SAVING, so the final
							// status is not EXPANDED.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else // We didn't get an expanded list
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else // If we didn't have a base playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((Audio593999_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(getExtrasPrefix() + "FILENAME"));
			}
			else if ((Audio593999_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker may still be busy with an earlier intent.
		final String action = (intent != null) ? intent.getAction() : "";

		if ((Audio593999_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
		{
			cancelled = true;

			if (loadTask != null)
			{
				loadTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}

			if (expandTask != null)
			{
				expandTask.cancel();
			}

			// super.onStartCommand still queues the CANCEL intent, which onHandleIntent then
			// passes over.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
