package com.pelrivo.android.saw.library.fragment;

import static com.pelrivo.android.saw.library.TabScreens.confirm;
import static com.pelrivo.android.saw.library.TabScreens.dialog;
import static com.pelrivo.android.saw.library.TabScreens.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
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

@RunWith(RobolectricTestRunner.class)
public class ReporterFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	private static void type(ReporterFragment reporter, int id, String text) {
		((EditText) reporter.getView().findViewById(id)).setText(text);
	}

	/**
	 * The record button is driven by touch, so it gets raw down and up events at (0, 0) instead of
	 * performClick.
	 */
	private static void touch(ReporterFragment reporter, int id, int action) {
		reporter.getView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	/** Sends the form: accepts the terms, then waits for the upload and its success dialog. */
	private ContentServer.Upload send(MainActivity activity, ReporterFragment reporter) throws InterruptedException {
		reporter.getView().findViewById(R.id.reporter_send_btn).performClick();
		confirm();
		// Exactly one upload is expected; get(0) below relies on it.
		AppRule.await("the upload", () -> appRule.server.uploads.size() == 1);
		// String.valueOf turns a dialog that has no title yet into "null", so the wait keeps
		// polling instead of throwing.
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
		// Only the message was typed, so the name is the field reported missing.
		assertEquals(activity.getString(R.string.conatct_missing_input), shadowOf(dialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.conatct_name_missing), shadowOf(dialog()).getMessage().toString().trim());

		// Granted before the audio button is pressed, so the recording runs with the permission
		// already in place.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		type(reporter, R.id.reporter_name, "Jürgen Müller");
		type(reporter, R.id.reporter_message, "Listen to the crowd");
		reporter.getView().findViewById(R.id.reporter_take_audio_button).performClick();
		touch(reporter, R.id.reporter_record_button, MotionEvent.ACTION_DOWN);
		// The helper names the file once recording starts; the test then writes known bytes to it,
		// and the upload must carry exactly these.
		File recording = new File(reporter.audioRecordHelper.getFileName());
		Files.write(recording.toPath(), new byte[] {1, 2, 3, 4, 5});
		// The button is held for a little over 2 s of wall time before ACTION_UP.
		Thread.sleep(2100);
		touch(reporter, R.id.reporter_record_button, MotionEvent.ACTION_UP);
		reporter.getView().findViewById(R.id.reporter_recording_use).performClick();
		ContentServer.Upload audio = send(activity, reporter);
		assertEquals("Jürgen Müller", audio.fields.get("name"));
		assertEquals("Listen to the crowd", audio.fields.get("message"));
		// The upload keeps the recording's own file name, ".mpg4" suffix included.
		assertEquals(recording.getName(), audio.fileName);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, audio.file);
		assertTrue(audio.fileName.endsWith(".mpg4"));
	}

	// The photo button hands the camera a file of the app's FileProvider to write the photo to.
	@Test
	public void takePhotoHandsTheCameraTheAppsFileProvider() throws Exception {
		MainActivity activity = TabScreens.start();
		ReporterFragment reporter = pick(activity, "Reporter", ReporterFragment.class);
		reporter.getView().findViewById(R.id.reporter_take_photo_button).performClick();
		// The camera is started for a result, so it is found here and not among plain started
		// activities.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The Uri's authority is the package name plus ".provider"; the camera can only write to
		// it if this matches the app's FileProvider.
		assertEquals(activity.getPackageName() + ".provider", output.getAuthority());
	}
}
