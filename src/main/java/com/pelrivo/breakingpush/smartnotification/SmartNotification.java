/*
 * Builds and posts one push notification from a push-data map: the constructor parses the map into
 * fields, chooses a notification channel and alert sound, and for a newly received push assigns an
 * id from a shared counter and stores the map in preferences. putNotification then builds the
 * NotificationCompat builder from the lazily built small view and the big view supplied by a
 * subclass, and hands this object to SmartNotificationManager to display. Image downloads run as
 * AsyncTasks that patch the RemoteViews or builder and display it again, with runningTasks
 * counting the ones still pending. Taps, buttons and dismissals arrive at performAction, which
 * opens deep links or the app, reports push states to ConsoleManager and informs
 * InteractionManager listeners.
 */
package com.pelrivo.breakingpush.smartnotification;

import static com.pelrivo.breakingpush.smartnotification.NotificationConstants.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.PushState;
import com.pelrivo.breakingpush.console.UserActivityManager;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.smartnotification.action.NotificationAction;
import com.pelrivo.breakingpush.smartnotification.action.provider.NotificationActionProvider;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;
import com.squareup.picasso.Picasso;

import text.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SmartNotification {
  static final String ACTION_SEPARATOR = ".";
  protected static final String TAG = "SmartNotification";
  protected static final int MAX_RETRY_COUNT = 3;

  /**
   * Shared by all instances; it hands out ids to newly received pushes and is persisted under
   * "counter_key" so recoverCounter can continue the sequence after a restart.
   */
  private static final AtomicInteger counter = new AtomicInteger();
  /**
   * FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT alone;
   * the same flags are reused for every PendingIntent this class creates.
   */
  protected final int pendingIntentFlags;
  protected Context context;
  protected NotificationChannel notificationChannel;
  protected NotificationCompat.Builder notificationBuilder;
  protected int notificationId;
  protected String referenceData;
  protected String title;
  protected String message;
  protected String time;
  protected String deepLink;
  protected String iconURL;
  protected String customSmallViewLayout;
  protected String customBigViewLayout;
  protected String alertSound;
  protected String serverID;
  protected String imageButtonResource;
  protected String imageButtonData;
  protected String btn1Text = null;
  protected String btn1Ref = null;
  protected String btn2Text = null;
  protected String btn2Ref = null;
  protected boolean isPlaying = false;
  RemoteViews mSmallView;
  RemoteViews mBigView;
  boolean showTime;
  boolean showImageButton;
  boolean toggleDetails;
  boolean showDetails;
  Uri pushAudio;
  /**
   * True only for a newly received push (negative id); getNotification uses it to report the RECV
   * state once, on the first build.
   */
  private boolean firstNotify = true;
  /**
   * Number of icon or image-button downloads still in flight; guarded by the synchronized
   * increment, decrement and canNotify methods.
   */
  private int runningTasks;
  private String payloadData = null;
  /**
   * Set when the alert sound is a streamed URL; the player callbacks then post the notification
   * themselves when the stream starts or stops.
   */
  boolean putNotificationOnAlertStart;
  /**
   * Parsed from the alert-mode key, default 0; the value 2 switches to the "silent" channel and,
   * for non-streamed sounds, clears pushAudio.
   */
  private int alert_mode;
  /**
   * Keeps the content image URL for SYSTEM notifications, where putNotification downloads it for a
   * big-picture style.
   */
  private String imageUrlForSystemStyle = null;

  /**
   * A non-negative id restores an already stored notification without saving it again; a negative
   * id marks a new push, which gets the next counter value and is persisted, and the stream
   * callbacks below test for exactly -1. The map must be mutable on that path, because
   * saveNotification adds keys to it.
   */
  public SmartNotification(Context context, int id, Map<String, String> data) {

    this.context = context;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    } else {
      pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    }

    Gson gson = new Gson();
    // Serialised before saveNotification runs, so for a new push this JSON does not contain the
    // "payload" or show-details keys that saveNotification adds to the map.
    payloadData = gson.toJson(data);

    if (id >= 0) {
      notificationId = id;
      firstNotify = false;
    } else {

      // Wraps the counter to 0 before it would overflow; e.g. with the counter at 5 this
      // notification gets id 5, the counter moves to 6, and saveNotification stores 6 as the next
      // id to hand out.
      if (counter.get() == Integer.MAX_VALUE) counter.set(0);
      notificationId = counter.getAndIncrement();
      // Runs before the fields below are read, so the stored map has no parsed values yet.
      saveNotification(data);
    }

    // Get Server Notification Data
    serverID = data.get(DATA_KEY_SERVER_ID);
    alertSound = data.get(DATA_KEY_ALERT_SOUND);

    // Strip the .mp3 extension to match the channel ids
    String tempAlertSound = data.get(DATA_KEY_ALERT_SOUND);
    if (StringUtils.isNotEmpty(tempAlertSound) && tempAlertSound.endsWith(".mp3")) {
      tempAlertSound = tempAlertSound.replace(".mp3", "");
    }

    // Channel ids have no .mp3 extension, so "alert.mp3" is matched as "alert"; with a null or
    // unmatched sound the fallback below applies.
    for (NotificationChannel ch : BreakingPush.getInstance().getNotificationChannels()) {
      if (ch.checkId(tempAlertSound)) {
        notificationChannel = ch;
        break;
      }
    }

    // With no configured channels at all the constructor returns here, leaving title, message,
    // sound and the other fields below unset, and putNotification later returns early because the
    // channel is null.
    if (notificationChannel == null) {
      if(BreakingPush.getInstance().getNotificationChannels() != null
              && BreakingPush.getInstance().getNotificationChannels().size() > 0){
        notificationChannel = BreakingPush.getInstance().getNotificationChannels().get(0);// default
        PushLog.d(TAG, " notification channel "+tempAlertSound+ " not found -> use first notification channel set in notification channel config");

      }else{
        PushLog.d(TAG, " notification channel == null");
        return;
      }
    }

    // Integer.parseInt throws NumberFormatException if the alert-mode value is not a number, which
    // stops construction at this point.
    alert_mode = data.containsKey(NotificationConstants.DATA_KEY_ALERT_MODE) ? Integer.parseInt(data.get(NotificationConstants.DATA_KEY_ALERT_MODE)) : 0;
    //set silent notification channel with no sound for push
    if (alert_mode == 2) {
      // If no channel reports the id "silent", the channel chosen above is kept.
      for (NotificationChannel ch : BreakingPush.getInstance().getNotificationChannels()) {
        if (ch.checkId("silent")) {
          notificationChannel = ch;
          break;
        }
      }
    }

    deepLink = data.get(DATA_KEY_DEEP_LINK);
    referenceData = data.get(DATA_KEY_REFERENCE);
    iconURL = data.get(DATA_KEY_ICON);
    // Content Image URL
    String imageUrl = data.get(DATA_KEY_IMAGE_URL);
    imageUrlForSystemStyle = imageUrl;
    title = data.get(DATA_KEY_TITLE);
    message = data.get(DATA_KEY_MESSAGE);


    // Layout
    customSmallViewLayout = data.get(DATA_KEY_CUSTOM_SMALL_VIEW_LAYOUT);
    customBigViewLayout = data.get(DATA_KEY_CUSTOM_BIG_VIEW_LAYOUT);

    // Time
    showTime = !data.containsKey(DATA_KEY_SHOW_TIME) || !StringUtils.equals(data.get(DATA_KEY_SHOW_TIME), "0");
    // The time is captured once, at construction, as a 24-hour "HH:mm" string; showTime stays true
    // unless the show-time value is exactly "0".
    if (showTime) {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);
      time = sdf.format(Calendar.getInstance().getTime());
    }

    // Image Button
    if (data.containsKey(DATA_KEY_SHOW_IMAGE_BUTTON))
      showImageButton = StringUtils.equals(data.get(DATA_KEY_SHOW_IMAGE_BUTTON), "1");

    if (showImageButton) {
      imageButtonResource = data.get(DATA_KEY_IMAGE_BUTTON_RESOURCE);
      // Image button action data
      imageButtonData = data.get(DATA_KEY_IMAGE_BUTTON_DATA);
    }

    // Details
    if (data.containsKey(DATA_KEY_TOGGLE_DETAILS))
      toggleDetails = StringUtils.equals(data.get(DATA_KEY_TOGGLE_DETAILS), "1");

    // When details cannot be toggled they are always shown; otherwise only a value of "true" shows
    // them, e.g. toggle "1" with show-details "false" gives false. Without the key showDetails
    // keeps its default false.
    if (data.containsKey(DATA_KEY_SHOW_DETAILS))
      showDetails = !toggleDetails || Boolean.parseBoolean(data.get(DATA_KEY_SHOW_DETAILS));

    // btn
    if (data.containsKey(DATA_KEY_FIRST_BUTTON_TEXT)) {
      btn1Text = data.get(DATA_KEY_FIRST_BUTTON_TEXT);
      btn1Ref = data.get(DATA_KEY_FIRST_BUTTON_REF);
    }
    if (data.containsKey(DATA_KEY_SECOND_BUTTON_TEXT)) {
      btn2Text = data.get(DATA_KEY_SECOND_BUTTON_TEXT);
      btn2Ref = data.get(DATA_KEY_SECOND_BUTTON_REF);
    }

    // Audio Content Mode / Normal Mode ( Custom Sound Manager )
    if (StringUtils.isNotEmpty(this.alertSound) && this.alertSound.startsWith("http")) {
      // A URL alert sound is streamed by NotificationPlayerNew instead of being played by the
      // channel, so the silent channel is selected to keep the system from playing a second sound.
      this.putNotificationOnAlertStart = true;
      for (NotificationChannel ch : BreakingPush.getInstance().getNotificationChannels()) {
        if (ch.checkId("silent")) {
          notificationChannel = ch;
          break;
        }
      }
      // The player is created and started on the main looper; the listener callbacks decide when
      // the notification is posted.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
          NotificationPlayerNew notificationPlayerNew = NotificationPlayerNew.getInstance(context);
          notificationPlayerNew.init(context);
          notificationPlayerNew.play(SmartNotification.this.alertSound, new NotificationPlayerNew.PlayerListener() {
            @Override
            public void onMetaDataUpdate(String artistName, String songName) {

            }

            @Override
            public void onStreamBuffering() {//stream loading
              PushLog.d(TAG, "onStreamBuffering - Notification Alert");
            }

            @Override
            public void onStreamComplete() {//stream parsed properly
              PushLog.d(TAG, "onStreamComplete - Notification Alert");
              notificationPlayerNew.restoreVolume();
            }

            @Override
            public void onStreamError(Exception e) {
              // On a stream failure the device's default notification sound is set and the
              // notification is posted whatever the id, so the push is still shown with some
              // alert.
              PushLog.d(TAG, "onStreamError - Notification Alert");
              notificationPlayerNew.restoreVolume();
              pushAudio = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
              putNotification();
            }

            @Override
            public void onStreamPause() {

              PushLog.d(TAG, "onStreamPause - Notification Alert");
            }

            @Override
            public void onStreamStart() {
              // Only a new push (id -1) is posted from here; both start and stop can post it, and
              // putNotification rebuilds the builder on each call.
              PushLog.d(TAG, "onStreamStart - Notification Alert");
              if (id == -1 && putNotificationOnAlertStart)
                putNotification();
            }

            @Override
            public void onStreamStop() {
              PushLog.d(TAG, "onStreamStop - Notification Alert");
              // Posting again on stop with setOnlyAlertOnce set refreshes the shown notification
              // rather than alerting twice.
              if (id == -1 && putNotificationOnAlertStart)
                putNotification();
              notificationPlayerNew.restoreVolume();
            }

            @Override
            public void onAudioTrackCreated(AudioTrack audioTrack) {

            }

          }, true);
        }
      };
      mainHandler.post(myRunnable);

    } else {
      // Starts from the channel's own alert URI, then prefers a raw resource with the sound's name
      // when one exists.
      pushAudio = notificationChannel.getAlertUri();

      if (StringUtils.isNotEmpty(tempAlertSound)) {

        if (tempAlertSound.endsWith(".mp3")) {
          tempAlertSound = tempAlertSound.replace(".mp3", "");
        }

        // getIdentifier returns 0 for an unknown name, so the URI is built in any case but only
        // used when the lookup found a resource; e.g. "chime.mp3" becomes the raw resource
        // "chime".
        Uri rawUri = Uri
                .parse("android.resource://" + BreakingPush.getInstance().getContext().getPackageName() + "/" + BreakingPush.getInstance().getContext().getResources().getIdentifier(tempAlertSound, "raw", BreakingPush.getInstance().getContext().getPackageName()));
        if (BreakingPush.getInstance().getContext().getResources().getIdentifier(tempAlertSound, "raw", BreakingPush.getInstance().getContext().getPackageName()) != 0) {
          pushAudio = rawUri;
        }
      }

      // Silent mode drops the sound even when a raw resource was found above.
      if (alert_mode == 2) {
        pushAudio = null;
      }
    }

  }

  /**
   * Uses MATCH_DEFAULT_ONLY, so only activities that accept the default category count; a null
   * intent or null result is treated as unresolvable.
   */
  private boolean canResolveActivityIntent(PackageManager packageManager, Intent intent) {
    if (intent == null)
      return false;
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (activities == null)
      return false;
    else {
      PushLog.d(TAG, "Resolvable Intent Activities :: " + activities.size());
      return activities.size() > 0;
    }
  }

  /**
   * Restores the static counter from the preferences
   *
   * @param context the notification context
   */
  static void recoverCounter(Context context) {
    // Defaults to 0 when nothing was stored, so ids restart at 0 on a fresh install.
    int recoverNumber = PreferencesHelper.with(context).getInt("counter_key", 0);
    counter.set(recoverNumber);
  }

  /**
   * Stores a single pipe-separated record of the latest push, overwriting the previous one under
   * "last_notification_data"; empty or literal "null" fields are written as "-" so each of the
   * eight positions is always filled.
   */
  private void saveLastReceivedNotificationForApp(Map<String, String> data) {

    String delim = "|";

    String id = String.valueOf(getId());
    String title = data.get(NotificationConstants.DATA_KEY_TITLE);
    if (StringUtils.isEmpty(title) || "null".equalsIgnoreCase(title)) {
      title = "-";
    }
    String message = data.get(NotificationConstants.DATA_KEY_MESSAGE);
    if (StringUtils.isEmpty(message) || "null".equalsIgnoreCase(message)) {
      message = "-";
    }
    String textLong = data.get(NotificationConstants.DATA_KEY_TEXT_LONG);
    if (StringUtils.isEmpty(textLong) || "null".equalsIgnoreCase(textLong)) {
      textLong = "-";
    }
    // Receive time in whole seconds since the epoch, not milliseconds.
    String receiveDate = String.valueOf(System.currentTimeMillis() / 1000);
    String imgUrl = data.get(NotificationConstants.DATA_KEY_IMAGE_URL);
    if (StringUtils.isEmpty(imgUrl) || "null".equalsIgnoreCase(imgUrl)) {
      imgUrl = "-";
    }
    String contentId = data.get(NotificationConstants.DATA_KEY_CONTENT_ID);
    if (StringUtils.isEmpty(contentId) || StringUtils.equals("null", contentId)) {
      contentId = "-";
    }
    String payload = data.get("payload");
    if (StringUtils.isEmpty(payload) || StringUtils.equals("null", payload)) {
      payload = "-";
    }

    // Field order is id, title, message, long text, receive time, image URL, content id, payload;
    // readers of this record depend on that order.
    String notificationData = id + delim
            + title + delim
            + message + delim
            + textLong + delim
            + receiveDate + delim
            + imgUrl + delim
            + contentId + delim
            + payload;

    PushLog.v(TAG, "Recent Notification Data :: " + notificationData);

    PreferencesHelper.with(context).putString("last_notification_data", notificationData);
  }

  /**
   * Persists a new push so it can be recreated later: the counter value, the id in the "ids" list
   * that putNotification checks, and the whole map under "BPN_" plus the id.
   */
  private void saveNotification(Map<String, String> data) {
    // Save counter
    PreferencesHelper.with(context).putInt("counter_key", counter.get());

    // putIfAbsent keeps a show-details value that the push itself supplied.
    data.putIfAbsent(DATA_KEY_SHOW_DETAILS, String.valueOf(showDetails));

    // Save payload
    Gson gson = new Gson();
    // The JSON is computed before the put, so the stored payload contains every key except
    // "payload" itself.
    data.put("payload", gson.toJson(data));

    PreferencesHelper.with(context).addToListInt("ids", getId());
    PreferencesHelper.with(context).putStringMap("BPN_" + getId(), data);

    if (ConfigurationManager.shouldSaveLastReceivedNotificationData()) {
      saveLastReceivedNotificationForApp(data);
    }
  }

  /**
   * Sends the payload JSON as an explicit broadcast to the first receiver in this app's own
   * package that handles the RECEIVE_PAYLOAD action; receivers of other packages are skipped and
   * any exception is only printed.
   */
  public void broadcastPayload(Context context) {
    PackageManager pm = context.getPackageManager();
    // Add receiver only for current app package
    String packageName = context.getPackageName();
    List<ResolveInfo> activities = null;
    try {
      Intent receiverIntent = new Intent("com.pelrivo.breakingpush.RECEIVE_PAYLOAD");
      activities = pm.queryBroadcastReceivers(receiverIntent, 0);
      if (activities != null && activities.size() > 0) {
        for (ResolveInfo activity : activities) {
          if (activity.activityInfo != null && StringUtils.equals(packageName, activity.activityInfo.packageName)) {
            // Making the intent explicit through setClassName restricts delivery to that one
            // receiver.
            receiverIntent.setClassName(context, activity.activityInfo.name);
            receiverIntent.putExtra("payload", payloadData);
            context.sendBroadcast(receiverIntent);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * True only once every image download started by getSmallView has finished.
   */
  synchronized boolean canNotify() {
    return runningTasks == 0;
  }

  /**
   * Builds the tap action for the notification body; which kind of PendingIntent is used depends
   * on the device API level and the app's target SDK.
   */
  protected PendingIntent createNotificationContentPendingIntent() {

    // On API 31 with target SDK 31 or higher, an activity started from a broadcast receiver after
    // a notification tap is blocked, so the tap opens an activity directly: the payload deep link,
    // or else a URI whose scheme is the app id, or else the app's launch intent.
    if (Build.VERSION.SDK_INT >= 31 && BreakingPush.getInstance().getAppTargetSdk() >= 31) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      if (StringUtils.isNotEmpty(this.deepLink)) {
        PushLog.w(TAG, "No deepLink in Notification Payload, try setting BreakingPush default push deeplink");
        intent.setData(Uri.parse(this.deepLink));
      } else {
        // A scheme-only URI such as "<appId>:" lets the app register a default activity for push
        // taps.
        Uri deepyDeep = new Uri.Builder().scheme(ConfigurationManager.getAppID()).build();
        PushLog.w(TAG, "Using Default BreakingPush DeepLink :: " + deepyDeep.toString());
        intent.setData(deepyDeep);
      }
      if (!canResolveActivityIntent(context.getPackageManager(), intent)) {
        PushLog.w(TAG, "Unable to resolve Payload DeepLink or Default Push DeepLinks. Using App's Launch Intent");
        intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      intent.putExtra(BreakingPush.EXTRA_KEY_PUSH_ID, serverID);
      intent.putExtra(BreakingPush.EXTRA_KEY_TITLE, title);
      intent.putExtra(BreakingPush.EXTRA_KEY_MESSAGE, message);
      intent.putExtra("payload", payloadData);

      intent.putExtra(NotificationConstants.DATA_KEY_REFERENCE, referenceData);
      intent.putExtra("type", getType().name());
      intent.putExtra("action", NotificationEventInternal.NOTIFICATION_CLICK.name());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      // The request code is the notification id, so each notification keeps its own content intent
      // and FLAG_UPDATE_CURRENT refreshes its extras.
      PendingIntent pi = PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags);
      return pi;

    } else {
      // Below API 31 the tap goes through SmartNotificationActionReceiver as a broadcast instead.
      Intent intent = new Intent(this.context, SmartNotificationActionReceiver.class);
      // PendingIntent identity ignores extras but includes the action, so putting the id in the
      // action keeps the intents of different notifications apart even when the random request
      // codes coincide.
      intent.setAction(NotificationEventInternal.NOTIFICATION_CLICK.name() + "." + notificationId);
      intent.putExtra("id", notificationId);
      PendingIntent pi = PendingIntent.getBroadcast(this.context, getRandomRequestCode(), intent, pendingIntentFlags);

      return pi;
    }
  }

  /**
   * Never goes below zero, so an extra decrement cannot make canNotify false.
   */
  protected synchronized void decreamentRunningTasks() {
    if (runningTasks > 0) {
      runningTasks--;
    }
  }

  protected Pair<String, String> getButton1Data() {
    return new Pair<>(btn1Text, btn1Ref);
  }

  protected Pair<String, String> getButton2Data() {
    return new Pair<>(btn2Text, btn2Ref);
  }

  public int getId() {
    return notificationId;
  }

  /**
   * Requires putNotification to have created the builder; the RECV state is sent only on the first
   * call for a new push, and never for a restored notification.
   */
  public Notification getNotification() {
    if (firstNotify) {
      ConsoleManager.getInstance().sendPushState( serverID, PushState.RECV.name(),null );
    }
    firstNotify = false;
    return notificationBuilder.build();
  }

  protected String getPayloadData() {
    return payloadData;
  }

  /**
   * Falls back to the body's content intent when no action provider is registered or it returns no
   * action for the reference.
   */
  protected PendingIntent getPendingIntentForButtonRef(String ref) {
    NotificationActionProvider provider = BreakingPush.getInstance().getNotificationActionProvider();
    if (provider == null) return createNotificationContentPendingIntent();
    NotificationAction action = provider.getActionForButtonReference(context, notificationId, ref, payloadData);
    if (action == null) return createNotificationContentPendingIntent();
    else return action.getPendingIntent();
  }

  /**
   * nextInt(99) yields 0 to 98, so the code is always between 1 and 99; collisions are possible
   * and are separated by the id in each intent's action.
   */
  public int getRandomRequestCode() {
    Random rand = new Random();
    int randomNum = rand.nextInt(99) + 1;
    return randomNum;
  }

  public String getReference() {
    return referenceData;
  }

  abstract RemoteViews getBigView();

  public abstract NotificationType getType();

  /**
   * Built once and cached in mSmallView; later calls return the same RemoteViews, so the download
   * tasks and detail toggling can modify it in place.
   */
  RemoteViews getSmallView() {

    if (mSmallView == null) {

      int reflId = 0;

      if (StringUtils.isNotEmpty(this.customSmallViewLayout)) {
        PushLog.v(TAG, "Custom small view layout set : " + customSmallViewLayout);
        // A layout name that does not resolve to a resource falls back to the default small
        // layout.
        reflId = this.context.getResources().getIdentifier(this.customSmallViewLayout, "layout", this.context.getPackageName());
        if (reflId <= 0) {
          PushLog.w(TAG, "Could not find big view custom layout. Using default layout for");
          reflId = R.layout.smart_notification_small;
        }
      } else {
        reflId = R.layout.smart_notification_small;
      }

      mSmallView = new RemoteViews(context.getPackageName(), reflId);

      // Icon
      if (StringUtils.isNotEmpty(iconURL)) {
        // A URL icon is downloaded asynchronously and the running-task count is raised first; any
        // other value is looked up as a drawable name and ignored when not found.
        if (iconURL.startsWith("http")) {
          increamentRunningTasks();
          new putIconTask().execute();
        } else {
          reflId = context.getResources().getIdentifier(iconURL, "drawable", context.getPackageName());
          if (reflId > 0)
            mSmallView.setImageViewResource(R.id.notification_icon, reflId);
        }
      }

      // Title
      if (StringUtils.isNotEmpty(title))
        mSmallView.setTextViewText(R.id.notification_title, title);
      else
        mSmallView.setViewVisibility(R.id.notification_title, View.GONE);

      // Message
      mSmallView.setTextViewText(R.id.notification_message, message);

      // Time
      if (showTime) {
        mSmallView.setViewVisibility(R.id.notification_time, View.VISIBLE);
        mSmallView.setTextViewText(R.id.notification_time, time);
      } else {
        mSmallView.setViewVisibility(R.id.notification_time, View.GONE);
      }

      // Image Button
      if (showImageButton) {
        if (StringUtils.isNotEmpty(imageButtonResource)) {
          // Same rule as the icon: URLs are downloaded, other values are drawable names.
          if (imageButtonResource.startsWith("http")) {
            increamentRunningTasks();
            new putImageButton().execute();
          } else {
            reflId = context.getResources().getIdentifier(imageButtonResource, "drawable", context.getPackageName());
            if (reflId > 0)
              mSmallView.setImageViewResource(R.id.image_button, reflId);
          }
        }

        // The tap on the image button is a broadcast carrying the image-button data, with the id
        // in the action to keep it distinct per notification.
        Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
        intent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name() + "." + notificationId);
        intent.putExtra("action_data", imageButtonData);
        intent.putExtra("id", notificationId);
        PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), intent, pendingIntentFlags);
        mSmallView.setOnClickPendingIntent(R.id.image_button, contentPendingIntent);

      } else {
        mSmallView.setViewVisibility(R.id.image_button, View.GONE);
      }

      // Show Details
      if (toggleDetails && hasDetails()) {
        // The toggle appears only when the push allows toggling and the subclass reports details
        // to show; the expand arrow is set only when details start out shown.
        mSmallView.setViewVisibility(R.id.notification_detail_toggle, View.VISIBLE);
        Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
        intent.setAction(NotificationEventInternal.SHOW_DETAILS.name() + "." + notificationId);
        intent.putExtra("id", notificationId);
        PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), intent, pendingIntentFlags);
        mSmallView.setOnClickPendingIntent(R.id.notification_detail_toggle, contentPendingIntent);

        if (showDetails) mSmallView.setImageViewResource(R.id.notification_detail_toggle, R.drawable.ic_arrow_expand);
      } else {
        mSmallView.setViewVisibility(R.id.notification_detail_toggle, View.GONE);
      }
    }
    return mSmallView;
  }

  protected boolean hasNotificationButtons() {
    return ((StringUtils.isNotEmpty(btn1Text) && StringUtils.isNotEmpty(btn1Ref)) ||
            (StringUtils.isNotEmpty(btn2Text) && StringUtils.isNotEmpty(btn2Ref)));
  }

  abstract boolean hasDetails();

  /**
   * Requires a built small view and builder, i.e. putNotification has run; redisplays the
   * notification and writes the new state into the stored map so a restored notification keeps it.
   */
  public void hideDetails() {
    showDetails = false;
    mSmallView.setImageViewResource(R.id.notification_detail_toggle, R.drawable.ic_arrow_down);
    this.notificationBuilder.setCustomBigContentView(getBigView());
    SmartNotificationManager.getInstance(context).notify(this.context, this);
    PreferencesHelper.with(context).updateStringMap("BPN_" + getId(), DATA_KEY_SHOW_DETAILS, String.valueOf(showDetails));
  }

  protected synchronized void increamentRunningTasks() {
    runningTasks++;
  }

  /**
   * Dispatches one user event: details toggles, a tap with a deep link, a dismissal, or everything
   * else, which informs listeners, reports a push state and may open the app.
   */
  void performAction(NotificationEventInternal action, String actionData) {

    PushLog.v(SmartNotificationManager.TAG, "performAction - Notification ID: " + notificationId + " reference: " + referenceData
            + " action: " + action + " actionData: " + actionData);

    if (action == NotificationEventInternal.SHOW_DETAILS) {
      showDetails();
    } else if (action == NotificationEventInternal.HIDE_DETAILS) {
      hideDetails();
    } else if (action == NotificationEventInternal.NOTIFICATION_CLICK
            && StringUtils.isNotEmpty(deepLink)) {


      // If there is an app DeepLink provided to the notification, capture click event
      try {
        Intent intentDeepLink = new Intent(Intent.ACTION_VIEW);
        intentDeepLink.putExtra(BreakingPush.EXTRA_KEY_PUSH_ID, serverID);
        intentDeepLink.putExtra(BreakingPush.EXTRA_KEY_TITLE, title);
        intentDeepLink.putExtra(BreakingPush.EXTRA_KEY_MESSAGE, message);
        intentDeepLink.putExtra("payload", payloadData);
        intentDeepLink.setData(Uri.parse(deepLink));
        intentDeepLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intentDeepLink);

        // The user-activity report is sent only when the deep-link activity started without an
        // exception.
        if (BreakingPush.getInstance().isSendUserActivityEnabled()) {
          UserActivityManager.getInstance().onApplicationOpenedByDeepLink(this.serverID);
        }

        // A successful deep-link tap removes the notification and its stored data.
        SmartNotificationManager.getInstance(this.context).remove(this.context, this.notificationId);
      } catch (ActivityNotFoundException e) {
        // When no activity handles the deep link, the app's launch intent is started instead; the
        // finally block still reports OPEN either way.
        PushLog.e(SmartNotificationManager.TAG, "Malformed DeepLink found - deepLink:" + deepLink + " Error:" + e.getMessage());
        Intent intentLauncherApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intentLauncherApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentLauncherApp);
      } finally {

        // Console Push State
        ConsoleManager.getInstance().sendPushState( serverID, PushState.OPEN.name(),null);
      }

    } else if (action == NotificationEventInternal.DELETE) {
      // cancel and remove stored data
      SmartNotificationManager.getInstance(this.context).remove(this.context, this.notificationId);
      // Dismissal removes the stored data first, then reports DEL and tells listeners.
      ConsoleManager.getInstance().sendPushState( serverID, PushState.DEL.name(),null );

      InteractionManager.getInstance().notifyListeners(this.getType(), action, referenceData, actionData, payloadData);

    } else {

      // Listeners are informed before the push state is sent; their result decides below whether
      // the app is opened.
      boolean handled = InteractionManager.getInstance().notifyListeners(this.getType(), action, referenceData, actionData, payloadData);
      String logMessage = "No Show/Hide Details Event & no valid Deeplink on Notification Click found";
      PushLog.d(TAG, logMessage + " - action: " + action);

      if (action == NotificationEventInternal.NOTIFICATION_CLICK) {
        PushLog.d(TAG, "Click on Notification - open Appliocation & Close Notification");
        ConsoleManager.getInstance().sendPushState( serverID, PushState.OPEN.name(),null);

        SmartNotificationManager.getInstance(this.context).remove(this.context, this.notificationId);

      } else if (action == NotificationEventInternal.BUTTON_ONE_CLICK) {
        ConsoleManager.getInstance().sendPushState( serverID, PushState.BTN1.name(),null);
      } else if (action == NotificationEventInternal.BUTTON_TWO_CLICK) {
        ConsoleManager.getInstance().sendPushState( serverID, PushState.BTN2.name(),null);
      } else if (action == NotificationEventInternal.BUTTON_THREE_CLICK) {
        ConsoleManager.getInstance().sendPushState( serverID, PushState.BTN3.name(),null);
      } else if (action == NotificationEventInternal.IMAGE_BUTTON_CLICK) {
        ConsoleManager.getInstance().sendPushState( serverID, PushState.IMG_BTN.name(),null);
      } else {
        // Events other than clicks and buttons count as handled, so they never open the app.
        handled = true;
      }

      // Opens the app when no listener handled the event or on a plain tap; e.g. a first-button
      // tap that no listener handles reports BTN1 and then starts the app-id deep link with the
      // action and its data as extras.
      if (!handled || action == NotificationEventInternal.NOTIFICATION_CLICK) {
        Uri deepyDeep = new Uri.Builder().scheme(ConfigurationManager.getAppID()).build();
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.putExtra(NotificationConstants.DATA_KEY_REFERENCE, referenceData);
          intent.putExtra("type", getType().name());
          intent.putExtra("action", action.name());
          intent.putExtra("action_data", actionData);
          intent.putExtra("payload", payloadData);
          intent.setData(deepyDeep);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          PushLog.v(SmartNotificationManager.TAG, "Application has not implemented DeepLink for action handling" + " action deep link:" + deepyDeep + " Error:" + e.getMessage());
          Intent intentLauncherApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
          intentLauncherApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intentLauncherApp);
        }
      }

    }
  }

  /**
   * Builds and displays the notification, but only while its id is still in the stored "ids" list,
   * so a notification removed meanwhile is not shown again; any exception is only printed.
   */
  public void putNotification() {
    try {
      List<Integer> ids = PreferencesHelper.with(this.context).getListInt("ids");
      if (ids.contains(this.notificationId)) {

        if (notificationChannel == null) {
          PushLog.d(TAG, "putNotification: notificationChannel == null");
          return;
        }

        // A new builder is created on every call, so the actions, style and sound set below never
        // carry over from an earlier build.
        this.notificationBuilder = new NotificationCompat.Builder(this.context, this.notificationChannel.getId());

        // Delete Intent
        Intent dintent = new Intent(this.context, SmartNotificationActionReceiver.class);
        dintent.setAction(NotificationEventInternal.DELETE.name() + "." + notificationId);
        dintent.putExtra("id", notificationId);
        // Dismissal is reported through a DELETE broadcast, which performAction handles by
        // removing the stored data.
        PendingIntent dismissPending = PendingIntent.getBroadcast(this.context, getRandomRequestCode(), dintent, pendingIntentFlags);

        // Custom notifications get their own style and the small view as additional content view
        if (getType() == NotificationType.CUSTOM1) {
          notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
          notificationBuilder.setCustomContentView(getSmallView());
        }

        // setOnlyAlertOnce lets the download tasks and details toggling redisplay the notification
        // without sounding again.
        notificationBuilder
                .setContent(getSmallView())
                .setCustomBigContentView(getBigView())
                .setTicker(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createNotificationContentPendingIntent())
                .setDeleteIntent(dismissPending)
                .setColor(ContextCompat.getColor(this.context, R.color.notification_color))
                .setLights(ContextCompat.getColor(this.context, R.color.notification_color),
                        context.getResources().getInteger(R.integer.notification_light_on),
                        context.getResources().getInteger(R.integer.notification_light_off))
                .setOngoing(false)
                .setOnlyAlertOnce(true);

        // If there is a notification group enable for new notifications the dynamic grouping and for shown notifications
        if (ConfigurationManager.isCustomNotificationGroupingEnabled()) {
          // Newest creation date - get the time in Seconds and subtract it from the maximum value of the Long type
          long mGroupKey = Long.MAX_VALUE - System.currentTimeMillis() / 1000L;
          // Seconds are subtracted from Long.MAX_VALUE so newer notifications get smaller keys;
          // all values keep 19 digits, so the string comparison used for sort keys matches numeric
          // order, e.g. a time of 2000 sorts before a time of 1000.
          notificationBuilder.setSortKey(String.valueOf(mGroupKey));
        }

        // If the API version 24 or greater add grouping
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && ConfigurationManager.isCustomNotificationGroupingEnabled()) {
          notificationBuilder.setGroup(ConfigurationManager.getAppID());
        }

        // On this path the tap opens an activity without passing through the action receiver, so
        // auto-cancel is what dismisses the notification after the tap.
        if (Build.VERSION.SDK_INT >= 31
                && BreakingPush.getInstance().getAppTargetSdk() >= 31) {
          notificationBuilder.setAutoCancel(true);
        }

        // Notification sound
        notificationBuilder.setSound(pushAudio, AudioManager.STREAM_NOTIFICATION);

        // If system push add button actions
        if (getType() == NotificationType.SYSTEM) {

          NotificationActionProvider provider = BreakingPush.getInstance().getNotificationActionProvider();
          // Buttons are added only when an action provider is registered and at least one button
          // has both text and reference.
          if (hasNotificationButtons() && provider != null) {
            notificationBuilder.clearActions();
            // Primary button
            Pair<String, String> btn1Data = getButton1Data();
            if (StringUtils.isNotEmpty(btn1Data.first) && StringUtils.isNotEmpty(btn1Data.second)) {
              // When the provider returns no action for a reference, the button falls back to the
              // content intent.
              notificationBuilder.addAction(0, btn1Text, getPendingIntentForButtonRef(btn1Ref));
            }
            // Secondary button
            Pair<String, String> btn2Data = getButton2Data();
            if (StringUtils.isNotEmpty(btn2Data.first) && StringUtils.isNotEmpty(btn2Data.second)) {
              notificationBuilder.addAction(0, btn2Text, getPendingIntentForButtonRef(btn2Ref));
            }
          }

          // A drawable icon becomes the large icon; otherwise the content image is downloaded for
          // a big-picture style, and without an image the message is shown as expandable big text.
          if (StringUtils.isNotEmpty(iconURL)) {
            int reflId = this.context.getResources().getIdentifier(iconURL, "drawable", this.context.getPackageName());
            if (reflId > 0) {
              Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(), reflId);
              notificationBuilder.setLargeIcon(bm);
            } else if (StringUtils.isNotEmpty(imageUrlForSystemStyle)) {
              // The download finishes after the notification has been displayed, and the task then
              // displays it again with the picture.
              new SystemNotificationImageTask().execute(imageUrlForSystemStyle);
            } else {
              if (StringUtils.isNotEmpty(message)) {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)
                );
              }
            }
          } else {
            if (StringUtils.isNotEmpty(imageUrlForSystemStyle)) {
              new SystemNotificationImageTask().execute(imageUrlForSystemStyle);
            } else {
              if (StringUtils.isNotEmpty(message)) {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)
                );
              }
            }
          }
        }

        // Display the notification
        SmartNotificationManager.getInstance(this.context).notify(this.context, this);

        // Notification created event
        InteractionManager.getInstance().notifyListeners(this.getType(), NotificationEventInternal.CREATED, referenceData, null, payloadData);
      }

    } catch (Exception e) {

      e.printStackTrace();

    }
  }

  public void showDetails() {

    showDetails = true;
    mSmallView.setImageViewResource(R.id.notification_detail_toggle, R.drawable.ic_arrow_expand);
    this.notificationBuilder.setCustomBigContentView(getBigView());
    SmartNotificationManager.getInstance(this.context).notify(this.context, this);
    PreferencesHelper.with(this.context).updateStringMap("BPN_" + getId(), DATA_KEY_SHOW_DETAILS, String.valueOf(showDetails));

  }

  /**
   * Does nothing before putNotification has created the builder; the caller must display the
   * notification again for the change to show.
   */
  protected void updateNotificationBigContentView() {
    if (notificationBuilder != null) {
      notificationBuilder.setCustomBigContentView(getBigView());
    }
  }

  protected void updateNotificationSmallContentView() {
    if (notificationBuilder != null) {
      notificationBuilder.setCustomContentView(getSmallView());
    }
  }

  /**
   * Downloads iconURL with Picasso; the urls argument is not used.
   */
  protected class putIconTask extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... urls) {
      Bitmap mIcon = null;
      try {
        // Picasso's get() loads synchronously, which is why it runs in doInBackground.
        mIcon = Picasso.get()
                .load(iconURL)
                .get();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return mIcon;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

      // A failed download yields a null bitmap, which is still set into the view.
      mSmallView.setImageViewBitmap(R.id.notification_icon, bitmap);

      if (mBigView != null) {
        mBigView.setImageViewBitmap(R.id.notification_icon, bitmap);
      }

      // The count is decreased and the notification displayed again even after a failed download.
      decreamentRunningTasks();
      SmartNotificationManager.getInstance(SmartNotification.this.context).notify(SmartNotification.this.context, SmartNotification.this);
    }
  }

  protected class putImageButton extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... urls) {
      Bitmap mIcon = null;
      try {
        mIcon = Picasso.get()
                .load(imageButtonResource)
                .get();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return mIcon;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

      mSmallView.setImageViewBitmap(R.id.image_button, bitmap);

      if (mBigView != null)
        mBigView.setImageViewBitmap(R.id.image_button, bitmap);

      decreamentRunningTasks();
      SmartNotificationManager.getInstance(SmartNotification.this.context).notify(SmartNotification.this.context, SmartNotification.this);

    }
  }

  /**
   * Downloads the content image for system notifications and switches the already built
   * notification to a big-picture style.
   */
  private class SystemNotificationImageTask extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... args) {
      // A missing URL argument or a failed download returns null, and onPostExecute then changes
      // nothing.
      if (args == null || args.length <= 0) {
        return null;
      }
      String imageURL = args[0];
      try {
        return Picasso.get().load(imageURL).get();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      if (bitmap != null) {
        if (notificationBuilder != null) {
          // Only SystemNotification instances get the picture, since only they start this task
          // from putNotification.
          if (SmartNotification.this instanceof SystemNotification) {
            notificationBuilder.setLargeIcon(bitmap);
            // bigLargeIcon(null) hides the large icon while expanded, so the picture alone is
            // shown there and the icon only when collapsed.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null)
            );
            SmartNotificationManager.getInstance(SmartNotification.this.context).notify(SmartNotification.this.context, SmartNotification.this);
          }
        }
      }

    }
  }
}
