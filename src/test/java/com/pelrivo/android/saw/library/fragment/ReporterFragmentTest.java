package com.pelrivo.android.saw.library.fragment;

import static com.pelrivo.android.saw.library.TabScreens.confirm;
import static com.pelrivo.android.saw.library.TabScreens.dialog;
import static com.pelrivo.android.saw.library.TabScreens.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReporterFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	private static void type(ReporterFragment reporter, int id, String text) {
		((EditText) reporter.getView().findViewById(id)).setText(text);
	}

	private static void touch(ReporterFragment reporter, int id, int action) {
		reporter.getView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	/** The Reporter screen with a name and a message typed in, and no attachment. */
	private static ReporterFragment textOnlyReport(MainActivity activity) throws InterruptedException {
		ReporterFragment reporter = pick(activity, "Reporter", ReporterFragment.class);
		type(reporter, R.id.reporter_name, "Anna");
		type(reporter, R.id.reporter_message, "Fog on the motorway");
		return reporter;
	}

	/** Sends the form: accepts the terms, then waits for the upload and its success dialog. */
	private ContentServer.Upload send(MainActivity activity, ReporterFragment reporter) throws InterruptedException {
		reporter.getView().findViewById(R.id.reporter_send_btn).performClick();
		confirm();
		AppRule.await("the upload", () -> appRule.server.uploads.size() == 1);
		AppRule.await("the success dialog", () -> activity.getString(R.string.upload_successful_title).equals(String.valueOf(shadowOf(dialog()).getTitle())));
		return appRule.server.uploads.get(0);
	}

	// A missing mandatory field (name, message) shows its error; the form with an audio recording
	// uploads its fields (as UTF-8) and the file to the upload url.
	@Test
	public void missingFieldErrorAndUploadWithAudio() throws Exception {
		MainActivity activity = TabScreens.start();
		ReporterFragment reporter = pick(activity, "Reporter", ReporterFragment.class);
		type(reporter, R.id.reporter_message, "Traffic jam on the bridge");
		reporter.getView().findViewById(R.id.reporter_send_btn).performClick();
		assertEquals(activity.getString(R.string.conatct_missing_input), shadowOf(dialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.conatct_name_missing), shadowOf(dialog()).getMessage().toString().trim());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		type(reporter, R.id.reporter_name, "Jürgen Müller");
		type(reporter, R.id.reporter_message, "Listen to the crowd");
		reporter.getView().findViewById(R.id.reporter_take_audio_button).performClick();
		touch(reporter, R.id.reporter_record_button, MotionEvent.ACTION_DOWN);
		File recording = new File(reporter.audioRecordHelper.getFileName());
		Files.write(recording.toPath(), new byte[] {1, 2, 3, 4, 5});
		Thread.sleep(2100);
		touch(reporter, R.id.reporter_record_button, MotionEvent.ACTION_UP);
		reporter.getView().findViewById(R.id.reporter_recording_use).performClick();
		ContentServer.Upload audio = send(activity, reporter);
		assertEquals("Jürgen Müller", audio.fields.get("name"));
		assertEquals("Listen to the crowd", audio.fields.get("message"));
		assertEquals(recording.getName(), audio.fileName);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, audio.file);
		assertTrue(audio.fileName.endsWith(".mpg4"));
	}

	// The photo and video buttons hand the camera a file of the app's FileProvider to write to.
	// The camera returns no intent for a video: the video is attached all the same, and its preview
	// hands a viewer the same uri. (One test: FileProvider keeps its roots, from the first test's
	// folders, for the process.)
	@Test
	public void cameraWritesToTheAppsFileProviderAndAVideoWithoutResultIntentIsAttached() throws Exception {
		MainActivity activity = TabScreens.start();
		ReporterFragment reporter = pick(activity, "Reporter", ReporterFragment.class);
		reporter.getView().findViewById(R.id.reporter_take_photo_button).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(activity.getPackageName() + ".provider", output.getAuthority());

		reporter.getView().findViewById(R.id.reporter_take_video_button).performClick();
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(activity.getExternalFilesDir(null), output.getPath().substring("/files/".length())).toPath(), new byte[] {1, 2, 3});
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(View.VISIBLE, reporter.getView().findViewById(R.id.reporter_attached_file_box).getVisibility());
		reporter.getView().findViewById(R.id.reporter_preview_btn).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(output, viewer.getData());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	// A report with no attachment goes as the message-only request, with the location as "city".
	@Test
	public void textOnlyReportSendsTheLocationAsAMessage() throws Exception {
		MainActivity activity = TabScreens.start();
		ReporterFragment reporter = textOnlyReport(activity);
		type(reporter, R.id.reporter_location, "Halle");
		ContentServer.Upload message = send(activity, reporter);
		assertEquals("Fog on the motorway", message.fields.get("message"));
		assertEquals("Halle", message.fields.get("city"));
		assertNull(message.fileName);
		assertEquals(activity.getString(R.string.upload_message_only_successful_message), shadowOf(dialog()).getMessage().toString());
	}

	// The screen goes away while the message waits to be sent (behind a task that holds AsyncTask's
	// serial executor): its result finds no screen and is dropped.
	@Test
	public void textOnlyReportFinishingAfterTheScreenLeftIsDropped() throws Exception {
		MainActivity activity = TabScreens.start();
		ReporterFragment reporter = textOnlyReport(activity);
		CountDownLatch left = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				left.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		reporter.getView().findViewById(R.id.reporter_send_btn).performClick();
		confirm();
		reporter.getParentFragmentManager().beginTransaction().remove(reporter).commitNow();
		left.countDown();
		CountDownLatch sent = new CountDownLatch(1);
		AsyncTask.execute(sent::countDown);
		assertTrue("the serial executor stayed busy" + AppRule.asyncTaskThreads(), sent.await(10, TimeUnit.SECONDS));
		shadowOf(activity.getMainLooper()).idle();
	}
}
