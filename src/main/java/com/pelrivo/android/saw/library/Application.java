/*
 * Base Android application that builds process-wide singletons in onCreate: the static instance, a
 * DataManager, a resource helper, and a connection helper with its intent filter. Static getters
 * return these, and they are null until onCreate has run and again after onTerminate. It caches
 * the stream list and the selected stream, and restores the selection from a key stored in
 * settings. A handler polls a playlist URL every 5000 ms and pushes changed title, artist and
 * cover into the player and the media notification. Config refreshes are received only while an
 * activity is in the foreground, and they trigger push registration when a push URL is configured.
 */
package com.pelrivo.android.saw.library;

import text.StringUtils;

import app.stream.PlayerEventListener;
import config.RemoteConfigDefaults;
import sdk.SdkState;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.library.util.DefaultSettingsHelper;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.util.NetworkConnectionHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.data.task.UpdateStreamsInfoTask;
import com.pelrivo.android.saw.library.interfaces.CrossPlanInit;
import com.pelrivo.android.saw.library.interfaces.UserCentricsInterface;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.tracking.EnumKonsoleEvents;
import com.pelrivo.android.saw.library.util.Internet;
import com.pelrivo.android.saw.library.util.ResourceHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;
import com.pelrivo.media.library.service.ExoPlayerService;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.net.ssl.SSLContext;

/**
 * Concrete subclasses supply the abstract hooks and must also implement PlayerEventListener,
 * because onCreate casts this to that type.
 */
public abstract class Application extends android.app.Application implements DataManager.IDataListener<ConfigDataObject> {

	protected static final String PREF_KEY_FIRST_START = "pref_key_first_start";
	/**
	 * Settings key under which the selected stream's key is persisted, so the selection survives a
	 * process restart.
	 */
	private static final String CURRENT_STREAM_KEY = "CURRENT_STREAM_KEY";
	/**
	 * Settings key holding the persisted listener id created by getRMSIListenerId.
	 */
	private static final String RMSI_AD_LISTENER_ID = "RMSI_LISTENER_ID";
	/**
	 * Id of the low-importance stream channel created in createNotificationChannel.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String PUSH_STREAM_CHANNEL_ID = "10001";

	private static final String TAG = Application.class.getSimpleName();
	/**
	 * The static helpers below are assigned in onCreate, so reading them earlier yields null.
	 */
	private static NetworkConnectionHelper connectionHelper;
	private static ResourceHelper resourceHelper;
	private static IntentFilter connectionIntentFilter;
	private static String currentBaseDataUrl;
	private static DataManager dataManager;
	/**
	 * Lazily resolved cache of the selected stream; setCurrentStreamDataObject overwrites it
	 * directly.
	 */
	private static StreamDataObject currentStreamDataObject;
	private static Application theInstance;
	/**
	 * Toggled by onActivityInForeground and onActivityInBackground; the poll handler reads it to
	 * decide whether to load the playlist.
	 */
	private static boolean appIsInForeground;
	private List<StreamDataObject> streamList;
	/**
	 * Empty until the first getRMSISessionId call; lives only as long as this instance and is not
	 * persisted.
	 */
	private String RMSISessionId = "";
	public int bannerPlacementId;



	/**
	 * True on Wi-Fi, or when the download-only-on-WLAN setting is off. That setting defaults to
	 * true, so with no stored value downloads require Wi-Fi.
	 */
	public static boolean canDownload() {
		return Internet.isConnectedViaWiFi(getInstance()) || !new ZPreferences(getInstance()).getBoolean(getInstance().getResources().getString(ResourceIds.string.setting_key_downloadAudioOnlyOnWLan), true);
	}

	/**
	 * On API 26 and above this creates a silent, badge-less stream channel that is public on the
	 * lock screen, and a default-importance push channel with a badge. Below API 26 it does
	 * nothing. The push channel id is read through getInstance(), so this must run after onCreate
	 * has set the instance.
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			NotificationChannel radioChannel = new NotificationChannel(PUSH_STREAM_CHANNEL_ID, context.getString(ResourceIds.string.stream_channel_name), NotificationManager.IMPORTANCE_LOW);
			radioChannel.setShowBadge(false);
			radioChannel.setBypassDnd(false);
			radioChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			radioChannel.setDescription(context.getString(ResourceIds.string.stream_channel_description));


			NotificationChannel pushChannel = new NotificationChannel(
					getInstance().getString(ResourceIds.string.default_notification_push_channel_id),
					context.getString(ResourceIds.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
			pushChannel.setShowBadge(true);
			pushChannel.setDescription(context.getString(ResourceIds.string.push_channel_description));

			// If the system returns no NotificationManager, neither channel is created.
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(radioChannel);
				notificationManager.createNotificationChannel(pushChannel);
			}
		}
	}

	public static NetworkConnectionHelper getConnectionHelper() {
		return connectionHelper;
	}

	public static IntentFilter getConnectionIntentFilter() {
		return connectionIntentFilter;
	}

	public static String getCurrentBaseUrl() {
		Log.v(TAG, "getCurrentBaseUrl(" + currentBaseDataUrl + ")");

		return currentBaseDataUrl;
	}

	public static DataManager getDataManager() {
		Log.v(TAG, "getDataManager(" + dataManager + ")");

		return dataManager;
	}

	public static Application getInstance() {
		return theInstance;
	}

	/**
	 * Creates a throwaway 64x64 pbuffer surface with an OpenGL ES 1 context, only to query
	 * GL_MAX_TEXTURE_SIZE. It then unbinds and destroys everything in reverse order. The result is
	 * a one-element array.
	 */
	public static int[] getMaxTextureSize() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(display, version);
		int[] totalConfigurations = new int[1];
		// The attribute list requests an RGB color buffer at level 0 that supports pbuffer
		// surfaces; EGL_NONE terminates the list.
		int[] configurationAttributes = new int[]{EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_LEVEL, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
		EGLConfig[] configurationsList = new EGLConfig[1];
		egl.eglChooseConfig(display, configurationAttributes, configurationsList, 1, totalConfigurations);
		EGLConfig configuration = configurationsList[0];
		int[] attributes = new int[]{EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64, EGL10.EGL_NONE};
		EGLSurface surface = egl.eglCreatePbufferSurface(display, configuration, attributes);
		int[] contextAttributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};
		EGLContext context = egl.eglCreateContext(display, configuration, EGL10.EGL_NO_CONTEXT, contextAttributes);
		// glGetIntegerv reads from the current context, so the context must be bound before the
		// query.
		egl.eglMakeCurrent(display, surface, surface, context);
		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		// The context is unbound before the surface and context are destroyed and the display is
		// terminated.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		egl.eglTerminate(display);
		return maxSize;

	}

	public static ResourceHelper getResourceHelper() {
		Log.v(TAG, "getResourceHelper(" + resourceHelper + ")");

		return resourceHelper;
	}

	/**
	 * Asks Play services to update the security provider. Both failure types are only printed, and
	 * startup continues.
	 */
	private static void initializeSSLContext(Context mContext) {
		try {
			SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
		} catch (GooglePlayServicesRepairableException e) {
			// Indicates that Google Play services is out of date, disabled, etc.
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			// Indicates a non-recoverable error; the ProviderInstaller is not able
			// to install an up-to-date Provider.
			e.printStackTrace();
		}
	}

	public static boolean isAppInForeground() {
		return appIsInForeground;
	}

	protected abstract void checkFCMRegistration();

	/**
	 * Hex of a random 64-bit value without leading zeros, so it is 1 to 16 characters long. Any
	 * negative value prints as 16 digits.
	 */
	private String generateRMSISessionID() {
		Random r = new Random();
		return Long.toHexString(r.nextLong());
	}

	protected int dabDefaultChannelId() {
		return getResources().getInteger(ResourceIds.integer.dab_channelId);
	}

	protected String[] dabFrequencies() {
		return getResources().getStringArray(ResourceIds.array.DAB_frequencyBlock);
	}

	protected abstract ResourceHelper getResourceHelperInternal();

	@NonNull
	public abstract Context getAppContext();

	@NonNull
	public abstract String getListItemBannerID();

	@NonNull
	public abstract String getPopPlayerBannerID();

	/**
	 * Resolves the stored key, or the fallback key resource when nothing is stored, against the
	 * stream list. With duplicate keys the last match wins. When nothing matches, the cache stays
	 * null and the lookup repeats on the next call.
	 */
	@Nullable
	public StreamDataObject getCurrentStreamDataObject() {


		if (currentStreamDataObject == null) {
			String currentKey = SettingsHelper.getString(getApplicationContext(), CURRENT_STREAM_KEY, getString(ResourceIds.string.fallback_stream_key));
			// getStreamList() is called for its side effect of filling the streamList field that
			// the loop reads.
			if (getStreamList() != null) {
				if (streamList.size() > 0) {
					for (StreamDataObject streamDataObject : streamList) {
						if (streamDataObject.getKey().equals(currentKey)) {
							currentStreamDataObject = streamDataObject;
						}
					}
				}

			}
		}
		return currentStreamDataObject;
	}


	/**
	 * Returns 0 both for a match at the first index and when there is no list or no match, so
	 * callers cannot tell these cases apart.
	 */
	public int getCurrentStreamDataPosition() {
		String currentKey = SettingsHelper.getString(getApplicationContext(), CURRENT_STREAM_KEY, getString(ResourceIds.string.fallback_stream_key));
		if (getStreamList() != null) {
			for (int i = 0; i < streamList.size(); ++i) {
				if (streamList.get(i).getKey().equals(currentKey)) {
					return i;
				}
			}

		}
		return 0;
	}

	/**
	 * Creates a 32-character hex id (a UUID without dashes) on first use and persists it, so later
	 * calls and restarts return the same id.
	 */
	@NonNull
	public String getRMSIListenerId() {

		String listenerId = SettingsHelper.getString(getApplicationContext(), RMSI_AD_LISTENER_ID);
		if (StringUtils.isEmpty(listenerId)) {
			listenerId = UUID.randomUUID().toString().replace("-", "");
			SettingsHelper.set(getApplicationContext(), RMSI_AD_LISTENER_ID, listenerId);
		}
		return listenerId;
	}

	public String getRMSISessionId() {
		if (StringUtils.isEmpty(RMSISessionId)) {
			RMSISessionId = generateRMSISessionID();
		}

		return RMSISessionId;
	}


	/**
	 * Returns the first stream whose key equals the argument. Returns null for an empty key, an
	 * unavailable list or no match.
	 */
	@Nullable
	public StreamDataObject getStreamDataObjectBasedOnKey(String key) {
		if (StringUtils.isNotEmpty(key)) {
			if (getStreamList() != null) {
				if (streamList.size() > 0) {
					for (StreamDataObject streamDataObject : streamList) {
						if (streamDataObject.getKey().equals(key)) {
							return streamDataObject;
						}

					}
				}

			}
		}
		return null;
	}

	/**
	 * Loaded once from the data manager and cached; a null or empty result (no streams synced yet)
	 * is retried on the next call. Needs dataManager, so only call after onCreate.
	 */
	public List<StreamDataObject> getStreamList() {
		if (streamList == null || streamList.isEmpty()) {
			streamList = dataManager.getData("stream", null, StreamDataObject.class);
		}
		return streamList;
	}

	/**
	 * Bound to the main looper, so checkFCMRegistration runs on the main thread even when
	 * onDataRefresh is delivered elsewhere. The message content is ignored.
	 */
	private final Handler sendRegistrationIdHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(@NonNull Message input) {
			Log.d(TAG, "send registration");
			checkFCMRegistration();
		}
	};

	/**
	 * Poll loop driven by message 1. In the background with nothing playing, it skips the load and
	 * checks again in 5000 ms. Otherwise it starts a playlist task, and that task's listener
	 * schedules the next tick.
	 */
	private Handler updateStreamInfoHandler = new Handler() {

		@Override
		public void handleMessage(@NonNull Message msg) {
			if (!appIsInForeground && !Player.getInstance().isPlaying()) {
				updateStreamInfoHandler.sendEmptyMessageDelayed(1, 5000);
			} else {
				android.util.Log.d(TAG, "load playlist");
				new UpdateStreamsInfoTask(getString(ResourceIds.string.playlistUrl), onStreamInfoUpdatedListener).execute();
			}
		}
	};

	/**
	 * Updates only when the player's current item is LIVE, the playlist has an entry for its key,
	 * and the title, artist or cover differs from the entry.
	 */
	UpdateStreamsInfoTask.OnStreamInfoUpdatedListener onStreamInfoUpdatedListener = new UpdateStreamsInfoTask.OnStreamInfoUpdatedListener() {
		@Override
		public void onPlaylistLoaded(Map<String, UpdateStreamsInfoTask.PlaylistEntry> entries) {

			PlayableDataObject dataObject = Player.getInstance().dataObject();
			if (dataObject != null && dataObject.type() == StreamType.LIVE && entries != null && entries.containsKey(dataObject.getKey())) {
				UpdateStreamsInfoTask.PlaylistEntry entry = entries.get(dataObject.getKey());
				if (!entry.title.equals(dataObject.getTitle()) || !entry.artist.equals(dataObject.getSubTitle()) || !entry.coverURL.equals(dataObject.getCover())) {
					DataManager dataManager = Application.getDataManager();
					// The stream row is looked up by the entry's streamKey, only so that its
					// banner can be carried over.
					List<StreamDataObject> dataObjects = dataManager.getDataByRawQuery("db",
							"SELECT * FROM data WHERE typ='stream' AND k1 = ?", StreamDataObject.class, new String[]{entry.streamKey});
					StreamDataObject target = null;

					if (dataObjects != null && dataObjects.size() > 0) {
						target = dataObjects.get(0);
					}

					dataObject.setTitle(entry.title);
					dataObject.setSubTitle(entry.artist);
					dataObject.setCover(entry.coverURL);
					// The banner is copied only when the row exists and has a banner image;
					// otherwise both banner fields are cleared, so a stale banner from a previous
					// item does not remain.
					if (target != null && StringUtils.isNotEmpty(target.getBannerImage())) {
						dataObject.setBannerImage(target.getBannerImage());
						dataObject.setBannerURL(target.getBannerURL());
					} else {
						dataObject.setBannerImage(null);
						dataObject.setBannerURL(null);
					}

					Player.getInstance().setDataObject(getApplicationContext(), dataObject);
					MediaNotification.getInstance().setContentTitle(dataObject.getTitle());
					MediaNotification.getInstance().setContentText(dataObject.getSubTitle());
					MediaNotification.getInstance().update();
					// An empty cover or the literal text "null" falls back to the item's bundled
					// cover resource instead of a URL.
					if (StringUtils.isEmpty(dataObject.getCover()) || StringUtils.equals("null", dataObject.getCover())) {
						Player.notification().setLargeIconID(dataObject.getCoverFallbackResource(getApplicationContext()));
					} else {
						Player.notification().setLargeIconURL(dataObject.getCover());
					}

				}
			}

			// Re-arms the poll on every callback, including null or unmatched entries, so the 5000
			// ms cycle never stops once started; a poll already queued is the one loop.
			if (!updateStreamInfoHandler.hasMessages(1)) {
				updateStreamInfoHandler.sendEmptyMessageDelayed(1, 5000);
			}
		}

	};

	protected abstract void initFirebase();

	public abstract void setPushDefault();

	/**
	 * Stops config updates and unregisters, so onDataRefresh is not delivered while the app is in
	 * the background. It depends on dataManager, so it must only be called after onCreate.
	 */
	public void onActivityInBackground() {
		appIsInForeground = false;
		getDataManager().unregisterForData(this, "config");
		getDataManager().stopUpdates();
	}

	/**
	 * Counterpart of onActivityInBackground: it resumes updates before registering this listener
	 * for "config".
	 */
	public void onActivityInForeground() {
		appIsInForeground = true;
		getDataManager().startUpdates();
		getDataManager().registerForData(this, "config", true);
	}

	@CallSuper
	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");

		super.onCreate();

		// Set first because later steps, such as the consent check and createNotificationChannel,
		// call getInstance().
		Application.theInstance = this;

		// The cast requires concrete subclasses to implement PlayerEventListener, or onCreate throws
		// ClassCastException.
		KonsoleAutoService.setConfig(new KonsoleAutoService.PlaybackConfig.PlaybackConfigBuilder()
				.setMinRetryCount(5)
				.setRetryDelayMs(3000)
				.setResumeOnError(true)
				.setEventListener((PlayerEventListener) this)
				.build());

		Log.logOnOff = false;


		// Consent initialization runs only when the concrete subclass implements
		// UserCentricsInterface.
		if (Application.getInstance() instanceof UserCentricsInterface) {
			((UserCentricsInterface) Application.getInstance()).initUserCentrics();
		}

		// Must exist before the push URL lookup below and before anything that calls
		// getDataManager or getStreamList.
		dataManager = new DataManager(getApplicationContext(), "data_config.properties");
		resourceHelper = getResourceHelperInternal();

		Application.connectionIntentFilter = new IntentFilter();

		Application.connectionIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		Application.connectionHelper = new NetworkConnectionHelper();


		initializeSSLContext(getApplicationContext());


		initFirebase();


		DefaultSettingsHelper.checkDefaultSettings(getApplicationContext(), "settings_config.properties");

		createNotificationChannel(getApplicationContext());

		// Reads the k2 value of the config_pushurl row. If it is set, registration runs
		// immediately; later config changes are handled in onDataRefresh.
		String pushUrl = DataHelper.getSingleData(dataManager.getData("config", "config_pushurl", null, ConfigDataObject.class), "k2", null);


		if (!StringUtils.isEmpty(pushUrl)) {
			android.util.Log.d(TAG, "onCreate: " + pushUrl);
			checkFCMRegistration();
		}

		// Ensures getCurrentBaseUrl returns at least the fallback URL resource.
		updateDataConfig();

		// A BreakingPush initialization failure is only printed, and the rest of startup still
		// runs.
		try {
			BreakingPush.getInstance().onApplicationCreate(getApplicationContext());
		} catch (InitializationException e) {
			e.printStackTrace();
		}

		setPushDefault();

		SdkState.init(getApplicationContext(), getString(ResourceIds.string.ope_client_id), new RemoteConfigDefaults(getString(ResourceIds.string.ope_config_url)));
		TrackingHelper.getInstance(this).init(getApplicationContext());
		TrackingHelper.getInstance(this).trackKonsoleEvent(this, EnumKonsoleEvents.APP_START);



	}

	/**
	 * Acts only on NEW data for "config". It re-reads the push URL from the data manager rather
	 * than from the container, and posts registration to the main-thread handler.
	 */
	@Override
	public void onDataRefresh(String dataConfigId, DataContainer<ConfigDataObject> dataContainer) {

		if ("config".equals(dataConfigId) && DataContainer.DataState.NEW.equals(dataContainer.getDataState())) {

			String pushUrl = DataHelper.getSingleData(dataManager.getData("config", "config_pushurl", null, ConfigDataObject.class), "k2", null);

			if (StringUtils.isNotEmpty(pushUrl)) {
				sendRegistrationIdHandler.sendEmptyMessage(0);
			}

			Log.d(TAG, "loaded new config data");
		}

	}



	/**
	 * Android calls onTerminate only in emulated processes, so this cleanup does not run on
	 * production devices. Afterwards getInstance() returns null.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		dataManager.closeConnections();
		Player.getInstance().stop();
		stopService(new Intent(this, ExoPlayerService.class));

		Application.theInstance = null;
	}


	private void serviceCheck() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		final int maxNumServices = 100;

		final String appPkgName = getPackageName();

		List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(maxNumServices);

		for (ActivityManager.RunningServiceInfo aMServiceList : mServiceList) {
			if (aMServiceList.service.getPackageName().equals(appPkgName)) {
				Log.i(TAG, "Running Service :: " + aMServiceList.service.getClassName() + "[" + aMServiceList.service.getPackageName() + "]");
				if (aMServiceList.foreground) {
					Log.w(TAG, "Running as Foreground Service :: " + aMServiceList.service.getClassName());
				}
			}
		}
	}

	/**
	 * Assigns the fallback URL only when the current value is blank, so a value that is already
	 * set is kept.
	 */
	private void updateDataConfig() {
		if (StringUtils.isBlank(currentBaseDataUrl)) {
			currentBaseDataUrl = getString(ResourceIds.string.fallback_data_url);
		}
	}

	public void setCrossPlanInterface(CrossPlanInit crossPlanInterface) {
	}


	/**
	 * Returns false for an empty key or a key with no matching stream. Otherwise it starts
	 * playback and returns true.
	 */
	public boolean startStreamFromNotificationDeeplink(String streamKey) {
		Log.d(TAG, "startStreamFromNotificationDeeplink :: " + streamKey);
		if (StringUtils.isEmpty(streamKey)) {
			return false;
		}

		StreamDataObject streamDataObject = getStreamDataObjectBasedOnKey(streamKey);

		if (streamDataObject != null) {
			streamDataObject.play(getApplicationContext());
			return true;
		} else {
			Log.e(TAG, "startStreamFromNotificationDeeplink :: No Stream found for StreamKey = " + streamKey);
			return false;
		}
	}

	/**
	 * Removing pending message 1 first keeps a single poll loop. The immediate message is still
	 * subject to the foreground-or-playing check in the handler.
	 */
	public void updateStreamInfoNow() {
		updateStreamInfoHandler.removeMessages(1);
		updateStreamInfoHandler.sendEmptyMessage(1);
	}

	/**
	 * Persists the key before caching the object, so getCurrentStreamDataObject restores the same
	 * stream after a restart. A null argument throws when getKey() is called.
	 */
	public void setCurrentStreamDataObject(StreamDataObject streamDataObject) {
		SettingsHelper.set(getApplicationContext(), CURRENT_STREAM_KEY, streamDataObject.getKey());
		currentStreamDataObject = streamDataObject;
	}


}
