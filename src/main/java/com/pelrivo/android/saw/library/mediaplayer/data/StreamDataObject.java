/*
 * Turns a generic base data object into a live stream entry. The constructor parses the JSON
 * string held under "data" and copies selected fields into the object's own key/value store, and
 * the getters read them back. Playback goes through the shared Player singleton: play stops
 * whatever is playing, records this object as the application's current stream, and hands it to
 * the player. stop and getLink also delegate to the Player. Cover fallbacks are found by building
 * drawable names from the stream key, and list order comes from the numeric "sort" value.
 */
package com.pelrivo.android.saw.library.mediaplayer.data;

import text.StringUtils;

import android.content.Context;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.util.Internet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes all stream params, and creates and handles StreamDataObject.
 */
public class StreamDataObject extends PlayableDataObject implements Comparable<BaseDataObject> {

	//
	// PRIVATE STATIC
	//
	private static final String TAG = StreamDataObject.class.getSimpleName();

	public StreamDataObject(final BaseDataObject obj) {
		super(obj);
		// try to create json object from data string
		final String data = getValue("data");
		if (StringUtils.isNotEmpty(data)) {
			try {
				// new JSONObject throws JSONException on malformed text, and in that case none of
				// the fields below are copied.
				final JSONObject json = new JSONObject(data);
				// Each field is copied only when the JSON has it, so a missing JSON key leads to
				// no addValue call for that store key.
				if (json.has("name")) {
					addValue("header_name", json.getString("name"));
				}
				if (json.has("kurz")) {
					addValue("name_short", json.getString("kurz"));
				}
				if (json.has("aac")) {
					addValue("aac", json.getString("aac"));
				}
				if (json.has("mp3lq")) {
					addValue("mp3lq", json.getString("mp3lq"));
				}
				if (json.has("mp3hq")) {
					addValue("mp3hq", json.getString("mp3hq"));
				}
				// The player picture is stored twice, under "picplayer" for getPlayerPic and under
				// "cover".
				if (json.has("picplayer")) {
					addValue("picplayer", json.getString("picplayer"));
					addValue("cover", json.getString("picplayer"));
				}
				// The JSON key "picfallback2" is stored under "picfallback", which getFallbackPic
				// reads.
				if (json.has("picfallback2")) {
					addValue("picfallback", json.getString("picfallback2"));
				}
				if (json.has("color")) {
					addValue("color", json.getString("color"));
				}

				if (json.has("banner_img")) {
					addValue("banner_img", json.getString("banner_img"));
				}
				if (json.has("banner_url")) {
					addValue("banner_url", json.getString("banner_url"));
				}
				if (json.has("cp_tier1")) {
					addValue("cp_tier1", json.getString("cp_tier1"));
				}
				if (json.has("cp_tier2")) {
					addValue("cp_tier2", json.getString("cp_tier2"));
				}
				if (json.has("cp_uid")) {
					addValue("cp_uid", json.getString("cp_uid"));
				}
			} catch (final JSONException e) {
				// A JSON error is only logged and the object is still constructed, so any values
				// added before the exception stay in the store.
				Log.w(TAG, "can't convert: " + data);
			}
		}
	}

	@Override
	public String dataKey() {
		// Stream objects report an empty data key.
		return "";
	}

	public String getAACUrl() {
		final String url = getValue("aac");
		Log.d(TAG, "aac url: " + url);
		return url;
	}

	@Override
	public int getCoverFallbackResource(final Context context) {
		// Resources.getIdentifier returns 0 when no drawable matches, so 0 means "not found yet"
		// and each later step runs only while the value is still 0.
		int resource = 0;

		// try to get tablet resource if we are running on tablet
		try {
			if (LayoutHelper.isTablet(context)) {
				// On a tablet the first attempt uses the tablet-specific name; for key "Main" it
				// looks up cover_stream_tablet_main.
				resource = context.getResources().getIdentifier("cover_stream_tablet_" + getKey().toLowerCase(), "drawable", context.getPackageName());
			}

			if (resource == 0) {
				// Android resource names cannot contain dashes, so for key "Pop-Hits" this looks
				// up cover_stream_pop_hits.
				resource = context.getResources().getIdentifier("cover_stream_" + getKey().toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
			}
		} catch (final Exception e) {
			// Any exception from the lookups is logged, and the method falls through to the
			// application-wide fallback cover.
			android.util.Log.e(TAG, "Error getting fall resource for stream:" + getKey());
		}

		if (resource == 0) {
			resource = Application.getResourceHelper().getFallbackStreamCover(context);
		}
		return resource;
	}

	public String getCpTier1() {
		return getValue("cp_tier1");
	}

	public String getCpTier2() {
		return getValue("cp_tier2");
	}

	public String getCpUID() {
		return getValue("cp_uid");
	}

	public String getFallbackPic() {
		return getValue("picfallback");
	}

	@Override
	public String getKey() {
		// The stream key comes from the "k1" value, and an empty "k1" gives "". The cover lookups
		// and getStreamKey both depend on this key.
		if (StringUtils.isNotEmpty(getValue("k1"))) {
			return getValue("k1");
		}
		return "";
	}

	@Override
	public String getLink() {
		// The choice of URL is left to the Player, which gets this object and picks a stream URL
		// based on connectivity.
		return Player.getInstance().getStreamURLDependingOnConnectivity(this);
	}

	public String getMP3HqUrl() {
		final String url = getValue("mp3hq");
		Log.d(TAG, "MP3 Hq url: " + url);
		return url;
	}

	public String getMP3LqUrl() {
		final String url = getValue("mp3lq");
		Log.d(TAG, "MP3 Hq url: " + url);
		return url;
	}

	public String getMainSubtitle() {
		return "";
	}

	public String getMainTitle() {
		final Application app = Application.getInstance();
		final String text = app.getResources().getString(R.string.listenIn);
		return text;
	}

	@Override
	public String getName() {
		return getValue("header_name");
	}

	public String getPlayerPic() {
		return getValue("picplayer");
	}

	public String getShortName() {
		return getValue("name_short");
	}

	public String getStart() {
		return getValue("start");
	}

	@Override
	public String getStreamKey() {
		return getKey();
	}

	public boolean gotPartialMp3Link() {
		// True when a "link" value is present and not empty.
		return (!getValue("link").isEmpty());
	}

	public boolean isInFuture() {
		// True only when "isInFuture" is exactly "1".
		return getValue("isInFuture").compareToIgnoreCase("1") == 0;
	}

	@Override
	public boolean play(final Context context) {
		// An object that is already playing is left alone, and the method returns false.
		if (!isPlaying()) {
			if (Internet.isConnected(context)) {

				if (Player.getInstance().isPlaying()) {
					// The previous object is stopped with completed=false, so its stop is not
					// treated as a natural end.
					Player.getInstance().dataObject().stop(false);
				}

				// The application records this object as the current stream before the player is
				// switched to it and started.
				Application.getInstance().setCurrentStreamDataObject(this);
				Player.getInstance().setDataObject(context, this).play();

				return true;
			} else {
				// Showing the dialog can throw when the context is not an activity, for example a
				// service context. The exception is caught, and play still returns false.
				try {
					DialogHelper.showInfoDialog(context, context.getResources().getString(R.string.dialog_title_note),
							context.getResources().getString(R.string.dialog_message_no_internet_available));
				} catch (final Exception e) {
					android.util.Log.w(TAG, "No internet but can not show dialog because context provided is not from activity");
				}
			}
		}
		return false;
	}

	public void restart(final Context context) {
		// This only acts while playing. stop runs first because play returns without doing
		// anything while isPlaying is still true.
		if (isPlaying()) {
			stop(false);
			play(context);
		}
	}

	@Override
	public void stop(final boolean completed) {
		// This stops the Player as a whole, whichever object it is currently playing.
		Player.getInstance().stop(completed);
	}

	@Override
	public StreamType type() {
		// Always LIVE, which is the type the listener classes check to match live streams with
		// each other.
		return StreamType.LIVE;
	}

	//
	// COMPARABLE
	//
	@Override
	public int compareTo(final BaseDataObject dataObject) {
		// Objects without a "sort" value go after those with one, and two objects without one
		// compare as equal. For sort "3" against "10" the result is 3 - 10 = -7, so this object
		// sorts first. A non-numeric value makes parseInt throw NumberFormatException.
		if (dataObject.getValue("sort") == null && this.getValue("sort") == null) {
			return 0;
		} else if (this.getValue("sort") == null) {
			return 1;
		} else if (dataObject.getValue("sort") == null) {
			return -1;
		} else {
			return Integer.parseInt(getValue("sort")) - Integer.parseInt(dataObject.getValue("sort"));
		}
	}

	@Override
	public BaseDataObject parent() {
		// A stream has no parent object.
		return null;
	}
}
