/*
 * Supplies the app-specific hooks that the base application and the media-player layer call. It
 * builds a two-level channel tree. The root is one disabled "Streams" group, and its children are
 * built from stream records held by the data manager. Each child gets a high- or low-quality URL
 * depending on Wi-Fi and a user setting. Player events that carry a podcast episode save that
 * episode's position or duration in seconds. Most other channel and player hooks are passed to
 * ChannelDefaults or PlayerEventDispatcher. Usercentrics consent results are written to settings,
 * and a changed AdsWizz consent re-initializes that SDK when it is already running.
 */
package com.pelrivo.android.saw;

import consent.CmpCallbacks;
import consent.UsercentricsManager;

import app.stream.ChannelProvider;
import app.stream.PlayerEventDispatcher;
import app.stream.PlayerEventListener;
import app.stream.ChannelDefaults;

import app.model.Channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;

import com.google.firebase.FirebaseApp;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.util.NetworkConnectionHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.interfaces.AdManagerInterface;
import com.pelrivo.android.saw.library.interfaces.UserCentricsInterface;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.util.ResourceHelper;
import com.pelrivo.breakingpush.BreakingPush;
import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the Usercentrics callback in initUserCentrics. The static appContext is only
 * set once onCreate has run, so getAppContext and updateAdsWizzContent see null before that.
 */
public class Application extends com.pelrivo.android.saw.library.Application implements CmpCallbacks, UserCentricsInterface, ChannelProvider, PlayerEventListener, AdManagerInterface {

    /**
     * Shared id and key of the root group channel. getSubChannels matches on it as an id to find
     * the group, and getBitmapForChannel matches on it as a key to skip icon loading.
     */
    private static final String AUTO_STREAMS_CHANNEL = "streams_chn";
    /**
     * Settings key for the last AdsWizz consent seen. When the key is absent, getAdswizzSDKConfig
     * reports NOT_ASKED.
     */
    String PREF_ADSWIZZ_CONSENT = "pref_adswizz_consent";

    /**
     * Written in onCreate and read by getAppContext and updateAdsWizzContent.
     */
    private static Context appContext;
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    @Override
    public String getSongInfoURLWithQueryParams(Context context, Map queryParams) {
        // The query parameters are ignored, so every call returns the same configured URL string.
        return getString(R.string.songinfo_url);
    }

    @Override
    protected void initFirebase() {
        FirebaseApp.initializeApp(this);
    }

    @Override
    protected void checkFCMRegistration() {
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new ResourceHelper();
    }

    @Override
    public boolean needCustomSerializationForChannels() {
        return false;
    }

    @Override
    public List<Channel> getStreamChannels(Context context) {
        // Builds a new one-element list on each call, holding only the root group with an empty
        // children list. The playable stream entries come from getSubChannels when it is asked for
        // this group's id.
        List<Channel> streamChannels = new ArrayList<>();

        Channel streamChannelsChannel = new Channel();
        streamChannelsChannel.title = "Streams";
        streamChannelsChannel.isGroup = true;
        streamChannelsChannel.isEnabled = false;
        streamChannelsChannel.id = AUTO_STREAMS_CHANNEL;
        streamChannelsChannel.key = AUTO_STREAMS_CHANNEL;
        streamChannelsChannel.imageUrl = null;
        streamChannelsChannel.children = new ArrayList<>();
        streamChannels.add(streamChannelsChannel);

        return streamChannels;

    }

    @Override
    public List<Channel> getChannelsFromResponse(String response) {
        return null;
    }

    @Override
    public List<Channel> getSubChannels(Context context, Channel parentChannel) {
        // A null parent means the root level, so the root list is returned. Any parent other than
        // the streams group gets null rather than an empty list.
        if (parentChannel == null){
            return getStreamChannels(context);
        } else {
            // Holding the instance lock makes concurrent getSubChannels calls load stream channels
            // from the data manager one at a time.
            synchronized (this) {
                if (text.StringUtils.isEqual(parentChannel.id, AUTO_STREAMS_CHANNEL)) {
                    return loadStreamChannelsFromDB(context);
                }
            }
        }

        return null;
    }

    /**
     * Builds one playable channel per stream record stored under "stream". It returns an empty
     * list when the data manager has none and drops entries that end up with no URL.
     */
    private List<Channel> loadStreamChannelsFromDB(Context context){

        List<Channel> streamChannels = new ArrayList<>();

        List<StreamDataObject> streams = getDataManager().getData("stream", StreamDataObject.class);

        if (streams != null) {

            // decides whether the high quality stream url is preferred
            boolean isWifi =
                    NetworkConnectionHelper.isConnectedViaWiFi(context.getApplicationContext()) ||
                            !SettingsHelper.getBoolean(context, "HQ_STREAM_ONLY_IN_WLAN", Boolean.TRUE);

            // isWifi is also true off Wi-Fi when the user has turned off the
            // "HQ_STREAM_ONLY_IN_WLAN" setting, which defaults to true. For example, on mobile
            // data with the default setting, each stream takes its low-quality URL unless that URL
            // is empty.
            for (StreamDataObject stream : streams) {

                // A stream without a low-quality URL uses its high-quality one.
                boolean hq = isWifi || text.StringUtils.isEmpty(stream.getMP3LqUrl());


                Channel streamChannel = new Channel();
                // The "stream-" prefix keeps these ids distinct from the root group's id. key
                // keeps the raw stream key, which getBitmapForChannel uses to build a drawable
                // name.
                streamChannel.id = "stream-" + stream.getKey();
                streamChannel.title = stream.getShortName();
                streamChannel.isGroup = false;
                // If hq is true but the high-quality URL is empty, the low-quality URL is used. If
                // both URLs are empty, the channel gets an empty URL and the check below drops it.
                streamChannel.streamUrl = (hq && text.StringUtils.isNotEmpty(stream.getMP3HqUrl())) ? stream.getMP3HqUrl() : stream.getMP3LqUrl();
                streamChannel.name = stream.getName();
                streamChannel.key = stream.getKey();
                streamChannel.imageUrl = stream.getPlayerPic();
                streamChannel.isEnabled = false;

                if (!text.StringUtils.isEmpty(streamChannel.streamUrl)) streamChannels.add(streamChannel);
            }
        }

        return streamChannels;
    }

    @Override
    public String getUrlForStreamChannels(Context context) {
        return null;
    }

    @Override
    public boolean interceptStreamMetadataResponse() {
        // This and the following channel and metadata hooks pass this application to
        // ChannelDefaults, which supplies the behaviour.
        return ChannelDefaults.isStreamMetadataIntercepted(this);
    }

     @Override
     public List getChannels(Context context) {
        return ChannelDefaults.loadStreamChannels(this, context);
    }

    @Override
    public long getPositionOfEpisode(Channel channel) {
        return ChannelDefaults.getEpisodePosition(this, channel);
    }

    @Override
    public String customUserAgent() {
        return ChannelDefaults.getCustomUserAgent(this);
    }

    @Override
    public Map customMetadata(String response, Channel channel) {
        return ChannelDefaults.getCustomMetadata(this, response, channel);
    }

    @Override
    public void setPositionPlaybackState(Bundle bundle) {
        ChannelDefaults.setPlaybackState(this, bundle);
    }

    @Override
    public String getMetadataArtistKey() {
        return ChannelDefaults.getArtistKey(this);
    }

    @Override
    public String getMetadataTitleKey() {
        return ChannelDefaults.getTitleKey(this);
    }

    @Override
    public String getMetadataCoverKey() {
        return ChannelDefaults.getCoverKey(this);
    }

    @Override
    public Bitmap getBitmapForChannel(Context context, Channel channel) {
        // The root group has no icon and gets null, so callers must handle a null bitmap. channel
        // must be non-null here, unlike in getIconUriForChannel.
        if(text.StringUtils.isEqual(channel.key, AUTO_STREAMS_CHANNEL)) return null;

        int resId = 0;

        try {
            // Looks for a drawable named "icon_stream_" plus the channel key, for example key
            // "rock" gives icon_stream_rock. getIdentifier returns 0 when no such drawable exists,
            // which falls through to the generic icon below.
            resId = context.getResources().getIdentifier("icon_stream_" + channel.key, "drawable", context.getPackageName());
        } catch (Exception e) {
            Log.e("SAW", "Error getting fall resource for stream:"+channel.title);
        }

        if(resId <= 0) resId = R.drawable.ic_screen_icn;

        return BitmapFactory.decodeResource(getResources(), resId);
    }

    @Override
    public Uri getIconUriForChannel(Context context, Channel channel) {
        if(channel == null) return Uri.EMPTY;

        // Only URLs starting with "http", which covers https, become a Uri. Null, empty or other
        // values give Uri.EMPTY, never null.
        if(text.StringUtils.isNotEmpty(channel.imageUrl) && channel.imageUrl.startsWith("http")){
            return Uri.parse(channel.imageUrl);
        }
        return Uri.EMPTY;
    }

    @Override
    public void onPlayerPauseEvent(String episodeKey, Bundle metaData) {
        Log.d("KonsoleAuto", "onPlayerPauseEvent :: " + episodeKey);
        // The pause, stop, end and error handlers share this logic. When the bundle holds a
        // Channel under "channelObj" whose data is a podcast episode, the "position" value divided
        // by 1000 is saved. For example, 90500 gives 90. The int cast runs before the division, so
        // a value beyond int range wraps first. A missing "position" key gives 0.
        if (metaData.containsKey("channelObj") && metaData.getSerializable("channelObj") instanceof Channel) {
            long pos = metaData.getLong("position");
            Channel channel = (Channel) metaData.getSerializable("channelObj");
            if (channel.data instanceof PodcastEpisodeDataObject) ((PodcastEpisodeDataObject) channel.data).savePosition((int) pos / 1000);
        }
    }

    @Override
    public void onPlayerStopEvent(String episodeKey, Bundle metaData) {
        Log.d("KonsoleAuto", "onPlayerStopEvent :: " + episodeKey);
        // Saves the episode position exactly as onPlayerPauseEvent does.
        if (metaData.containsKey("channelObj") && metaData.getSerializable("channelObj") instanceof Channel) {
            long pos = metaData.getLong("position");
            Channel channel = (Channel) metaData.getSerializable("channelObj");
            if (channel.data instanceof PodcastEpisodeDataObject) ((PodcastEpisodeDataObject) channel.data).savePosition((int) pos / 1000);
        }
    }

    @Override
    public void onPlayerEndedEvent(String episodeKey, Bundle metaData) {
        Log.d("KonsoleAuto", "onPlayerEndedEvent :: " + episodeKey);
        // Ending the episode stores its last reported position in the same way, rather than
        // resetting it.
        if (metaData.containsKey("channelObj") && metaData.getSerializable("channelObj") instanceof Channel) {
            long pos = metaData.getLong("position");
            Channel channel = (Channel) metaData.getSerializable("channelObj");
            if (channel.data instanceof PodcastEpisodeDataObject) ((PodcastEpisodeDataObject) channel.data).savePosition((int) pos / 1000);
        }
    }

    @Override
    public void onPlayerErrorEvent(String episodeKey, String errorMsg, Bundle metaData) {
        Log.d("KonsoleAuto", "onPlayerErrorEvent :: " + episodeKey);
        if (metaData.containsKey("channelObj") && metaData.getSerializable("channelObj") instanceof Channel) {
            long pos = metaData.getLong("position");
            Channel channel = ((Channel) metaData.getSerializable("channelObj"));
            if (channel.data instanceof PodcastEpisodeDataObject) ((PodcastEpisodeDataObject) channel.data).savePosition((int) pos / 1000);
        }
    }

    @Override
    public void onPlayerStartEvent(String episodeKey, Bundle metaData) {
        Log.d("KonsoleAuto", "onPlayerStartEvent :: " + episodeKey);

        if (metaData.containsKey("channelObj") && metaData.getSerializable("channelObj") instanceof Channel) {
            // On start, the "duration" value is stored instead of the position, for example
            // 1800000 becomes 1800.
            long pos = metaData.getLong("duration");
            Channel channel = ((Channel) metaData.getSerializable("channelObj"));
            if (channel.data instanceof PodcastEpisodeDataObject) ((PodcastEpisodeDataObject) channel.data).saveDuration((int) pos / 1000);
        }
    }

    @Override
    public void onPlayerBufferEvent(String episodeKey, Bundle metaData) {
        // Buffering and seeking are only logged, so no position is saved on seek.
        Log.d("KonsoleAuto", "onPlayerBufferEvent :: " + episodeKey);
    }

    @Override
    public void onPlayerSeekEvent(String episodeKey, long position, Bundle metaData) {
        Log.d("KonsoleAuto", "onPlayerSeekEvent :: " + episodeKey);
    }

    @Override
    public String getPopPlayerBannerID() {
        return getString(R.string.placement_swag_popplayer);
    }

    @Override
    public String getListItemBannerID() {
        return getString(R.string.placement_swag_list_item);
    }

    @Override
    public void onPlayerMetadataEvent(String episodeKey, Pair metadata, Bundle metaDataBundle) {
        // Metadata and transport-control events go unchanged to PlayerEventDispatcher, together
        // with this application.
        PlayerEventDispatcher.dispatchMetadataEvent(this, episodeKey, metadata, metaDataBundle);
    }

    @Override
    public void onPlayerSkipToPrevious(String episodeKey, Bundle metaDataBundle) {
        PlayerEventDispatcher.dispatchSkipToPrevious(this, episodeKey, metaDataBundle);
    }

    @Override
    public void onPlayerSkipToNext(String episodeKey, Bundle metaDataBundle) {
        PlayerEventDispatcher.dispatchSkipToNext(this, episodeKey, metaDataBundle);
    }

    @Override
    public void onPlayerSeekForward(String episodeKey, Bundle metaDataBundle) {
        PlayerEventDispatcher.dispatchSeekForward(this, episodeKey, metaDataBundle);
    }

    @Override
    public void onPlayerSeekRewind(String episodeKey, Bundle metaDataBundle) {
        PlayerEventDispatcher.dispatchSeekRewind(this, episodeKey, metaDataBundle);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is static, so it keeps this value for the rest of the process.
        appContext = getApplicationContext();
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public void initUserCentrics() {
        // Registers this application as the callback before init runs, so the callback is in place
        // when initialization starts.
        UsercentricsManager.getInstance().setCallback(this);
        UsercentricsManager.getInstance().init(getApplicationContext());
    }

    @Override
    public boolean shouldShowCMP() {
        return UsercentricsManager.getInstance().isCmpRequired(getApplicationContext());
    }

    @Override
    public void showUsercentricsFirstLayer(ViewGroup parent) {
        UsercentricsManager.getInstance().showFirstLayer(parent, getApplicationContext());
    }

    @Override
    public void showUsercentricsSecondLayer(ViewGroup parent) {
        UsercentricsManager.getInstance().showSecondLayer(parent, getApplicationContext());
    }

    /**
     * Service-level consents are ignored, and stored consent here comes only from the TCF vendor
     * list.
     */
    @Override
    public void onUsercentricsServiceConsents(List<UsercentricsServiceConsent> servicesConsents) {

    }

    @Override
    public void onTCFVendorList(List<TCFVendor> vendorsList) {

        for(TCFVendor vendor : vendorsList) {
            // The AdsWizz branch needs a non-null consent. An AdsWizz vendor with null consent
            // falls to the else-if, fails that name check, and is ignored.
            if(text.StringUtils.matches(vendor.getName(), "AdsWizz") && vendor.getConsent() != null){

                // needUpdate is true when nothing is stored yet or the stored value differs. For
                // example, stored true and now false stores false and re-initializes. An unchanged
                // value is rewritten without re-initializing. The value is saved before
                // updateAdsWizzContent because getAdswizzSDKConfig reads it from settings.
                boolean needUpdate = !SettingsHelper.contains(getApplicationContext(), PREF_ADSWIZZ_CONSENT) ||
                                        SettingsHelper.getBoolean(getApplicationContext(), PREF_ADSWIZZ_CONSENT) != vendor.getConsent();

                SettingsHelper.set(getApplicationContext(), PREF_ADSWIZZ_CONSENT, vendor.getConsent());

                if(needUpdate)
                    updateAdsWizzContent();

            } else if(text.StringUtils.matches(vendor.getName(), "1plusX AG")){
                // For this vendor, a null consent is stored as false.
                SettingsHelper.set(getApplicationContext(), "pref_salesforce_consent_status", (vendor.getConsent() == null) ? false : vendor.getConsent());
            }
        }

    }

    @Override
    public void setPushDefault() {
        // Subscribes to "DEF" only while the marker key is absent. The marker is written after
        // subscribing, so later calls do nothing.
        if(!SettingsHelper.contains(getApplicationContext(), "pref_key_first_start")){
            BreakingPush.getInstance().subscribe("DEF");
            SettingsHelper.set(getApplicationContext(), "pref_key_first_start", true);
        }
    }

    private void updateAdsWizzContent(){
        // Re-initializes only an SDK that is already initialized. Otherwise nothing happens here,
        // and the new consent stays in settings.
        if(ads.AdsWizzHelper.isInitialized()){
            ads.AdsWizzHelper.initialize(getAdswizzSDKConfig(appContext));
        }
    }

    private ads.AdsWizzConfig getAdswizzSDKConfig(Context context) {

        ads.AdsWizzConfig adswizzSDKConfig = new ads.AdsWizzConfig();

        // Maps the stored preference to three states: stored true gives GRANTED, stored false
        // gives DENIED, and no stored value gives NOT_ASKED.
        if (SettingsHelper.contains(context, PREF_ADSWIZZ_CONSENT)) {
            boolean agree = SettingsHelper.getBoolean(context, PREF_ADSWIZZ_CONSENT);
            if (agree) {
                adswizzSDKConfig.consentState = ads.AdsWizzConfig.ConsentState.GRANTED;
            } else {
                adswizzSDKConfig.consentState = ads.AdsWizzConfig.ConsentState.DENIED;
            }
        } else {
            adswizzSDKConfig.consentState = ads.AdsWizzConfig.ConsentState.NOT_ASKED;
        }

        return adswizzSDKConfig;
    }

}
