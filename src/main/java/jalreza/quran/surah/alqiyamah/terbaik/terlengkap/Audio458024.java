package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * track clicks and track context menus, so user input funnels into onClick, onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio458024 extends AndromoActivity
		implements View.OnClickListener, AudioTrackAdapter.ContextMenuListener, AudioTrackAdapter.TrackClickListener
{
	// Static settings
	private static boolean autoPlay = true;

	// Permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * The REQUEST_* codes serve both as runtime permission request codes and as values of
	 * pendingPermissionRequest; requestStoragePermission and onRequestPermissionsResult each map
	 * them to a RingtoneManager sound type.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, recognised in onActivityResult and kept
	 * distinct from the REQUEST_* sound codes above.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog shown while track info is fetched; its onPrepareDialog branch is what
	 * actually starts the lookup.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids. Each menu item's id carries the track index and
	 * onContextItemSelected dispatches on the group, so these values must stay distinct from each
	 * other.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_ALT = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE = 19;

	// Wait a day between automatic refreshes of the playlist
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * Static, so one checker serves every instance of this activity; isAdEnabled queries it.
	 */
	private static AndromoActivity.AdChecker adPolicy = new AndromoActivity.AdChecker();

	// Current file types
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Passed to ActivityTitles.get to build fallback share text when a track yields no usable
	 * text.
	 */
	int lastTrackIndex = -1;

	/**
	 * Holds the message given to the stream-metadata task's onError for HTTP or connection
	 * failures. isNewHtml compares a live item's uri against it, a match makes onPrepareDialog
	 * show empty metadata instead of querying, and it survives recreation under the LastBad7Html
	 * bundle key.
	 */
	private volatile String lastBadHtml;

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
	 * and restored from the saved-state bundle.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Records a refresh that began before the refresh menu item existed; onCreateOptionsMenu calls
	 * startRefreshing again once the item is found, and stopRefreshing clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null while the menu is not created or refresh is not offered; startRefreshing and
	 * stopRefreshing expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	// Pending permission request
	private int pendingPermissionRequest = -1;
	/**
	 * Track index for the pending sound request, with -1 meaning none; the paths that abandon or
	 * finish a request reset it together with pendingPermissionRequest.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when isSame reports a match, after which both sides hold the same object.
	 */
	private Playlist playlist;

	// Views for updating UI
	private ImageButton playButton;
	/**
	 * Buttons and text views are found lazily and cached; onStop nulls trackTitleView and seekBar
	 * so they are looked up again after a restart.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, and saved under
	 * StatusText for recreation.
	 */
	private String statusText;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	// Share stuff
	private boolean shareMenuEnabled = true;
	/**
	 * shareActionEnabled controls the action-bar share item, while shareMenuEnabled controls the
	 * per-track context menu entry.
	 */
	private boolean shareActionEnabled = true;

	// Blink text
	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible; startTitleBlink posts it
	 * through the Blinker's handler, and stopTitleBlink stops the blinker and forces the view
	 * visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Set only by applyThemeColors when it receives a colour other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Initial tint for the controls until applyThemeColor, called at the end of onCreate, replaces
	 * it; dimColor tints the shuffle and repeat indicators in their inactive modes.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	// Pending track index (for loading)
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once a playlist and the service are both available;
	 * refreshTrackList and onServiceConnected consume it, and onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int screenRotation = -1;

	private boolean showingTrackInfoFlag;
	/**
	 * True from the moment a track info dialog is requested until its OK button or a cancel; saved
	 * across recreation so onPrepareDialog refills the restored dialog.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Scroll offset of the track info text; captured from the live ScrollView in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null while the progress dialog is up, parcelled
	 * into the saved state, and on recreation it makes onCreate treat track info as active.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Inflated by onCreateDialog and refilled on every onPrepareDialog for the track info dialog.
	 */
	private View trackInfoView;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Created on the thread that constructs the activity, so runnables posted here run on the main
	 * thread; showTrackInfo and the asset failure path use it to reach the dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * bindRequested marks a bind that was issued but may not have connected yet; it stops onStart
	 * from binding a second time and makes onStop unbind even before onServiceConnected has run.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected and null before that and after
	 * onDestroy, so uses are null-checked or gated by isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this app process; the three
	 * receivers are registered on it in onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi activePlaylistHandle;
	/**
	 * Set from the return value of bindService, so true means the bind was accepted rather than
	 * that onServiceConnected has run; audioCacheService is the reference to check before using
	 * the service.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * One Toast reused by showToast so rapid toggles replace the message instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * The reconciliation task started on each cache service connection; onStop cancels it.
	 */
	private SyncCacheTask syncCacheTask;

	// Service connections
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on each connection to AudioService: refreshes the controls, resumes the paused
		// blink, then reconciles playlists, either adopting the service's instance when it holds
		// the same playlist or handing ours to a service whose playlist is empty, and finally
		// plays any pending auto-play track.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceRef; the null checks below guard the
			// result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
			{
				startTitleBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Catch up with the service if it holds the same playlist
					if (playlist.isSame(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.pendingSeek = 0;
						audioService.setAutoStart(false);
						// The adapter is pointed at the service's instance so it lists the same
						// Playlist object the activity now holds.
						AudioTrackAdapter adapter = (AudioTrackAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Service playlist has no tracks, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.pendingSeek = 0;
					audioService.setAutoStart(false);
				}

				// Start playing a track?
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack comes from the launching intent's AutoPlayTrack extra;
					// clearing it makes the request run once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs after the playlist swap because getShuffleMode and getRepeatMode consult the
			// playlist when no saved setting exists.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Makes audio_cache.dat the service's active cache, asks AudioCacheLoader to merge this
		// activity's separate cache file into it, then starts SyncCacheTask to line the cache
		// entries up with the playlist.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Load the default cache, saving any other cache that was active
			AudioCacheService service = audioCacheService;
			String defaultCacheFile = "audio_cache.dat";
			if (defaultCacheFile.length() > 0)
			{
				// A cache loaded under another name is saved first and then switched; a cache
				// loaded with no name switches with true as second argument; with no cache loaded
				// the switch uses false. When audio_cache.dat is already current nothing changes.
				if (service.cache != null)
				{
					if (!defaultCacheFile.equals(service.currentFilename))
					{
						if (service.currentFilename == null || service.currentFilename.length() <= 0)
						{
							service.switchCache(defaultCacheFile, true);
						}
						else
						{
							service.saveCache(service.currentFilename);
							service.switchCache(defaultCacheFile, false);
						}
					}
				}
				else
				{
					service.switchCache(defaultCacheFile, false);
				}
			}

			// Merge this activity's older cache file into the active cache
			String playlistCacheFile = "Audio458024_cache.dat";
			// The merge runs only when the file exists according to isNotFound and is not itself
			// the active cache; the loader gets the file name and the MERGE_AND_DELETE flag.
			if (playlistCacheFile.length() > 0 && !AudioCacheService.isNotFound(service, playlistCacheFile)
					&& !playlistCacheFile.equals(service.currentFilename))
			{
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FILENAME",
						playlistCacheFile);
				intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}

			// Bring the cache entries in line with the playlist and the player
			syncCacheTask = new SyncCacheTask();
			// owner must be set before execute because doInBackground reads the playlist and both
			// services through it.
			syncCacheTask.owner = Audio458024.this;
			syncCacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The handle belongs to the cache service, so it is dropped together with the binding.
			activePlaylistHandle = null;
		}
	};

	/**
	 * Self-rescheduling updater: each run copies the service's position into the seek bar and
	 * current time, then posts itself again after 1000 ms only while the service reports playing,
	 * so the chain ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run()
		{
			// Update seekbar progress
			if (audioService != null && seekBar != null)
			{
				// -1 means the service has no position; the time text then reads 0:00.
				int ms = audioService.getCurrentPosition();
				if (ms != -1)
				{
					seekBar.setProgress(ms);
					setCurrentTime(TimeFormatter.format(ms));
				}
				else
				{
					seekBar.setProgress(ms);
					setCurrentTime("0:00");
				}

				// Restart progress updater
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}

	};

	/**
	 * The gate for most service-facing UI: true only when the service is bound and its playlist
	 * passes isSame against ours, so broadcasts and buttons concerning another playlist are
	 * ignored.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Hands the playlist to the manager through the static setLoadedPlaylist before startService,
	 * since the SAVE intent carries only the file name; the manager answers with PLAYLIST_SAVED,
	 * which the playlist receiver takes no action on.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.action.SAVE",
				null, this, Audio458024_PlaylistManager.class);
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
				"Audio458024_playlist.json");
		Audio458024_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and leaves the time view visible, whatever phase the blink was in.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);	// on!
		}
	}

	/**
	 * The running flag makes repeated calls while paused post the runnable only once.
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			Blinker blinker = titleBlinker;
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty fields, then appends the uri for web
	 * links. Example: title T, artist A, empty album and year Y give "T (A, Y)"; with no title
	 * only the uri is used. The listening_to format is applied even when the text stays empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				// Item has a title. Does it have info?
				boolean hasInfo;
				String suffix;
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				hasInfo = hasArtist || hasAlbum || hasYear;
				if (hasInfo)
				{
					// Include that metadata in parentheses
					suffix = title + " (";
					// Commas go only between fields that are present, so a lone album gives "T
					// (album)".
					if (hasArtist)
						suffix += artist;
					if (hasAlbum)
					{
						if (hasArtist)
							suffix += ", ";
						suffix += album;
					}
					if (hasYear)
					{
						if (hasArtist || hasAlbum)
							suffix += ", ";
						suffix += year;
					}
					suffix += ")";
				}
				else
					suffix = title;

				if (item.isWebLink())
				{
					// Append web address
					if (suffix.length() > 0)
						suffix += " ";
					suffix += item.uri;
				}

				text = suffix;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// No metadata, just put the web address
				text += item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the manager to load the saved playlist file with cacheMillisecs as MAX_AGE_MILLISECS;
	 * the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * rebuild it through expandPlaylist.
	 */
	private void loadPlaylist(long cacheMillisecs)
	{
		Intent intent = new Intent(
				"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.action.LOAD",
				null, this, Audio458024_PlaylistManager.class);
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
				"Audio458024_playlist.json");
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cacheMillisecs);
		startService(intent);
	}

	/**
	 * Fills the trackInfo* fields for a live stream. With metadata the title gains the current
	 * song after a blank line, and the stream section lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line; without it only the item title and description
	 * remain. Artist, album and year are cleared in both cases.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamMetadata audioInfo)
	{
		String shoutcastText;
		// StreamMetadata.empty() is compared by identity, so only the instance it returns counts
		// as no data.
		if (audioInfo != null && audioInfo != StreamMetadata.empty())
		{
			String NL = System.getProperty("line.separator");
			trackInfoTitle = (audioInfo.getSongTitle().length() > 0)
					? (audioItem.title + NL + NL + audioInfo.getSongTitle()) : audioItem.title;
			// A status of 0 reads as offline and any other value as online.
			shoutcastText = getString(audioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
					getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + NL +
					getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + NL +
					getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + NL +
					getString(R.string.metadata_bitrate, audioInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";	// none
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item at once, so a state save from now on no longer records a
	 * lookup in progress, then swaps the progress dialog for the info dialog in a later message on
	 * uiHandler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata audioInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, audioInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it with accentColor; SEQUENTIAL resets
	 * the drawable and dims it; any other value resets, dims and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's copy, reshuffling when turning shuffle
	 * on, then updates the icon, stores the mode name under PLAYLIST_MODE and shows the message if
	 * there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Update service state too
		Playlist serviceCopy = null;
		if (audioService != null)
			serviceCopy = audioService.getPlaylist();
		if (serviceCopy != null)
		{
			serviceCopy.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean useOldPlaylistOrder = false;
				if (playlist != null)
				{
					// The service copy takes our order when the sizes match or it has no items, so
					// both hold the same order; for example 10 items on each side copy the order,
					// while 12 against 10 gets its own shuffle.
					if (playlist.shuffleOrder != null && (
							serviceCopy.items == null
									|| serviceCopy.items.size() == 0
									|| playlist.shuffleOrder.size() == serviceCopy.items.size()))
					{
						// Old playlist is similar to new
						serviceCopy.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						useOldPlaylistOrder = true;
					}
				}
				if (!useOldPlaylistOrder)
				{
					// Still, a "fresh" random order
					serviceCopy.shuffle();
				}
			}
		}

		// Now update views
		updateShuffleIcon(mode);

		// Remember setting
		SharedPreferences settings = getPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored as the enum name; getSavedShuffleMode parses it back with valueOf, which
				// throws IllegalArgumentException if a stored name no longer matches a constant.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; active
	 * modes are tinted with accentColor, OFF with dimColor, and any other value resets, dims and
	 * returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The colour filter applied after the switch replaces this one, so ALL_TRACKS
					// ends up tinted with accentColor.
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then our playlist, the icon and the REPEAT_MODE preference; a
	 * null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		// Remember setting
		SharedPreferences settings = getPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one listener, which switches on the button constant; dismissing with back
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
									DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * When both views exist exactly one is visible: pause only while playing with the service
	 * holding our playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(
					playingCurrentPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(
					playingCurrentPlaylist ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file of that name in
	 * the service's cache directory.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Returns true if the address differs from the last one that failed.
	 */
	private boolean isNewHtml(String destination)
	{
		// A null destination gives false, so a live item without a uri goes straight to empty
		// metadata.
		return destination != null && !destination.equals(lastBadHtml);
	}

	/**
	 * Records the pending request, then takes one of three paths: with the permission held it acts
	 * at once and clears the request; when a rationale is due a confirm dialog asks first and OK
	 * makes the system request; otherwise the system request is made directly and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio458024.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionRequest);
										return;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Reached only when the permission is already held; codes other than the three sound
		// requests do nothing.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Hands newPlaylist to the service while carrying over the service's position. With no service
	 * playlist it is set directly. When our playlist matches the service's in every compared
	 * field, the index step is skipped. Otherwise, if the service's playlist fails isSame against
	 * newPlaylist the method returns and the service keeps its own; if it passes, the service's
	 * current track is located in newPlaylist and made current before the player state is copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.init();
				Playlist current = playlist;
				boolean same = true;
				// same stays true when our playlist and the service's are one object or equal in
				// every listed field; a null playlist of ours counts as different.
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtils.equal(servicePlaylist.title, current.title)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if (!same)
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise newPlaylist is searched first with equals and then by
					// case-insensitive uri; for example, if equals finds nothing and the service
					// plays a.mp3 while the new list holds A.MP3 at position 5, the index becomes
					// 5.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++)
								{
									if (currentItem.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index not found stays -1, which isValidIndex rejects, leaving
					// newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// saveListPosition later reads this state from our playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeek = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks through a confirm dialog before opening the system screen that grants write-settings to
	 * this package; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS, and
	 * declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// onActivityResult hands this value back to requestStoragePermission, which switches on
		// the REQUEST_* codes.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:jalreza.quran.surah.alqiyamah.terbaik.terlengkap"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Looks up the view lazily and skips the update when the layout has none.
	 */
	private void setTotalTime(String string)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(string);
	}

	/**
	 * A themeColor of -1 takes the accent from the toolbar theme style when the theme defines one
	 * and otherwise keeps the current accentColor. dimColor is then the toolbar style's colour
	 * read with accentColor as the second argument. Transport buttons, title and time texts get
	 * the accent, the shuffle and repeat indicators the dim colour.
	 */
	private void applyThemeColor(int themeColor)
	{
		if (themeColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)	// 0 means undefined
			{
				themeColor = ThemeUtils.getColor(ThemeUtils.obtainStyle(this, toolbarTheme));
				accentColor = themeColor;
			}
		}
		else
			accentColor = themeColor;
		dimColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)	// 0 means undefined
			dimColor = ThemeUtils.getColor(ThemeUtils.obtainStyle(this, toolbarTheme), accentColor);

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Text views
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		// Now update other playback icons
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// refresh indicator icons
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones, isNonCellular(); each failure ends with a long toast.
	 * SetRingtoneService then receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (playlist != null)
		{
			boolean validIndex = playlist.isValidIndex(trackIndex);
			item = validIndex ? playlist.getItem(trackIndex) : null;
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			// A live stream can't be used as a sound
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			// The ringtone type is refused whenever isNonCellular() is false. The context menu
			// offers the ringtone item only under the same test.
			if (!isNonCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Same lazy lookup as setTotalTime.
	 */
	private void setCurrentTime(String string)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(string);
	}

	/**
	 * Makes index current, then, if the adapter has that item and the service is connected, hands
	 * the playlist over and starts playback with the index in TRACK_INDEX. Without a live binding
	 * it binds with the same intent and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// trackList is assigned in onCreate, so this method must not run before it.
		AudioTrackAdapter adapter = (AudioTrackAdapter) trackList.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.pendingSeek = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Nulling the cached title view makes refreshPlayerUi treat the title as unset and
			// show the service's now-playing text for the new track.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * statusText is updated even without a view, which keeps the value saved in
	 * onSaveInstanceState and compared by the receivers current.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its label; other types throw IllegalArgumentException, so
	 * callers pass only the three sound types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Intentionally empty
	private void sendAnalytics(String screenName, String event)
	{
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays. A skeleton
	 * playlist carrying folder, modes and id is handed over first through setLoadedPlaylist, the
	 * manager is told to save the result to the playlist file, and the refresh progress runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio458024_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.folder = "Audio458024/playlist_6";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio458024_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio458024_track_files);
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio458024_track_titles);
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio458024_track_descriptions);
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio458024_track_types);
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
				"Audio458024_playlist.json");
		intent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Binds the playlist to the list, creating the adapter the first time, and restores the saved
	 * scroll position. With the service connected it then plays the requested track, or track 0
	 * when autoPlayPending, and clears the requests either way; with no service both stay for
	 * onServiceConnected.
	 */
	private void refreshTrackList()
	{
		// Tracks are loaded, make sure they're showing
		if (trackList == null)
			return;
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(
					new AudioTrackAdapter(this, this, this, playlist));
		}
		else
		{
			AudioTrackAdapter adapter = (AudioTrackAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused while holding another
				// playlist; playing anything, or being paused on ours, blocks the auto-play.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The fixed file name holds the repeat and shuffle modes regardless of this class; listIndex
	 * and player state go instead to the per-class file returned by the Activity's
	 * getPreferences(int).
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved value wins. getSavedRepeatMode falls back to OFF when nothing is stored, so the
	 * playlist or service mode is consulted only when getPreferences() returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode defaultMode = getSavedRepeatMode();
		if (defaultMode == null)
		{
			if (playlist != null)
				defaultMode = playlist.repeatMode;
			else if (audioService != null)
				defaultMode = audioService.getRepeatMode();
			else
				defaultMode = Playlist.RepeatMode.OFF;
		}
		return defaultMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode defaultMode = getSavedShuffleMode();
		if (defaultMode == null)
		{
			if (playlist != null)
				defaultMode = playlist.shuffleMode;
			else if (audioService != null)
				defaultMode = audioService.getShuffleMode();
			else
				defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return defaultMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences settings = getPreferences();
		return settings != null
				? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same parsing as getSavedRepeatMode, with SEQUENTIAL as the value when nothing is stored.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences settings = getPreferences();
		return settings != null
				? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the index stored by saveListPosition, or to 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		// Load old saved position if any
		SharedPreferences settingsFile = getPreferences(MODE_PRIVATE);
		if (settingsFile != null)
		{
			int listIndex = settingsFile.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index, in the per-class preferences.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences settingsFile = getPreferences(MODE_PRIVATE);
			if (settingsFile != null)
			{
				SharedPreferences.Editor editor = settingsFile.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save player state and track number
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Both icons follow the resolved modes, so a saved preference takes priority over the
	 * playlist.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Settings.System.canWrite exists only from API 23; earlier versions have no such check, so
	 * true is returned.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything but
	 * PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gets false, which hides the ringtone
	 * menu entry and refuses ringtone requests.
	 */
	private boolean isNonCellular()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * A read-only mount counts as unmounted here, while SyncCacheTask accepts read-only storage.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise remembers the request
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		boolean readyToStart;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			readyToStart = false;
		}
		else
			readyToStart = true;
		startProgressWhenReady = readyToStart;
	}

	/**
	 * Clears the deferred flag as well, so a later menu creation does not restart the progress.
	 */
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar afresh and shows one of two states. With the service on our playlist it
	 * enables seeking, shows title, position and duration, reposts progressUpdater while playing
	 * and installs a seek listener. Otherwise it disables the bar, zeroes both times, shows
	 * no_track, stops the blink and redraws the list.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// If there's no status text, then use service title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();
					String currentTime;
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int trackLength = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTime((trackLength != -1) ? TimeFormatter.format(trackLength) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// Add event listener for user seeking
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service still holds our
						// playlist; the time text follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			// An update is needed to clear the "is playing" icon
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A controlsColor of -1 leaves the controls background unchanged; themeColor goes to
	 * applyThemeColor, where -1 means the toolbar theme colour.
	 */
	@Override
	protected final void applyThemeColors(int controlsColor, int themeColor)
	{
		// Controls background color
		if (controlsColor != -1)
		{
			controlsBackgroundColor = controlsColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}

		// Repeat/Shuffle icons and controls outline
		applyThemeColor(themeColor);
	}

	/**
	 * Builds the long-press menu for a track; every item's id is the track index and its group
	 * selects the action. Sound and share entries depend on the enabled flags, download entries on
	 * the cache status, and player entries on whether this track is the service's current one.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int childNdx)
	{
		if (this.playlist != null && this.playlist.isValidIndex(childNdx))
		{
			AudioItem audioItem = this.playlist.getItem(childNdx);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, childNdx, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isNonCellular())
				menu.add(GROUP_RINGTONE, childNdx, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(GROUP_NOTIFICATION, childNdx, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(GROUP_ALARM, childNdx, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(GROUP_SHARE, childNdx, 0, R.string.audio_context_menu_share);

			// Download items by the track's cache state
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
			{
				// Without a bound cache service the status is taken as READY, which offers the
				// download entries; onContextItemSelected then sends intents to the cache service
				// instead of calling it.
				CacheItem.CacheItemStatus status = (audioCacheService != null)
						? audioCacheService.getItem(audioItem.uri).status : CacheItem.CacheItemStatus.READY;
				if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
					menu.add(GROUP_CANCEL, childNdx, 0, R.string.audio_context_menu_cancel_download);
				else if (audioCacheService != null && audioCacheService.isItemCached(audioItem.uri))
					menu.add(GROUP_DELETE, childNdx, 0, R.string.audio_context_menu_delete);
				else
				{
					menu.add(GROUP_DOWNLOAD_AND_PLAY, childNdx, 0, R.string.audio_context_menu_download_and_play);
					menu.add(GROUP_DOWNLOAD, childNdx, 0, R.string.audio_context_menu_download);
				}
			}

			// Player items by the player's state on this track
			boolean current = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(childNdx);
			// current implies the service is bound, so audioService is non-null in these calls.
			// GROUP_PLAY_ALT marks the resume case for a paused current track, but
			// onContextItemSelected treats it like GROUP_PLAY.
			if (current && audioService.isPlaying())
				menu.add(GROUP_PAUSE, childNdx, 0, R.string.audio_context_menu_pause);
			else
				menu.add(current && audioService.isPaused() ? GROUP_PLAY_ALT : GROUP_PLAY, childNdx, 0, R.string.audio_context_menu_play);
			if (current && audioService.hasTrack())
			{
				menu.add(GROUP_STOP, childNdx, 0, R.string.audio_context_menu_stop);
				menu.add(GROUP_RESET, childNdx, 0, R.string.audio_context_menu_reset);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		sendAnalytics(getString(R.string.Audio458024_activity_title), getAnalyticsEventName());
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio458024_activity_title);
	}

	@Override
	protected final boolean isAdEnabled()
	{
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * After the base refresh, reloads the content ad slot in this layout.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSlots.AdConfig.CONTENT);
	}

	/**
	 * Back from the write-settings screen: with the ability now granted and a request pending, the
	 * flow continues with the storage permission step; otherwise the request is dropped. super
	 * runs for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches control-strip taps by view id; clicks from views with other ids do nothing.
	 */
	@Override
	public void onClick(View eventView)
	{
		if (eventView != null)
		{
			int id = eventView.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Sync service to playlist, then start its service to start playback
					audioService.setPlaylist(playlist);
					audioService.pendingSeek = 0;

					// The play intent carries our current index, or 0 without a playlist, and
					// PLAYER_TYPE 0; the service was given our playlist just above even if it held
					// another.
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					sendAnalytics(getString(R.string.Audio458024_activity_title), getAnalyticsEventName());
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds our playlist it changes tracks itself; otherwise only our
				// playlist's index moves and the list is redrawn to show it.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					// Update UI
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					// Update UI
					if (playlist != null) {
						playlist.next(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Toggle repeat mode
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Acts on a track context menu choice. The item id is the track index, and -1 means the item
	 * is not one of ours and goes to the base class. Handled groups return true even when their
	 * guard prevents any action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int playlistNdx = item.getItemId();
		if (playlistNdx == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		AudioItem audioItem;
		// Track info only opens the progress dialog; onPrepareDialog reads pendingTrackInfoItem
		// and starts the lookup.
		if (groupId == GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				audioItem = playlist.getItem(playlistNdx);
				if (audioItem != null)
				{
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// Write-settings comes first; once it is granted, requestStoragePermission
					// performs the change or asks for storage access.
					if (canWriteSettings())
						requestStoragePermission(REQUEST_RINGTONE, playlistNdx);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, playlistNdx);
				}
				break;

			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_NOTIFICATION, playlistNdx);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, playlistNdx);
				}
				break;

			case GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_ALARM, playlistNdx);
					else
						requestWriteSettingsPermission(REQUEST_ALARM, playlistNdx);
				}
				break;

			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					Intent sentIntent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(playlistNdx);
						if (audioItem != null)
						{
							String srcText = buildShareText(audioItem);
							if (srcText.length() == 0)
								srcText = getString(R.string.listening_to, ActivityTitles.get(this, lastTrackIndex));

							sentIntent = new Intent(Intent.ACTION_SEND);
							sentIntent.setType("text/plain");
							sentIntent.putExtra(Intent.EXTRA_TEXT, srcText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sentIntent != null)
						startActivity(sentIntent);
				}
				break;

			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					audioItem = playlist.getItem(playlistNdx);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download the file, then play it
						int noticeId = RequestCodeGenerator.nextRequestCode();
						// The play intent targets AudioService with the track index, this
						// playlist's id, the manager's action prefix, the title when present and a
						// PendingIntent that loads the playlist file.
						Intent playIntent = new Intent(
								"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TRACK_INDEX", playlistNdx);
						playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio458024_PlaylistManager.getActionPrefix());
						if (audioItem.title != null && !audioItem.title.isEmpty()) {
							playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TITLE", audioItem.title);
						}
						Intent loadIntent = Audio458024_PlaylistManager.createLoadIntent(this, "Audio458024_playlist.json");
						playIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.nextRequestCode(), loadIntent, 0));
						// Flags are 0; a null PendingIntent ends in an error toast and no
						// download. Otherwise the notice reaches the cache service through
						// download() when bound, or as the AUTOPLAY_INTENT extra of a DOWNLOAD
						// intent when not.
						PendingIntent notice = PendingIntent.getService(this, noticeId, playIntent, 0);
						if (notice != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, notice);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY_INTENT", notice);
								startService(downloadIntent);
							}
							sendAnalytics(getString(R.string.Audio458024_activity_title), getAnalyticsEventName());
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case GROUP_DOWNLOAD:
				if (playlist != null)
				{
					audioItem = playlist.getItem(playlistNdx);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Without a binding the cache service is started with a DOWNLOAD intent
						// and AUTOPLAY false; with one the download is queued directly.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent(
									"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.queueDownload(audioItem.uri);
					}
				}
				break;

			case GROUP_CANCEL:
				// Cancel an active or queued download
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(playlistNdx);
					if (audioItem != null)
					{
						AudioCacheService service = audioCacheService;
						String uri = audioItem.uri;
						if (service.cache != null && uri != null && uri.length() > 0)
						{
							// Only a queued or running download is cancelled; FileDownloader gets
							// the uri, the current time and the active cache file name.
							CacheItem.CacheItemStatus status = service.cache.getItem(uri).status;
							if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
							{
								Intent cancelIntent = new Intent(
										"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", uri);
								cancelIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME",
										service.currentFilename);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;

			// Both play groups start the chosen track the same way.
			case GROUP_PLAY:
			case GROUP_PLAY_ALT:
				playTrack(playlistNdx);
				sendAnalytics(getString(R.string.Audio458024_activity_title), getAnalyticsEventName());
				break;

			case GROUP_PAUSE:
				// Pause and stop act only on the service's current track of our playlist, so a
				// menu opened on another track does nothing here.
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(playlistNdx))
				{
					audioService.pendingSeek = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(playlistNdx))
				{
					audioService.pendingSeek = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case GROUP_RESET:
				if (audioService != null && playlist != null)
				{
					boolean doneSomething = false;
					// On the current track the player also seeks to 0; for any other track only
					// the stored progress in the cache is zeroed, which needs the cache service.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistNdx))
					{
						audioService.pendingSeek = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(playlistNdx), 0);
						doneSomething = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(playlistNdx), 0);
						doneSomething = true;
					}

					// If we did anything to the list, then refresh it
					if (doneSomething)
					{
						RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case GROUP_DELETE:
				if (playlist != null)
				{
					audioItem = playlist.getItem(playlistNdx);
					if (audioItem != null)
					{
						// Same bound-or-intent choice as for downloads.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent(
									"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteItem(audioItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the UI, restores saved state, then obtains the playlist by one of three routes: an
	 * asynchronous load for expandable playlists when the manager is idle, a synchronous build
	 * from resources when not expandable, or, when the manager is already busy, waiting for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio458024_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout rather than
			// replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		this.trackList = (RecyclerView) findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(layoutManager);

		boolean trackInfoActive;
		if (savedInstanceState != null)
		{
			// Keys here must match those written in onSaveInstanceState; a pending lookup also
			// counts as track info being active.
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// A launching intent may name a track to play once playlist and service are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		if (!Audio458024_PlaylistManager.isActive(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				// While track info is showing or being fetched the load passes 0 instead of
				// PLAYLIST_MAX_AGE.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE : 0L);
			}
			else
			{
				// Build the playlist from the bundled track resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.folder = "Audio458024/playlist_6";
				builder.state = Playlist.Builder.State.LOADING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio458024_track_files);
				String[] titles = resources.getStringArray(R.array.Audio458024_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio458024_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio458024_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.LOADING;
				load:
				{
					// The four arrays are parallel: entry n of each describes track n. If any is
					// missing or the lengths differ, items stays null but the playlist is still
					// marked LOADED.
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length)
					{
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int n = 0; n < length; n++)
						{
							// break load leaves the block before the timestamp and LOADED state
							// are set.
							if (builder.state == Playlist.Builder.State.CANCELLED)
								break load;
							String file = files[n];
							// valueOf throws IllegalArgumentException for a type string that is
							// not an AudioItem.Type constant.
							AudioItem.Type type = AudioItem.Type.valueOf(types[n]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = file;
							itemBuilder.title = titles[n];
							itemBuilder.description = descriptions[n];
							itemBuilder.type = type;
							AudioItem audioItem = itemBuilder.build();
							builder.items.add(audioItem);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.LOADED;
				}
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// This route fills the list at once; the other routes wait for a manager
				// broadcast.
				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
			if (Audio458024_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdConfig.CONTENT);
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			screenRotation = defaultDisplay.getRotation();
		// -1 makes applyThemeColor take the accent from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, which is why the
	 * progress-dialog paths remove it to get a fresh instance next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// With no task running, cancelling only dismisses the dialog, which stays
						// cached for reuse.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when enabled, and the refresh item is kept only
	 * when refreshActionNeeded, starting any refresh progress deferred before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// Enable refresh button for an expandable playlist
		if (this.refreshActionNeeded)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				startRefreshing();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.finishOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any info lookup and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Scrolling needs the service to hold our playlist with a loaded track; otherwise a
			// toast says there is none.
			case R.id.goto_current_track:
				if (isPlayingCurrentPlaylist() && audioService.hasTrack())
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Launch manual search for new playlist
				saveListPosition();
				// The scroll position saved just before is restored by refreshTrackList once the
				// expanded playlist arrives.
				expandPlaylist();
				sendAnalytics(getString(R.string.Audio458024_activity_title), getAnalyticsEventName());
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				// Share text comes from the service's now-playing text, plus the uri of a web
				// link, when a track is loaded; otherwise from the highlighted item of our
				// playlist; failing both, from ActivityTitles.get with lastTrackIndex.
				String srcText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						srcText = getString(R.string.listening_to, nowPlaying);
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.isWebLink())
					{
						if (srcText.length() > 0)
							srcText += " ";
						srcText += serviceItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Just the highlighted item
					srcText = buildShareText(playlist.getCurrentItem());
				}
				if (srcText.length() == 0)
				{
					srcText = getString(R.string.listening_to, ActivityTitles.get(this, lastTrackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, srcText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false here, so super.onOptionsItemSelected also sees these items
				// after the mode is set.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Stop current service
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Saving here keeps the list position and player state even if the activity never reaches
		// onStop.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For track info it fills five sections, hiding heading, divider and
	 * text for each empty value; for the progress dialog it starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle : getString(R.string.track_has_no_title));

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View filledLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				filledLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				filledLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				filledLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				filledLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to the saved position once the view is laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (filledLineView != null)
						filledLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// Live stream: query the stream's metadata if this address hasn't failed before
					if (isNewHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						// onStreamInfo swaps in the info dialog; onError only records the message.
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
							@Override
							public final void onStreamInfo(StreamMetadata info)
							{
								showTrackInfo(audioItem, info);
							}

							@Override
							public final void onError(String s, int code)
							{
								// Only ERROR_HTTP and ERROR_CONNECTION keep the message in lastBadHtml; every other error
								// code is dropped here.
								if (code == ShoutcastInfoTask.ERROR_HTTP || code == ShoutcastInfoTask.ERROR_CONNECTION)
								{
									lastBadHtml = s;
								}
							}
						});
						trackInfoTask = task;
						task.execute(audioItem.uri);
						return;
					}
					// A live stream whose address matches lastBadHtml skips the query and shows
					// title and description only.
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				pendingTrackInfoItem = audioItem;
				final TrackTagsListener listener = new TrackTagsListener() {
					@Override
					public final void onTagsRead(TrackTags tags)
					{
						// The progress dialog is removed before the track info dialog opens.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						trackInfoTitle = audioItem.title;
						if (tags != null)
						{
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
						} else
						{
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
						}
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Every track info field is assigned before the dialog is shown.
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				Runnable noTags = new Runnable() {
					@Override
					public final void run()
					{
						listener.onTagsRead(null);
					}
				};
				Runnable failure = new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// The progress dialog is removed before the toast appears.
						Toast.makeText(Audio458024.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				};
				// Assets are opened from the playlist folder: folder F and uri a.mp3 give F/a.mp3,
				// and a null or empty folder uses the uri alone.
				if (audioItem.isAsset())
				{
					// Local asset file
					AssetInfoTask task = new AssetInfoTask(listener, noTags, failure);
					trackInfoTask = task;
					try
					{
						String aFilename = audioItem.uri;
						String subfolder = playlist.folder;
						String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + aFilename : aFilename;
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A missing asset still opens the info dialog, posted through uiHandler,
						// with empty metadata.
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable() {
								@Override
								public final void run()
								{
									showTrackInfo(audioItem, StreamMetadata.empty());
								}
							});
						return;
					}
				}
				// Ordinary URL
				UrlInfoTask task = new UrlInfoTask(listener, noTags, failure);
				// Any other item is read from its uri by UrlInfoTask; noTags shows the dialog with
				// empty tags and failure shows a toast.
				trackInfoTask = task;
				task.execute(audioItem.uri);
				return;
			}
			// With nothing pending the progress dialog is removed in a later message.
			if (uiHandler != null)
				uiHandler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries matching the current modes; an unexpected
	 * repeat mode ticks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleMenu.findItem(itemId);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		// Repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int repeatItemId;
				switch (mode)
				{
					default:
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem whichRepeatItem = repeatMenu.findItem(repeatItemId);
				if (whichRepeatItem != null)
					whichRepeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The cases fall through, each setting the type only while it is still -1:
	 * REQUEST_NOTIFICATION sets TYPE_NOTIFICATION and falls into the ringtone case, which keeps
	 * it. The grant is checked there, and the pending request is cleared afterwards for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int ringtoneType = -1;
		switch (requestCode) {
			case REQUEST_ALARM:
				ringtoneType = RingtoneManager.TYPE_ALARM;
			case REQUEST_NOTIFICATION:
				if (ringtoneType == -1) ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			case REQUEST_RINGTONE:
				if (ringtoneType == -1) ringtoneType = RingtoneManager.TYPE_RINGTONE;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track index comes from the field, since the permission result carries
					// only the request code.
					setAsRingtone(pendingTrackIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, re-reads the manager's status on return: EXPANDED triggers another
	 * expansion and SAVED a fresh load bounded by PLAYLIST_MAX_AGE.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reload();
			PlaylistStatus status = Audio458024_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog view
	 * only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with the START action and AudioCacheService, registers the three local
	 * receivers once, then refreshes the controls, which show the idle state until
	 * onServiceConnected runs.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Remember engine setting
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && !bindRequested)
		{
			// bindRequested is set before binding so a second onStart before the connection does
			// not bind again.
			bindRequested = true;
			Intent serviceIntent = new Intent("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register broadcast reception
		if (audioServiceReceiver == null)
		{
			IntentFilter actions = new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.STATE_CHANGED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.POSITION_CHANGED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.TRACK_CHANGED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, actions);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter actions = new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, actions);
		}
		if (playlistReceiver == null)
		{
			IntentFilter actions = new IntentFilter("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actions.addAction("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, actions);
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is still loading, cancels the sync task,
	 * unbinds both services, unregisters the receivers, drops cached views and collapses the
	 * refresh progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save modified playlist
		if (playlistExpandable
				&& !Audio458024_PlaylistManager.isLoading(this))
		{
			savePlaylist();
		}

		if (syncCacheTask != null)
		{
			syncCacheTask.cancel(true);
			syncCacheTask = null;
		}
		// Unbind from service, also when the bind requested in onStart has not connected yet
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Unregister broadcast reception
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulled so lookups after a restart find the views again and refreshPlayerUi shows the
		// service's title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receive messages from the playlist manager through broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results: LOADED adopts and re-saves the playlist, NOT_LOADED falls
		 * back to expansion, EXPANDED adopts it and ends the progress, and ERROR stops the
		 * progress for ERROR_EXPANDING. PLAYLIST_SAVED takes no action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it asks whether the service held the
				// previous version of our playlist or none at all.
				boolean serviceOnSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				// Read before the swap so the user's current modes override whatever the loaded
				// file contains.
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();

				Playlist testPlaylist = Audio458024_PlaylistManager.getLoadedPlaylist();
				if (testPlaylist != null)
				{
					// Sync to loaded playlist
					playlist = testPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					// Syncing before refreshTrackList lets the carried-over current index show in
					// the list.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();

					// Re-save playlist immediately to save new repeat/shuffle modes
					savePlaylist();

					// If the service held the previous version or nothing, it gets the new
					// instance even when syncServicePlaylist returned early.
					if (serviceOnSame)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startTitleBlink();
					}
				}
				return;
			}
			if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no stored playlist could be loaded, it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for LOADED but without re-saving, since expandPlaylist asks the
				// manager to save after expanding.
				boolean serviceOnSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();

				Playlist testPlaylist = Audio458024_PlaylistManager.getLoadedPlaylist();
				if (testPlaylist != null)
				{
					// Sync to expanded playlist
					playlist = testPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();

					if (serviceOnSame)
					{
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}
				}

				// Done expanding, stop the progress indicator
				stopRefreshing();
				return;
			}
			// Effectively the ERROR action; the STATUS extra names a PlaylistStatus, and only
			// ERROR_EXPANDING has an effect.
			if (!"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.Audio458024.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus result = PlaylistStatus.valueOf(statusName);
					switch (result)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Follows AudioService broadcasts, ignoring all of them unless the service holds our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react to broadcasts about this activity's playlist
			if (!isPlayingCurrentPlaylist())
				return;

			if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.STATE");

				// valueOf throws if the STATE extra is missing or not a State name.
				switch (AudioService.State.valueOf(state))
				{
					case Preparing:
						// Preparing shows the pause button at once and zeroes the position before
						// the track starts.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopped clears a real title but leaves no_track in place.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						// Paused blinks the current time until playback resumes or stops.
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// An update is also needed to draw the "is playing" icon
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra gives position 0.
					int position = intent.getIntExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track; a real text arriving after playback
				// stopped blanks a real title instead.
				if (text != null && text.length() != 0)
				{
					// Clear the text if playback has stopped
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED passes without effect; an ERROR message replaces the title.
			if (!"jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "jalreza.quran.surah.alqiyamah.terbaik.terlengkap.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("jalreza.quran.surah.alqiyamah.terbaik.terlengkap.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Runs on a background thread, reads everything through owner, checks isCancelled between
	 * tracks and returns whether any cache entry changed, which makes onPostExecute redraw the
	 * list.
	 */
	final class SyncCacheTask extends AsyncTask
	{
		// Brings the cache item states in line with the playlist and the player
		Audio458024 owner;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean modified = false;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				// Read-only storage counts as present here.
				boolean externalStorage = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Network availability decides whether QUEUED entries are queued again.
				boolean activateEntries = NetworkUtil.isNetworkAvailable();

				if (owner.audioService != null)
				{
					// For another playlist serviceItem is AudioItem.empty(), and sameTrack matters
					// only together with samePlaylist below.
					boolean samePlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
					AudioItem serviceItem;
					if (samePlaylist)
						serviceItem = owner.audioService.getCurrentItem();
					else
						serviceItem = AudioItem.empty();
					int size = owner.playlist.size();
					modified = false;
					for (int n = 0; n < size && !isCancelled(); n++)
					{
						AudioItem trackItem = owner.playlist.getItem(n);
						if (trackItem == null)
							continue;
						String audioUrl = trackItem.uri;
						// Uris are normalised and compared case-insensitively; a null uri on
						// either side gives false.
						boolean sameTrack = (serviceItem != null && trackItem.uri != null && serviceItem.uri != null)
								? AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri))
								: false;

						if (owner.audioCacheService.hasItem(audioUrl))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(audioUrl);
							// An available entry whose file is gone, or whose storage is absent,
							// loses its flag; a DOWNLOADED entry that is not available is flagged
							// again when its file exists and otherwise reset to READY.
							if (cacheItem.available)
							{
								if (!(externalStorage && owner.isCachedFilePresent(cacheItem.fileName)))
								{
									owner.audioCacheService.setItemFlag(audioUrl, false);
									modified = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
							{
								if (externalStorage && owner.isCachedFilePresent(cacheItem.fileName))
									owner.audioCacheService.setItemFlag(audioUrl, true);
								else
									owner.audioCacheService.setItemState(audioUrl, CacheItem.CacheItemStatus.READY);
								modified = true;
							}

							CacheItem.CacheItemStatus status = cacheItem.status;
							// With a network, queued downloadable non-live items are queued again;
							// entries still marked PLAYING or STREAMING for a track the player is
							// not on become STOPPED.
							if (activateEntries && status == CacheItem.CacheItemStatus.QUEUED)
							{
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									owner.audioCacheService.queueDownload(trackItem.uri);
							}
							else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
									&& (!samePlaylist || !sameTrack))
							{
								owner.audioCacheService.setItemState(audioUrl, CacheItem.CacheItemStatus.STOPPED);
								modified = true;
							}
						}

						// Set the state of the track the player is on
						if (samePlaylist && sameTrack)
						{
							// The player's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state it is left as it is.
							CacheItem.CacheItemStatus playerStatus;
							if (owner.audioService.isPlaying())
							{
								playerStatus = owner.audioService.isStreaming()
										? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
							}
							else
							{
								if (!owner.audioService.isPaused())
									continue;
								playerStatus = CacheItem.CacheItemStatus.PAUSED;
							}
							owner.audioCacheService.setItemState(audioUrl, playerStatus);
							modified = true;
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run, and player states are
					// left untouched.
					int size = owner.playlist.size();
					modified = false;
					for (int n = 0; n < size && !isCancelled(); n++)
					{
						AudioItem trackItem = owner.playlist.getItem(n);
						if (trackItem == null)
							continue;
						String audioUrl = trackItem.uri;
						if (owner.audioCacheService.hasItem(audioUrl))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(audioUrl);
							if (cacheItem.available)
							{
								if (externalStorage && owner.isCachedFilePresent(cacheItem.fileName))
									continue;
								owner.audioCacheService.setItemFlag(audioUrl, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
									continue;
								if (externalStorage && owner.isCachedFilePresent(cacheItem.fileName))
									owner.audioCacheService.setItemFlag(audioUrl, true);
								else
									owner.audioCacheService.setItemState(audioUrl, CacheItem.CacheItemStatus.READY);
							}
							modified = true;
						}
					}
				}
			}
			// Returned as a Boolean through autoboxing and unboxed again in onPostExecute.
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Skips the redraw when cancelled, when nothing changed or when the list is gone.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean isModified = (Boolean) result;
			if (!isCancelled() && isModified && owner.trackList != null)
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
