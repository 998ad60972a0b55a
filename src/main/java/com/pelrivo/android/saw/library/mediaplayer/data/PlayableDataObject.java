/*
 * Gives a playable item on top of a BaseDataObject's key-value store: getters and setters read and
 * write fixed keys, and subclasses supply the stream type, link, keys, and play and stop
 * behaviour. Playback checks compare this item with the one held by the Player singleton, by the
 * "did" value in isPlaying and by reference in isStreamPreparing. getURL builds the request URL
 * from the stored "link", adding a validDate parameter when one is set.
 */
package com.pelrivo.android.saw.library.mediaplayer.data;

import text.StringUtils;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class PlayableDataObject extends BaseDataObject {


    public final String TAG = PlayableDataObject.class.getSimpleName();


    /**
     * Passes the given object's id, parent, children and values to the base constructor, so the
     * subclass reads and writes through that stored data.
     */
    public PlayableDataObject(BaseDataObject baseDataObject) {
        super(baseDataObject.getId(), baseDataObject.getParent(), baseDataObject.getChildren(), baseDataObject.getValues());
    }

    public PlayableDataObject() {
    }


    public abstract StreamType type();

    public abstract String getLink();

    public abstract String dataKey();

    public abstract void stop(boolean playOnReady);

    public abstract BaseDataObject parent();

    public String getImageUrl() {
        return getValue("image");
    }

    public String getColor() {
        return getValue("color");
    }

    public String getBannerURL() {
        return getValue("banner_url");
    }

    public String getKey() {
        return getValue("key");
    }

    public void setTitle(String title) {
        addValue("name", title);
    }

    public String getTitle() {
        return getValue("name");
    }

    public void setSubTitle(String subTitle) {
        addValue("sub_title", subTitle);
    }

    public String getSubTitle() {
        return getValue("sub_title");
    }

    public String getBannerImage() {
        return getValue("banner_img");
    }

    /**
     * Reports the stored "tid" value as the id; PodcastDataObject overrides this to use "did".
     */
    @Override
    public String getId() {
        return getValue("tid");
    }

    public void setBannerImage(String image) {
        addValue("banner_img", image);
    }

    public void setBannerURL(String url) {
        addValue("banner_url", url);
    }

    public void setCover(String cover) {
        addValue("cover", cover);
    }

    /**
     * Returns null rather than an empty string when no cover is set, so callers need only test for
     * null.
     */
    public String getCover() {
        String cover = null;
        if (StringUtils.isNotEmpty(getValue("cover"))) {
            cover = getValue("cover");
        }
        return cover;
    }

    public abstract String getStreamKey();

    /**
     * Episodes read their name from "text"; other subclasses read "header_name", and
     * PodcastDataObject overrides this method entirely.
     */
    public String getName() {
        String name = "";
        if (this instanceof PodcastEpisodeDataObject) {
            name = getValue("text");
        } else {
            name = getValue("header_name");
        }
        return name;
    }

    /**
     * True only when the Player is playing and its current item has the same "did" value as this
     * one; a playing Player with no item logs a warning and gives false.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        if (Player.getInstance().isPlaying()) {
            PlayableDataObject dataObject = Player.getInstance().dataObject();
            if (dataObject != null) {
                if (this.getInternalId().equals(dataObject.getInternalId())) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                Log.w(getClass().getSimpleName(), new NullPointerException("the player does not have any data object assigned to it."));
            }
        }

        return isPlaying;
    }

    public URL getURL() {
        String extra = "?";
        URL url = null;
        try {
            url = new URL(getValue("link"));
            if (getValue("validDate") != null && !getValue("validDate").equalsIgnoreCase("")) {
                if (url.toString().contains("?")) {
                    extra = "&";
                }
                // Appended to the full link text, so an existing path and query are kept.
                url = new URL(url.toString() + extra + "dstmp=" + getValue("validDate"));
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        }
        return url;
    }

    public abstract int getCoverFallbackResource(Context context);

    /**
     * Every stream type except LIVE is treated as seekable.
     */
    public boolean needsSeek() {
        return type() != StreamType.LIVE;
    }

    public abstract boolean play(Context context);

    /**
     * Compares by reference, so a different object holding the same data does not count as
     * preparing.
     */
    public boolean isStreamPreparing() {
        return Player.getInstance().builder().dataObject() == this && Player.getInstance().isPreparing();
    }

    public void setAdCompleted(boolean value) {
        addValue("adCompleted", String.valueOf(value));
    }

    /**
     * Stored as the text "true" or "false"; a missing value reads as not completed.
     */
    public boolean isAdCompleted() {
        return StringUtils.areEqual(getValue("adCompleted"), "true");
    }

    public String getInternalId() {
        return getValue("did");
    }

    @Override
    public String toString() {
        return getTitle() + getSubTitle();
    }
}
