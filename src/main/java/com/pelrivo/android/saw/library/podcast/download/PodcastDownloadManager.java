/*
 * Downloads each podcast episode on its own thread into the app's private folder. Tasks are kept
 * in a static map keyed by episode URL and shared by all callers. startDownload marks the task
 * running, shows a progress notification, then streams the response into an id.mp3.part file and
 * renames it to id.mp3 only if the copy ends without cancellation. cancelDownload just sets a flag
 * that the copy loop checks between reads. Progress and the final state reach the bound
 * DownloadButton through showState, which runs on the main thread. addOrUpdateDownloadTask can
 * rebind that button at any time, even while a download is running.
 */
package com.pelrivo.android.saw.library.podcast.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.DownloadButton;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.ZButtonState;
import com.pelrivo.android.saw.library.podcast.download.fileHandler.FileHandlerMethods;
import com.pelrivo.android.saw.library.protocal.DeleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads podcast episodes into the app's private "podcasts" folder, one task per episode URL,
 * showing the progress in a ProgressNotification (id = episode id) and on the DownloadButton of the
 * row that shows the episode.
 */
public class PodcastDownloadManager extends DownloadBase {

	private static final String TAG = PodcastDownloadManager.class.getSimpleName();
	private static final String FOLDER = "podcasts";

	/**
	 * Keyed by String.valueOf(url), so a null URL maps to the key "null". Every access to the map
	 * goes through a method synchronized on the class.
	 */
	private static final Map<String, DownloadTask> tasks = new HashMap<>();
	/**
	 * Download threads post their button updates here, because views may only be touched on the
	 * main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The stored file of one episode. */
	private static class PodcastFile extends FileHandlerMethods {
		PodcastFile(Context context, int id) {
			// Names the stored file as the id plus ".mp3" in FOLDER; for id 42 that is 42.mp3, the
			// same name the download thread renames its part file to.
			super(context, FOLDER, id + ".mp3", "mp3");
		}
	}

	/** One episode's download: the button showing it and, while running, its cancel flag. */
	private static class DownloadTask {
		final PodcastEpisodeDataObject episode;
		DownloadButton button;
		/**
		 * Volatile because the worker thread and callers on other threads both read and write
		 * these flags.
		 */
		volatile boolean running;
		volatile boolean cancelled;

		DownloadTask(PodcastEpisodeDataObject episode) {
			this.episode = episode;
		}
	}

	private static synchronized DownloadTask task(PodcastEpisodeDataObject episode) {
		// The URL's string form is the key, so two episode objects with the same URL share one
		// task, and the task keeps the first episode object.
		String key = String.valueOf(episode.getURL());
		DownloadTask task = tasks.get(key);
		if (task == null) {
			task = new DownloadTask(episode);
			tasks.put(key, task);
		}
		return task;
	}

	/**
	 * Binds the button to the episode's task (a recycled row's button leaves the task of its former
	 * episode), so progress reaches the row showing the episode now.
	 */
	public static synchronized void addOrUpdateDownloadTask(Context context, DownloadButton button, PodcastEpisodeDataObject episode) {
		// A null button only clears this episode's binding and leaves other tasks untouched.
		if (button != null) {
			for (DownloadTask other : tasks.values()) {
				if (other.button == button) {
					other.button = null;
				}
			}
		}
		task(episode).button = button;
	}

	public static void startDownload(Context context, final PodcastEpisodeDataObject episode) {
		final Context appContext = context.getApplicationContext();
		final DownloadTask task = task(episode);
		// Check and set happen under the class lock, so two quick taps start only one thread. A
		// second call while a download runs returns without touching the notification.
		synchronized (PodcastDownloadManager.class) {
			if (task.running) {
				return;
			}
			task.running = true;
			// Resetting the flag lets a task that was cancelled earlier be started again.
			task.cancelled = false;
		}
		final int id = episode.id();
		final URL url = episode.getURL();
		ProgressNotification.with(appContext).id(id).showNotification(episode.getTitle());
		showState(task, ZButtonState.PROGRESS, 0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				File folder = appContext.getDir(FOLDER, Context.MODE_PRIVATE);
				File part = new File(folder, id + ".mp3.part");
				boolean done = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// getContentLength returns -1 when the server sends no length. total then
					// stays non-positive and no percentage is reported until the end.
					long total = connection.getContentLength();
					long loaded = 0;
					int percent = 0;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[16384];
						// The cancel flag is checked before each read, so cancelling takes effect
						// after at most one 16384-byte buffer or one blocking read.
						for (int n; !task.cancelled && (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
							loaded += n;
							// Only a rise in whole percent posts an update. With total 1,000,000
							// and a first read of 16384 bytes, 1638400 / 1000000 gives 1, so one
							// notification and one button post happen per percent step rather than
							// per read. Long arithmetic keeps loaded * 100 from overflowing on
							// large files.
							if (total > 0 && loaded * 100 / total > percent) {
								percent = (int) (loaded * 100 / total);
								ProgressNotification.with(appContext).id(id).updateNotification(percent);
								showState(task, ZButtonState.PROGRESS, percent);
							}
						}
					} finally {
						connection.disconnect();
					}
					// The final file name appears only for a complete, uncancelled copy. A false
					// result from renameTo also counts as a failure.
					done = !task.cancelled && part.renameTo(new File(folder, id + ".mp3"));
				} catch (Exception e) {
					Log.w(TAG, "download failed: " + url, e);
				}
				// Runs after success, failure and cancellation alike. After a successful rename
				// the part file no longer exists; otherwise this removes the partial data.
				part.delete();
				// Cleared before the UI updates are posted, so isDownloadActive is already false
				// when the button shows the final state.
				task.running = false;
				if (done) {
					new PodcastFile(appContext, id).save(id);
					ProgressNotification.with(appContext).id(id).finished(episode.getTitle());
					showState(task, ZButtonState.FINISHED, 100);
				} else {
					ProgressNotification.with(appContext).id(id).cancel();
					showState(task, ZButtonState.IDEAL, 0);
				}
			}
		}).start();
	}

	public static void cancelDownload(PodcastEpisodeDataObject episode) {
		// Only has an effect while the worker loop is running; a later startDownload clears it
		// again.
		task(episode).cancelled = true;
	}

	public static boolean isDownloaded(Context context, URL url, int id) {
		PodcastFile file = new PodcastFile(context, id);
		// An episode counts as downloaded when the file handler reports it available and also
		// gives a non-empty path.
		return file.isAvailable() && !file.fullPath().isEmpty();
	}

	public static synchronized boolean isDownloadActive(URL url) {
		DownloadTask task = tasks.get(String.valueOf(url));
		return task != null && task.running;
	}

	public static void deleteDownloadedPodcast(Context context, PodcastEpisodeDataObject episode, DeleteListener deleteListener) {
		// The listener is optional and is called right after the delete call returns.
		new PodcastFile(context, episode.id()).delete();
		if (deleteListener != null) {
			deleteListener.onDelete();
		}
	}

	/** The stored file's path, "" when the episode is not downloaded. */
	public static String getPodcastFilePath(Context context, int id) {
		return new PodcastFile(context, id).fullPath();
	}

	private static void showState(final DownloadTask task, final ZButtonState state, final int progress) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The button is read when the post runs, so a button rebound in the meantime gets
				// this update instead of the old one.
				DownloadButton button = task.button;
				if (button == null) {
					return;
				}
				if (state == ZButtonState.PROGRESS) {
					button.setProgress(progress);
				} else if (state == ZButtonState.FINISHED) {
					button.setState(ZButtonState.FINISHED);
				} else {
					// Any state other than PROGRESS and FINISHED, including PREPARING, resets the
					// button.
					button.reset();
				}
			}
		});
	}
}
