/*
 * Receives loaded channel lists, a channel's episodes, a selected station's song info and
 * completion.
 */
package app.stream;

import app.model.SongInfo;

import java.util.List;

public interface ChannelCallback {
    void onChannelsLoaded(List channels);
    void onEpisodesLoaded(String channelName, List episodes);
    void onStationSelected(SongInfo songInfo);
    void onDone();
}
