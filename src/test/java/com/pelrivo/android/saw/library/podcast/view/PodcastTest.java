/*
 * Exercises the Podcasts tab against the test server. It stores a listening position, opens the
 * single group and its three episodes, and checks their progress pies. It plays one episode and
 * checks the player's media URI, then downloads another through the confirmation dialog and
 * deletes it again. Along the way it checks the file, the stored path, the finished notification
 * and the button states.
 */
package com.pelrivo.android.saw.library.podcast.view;

import static com.pelrivo.android.saw.library.TabScreens.click;
import static com.pelrivo.android.saw.library.TabScreens.confirm;
import static com.pelrivo.android.saw.library.TabScreens.dialog;
import static com.pelrivo.android.saw.library.TabScreens.pick;
import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.shown;
import static com.pelrivo.android.saw.library.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.podcast.ListeningPreferences;
import com.pelrivo.android.saw.library.podcast.dataHolder.ListenItem;
import com.pelrivo.android.saw.library.podcast.download.PodcastDownloadManager;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.DownloadButton;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.ZButtonState;
import com.pelrivo.android.saw.library.widget.ZProgressPieView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	@Rule
	public AppRule appRule = new AppRule();

	private static DownloadButton button(ListView list, int position) {
		// Looks the button up from the list each time, so a later call checks what the list shows
		// now and not only the button held earlier.
		return row(list, position).findViewById(R.id.podcast_episode_listitem_download_button);
	}

	// The overview lists the groups; a group lists its episodes with their progress; a tap plays
	// the episode; the download button (confirmed off WiFi) stores the file and the row shows it
	// downloaded; tapped again it deletes the file once the dialog is confirmed.
	@Test
	public void groupsEpisodesPlayDownloadAndDelete() throws InterruptedException {
		MainActivity activity = TabScreens.start();
		AppRule.await("the current stream", () -> Player.getInstance().dataObject() != null);
		ListenItem halfHeard = new ListenItem();
		halfHeard.setId(10);
		halfHeard.setPosition(30);
		// A position of 30 is stored for episode id 10 before the list loads. That episode's row
		// (position 2, Episode 1, whose file is 10.mp3) then shows progress 50, while Episode 2 at
		// position 1 shows 0.
		ListeningPreferences.with(activity).updatePosition(halfHeard);

		ListView groups = pick(activity, "Podcasts", PodcastOverviewFragment.class).getView().findViewById(R.id.list_view);
		AppRule.await("the groups", () -> groups.getAdapter().getCount() == 1);
		assertEquals("Talk|\n", texts(groups));
		click(groups, 0);
		ListView episodes = shown(activity, PodcastDetailFragment.class).getView().findViewById(R.id.list_view);
		AppRule.await("the episodes", () -> episodes.getAdapter().getCount() == 3);
		assertTrue(texts(episodes).endsWith("Episode 2|Second episode.|\nEpisode 1|First episode.|\n"));
		assertEquals(0, ((ZProgressPieView) row(episodes, 1).findViewById(R.id.podcast_episode_listitem_new_indicator)).getProgress());
		assertEquals(50, ((ZProgressPieView) row(episodes, 2).findViewById(R.id.podcast_episode_listitem_new_indicator)).getProgress());

		List<String> started = new CopyOnWriteArrayList<>();
		// Records the internal id of each stream start. The click on row 1 should start Episode 2,
		// whose internal id is 11.
		Player.getInstance().registerForStreamStart(new OnStreamStart() {
			public void onStreamStart(PlayableDataObject dataObject) { started.add(dataObject.getInternalId()); }
		}, null);
		click(episodes, 1);
		TabScreens.awaitRunning("episode 2 playing", () -> started.contains("11"));
		// The player's current media is that episode's file on the test server, built from the
		// server's base URL.
		assertEquals(appRule.server.getBaseUrl() + "/podcast/talk_2.mp3", Player.getInstance().getService().getCurrentMedia().getUri());

		File file = new File(activity.getDir("podcasts", Context.MODE_PRIVATE), "10.mp3");
		// Robolectric's MediaMetadataRetriever knows only registered sources, so a duration of
		// 60000 ms is registered for the path the download will write before it starts.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		DownloadButton button = button(episodes, 2);
		button.performClick();
		assertEquals(activity.getString(R.string.download_confirmation_title), shadowOf(dialog()).getTitle().toString());
		// confirm() accepts the dialog. The download then runs while the held button is polled
		// until it reaches FINISHED.
		confirm();
		AppRule.await("the download", () -> button.getState() == ZButtonState.FINISHED);
		assertEquals(file.getAbsolutePath(), PodcastDownloadManager.getPodcastFilePath(activity, 10));
		// The stored file must be exactly 44 + 8000 * 2 * 60 = 960044 bytes long.
		assertEquals(44 + 8000 * 2 * 60, file.length());
		// The finished notification is posted under the episode id 10, and its text names the
		// episode's title.
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(10);
		assertEquals(activity.getString(R.string.download_notification_textFinished, "Episode 1"), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ZButtonState.FINISHED, button(episodes, 2).getState());

		// A click on a finished button asks to delete instead of downloading. Once confirmed, the
		// file and its stored path are gone with no await, and both the held button and a fresh
		// lookup are back at IDEAL.
		button.performClick();
		assertEquals(activity.getString(R.string.dialog_title_deletePodcast), shadowOf(dialog()).getTitle().toString());
		confirm();
		assertTrue(!file.exists() && PodcastDownloadManager.getPodcastFilePath(activity, 10).isEmpty());
		assertEquals(ZButtonState.IDEAL, button.getState());
		assertEquals(ZButtonState.IDEAL, button(episodes, 2).getState());
	}
}
