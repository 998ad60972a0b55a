/*
 * Represents one podcast episode: the constructor turns the record's JSON "data" field into
 * value-store entries, and the methods tie that data to the Player singleton, the download manager
 * and the listening preferences store. getLink and getDuration prefer the downloaded file when
 * savedState reports one, else the remote link and stored duration. play, playNext and
 * playPrevious hand an episode to the Player after stopping whatever it plays; the SeekAndSave
 * methods keep position, duration and played state per numeric "did" id, and update and delete ask
 * through a dialog first.
 */
package com.pelrivo.android.saw.library.mediaplayer.data;

import text.StringUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.podcast.ListeningPreferences;
import com.pelrivo.android.saw.library.podcast.dataHolder.ListenItem;
import com.pelrivo.android.saw.library.podcast.download.PodcastDownloadManager;
import com.pelrivo.android.saw.library.podcast.download.fileHandler.SaveState;
import com.pelrivo.android.saw.library.protocal.DeleteListener;
import com.pelrivo.android.saw.library.protocal.SeekAndSave;
import com.pelrivo.android.saw.library.util.Internet;
import com.pelrivo.android.saw.library.util.MP3Helper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeDataObject extends PlayableDataObject implements SeekAndSave {

    public final String TAG = PodcastEpisodeDataObject.class.getSimpleName();

    /**
     * The key is taken from "subtyp", the value getParentGroup returns; "name" is fixed to
     * "Podcast" while the JSON title goes to "text", which getTitle and getName read. Size
     * defaults to "0" so getSize has a number to parse.
     */
    public PodcastEpisodeDataObject(BaseDataObject dataObject) {
        super(dataObject);
        Log.i(TAG, dataObject.toString());
        String data = getValue("data");
        if(StringUtils.isNotEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);

                addValue("key", getValue("subtyp"));

                if (jsonObject.has("t")) {
                    addValue("name", "Podcast");
                    addValue("text", jsonObject.getString("t"));
                }
                if (jsonObject.has("d")) {
                    addValue("description", jsonObject.getString("d"));
                }
                if (jsonObject.has("dur")) {
                    addValue("duration", jsonObject.getString("dur"));
                }
                if (jsonObject.has("url")) {
                    addValue("link", jsonObject.getString("url"));
                }
                if (jsonObject.has("id")) {
                    addValue("id", jsonObject.getString("id"));
                }
                if (jsonObject.has("size")) {
                    addValue("size", jsonObject.getString("size"));
                } else {
                    addValue("size", "0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "can't convert: " + data);
            }
        }
    }

    @Override
    public StreamType type() {
        return StreamType.PODCAST;
    }

    /**
     * Pauses the shared Player, passing the flag through unchanged.
     */
    @Override
    public void stop(boolean removeCover) {
        Player.getInstance().pause(removeCover);
    }

    /**
     * Loads all podcast groups and returns the first whose "k1" key equals this episode's
     * "subtyp", ignoring case, or null if none matches.
     */
    @Override
    public BaseDataObject parent() {
        List<PodcastDataObject> podcasts = Application.getDataManager().getData("podcast_group", "podcast_group", null, PodcastDataObject.class);
        for (PodcastDataObject podcast : podcasts) {
            if (podcast.getKey().equalsIgnoreCase(getParentGroup())) {
                return podcast;
            }
        }
        return null;
    }

    /**
     * Any state other than UNAVAILABLE means a downloaded file exists, so its local path is used
     * instead of the remote link.
     */
    @Override
    public String getLink() {
        if (savedState() != SaveState.UNAVAILABLE) {
            return getPath();
        }
        return getValue("link");
    }

    /**
     * Matches the type PodcastDataObject.getEpisodes queries, since both append the group key to
     * "podcast_".
     */
    @Override
    public String dataKey() {
        return "podcast_" + getKey();
    }

    public String getDescription() {
        return getValue("description");
    }

    /**
     * A missing size reads as 0; a non-numeric value is logged and also gives 0.
     */
    public int getSize() {
        try {
            String size = getValue("size");
            size = size == null ? "0" : size;
            return Integer.valueOf(size);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return 0;
        }
    }

    /**
     * Returns "name", which the constructor sets to "Podcast" when the JSON has a title, not the
     * title held in "text".
     */
    public String getText() {
        return getValue("name");
    }

    public List<PodcastEpisodeDataObject> getList() {
        return getListForKey(getKey());
    }

    /**
     * A missing "i1" gives 0; a non-numeric one makes Long.valueOf throw NumberFormatException.
     */
    public Long getTimestamp() {
        if (getValue("i1") != null) {
            return Long.valueOf(getValue("i1"));
        } else {
            return 0l;
        }
    }

    public String getParentGroup() {
        return getValue("subtyp");
    }

    /**
     * Episodes of one group in sort order; the key is bound as a query parameter, not joined into
     * the SQL text.
     */
    public static List<PodcastEpisodeDataObject> getListForKey(String key) {
        DataManager dataManager = Application.getDataManager();
        return dataManager.getDataByRawQuery("db", "SELECT * FROM data WHERE typ = 'podcast' AND subtyp = ? ORDER BY sort", PodcastEpisodeDataObject.class, new String[]{key});
    }

    /**********************************       Podcast           **************************************/

    @Override
    public boolean play(Context context) {
        boolean animate = false;
        // Already playing this episode: nothing happens and false is returned; otherwise the
        // Player's current item is stopped first.
        if (!isPlaying()) {
            if (Player.getInstance().dataObject().isPlaying()) {
                Player.getInstance().dataObject().stop(animate);
            }
            // A downloaded episode plays with no connection check; otherwise a connection is
            // needed, and without one an info dialog is shown and false is returned.
            if (savedState() == SaveState.SAVED_UP_TO_DATE) {
                Player.getInstance().setDataObject(context, this).play();
                return true;
            } else if (Internet.isConnected(context)) {
                Player.getInstance().setDataObject(context, this).play();
                // Duration (ms, saved in seconds) is read right after play starts and may not be known yet.
                saveDuration((int) Player.getInstance().getDuration() / 1000);
                return true;
            } else {
                // Showing the dialog needs an activity context; a failure is only logged.
                try {
                    DialogHelper.showInfoDialog(context, context.getResources().getString(ResourceIds.string.dialog_title_note),
                            context.getResources().getString(ResourceIds.string.dialog_message_no_internet_available));
                } catch (Exception e) {
                    Log.w(TAG, "No internet but can not show dialog because context provided is not from activity");
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Plays the item right after this one in getList order, matched by "did" ignoring case, and
     * carries this episode's cover over; nothing plays if this is the last item.
     */
    public void playNext(Context context) {
        boolean isPreviousEpisie = false;

        for (PodcastEpisodeDataObject item : getList()) {
            if (isPreviousEpisie) {
                item.setCover(getCover());
                item.play(context);
                break;
            }
            if (item.getInternalId().equalsIgnoreCase(getInternalId())) {
                isPreviousEpisie = true;
            }
        }
    }

    /**
     * Keeps the item seen before the match; when this episode is first, previous stays null and
     * nothing plays.
     */
    public void playPrevious(Context context) {
        PodcastEpisodeDataObject previous = null;
        for (PodcastEpisodeDataObject item : getList()) {
            if (item.getInternalId().equalsIgnoreCase(getInternalId())) {
                break;
            }
            previous = item;
        }

        if (previous != null) {
            previous.setCover(getCover());
            previous.play(context);
        }
    }

    /*
      Either not downloaded (UNAVAILABLE) or downloaded (SAVED_UP_TO_DATE)
       */
    @Override
    public SaveState savedState() {
        // Asks the download manager using getURL, which includes any validDate parameter, and the
        // numeric id.
        SaveState saveState = SaveState.UNAVAILABLE;
        PodcastEpisodeDataObject episode = this;

        // IS DOWNLOADED
        if (PodcastDownloadManager.isDownloaded(Application.getInstance(), episode.getURL(), episode.id())) {
            saveState = SaveState.SAVED_UP_TO_DATE;
        }

        return saveState;
    }

    /**
     * An episode with no stored listen record counts as unplayed.
     */
    public boolean isPlayed() {
        ListenItem listenItem = ListeningPreferences.with(Application.getInstance()).getItemById(id());
        if (listenItem != null) {
            return listenItem.isPlayed();
        } else {
            return false;
        }
    }

    @Override
    public boolean isDownloading() {
        return PodcastDownloadManager.isDownloadActive(getURL());
    }

    /**
     * Parses "did" as an int; a missing or non-numeric value throws NumberFormatException.
     */
    @Override
    public int id() {
        return Integer.parseInt(getValue("did"));
    }


    @Override
    public void update(final Context context) {
        // Deletes the local file and clears saved position only once the update is confirmed.
        DialogHelper.showDecisionDialog(context, context.getResources().getString(ResourceIds.string.dialog_title_updatePodcast),
                context.getResources().getString(ResourceIds.string.dialog_message_updatePodcast, getText()),
                context.getResources().getString(ResourceIds.string.update),
                context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // savePosition(-1) deletes the whole listen record, played flag and
                        // duration included, before the download is queued again and started.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PodcastDownloadManager.deleteDownloadedPodcast(context, PodcastEpisodeDataObject.this, null);
                            savePosition(-1);
                            PodcastDownloadManager.addOrUpdateDownloadTask(context, null, PodcastEpisodeDataObject.this);
                            PodcastDownloadManager.startDownload(Application.getInstance(), PodcastEpisodeDataObject.this);
                        }
                    }
                });
    }

    @Override
    public void delete(final Context context, final DeleteListener deleteListener) {
        DialogHelper.showDecisionDialog(context, context.getResources().getString(ResourceIds.string.dialog_title_deletePodcast),
                context.getResources().getString(ResourceIds.string.dialog_message_deletePodcast, getTitle()),
                context.getResources().getString(ResourceIds.string.delete),
                context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; the listener goes to the download
                        // manager rather than being called here.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PodcastDownloadManager.deleteDownloadedPodcast(context, PodcastEpisodeDataObject.this, deleteListener);
                        }
                    }
                });
    }

    /**
     * In seconds: while this episode plays, the Player position in milliseconds divided by 1000;
     * otherwise the stored position, or 0 with no record.
     */
    @Override
    public int getPosition() {
        if (this.isPlaying()) {
            return (int) (Player.getInstance().getPosition() / 1000);
        } else {
            ListenItem listenItem = ListeningPreferences.with(Application.getInstance()).getItemById(id());
            if (listenItem != null) {
                return listenItem.getPosition();
            } else {
                return 0;
            }
        }
    }

    @Override
    public int getDuration() {
        // A downloaded file's duration is read by MP3Helper; otherwise the JSON "duration" value
        // is parsed, and a missing or non-numeric one gives 0.
        if (savedState() != SaveState.UNAVAILABLE) {
            return MP3Helper.getDuration(PodcastDownloadManager.getPodcastFilePath(Application.getInstance(), id()));
        } else {
            try {
                return Integer.valueOf(getValue("duration"));
            } catch (Exception e) {
                Log.e(TAG, "getDuration error:" + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Example: duration 120 gives a limit of 118, so position 118 returns 0 and position 117
     * returns 117. A zero or negative position or duration also gives 0.
     */
    public int getPositionProgress() {
        int position = getPosition();
        int duration = getDuration();
        if (position > 0 && duration > 0) {
            // positions within the last two seconds count as finished
            duration = duration - 2;
            if (position < duration) {
                Log.d(TAG, "getPositionProgress (" + getInternalId() + ") :: " + position);
                return position;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public String getStreamKey() {
        return "";
    }

    /**
     * A position equal to getDuration marks the episode played and stores it; a negative one
     * deletes the listen record; any other only updates the position. getDuration runs on each
     * call, reading a downloaded file's length again.
     */
    @Override
    public void savePosition(int position) {
        Log.d(TAG, "savePosition (" + getInternalId() + ") :: " + position);
        ListenItem listenItem = new ListenItem();
        if (position == getDuration()) {
            listenItem.setId(id());
            listenItem.setPlayed(true);
            listenItem.setPosition(position);
            ListeningPreferences.with(Application.getInstance()).updatePlayed(listenItem);
            ListeningPreferences.with(Application.getInstance()).updatePosition(listenItem);
        } else if (position < 0) {
            ListeningPreferences.with(Application.getInstance()).delete(id());
        } else {
            listenItem.setId(id());
            listenItem.setPosition(position);
            ListeningPreferences.with(Application.getInstance()).updatePosition(listenItem);
        }
    }

    /**
     * Stores only the duration for this id; position and played state are written by savePosition.
     */
    @Override
    public void saveDuration(int duration) {
        Log.d(TAG, "saveDuration (" + getInternalId() + ") :: " + duration);
        ListenItem listenItem = new ListenItem();
        listenItem.setId(id());
        listenItem.setDuration(duration);
        ListeningPreferences.with(Application.getInstance()).updateDuration(listenItem);
    }

    /**
     * The path depends only on the numeric id, so it is returned whether or not the file exists;
     * getLink checks savedState before using it.
     */
    @Override
    public String getPath() {
        return PodcastDownloadManager.getPodcastFilePath(Application.getInstance(), id());
    }

    @Override
    public int getCoverFallbackResource(Context context) {
        int fallbackResource = Application.getResourceHelper().getFallbackPodcastCover(context);
        return fallbackResource;
    }

    /**
     * Always the remote link, unlike getLink, which prefers the downloaded file.
     */
    @Override
    public String getUrl() {
        return getValue("link");
    }

    /**
     * Returns the JSON title stored under "text" instead of the parent's "name" value.
     */
    @Override
    public String getTitle() {
        return getValue("text");
    }

    @Override
    public String toString() {
        return getTitle() + " : " + getUrl();
    }
}
