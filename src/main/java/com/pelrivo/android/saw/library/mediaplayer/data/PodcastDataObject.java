/*
 * Represents a podcast group built from a stored record whose "data" field holds JSON; the
 * constructor lifts selected JSON fields into the value store under the keys the getters read.
 * Episodes are fetched from the data manager under the type "podcast_" plus the group key "k1",
 * and playing the group starts its first episode with the group's big image as cover. getLink
 * delegates to currentEpisode, which nextEpisode also uses as its reference point.
 */
package com.pelrivo.android.saw.library.mediaplayer.data;

import text.StringUtils;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastDataObject extends PlayableDataObject {

    private static final String TAG = PodcastDataObject.class.getSimpleName();

    /**
     * Episode used as the position marker by nextEpisode and as the source of getLink.
     */
    PlayableDataObject currentEpisode;


    public PodcastDataObject(BaseDataObject dataObject) {
        super(dataObject);

        // Each JSON field is stored only when present, so absent fields leave existing values
        // alone; imgBig goes under "image", the key getBigImage and getImageUrl read. Invalid JSON
        // is logged, keeping any values added before the failure.
        String data = getValue("data");
        if(StringUtils.isNotEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("name")) {
                    addValue("name", jsonObject.getString("name"));
                }
                if (jsonObject.has("nameBr")) {
                    addValue("name_br", jsonObject.getString("nameBr"));
                }
                if (jsonObject.has("imgHead")) {
                    addValue("img_head", jsonObject.getString("imgHead"));
                }
                if (jsonObject.has("imgBig")) {
                    addValue("image", jsonObject.getString("imgBig"));
                }
                if (jsonObject.has("d")) {
                    addValue("d", jsonObject.getString("d"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "can't convert: " + data);
            }
        }
    }

    @Override
    public StreamType type() {
        return StreamType.PODCAST_GROUP;
    }

    @Override
    public String getLink() {
        return currentEpisode.getLink();
    }

    @Override
    public String dataKey() {
        return getKey();
    }

    /**
     * Uses "did" instead of the parent's "tid", the same key as getInternalId.
     */
    @Override
    public String getId() {
        return getValue("did");
    }

    /**
     * Sets the Player's play-all flag before starting the first episode; with no episodes it
     * returns false and the flag stays set.
     */
    @Override
    public boolean play(Context context) {
        Player.getInstance().setPlayingAll(true);

        PlayableDataObject episode = null;
        List<PodcastEpisodeDataObject> episodes = getEpisodes();
        if (episodes.size() > 0) {
            episode = episodes.get(0);
            episode.setCover(getBigImage());
            return episode.play(context);
        } else {
            return false;
        }
    }

    @Override
    public String getKey() {
        return getValue("k1");
    }

    public String getHeadImage() {
        return getValue("img_head");
    }

    /**
     * Returns null for a missing or empty image, and play() passes that value on as the first
     * episode's cover.
     */
    public String getBigImage() {

        if (StringUtils.isNotEmpty(getValue("image"))) {
            return getValue("image");
        }

        return null;
    }

    public String getDescription() {
        if (StringUtils.isNotEmpty(getValue("d"))) {
            return getValue("d");
        }

        return "";
    }

    @Override
    public String getName() {
        return getValue("name");
    }

    public String getNameBr() {
        return getValue("name_br");
    }

    @Override
    public String getStreamKey() {
        return "";
    }

    @Override
    public String toString() {
        return getKey() + " : " + getName();
    }

    /**
     * Walks the episodes in order: with no current episode it returns the first; otherwise it
     * returns the one after the first key match, ignoring case. Example: keys A, B, C with current
     * B gives C; current C or an unknown key gives null.
     */
    private PlayableDataObject nextEpisode() {
        boolean isCurrentPassed = false;
        for (PodcastEpisodeDataObject episode : getEpisodes()) {
            if (currentEpisode != null) {
                if (!isCurrentPassed) {
                    if (episode.getKey().equalsIgnoreCase(currentEpisode.getKey())) {
                        isCurrentPassed = true;
                    }
                } else {
                    return episode;
                }
            } else {
                return episode;
            }
        }
        return null;
    }



    /**
     * Never returns null: a null result from the data manager becomes an empty list, which play()
     * relies on for its size check.
     */
    public List<PodcastEpisodeDataObject> getEpisodes() {
        String type = "podcast_" + getKey();
        List<PodcastEpisodeDataObject> episodes = Application.getDataManager().getData(type, PodcastEpisodeDataObject.class);
        if(episodes == null) {
            episodes = new ArrayList<>();
        }
        return episodes;
    }

    /********************************* methods from parent *********************************/

    @Override
    public void stop(boolean playOnReady) {

    }

    @Override
    public BaseDataObject parent() {
        return null;
    }

    @Override
    public int getCoverFallbackResource(Context context) {
        return 0;
    }
}
