/*
 * Runs a report form: the user fills name, email, phone, message and location fields and may
 * attach one photo, video or audio clip, then sends the report to an endpoint chosen per tab.
 * Config rows keyed by the current tab name supply the headline, which fields are mandatory, the
 * endpoint and the success text; onViewCreated and onVisibilityChange reload them. Attachments
 * come from the camera, the system photo picker or the built-in press-and-hold recorder, and each
 * route ends in a preview method that sets selectedFilePath and selectedFileType. Sending runs
 * validation, then a terms overlay, then sendRequest, which starts UploadTask when a file is
 * attached and the inner SendMessageTask form POST otherwise. Upload listeners are removed in
 * onPause and added again in onResume, so upload results reach only a resumed fragment.
 */
package com.pelrivo.android.saw.library.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import text.StringUtils;

import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.task.UploadTask;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.FullscreenImagePreviewActivity;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.TextsDataObject;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.util.AudioRecordHelper;
import com.pelrivo.android.saw.library.util.AudioRecordListener;
import com.pelrivo.android.saw.library.util.ImageHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is itself the listener for UploadTask results and progress and for
 * AudioRecordHelper events. Those callbacks therefore touch this instance's views directly, and
 * only the upload listeners are detached when the fragment pauses.
 */
public class ReporterFragment extends Fragment implements UploadTask.IUploadResult, UploadTask.IUploadProgress, AudioRecordListener, DataReceiver, FragmentDataReceiver {
    /**
     * Receives "config" data refreshes; it is registered with the DataManager in onResume.
     */
    ConfigDataListener configDataObject;
    private static String TAG = "ReporterFragment";
    /**
     * Mandatory flags for the five inputs, loaded from the tab's config by isMandatoryValue. While
     * false, a field passes validation whatever it holds, and changeTitleToMandotry shows the
     * plain hint instead of the mandatory one.
     */
    private boolean reporterName = false;
    private boolean reporterMail = false;
    private boolean reporterPhone = false;
    private boolean reporterMasg = false;
    private boolean reporterLocation = false;

    EditText inputName, inputEmail, inputPhone, inputMessage, inputLocation;
    RelativeLayout sendButton;
    ImageView takePhoto, openGallery, takeVideo, takeAudio, deleteButton, previewButton;
    TextView recordingTime;
    private LinearLayout attachButtons;
    RelativeLayout recordingBox;
    RelativeLayout attachedFileBox;
    ImageView attachedFilePreview;
    TextView attachedFileText;
    TextView attachedFileSize;
    /**
     * Path or URI string of the current attachment; null or "" means none. validateFile reads it
     * to choose between file upload and message-only sending.
     */
    String selectedFilePath;
    /**
     * Target file handed to the camera app; onActivityResult reads the captured photo back from it
     * under TAKE_PHOTO_CODE.
     */
    File lastImageFile;
    /**
     * At most one helper is kept: startRecording and each audio playback replace it with a new
     * instance bound to a single file.
     */
    AudioRecordHelper audioRecordHelper;
    private TextView tvAudio;
    private TextView tvGallery;
    private TextView tvPhoto;
    private TextView tvVideo;

    /**
     * Registered in onCreate and set to null in onDestroy; openGallery does nothing while it is
     * null.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickImage = null;

    /**
     * Request codes that let onActivityResult tell camera photo, camera video and media selection
     * results apart; 999 identifies the microphone permission request.
     */
    private static final int TAKE_PHOTO_CODE = 1;
    private static final int TAKE_VIDEO_CODE = 2;
    private static final int SELECT_MEDIA = 3;
    private static final int MY_PERMISSIONS_REQUEST_RECORDING = 999;

    /**
     * Non-null only while a video capture is pending; it is cleared after its preview so a later
     * result cannot reuse it.
     */
    File lastVideoFile = null;
    private TextsDataObject reportDataObject = null;
    private TextView headerTitle;



    /**
     * Type of the current attachment; the preview listener switches on it to play audio, open the
     * photo fullscreen or hand the video to a viewer.
     */
    private enum SelectedFileType {
        None,
        Photo,
        Video,
        Audio
    }

    /**
     * URI of the shown photo, passed to the fullscreen preview activity as a string.
     */
    private Uri previewImageUri;

    SelectedFileType selectedFileType = SelectedFileType.None;

    /**
     * Kept across pause and resume so the fragment can detach from and reattach to a running
     * upload.
     */
    private UploadTask uploadTask = null;
    private SendMessageTask messageTask = null;

    /**
     * Runs every validator and collects one message line per failing field, e.g. a missing name
     * and an invalid email give two lines in a single info dialog. Only when no line was added is
     * the terms overlay shown.
     */
    private void askToAcceptTermsOnCorrectInput() {
        String dialogError = "";
        if (!validateName()) {
            dialogError += getString(ResourceIds.string.conatct_name_missing) + "\n";
        }

        if (!validateEmail()) {
            dialogError += getString(ResourceIds.string.conatct_email_missing) + "\n";
        }

        if (!validatePhone()) {
            dialogError += getString(ResourceIds.string.conatct_phone_missing) + "\n";
        }

        if (!validateLocation()) {
            dialogError += getString(ResourceIds.string.conatct_location_missing) + "\n";
        }

        if (!validateMessage()) {
            dialogError += getString(ResourceIds.string.conatct_message_missing) + "\n";
        }

        // An empty error string means every mandatory field passed.
        if (StringUtils.isEmpty(dialogError)) {
            // Without an attached activity neither the overlay nor any dialog is shown, and
            // nothing is sent.
            if (getActivity() != null) {
                ((MainActivity)getActivity()).showReportUploadTermsOverlay(new ReporterFragment.ReporterTermsAcceptListener() {
                    // Accepting the terms is the only route from the send button into sendRequest.
                    @Override
                    public void onAccepted() {
                        sendRequest();
                    }

                    // Declining leaves the form and the attachment untouched, so the user can try
                    // again.
                    @Override
                    public void onCancelled() {

                    }
                });
            }
        } else {
            DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.conatct_missing_input),  dialogError, null);
        }

    }

    /**
     * Created in onRecorderStarted on the calling thread's looper; it schedules
     * AudioRecorderTimerRunnable once per second.
     */
    private Handler AudioRecordingTimeHandler = null;




    /**
     * Shared by the attachment preview button and the recorder's play button. An empty path makes
     * a tap do nothing, whatever the type.
     */
    private View.OnClickListener selectedFilePreviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (StringUtils.isNotEmpty(selectedFilePath)) {
                switch (selectedFileType) {
                    case Audio:
                        // A tap while the clip is playing stops it; otherwise a fresh helper is
                        // created for the selected file and playback starts.
                        if (audioRecordHelper != null && audioRecordHelper.getAudioState() == AudioRecordHelper.AudioState.Playing) {
                            audioRecordHelper.stopPlaying();
                        } else {
                            // Stops the app's shared media player first, so the clip and a running
                            // stream do not play at once.
                            stopAnyPlayingStream();
                            audioRecordHelper = new AudioRecordHelper(selectedFilePath);
                            audioRecordHelper.addListener(ReporterFragment.this);
                            audioRecordHelper.startPlaying();

                        }
                        break;
                    
                    case Photo:
                        // The path argument is passed on, but the fullscreen activity receives
                        // previewImageUri.
                        handlePhotoAsSelectedFileType(selectedFilePath);
                        break;
                    case Video:
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The recorded file is handed to the viewer through the app's FileProvider.
                        intent.setDataAndType(FileProvider.getUriForFile(getContext(),
                                getContext().getApplicationContext().getPackageName() + ".provider", new File(selectedFilePath)),"video/*");
                        // Without the read grant the receiving app cannot open the content URI
                        // handed out by the FileProvider.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        break;
                }
            }
        }
    };

    /**
     * Only opens the recorder panel; recording itself starts when the record button is pressed and
     * held.
     */
    private View.OnClickListener takeAudioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            
            showRecorder();
        }
    };

    /**
     * Press-and-hold recording: ACTION_DOWN starts recording and ACTION_UP stops it, and the
     * recorder callbacks then decide whether the clip is kept.
     */
    private View.OnTouchListener recordButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // From API 23 the microphone permission is granted at runtime, so it is checked on
                // every press.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        // A press that triggers the permission request records nothing; after
                        // granting, the user has to press again.
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORDING);
                    } else {
                        startRecording();
                    }
                } else {
                    startRecording();
                }
                
                // Returning true consumes ACTION_DOWN, which is what makes the later ACTION_UP
                // reach this listener.
                return true;
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                stopRecording();
                return true;
            }

            // Other actions such as ACTION_MOVE are not consumed.
            return false;
        }
    };

    /**
     * The video, photo and gallery listeners are shared by the icon buttons and their text labels,
     * so tapping either starts the same action.
     */
    private View.OnClickListener takeVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            takeVideo();
        }
    };

    private View.OnClickListener takePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            takePhoto();
        }
    };

    private View.OnClickListener openGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openGallery();
        }
    };

    /**
     * Launches the system photo picker limited to images; the chosen URI arrives in
     * imagePickCallback, not in onActivityResult.
     */
    private void openGallery() {
        if (pickImage == null) {
            return;
        }
        pickImage.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Switches the recorder panel to its recorded state and fills the attachment box from
     * audioRecordHelper's file. Called only from onRecorderStopped once the clip lasts at least
     * 2000 ms.
     */
    private void previewAudio() {
        // The send button's selected state mirrors the current form validity; clicking still runs
        // full validation.
        sendButton.setSelected(validateFormInput());
        File audioFile = new File(audioRecordHelper.getFileName());

        // Duration in milliseconds, shown below as whole seconds.
        long duration = audioRecordHelper.getAudioDuration();
        
        attachedFilePreview.setVisibility(View.GONE);
        selectedFilePath = audioFile.getAbsolutePath();
        selectedFileType = SelectedFileType.Audio;
        Drawable buttonDrawable = getResources().getDrawable(ResourceIds.drawable.reporter_player_controls);
        previewButton.setBackground(buttonDrawable);
        previewButton.setActivated(true);
        // Converted from bytes with getMegaBytes for display only.
        float audioFileSize = getMegaBytes(audioFile.length());

        // Resets the record button and hides the running time now that the clip is finished.
        recordingBox.findViewById(ResourceIds.id.reporter_record_button).setSelected(false);

        recordingBox.findViewById(ResourceIds.id.reporter_recording_time_box).setVisibility(View.INVISIBLE);
        // The cancel button stays selected so it acts as discard, and gets a left-rounded
        // background to pair with the now visible use button.
        recordingBox.findViewById(ResourceIds.id.reporter_recording_cancel).setSelected(true);
        recordingBox.findViewById(ResourceIds.id.reporter_recording_cancel).setBackground(getResources().getDrawable(ResourceIds.drawable.button_background_rounded_left));
        recordingBox.findViewById(ResourceIds.id.reporter_recording_use).setVisibility(View.VISIBLE);

        recordingBox.findViewById(ResourceIds.id.reporter_recording_status).setVisibility(View.GONE);
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_box).setVisibility(View.VISIBLE);
        // Shows duration and size, e.g. 2750 ms and 1572864 bytes give "2 s" and "1.5 MB", since
        // the division by 1000 is integer division.
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_details).setVisibility(View.VISIBLE);
        ((TextView)recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_details)).setText(getString(ResourceIds.string.dot_separated, (duration / 1000) + " s", getFormattedMB(audioFileSize) + " MB"));
        ((TextView)recordingBox.findViewById(ResourceIds.id.reporter_recording_info)).setText(getString(ResourceIds.string.reporter_audio_record_info_recorded));
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_play_btn).setActivated(true);

        // The attachment box is filled while the recorder is still open, so the use button only
        // has to hide the recorder to keep the clip.
        attachedFileText.setText(getString(ResourceIds.string.reporter_selected_audio));
        attachedFileSize.setText(getString(ResourceIds.string.reporter_selected_file_size, getFormattedMB(audioFileSize)));
        attachedFileBox.setVisibility(View.VISIBLE);
        attachButtons.setVisibility(View.GONE);

    }

    /**
     * Sets the chosen photo as the attachment and shows a scaled, rotated preview. The size and
     * rotation come from the resolved file path, the preview pixels from the URI's stream.
     */
    private void previewPhoto(Uri uri) {
        sendButton.setSelected(validateFormInput());
        // Only resolution[0] is used, as the largest allowed side in pixels.
        int[] resolution = Application.getMaxTextureSize();
        Bitmap finalBitmap = null;
        // Resolved through ImageHelper so the real file can be measured and its rotation read.
        selectedFilePath = ImageHelper.getRealImagePathFromURI(getContext(), uri);
        try {
            // Decodes the full image; a FileNotFoundException is only logged, leaving the previous
            // preview image while the attachment state below is still set.
            Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
            attachedFilePreview.setVisibility(View.VISIBLE);
            // Downscales only when a side exceeds resolution[0]. Both sides are scaled by the same
            // factor so the longer one fits, and the aspect ratio is kept.
            if ((bitmap.getHeight() > resolution[0]) || (bitmap.getWidth() > resolution[0])) {
                // Example with resolution[0] = 4096 and an 8000 x 6000 photo: scale = 4096 / 8000
                // = 0.512, giving 4096 x 3072. Math.max(1, ...) keeps very thin images at least
                // one pixel wide or tall.
                float scale = (float) resolution[0] / Math.max(bitmap.getHeight(), bitmap.getWidth());
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                finalBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // Rotation is applied after scaling, so only the smaller bitmap is rotated.
                attachedFilePreview.setImageBitmap(com.pelrivo.android.library.util.ImageHelper.getRotatedImage(finalBitmap, com.pelrivo.android.library.util.ImageHelper.getRotation(selectedFilePath)));
            } else {
                finalBitmap = bitmap;
                attachedFilePreview.setImageBitmap(com.pelrivo.android.library.util.ImageHelper.getRotatedImage(finalBitmap, com.pelrivo.android.library.util.ImageHelper.getRotation(selectedFilePath)));
            }
        }catch (FileNotFoundException exception)
        {
            Log.e(TAG, exception.getLocalizedMessage());
        }


        Drawable buttonDrawable = getResources().getDrawable(ResourceIds.drawable.preview_image);
        previewButton.setBackground(buttonDrawable);
        // Stored for handlePhotoAsSelectedFileType, which opens this URI fullscreen.
        previewImageUri = uri;
        selectedFileType = SelectedFileType.Photo;


        // Size of the file on disk, not of the decoded or scaled bitmap.
        float photoSizeInMB = getMegaBytes(new File(selectedFilePath).length());


        attachedFileText.setText(getString(ResourceIds.string.reporter_selected_photo));
        attachedFileSize.setText(getString(ResourceIds.string.reporter_selected_file_size, getFormattedMB(photoSizeInMB)));
        attachedFileBox.setVisibility(View.VISIBLE);
        attachButtons.setVisibility(View.GONE);
    }


    /**
     * Divides bytes by 1048576 (1024 x 1024), e.g. 3145728 bytes give 3.0.
     */
    private float getMegaBytes(long value) {
        return (value / 1048576f);
    }

    /**
     * Sets a video as the attachment: resolves a file path, shows a thumbnail and the size, and
     * swaps in the player-controls button.
     */
    private void previewVideo(Uri uri) {
        sendButton.setSelected(validateFormInput());
        // The MediaStore DATA column holds the file system path of the queried item.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // The content resolver may return no cursor for the URI, in which case the URI's own path
        // is used.
        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            selectedFilePath = uri.getPath();
        } else {
            // An empty cursor or a missing column falls back to the URI path.
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            selectedFilePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : uri.getPath();
        }
        selectedFileType = SelectedFileType.Video;

        // The thumbnail is built from the resolved path at MINI_KIND size.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(selectedFilePath, MediaStore.Video.Thumbnails.MINI_KIND);

        attachedFilePreview.setVisibility(View.VISIBLE);
        attachedFilePreview.setImageBitmap(thumb);
        Drawable buttonDrawable = getResources().getDrawable(ResourceIds.drawable.reporter_player_controls);
        previewButton.setBackground(buttonDrawable);
        previewButton.setActivated(true);

        attachedFileText.setText(getString(ResourceIds.string.reporter_selected_video));
        // The size comes from a path that ImageHelper resolves from the URI, separately from
        // selectedFilePath.
        float videoFileSize = new File(ImageHelper.getRealImagePathFromURI(getActivity(), uri)).length() / 1048576f;
        attachedFileSize.setText(getString(ResourceIds.string.reporter_selected_file_size, getFormattedMB(videoFileSize)));
        attachedFileBox.setVisibility(View.VISIBLE);
        attachButtons.setVisibility(View.GONE);
    }

    /**
     * Formats with at most two decimals and no trailing zeros: 1.5 gives "1.5", 2.0 gives "2",
     * 0.126 gives "0.13". The decimal separator follows the default locale.
     */
    private String getFormattedMB(float mb) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(mb);
    }

    /**
     * Removes the attachment only; the text fields are kept.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetAttachment();
        }
    };

    /**
     * Handles the recorder's use and cancel buttons; both close the recorder, but only cancel
     * discards the clip.
     */
    private View.OnClickListener recordingBottomButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == ResourceIds.id.reporter_recording_cancel) {
                // onRecorderStarted unselects cancel, so taps on it are ignored while recording
                // runs.
                if (view.isSelected() == false) {
                    return;
                }

                // Read by hideRecorder to clear the attachment and by onRecorderStopped to skip
                // the preview.
                recordingCanceled = true;
            }
            // For the use button the flag stays false, so hideRecorder keeps the clip set by
            // previewAudio.
            hideRecorder();
        }
    };

    /**
     * Reset to false by showRecorder each time the recorder is opened.
     */
    boolean recordingCanceled = false;

    /**
     * Sending always starts with validation and the terms overlay.
     */
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            askToAcceptTermsOnCorrectInput();
        }
    };

    private View.OnClickListener cancelUploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelUpload();
        }
    };

    /**
     * Only afterTextChanged acts: after every edit in any input the validity is recomputed and
     * shown as the send button's selected state.
     */
    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean isValid = validateFormInput();
            sendButton.setSelected(isValid);
        }

    };

    /**
     * Highlights the field's container while it has focus; each input must sit directly inside a
     * LinearLayout for the cast to hold.
     */
    View.OnFocusChangeListener onInputFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            ((LinearLayout) view.getParent()).setSelected(hasFocus);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    /**
     * The picker launcher has to be registered before the fragment is started, which doing it in
     * onCreate satisfies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configDataObject = new ConfigDataListener();
        pickImage = registerForActivityResult(new PickVisualMedia(), imagePickCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.layout.fragment_reporter, container, false);
        return view;
    }

    /**
     * Unregisters the picker launcher and drops it, so openGallery is a no-op afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pickImage != null) {
            pickImage.unregister();
        }
        pickImage = null;
    }

    /**
     * The upload keeps running; only its callbacks stop reaching this fragment until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        //stop listening to any running task
        if (uploadTask != null) {
            uploadTask.unregisterResultListener(this);
            uploadTask.unregisterProgressListener(this);
        }
    }

    /**
     * Playback state is shown on both play buttons: deactivated while audio plays and activated
     * again when it stops.
     */
    @Override
    public void onPlayerStarted() {
        previewButton.setActivated(false);
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_play_btn).setActivated(false);
    }

    @Override
    public void onPlayerStopped() {
        previewButton.setActivated(true);
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_play_btn).setActivated(true);
    }

    /**
     * Puts the recorder panel into recording state and starts the once-per-second timer.
     */
    @Override
    public void onRecorderStarted() {
        recordingBox.findViewById(ResourceIds.id.reporter_recording_time_box).setVisibility(View.VISIBLE);
        recordingBox.findViewById(ResourceIds.id.reporter_recording_status).setVisibility(View.VISIBLE);
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_box).setVisibility(View.GONE);
        recordingBox.findViewById(ResourceIds.id.reporter_record_button).setSelected(true);
        recordingBox.findViewById(ResourceIds.id.reporter_recording_cancel).setSelected(false);

        ((TextView) recordingBox.findViewById(ResourceIds.id.reporter_recording_status)).setText(getString(ResourceIds.string.reporter_audio_record_status_recording));
        ((TextView) recordingBox.findViewById(ResourceIds.id.reporter_recording_info)).setText(getString(ResourceIds.string.reporter_audio_record_info_recording));
        // The runnable is posted at once, so the time text updates immediately and then every
        // second.
        AudioRecordingTimeHandler = new Handler();
        AudioRecordingTimeHandler.post(AudioRecorderTimerRunnable);
    }

    /**
     * After a non-cancelled stop, clips of 2000 ms or longer are previewed; shorter ones, e.g.
     * 1500 ms, reset the recorder and show a hint dialog instead.
     */
    @Override
    public void onRecorderStopped() {
        if (!recordingCanceled) {
            if (audioRecordHelper != null && audioRecordHelper.getAudioDuration() >= 2000) {
                previewAudio();
            } else if (audioRecordHelper != null) {
                // Returns the panel to idle so the user can record again right away.
                showRecorder();
                DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.reporter_audio_record_hint_title), getString(ResourceIds.string.reporter_audio_record_hint_message), null);
            }
        }
    }

    /**
     * Only a denial is handled here; when permission is granted, recording starts on the next
     * press.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_RECORDING) {
            // An empty result array, as for an interrupted request, shows no dialog.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, "Permission Microphone Failed");
                DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.request_record_permissions_dialog_title), getString(ResourceIds.string.request_record_permissions_dialog_text));
            }
        }
    }

    /**
     * Refreshes config data and reattaches to an upload still running from before the pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Application.getDataManager().registerForData(configDataObject, "config", true);

        //if there is a running task, register in it
        if (uploadTask != null) {
            uploadTask.registerResultListener(this);
            uploadTask.registerProgressListener(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Application.getDataManager().registerForData(configDataObject, "config", true);
    }

    /**
     * Brings back the send button that sendRequest hid while the upload ran.
     */
    @Override
    public void onUploadCanceled(String type) {
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * The form and attachment are kept so the user can retry.
     */
    @Override
    public void onUploadFailure(String type, String message) {
        sendButton.setVisibility(View.VISIBLE);
        DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.upload_failed_title), getString(ResourceIds.string.upload_retry_message), null);
    }

    @Override
    public void onUploadProgress(int progress) {
        Log.d(TAG, "upload progress: " + progress);
    }

    /**
     * Tracks the submission, clears the form and the attachment, then shows the success text
     * configured for the tab, falling back to a default string.
     */
    @Override
    public void onUploadSuccess(String type, String message) {

        // The fields are read before resetUpload clears them below; the message text is not
        // tracked.
        String contactName = inputName.getText().toString().trim();
        String contactEmail = inputEmail.getText().toString().trim();
        String contactPhone = inputPhone.getText().toString().trim();

        String contactLocation = inputLocation.getText().toString().trim();

        String formName = headerTitle.getText().toString();

        TrackingHelper.getInstance(getContext()).trackForm1PlusX(getContext(), formName, contactName, contactEmail, contactPhone, contactLocation);


        // resetUpload also makes the send button visible again, ending the hidden state set by
        // sendRequest.
        selectedFilePath = null;
        resetUpload();
        inputMessage.setText("");
        resetAttachment();

        String reporterUploadSuccessText = "";

        // The tab-specific text comes from the config row built from the tab name plus
        // "_post_upload_text".
        String currentTabId = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
        if (StringUtils.isNotEmpty(currentTabId)) {
            reporterUploadSuccessText = getReporterConfig(currentTabId, "_post_upload_text");
        }

        if (StringUtils.isEmpty(reporterUploadSuccessText)) {
            reporterUploadSuccessText = getString(ResourceIds.string.upload_successful_message);
        }

        DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.upload_successful_title), reporterUploadSuccessText, null);

    }

    /**
     * Binds all views and listeners, then loads the tab's headline and mandatory flags and clears
     * the form.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerTitle = view.findViewById(ResourceIds.id.reporter_headline_text);

        inputName = (EditText) view.findViewById(ResourceIds.id.reporter_name);
        inputEmail = (EditText) view.findViewById(ResourceIds.id.reporter_email);
        inputPhone = (EditText) view.findViewById(ResourceIds.id.reporter_phone);
        inputMessage = (EditText) view.findViewById(ResourceIds.id.reporter_message);
        inputLocation = (EditText) view.findViewById(ResourceIds.id.reporter_location);

        // Every input gets the same focus and text listeners, so each edit revalidates the whole
        // form.
        inputName.setOnFocusChangeListener(onInputFocusChangeListener);
        inputEmail.setOnFocusChangeListener(onInputFocusChangeListener);
        inputPhone.setOnFocusChangeListener(onInputFocusChangeListener);
        inputMessage.setOnFocusChangeListener(onInputFocusChangeListener);
        inputLocation.setOnFocusChangeListener(onInputFocusChangeListener);

        inputName.addTextChangedListener(inputTextWatcher);
        inputEmail.addTextChangedListener(inputTextWatcher);
        inputPhone.addTextChangedListener(inputTextWatcher);
        inputMessage.addTextChangedListener(inputTextWatcher);
        inputLocation.addTextChangedListener(inputTextWatcher);

        sendButton = (RelativeLayout) view.findViewById(ResourceIds.id.reporter_send_btn);
        // Starts unselected because the form has not been validated yet.
        sendButton.setSelected(false);
        sendButton.setOnClickListener(sendListener);

        // Row of attach buttons, hidden while an attachment is shown and visible again after
        // resetAttachment.
        attachButtons = (LinearLayout) view.findViewById(ResourceIds.id.reporter_attack_buttons);
        takePhoto = (ImageView) view.findViewById(ResourceIds.id.reporter_take_photo_button);
        takePhoto.setSelected(false);
        takePhoto.setOnClickListener(takePhotoListener);

        openGallery = (ImageView) view.findViewById(ResourceIds.id.reporter_open_library_button);
        openGallery.setSelected(false);
        openGallery.setOnClickListener(openGalleryListener);

        takeVideo = (ImageView) view.findViewById(ResourceIds.id.reporter_take_video_button);
        takeVideo.setSelected(false);
        takeVideo.setOnClickListener(takeVideoListener);

        takeAudio = (ImageView) view.findViewById(ResourceIds.id.reporter_take_audio_button);
        takeAudio.setSelected(false);
        takeAudio.setOnClickListener(takeAudioListener);

        // The text labels reuse the icons' listeners, so a tap on the label does the same as a tap
        // on the icon.
        tvAudio = view.findViewById(ResourceIds.id.reporter_take_audio_textview);
        tvAudio.setOnClickListener(takeAudioListener);

        tvVideo = view.findViewById(ResourceIds.id.reporter_take_video_textview);
        tvVideo.setOnClickListener(takeVideoListener);

        tvPhoto = view.findViewById(ResourceIds.id.reporter_take_photo_textview);
        tvPhoto.setOnClickListener(takePhotoListener);

        tvGallery = view.findViewById(ResourceIds.id.reporter_open_library_textview);
        tvGallery.setOnClickListener(openGalleryListener);


        attachedFileBox = (RelativeLayout) view.findViewById(ResourceIds.id.reporter_attached_file_box);
        attachedFilePreview = (ImageView) view.findViewById(ResourceIds.id.reporter_attached_file_preview);
        attachedFileText = (TextView) view.findViewById(ResourceIds.id.reporter_attached_file_text);
        attachedFileSize = (TextView) view.findViewById(ResourceIds.id.reporter_attached_file_size);
        deleteButton = (ImageView) view.findViewById(ResourceIds.id.reporter_delete_btn);
        deleteButton.setOnClickListener(deleteListener);

        previewButton = (ImageView) view.findViewById(ResourceIds.id.reporter_preview_btn);
        // Activated is the idle state; the player callbacks toggle it during audio playback.
        previewButton.setActivated(true);
        previewButton.setOnClickListener(selectedFilePreviewListener);

        recordingBox = (RelativeLayout) view.findViewById(ResourceIds.id.reporter_recording_box);
        recordingTime = (TextView) view.findViewById(ResourceIds.id.reporter_recording_time);
        recordingBox.setOnClickListener(null); //will never be called but will intercept touch events
        // A touch listener rather than a click listener is needed to tell press from release for
        // hold-to-record.
        view.findViewById(ResourceIds.id.reporter_record_button).setOnTouchListener(recordButtonListener);
        view.findViewById(ResourceIds.id.reporter_recording_use).setOnClickListener(recordingBottomButtonListener);
        view.findViewById(ResourceIds.id.reporter_recording_cancel).setOnClickListener(recordingBottomButtonListener);
        // The recorder's play button plays selectedFilePath, which previewAudio has already set to
        // the new clip.
        view.findViewById(ResourceIds.id.reporter_recorded_audio_play_btn).setOnClickListener(selectedFilePreviewListener);

        //now update the title
        String currentId = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
        // With an empty tab name the headline keeps its layout text and the flags keep their
        // previous values.
        if (StringUtils.isNotEmpty(currentId)) {
            headerTitle.setText(getReporterConfig(currentId, "_title"));
            reporterName = isMandatoryValue(currentId, "_need_name");
            reporterMasg = isMandatoryValue(currentId, "_need_message");
            reporterMail = isMandatoryValue(currentId, "_need_mail");
            reporterPhone = isMandatoryValue(currentId, "_need_phone");
            reporterLocation = isMandatoryValue(currentId, "_need_location");
        }

        // Hints are updated after the flags so mandatory fields show their mandatory hint.
        changeTitleToMandotry();
        resetUpload();
    }

    /**
     * Each time the screen becomes visible, the config for the current tab is reloaded and both
     * form and attachment are cleared.
     */
    @Override
    public void onVisibilityChange(boolean visible) {
        if (visible) {
            String currentId = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
            if (StringUtils.isNotEmpty(currentId)) {
                // headerTitle is null when this runs before onViewCreated; the flags are still
                // loaded so validation is right once views exist.
                if (headerTitle != null) {
                    headerTitle.setText(getReporterConfig(currentId, "_title"));
                }
                reporterName = isMandatoryValue(currentId, "_need_name");
                reporterMasg = isMandatoryValue(currentId, "_need_message");
                reporterMail = isMandatoryValue(currentId, "_need_mail");
                reporterPhone = isMandatoryValue(currentId, "_need_phone");
                reporterLocation = isMandatoryValue(currentId, "_need_location");
            }

            changeTitleToMandotry();
            resetUpload();
            // Unlike onViewCreated, the attachment is cleared here as well.
            resetAttachment();
        }
    }


    /**
     * Receives the photo picker result; a null URI, when the picker is left without a choice,
     * changes nothing.
     */
    private final ActivityResultCallback<Uri> imagePickCallback = new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            if ( result != null) {
                previewPhoto(result);
            }

        }
    };

    /**
     * Starts the camera app with a temporary file as output; the photo is read back from
     * lastImageFile in onActivityResult.
     */
    private void takePhoto() {
        lastImageFile = ImageHelper.createTempImage("photo", getContext());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < 24) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(lastImageFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider", lastImageFile));
        }

        // Lets the camera app access the granted output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, TAKE_PHOTO_CODE);
    }

    /**
     * Starts video capture into a new file in the app's external files "video" folder; nothing is
     * launched if the file cannot be created.
     */
    private void takeVideo() {
        if (getContext() == null) {
            return;
        }
        lastVideoFile = null;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The timestamp has second precision; createTempFile adds its own unique part, so two
        // captures in one second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // write the video to the app specific directory
        File directory = new File(getContext().getExternalFilesDir(null), "video");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        try {
            lastVideoFile = File.createTempFile(
                    "video_" + timeStamp,
                    ".mp4",
                    directory
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed createTempFile leaves lastVideoFile null, so no intent is started.
        if (lastVideoFile != null) {
            if (Build.VERSION.SDK_INT < 24) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(lastVideoFile));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider", lastVideoFile));
            }

            startActivityForResult(intent, TAKE_VIDEO_CODE);
        }

    }

    /**
     * Only RESULT_OK is handled; a cancelled capture or selection leaves the current attachment as
     * it was.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            switch (requestCode) {
                case TAKE_PHOTO_CODE:
                    // The captured photo is read from the file given to the camera, since the
                    // result intent is not used for it.
                    if (lastImageFile != null) {
                        try {
                            uri = Uri.fromFile(lastImageFile);
                            previewPhoto(uri);
                        } catch (Exception e) {
                            DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.error_title), getString(ResourceIds.string.reporter_take_photo_error), null);
                        }
                    }

                    break;
                case TAKE_VIDEO_CODE:
                    // ACTION_VIDEO_CAPTURE with EXTRA_OUTPUT may return no data, so the video is
                    // read from lastVideoFile, not from data.
                    if (lastVideoFile != null) {
                        try {
                            uri = Uri.fromFile(lastVideoFile);
                            previewVideo(uri);
                            // Clearing it lets the next capture start from a clean state.
                            lastVideoFile = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.error_title), getString(ResourceIds.string.reporter_take_video_error), null);
                        }
                    }

                    break;
                case SELECT_MEDIA:
                    // Media selection result: the URI is previewed directly, and only if that
                    // throws is the heavier fallback below run.
                    if (data != null) {
                        try {
                            Uri photoUri;
                            photoUri = data.getData();
                            if (photoUri != null)
                                previewPhoto(photoUri);
                        } catch (final Exception e) {
                            //call to background thread for resource heavy operations
                            new Thread(new Runnable() {
                                // Fallback on a worker thread: decodes the picked image, stores a
                                // copy through writeToTempImageAndGetPathUri, scales it and posts
                                // the preview to the main thread.
                                public void run() {
                                    try {
                                        Uri selectedImageUri = data.getData();
                                        final Bitmap photo = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImageUri));
                                        // The copy is inserted into MediaStore; its size is
                                        // measured from the returned URI's path.
                                        File finalFile = new File(writeToTempImageAndGetPathUri(ReporterFragment.this.getContext(), photo).getPath());
                                        selectedFilePath = finalFile.getPath();
                                        // selectedFilePath ends up holding the picked URI as a
                                        // string, and previewImageUri holds the same URI for the
                                        // fullscreen view.
                                        selectedFilePath = selectedImageUri.toString();
                                        previewImageUri = selectedImageUri;

                                        Bitmap finalBitmap;
                                        int[] resolution = Application.getMaxTextureSize();
                                        // Same longest-side scaling as in previewPhoto, without
                                        // rotation.
                                        if ((photo.getHeight() > resolution[0]) || (photo.getWidth() > resolution[0])) {
                                            float scale = (float) resolution[0] / Math.max(photo.getHeight(), photo.getWidth());
                                            int height = Math.max(1, Math.round(photo.getHeight() * scale));
                                            int width = Math.max(1, Math.round(photo.getWidth() * scale));
                                            finalBitmap = Bitmap.createScaledBitmap(photo, width, height, true);
                                        } else {
                                            finalBitmap = photo;
                                        }

                                        selectedFileType = SelectedFileType.Photo;


                                        long photoSize = finalFile.length();
                                        float targetSize = getMegaBytes(photoSize);
                                        // An effectively final copy so the main-thread Runnable
                                        // can capture it.
                                        Bitmap finalBitmap1 = finalBitmap;

                                        // call will get to main thread as soon as resource loading is done, so we won't block ui
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // View updates are made only inside this Runnable,
                                                // on the main looper.
                                                attachedFilePreview.setVisibility(View.VISIBLE);


                                                attachedFilePreview.setImageBitmap(finalBitmap1);
                                                attachedFileText.setText(getString(ResourceIds.string.reporter_selected_photo));
                                                attachedFileSize.setText(getString(ResourceIds.string.reporter_selected_file_size, getFormattedMB(targetSize)));
                                            }
                                        });

                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.alert_title_error), getString(ResourceIds.string.reporter_select_media_error), null);
                                    }
                                }
                            }).start();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Opens the fullscreen preview for previewImageUri, passed under "IMAGE_PATH_KEY";
     * previewPhoto or the selection fallback must have set it first.
     */
    public void handlePhotoAsSelectedFileType(String selectedPhotoPath) {
        Context context = getActivity().getBaseContext();
        Intent i = new Intent(context, FullscreenImagePreviewActivity.class);
        i.putExtra("IMAGE_PATH_KEY", previewImageUri.toString());
        startActivity(i);

    }

    /**
     * Clears the attachment to "", which validateFile reads as no file.
     */
    private void resetAttachment() {
        selectedFilePath = "";
        selectedFileType = SelectedFileType.None;
        // Hiding the box and showing the attach buttons undoes what each preview method shows.
        attachedFileBox.setVisibility(View.GONE);
        attachButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Clears all five inputs and shows the send button; the attachment is left alone. Null checks
     * allow calls before onViewCreated has bound the views.
     */
    private void resetUpload() {
        if (inputName != null) {
            inputName.setText("");
        }



        if (inputEmail != null) {
            inputEmail.setText("");
        }

        if (inputPhone != null) {
            inputPhone.setText("");
        }

        if (inputMessage != null) {
            inputMessage.setText("");
        }

        if (inputLocation != null) {
            inputLocation.setText("");
        }


        if (sendButton != null) {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses each input's hint from its mandatory flag; inputs not yet bound are skipped.
     */
    private void changeTitleToMandotry() {
        if (inputName != null) {
            if (reporterName) {
                inputName.setHint(ResourceIds.string.reporter_name_hint_mandatory);
            } else {
                inputName.setHint(ResourceIds.string.reporter_name_hint);
            }
        }

        if (inputEmail != null) {
            if (reporterMail) {
                inputEmail.setHint(ResourceIds.string.reporter_email_hint_mandatory);
            } else {
                inputEmail.setHint(ResourceIds.string.reporter_email_hint);
            }
        }

        if (inputPhone != null) {
            if (reporterPhone) {
                inputPhone.setHint(ResourceIds.string.reporter_phone_hint_compulsory);
            } else {
                inputPhone.setHint(ResourceIds.string.reporter_phone_hint);
            }
        }

        if (inputMessage != null) {
            if (reporterMasg) {
                inputMessage.setHint(ResourceIds.string.reporter_message_hint_mandatory);
            } else {
                inputMessage.setHint(ResourceIds.string.reporter_message_hint);
            }
        }

        if (inputLocation != null) {
            if (reporterLocation) {
                inputLocation.setHint(ResourceIds.string.reporter_location_hint_mandatory);
            } else {
                inputLocation.setHint(ResourceIds.string.reporter_location_hint);
            }
        }
    }

    /**
     * Collects the trimmed fields, picks the endpoint and starts either a file upload or a
     * message-only POST.
     */
    private void sendRequest() {
        String contactName = inputName.getText().toString().trim();
        String contactEmail = inputEmail.getText().toString().trim();
        String contactPhone = inputPhone.getText().toString().trim();
        String contactMessage = inputMessage.getText().toString().trim();

        String contactLocation = inputLocation.getText().toString().trim();

        // The headline text is used as the form name for tracking.
        String formName = headerTitle.getText().toString().trim();

        // Detaches from a previous upload so its late callbacks no longer reach this fragment.
        if (uploadTask != null) {
            uploadTask.unregisterResultListener(this);
            uploadTask.unregisterProgressListener(this);
        }

        String uploadUrl = "";
        String currentTabId = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
        // The tab's own endpoint wins; an empty value falls back to the global upload URL from
        // config, then to a string resource.
        uploadUrl = getReporterConfig(currentTabId, "_upload_url");

        if (StringUtils.isEmpty(uploadUrl))
        {
            uploadUrl = getUploadUrl();
        }


        // Building Parameters
        Map<String, String> params = new HashMap<String, String>();
        // Field keys of the request; the location is sent under "city".
        params.put("name", contactName);
        params.put("email", contactEmail);
        params.put("phone", contactPhone);
        params.put("message", contactMessage);
        params.put("city", contactLocation);



        // With an attachment the file and fields go through UploadTask; otherwise only the fields
        // are posted by SendMessageTask.
        if (validateFile()) {
            //start a background task
            uploadTask = new UploadTask(getActivity(), null, params, uploadUrl);
            // Listeners are registered before execute so no early callback is missed.
            uploadTask.registerResultListener(this);
            uploadTask.registerProgressListener(this);
            uploadTask.execute(new UploadTask.UploadData(selectedFilePath));
            // Hidden until onUploadCanceled, onUploadFailure or onUploadSuccess makes it visible
            // again.
            sendButton.setVisibility(View.GONE);
        } else {
            // The context is held weakly so the task does not keep it alive.
            messageTask = new SendMessageTask(new WeakReference<>(getContext()), contactName, formName, contactEmail, contactPhone, contactMessage, contactLocation);
            messageTask.execute();
        }
    }

    /**
     * Posts the form fields as URL-encoded form data on a background thread and shows the outcome
     * in onPostExecute.
     */
    class SendMessageTask extends AsyncTask<String, Void, Integer> {
        WeakReference<Context> contextWeakReference;
        String name, email, phone, message;
        String location;
        String formName;

        public SendMessageTask(WeakReference<Context> context, String name, String formName, String email, String phone, String message, String location) {
            this.contextWeakReference = context;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.message = message;
            this.location = location;
            this.formName = formName;
        }

        /**
         * Returns the HTTP status code, or 0 when any exception occurs before it is read.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int result = 0;
            try {
                // Making HTTP request
                HttpURLConnection conn = null;
                DataOutputStream os = null;
                OutputStream os1 = null;

                // The endpoint is resolved again with the same chain as in sendRequest: tab
                // config, global config, string resource.
                String tabId = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
                String endpoint = getReporterConfig(tabId, "_upload_url");
                if (StringUtils.isEmpty(endpoint))
                {
                    endpoint = getUploadUrl();
                }


                try {

                    URL url = new URL(endpoint);
                    conn = (HttpURLConnection) url.openConnection();
                    // Times are in milliseconds: 10 s to read and 15 s to connect.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");

                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Produces a body like "name=x+y&email=a%40b&phone=...&message=...&city=...",
                    // pairs joined by "&".
                    StringBuilder postData = new StringBuilder();
                    List<Pair<String, String>> parameters = new ArrayList<>();
                    parameters.add(new Pair<>("name", name));
                    parameters.add(new Pair<>("email", email));
                    parameters.add(new Pair<>("phone", phone));
                    parameters.add(new Pair<>("message", message));
                    // Sent as "city", as in the params map built for UploadTask.
                    parameters.add(new Pair<>("city", location));

                    // Puts "&" before every pair except the first.
                    boolean first = true;
                    for (Pair<String, String> param : parameters) {
                        if (first) {

                            first = false;
                        } else {
                            postData.append("&");
                        }
                        // UTF-8 form encoding turns a space into "+" and "&" into "%26", so values
                        // cannot break the pairs apart.
                        postData.append(URLEncoder.encode(param.first, "UTF-8"));
                        postData.append("=");
                        postData.append(URLEncoder.encode(param.second, "UTF-8"));

                    }

                    // writeBytes writes only the low byte of each char, which is enough because
                    // the encoded body is plain ASCII.
                    os1 = conn.getOutputStream();
                    os = new DataOutputStream(os1);
                    os.writeBytes(postData.toString());

                    os.flush();
                    os.close();

                    // Response message and body are read only for logging; the status code decides
                    // the outcome.
                    String msg = conn.getResponseMessage();
                    Log.d(TAG, msg);

                    StringBuilder sb = new StringBuilder();

                    // For error statuses getInputStream throws, the catch logs it and the result
                    // stays 0, which counts as failure.
                    InputStream inputStream = conn.getInputStream();
                    Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    int read;
                    char[] buff = new char[512];
                    while ((read = bufferedReader.read(buff)) != -1) {
                        sb.append(buff, 0, read);
                    }

                    conn.disconnect();
                    Log.d(TAG, sb.toString());
                    result = conn.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread with the status from doInBackground.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // The fragment may have left its activity while the message was sent; there is then
            // no screen for the dialogs.
            if (!isAdded()) {
                return;
            }
            // Only 200 and 204 count as success; any other code, including 0, shows the retry
            // dialog and keeps the form.
            if (result == 200 || result == 204) // Success
            {
                DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.upload_successful_title), getString(ResourceIds.string.upload_message_only_successful_message), null);
                resetUpload();

                // Tracking uses the values captured when the task was created, not the cleared
                // inputs.
                TrackingHelper.getInstance(contextWeakReference.get()).trackForm1PlusX(contextWeakReference.get(), formName, name, email, phone, location);
            }
            else {
                DialogHelper.showInfoDialog(getActivity(), getString(ResourceIds.string.upload_failed_title), getString(ResourceIds.string.upload_retry_message), null);
            }
        }
    }

    /**
     * Stops any previous recorder, creates a new audio file in the "/audio" folder and starts
     * recording into it; if no file can be created, nothing starts.
     */
    private void startRecording() {
        if (audioRecordHelper != null) {
            audioRecordHelper.stopRecording();
            audioRecordHelper = null;
        }

        File audioFile = AudioRecordHelper.createAudioFileName(getContext(), "/audio", "reporter");

        if (audioFile != null) {
            audioRecordHelper = new AudioRecordHelper(audioFile.getAbsolutePath());
        }


        if (audioRecordHelper != null) {
            // The shared player is stopped so its stream does not end up in the recording.
            stopAnyPlayingStream();
            audioRecordHelper.addListener(this);
            audioRecordHelper.startRecording();
        }
    }

    /**
     * Stops the app-wide Player's data object when it is playing; no player or data object means
     * nothing to stop.
     */
    private void stopAnyPlayingStream() {
        if (Player.getInstance() != null && Player.getInstance().dataObject() != null) {
            if (Player.getInstance().dataObject().isPlaying()) {
                Player.getInstance().dataObject().stop(true);
            }
        }
    }

    /**
     * The helper is kept after stopping so previewAudio and playback can use its file and
     * duration.
     */
    private void stopRecording() {
        if (audioRecordHelper != null) {
            audioRecordHelper.stopRecording();
        }
    }


    /**
     * cancel(true) also interrupts the upload's worker thread.
     */
    private void cancelUpload() {
        uploadTask.cancel(true);
    }

    /**
     * Opens the recorder panel in idle state and clears the cancel flag for the new session.
     */
    public void showRecorder() {
        recordingCanceled = false;

        recordingBox.findViewById(ResourceIds.id.reporter_recording_time_box).setVisibility(View.INVISIBLE);
        recordingBox.findViewById(ResourceIds.id.reporter_record_button).setSelected(false);
        recordingBox.findViewById(ResourceIds.id.reporter_recording_status).setVisibility(View.VISIBLE);
        recordingBox.findViewById(ResourceIds.id.reporter_recorded_audio_box).setVisibility(View.GONE);


        ((TextView) recordingBox.findViewById(ResourceIds.id.reporter_recording_status)).setText(getString(ResourceIds.string.reporter_audio_record_status_idle));
        ((TextView) recordingBox.findViewById(ResourceIds.id.reporter_recording_info)).setText(getString(ResourceIds.string.reporter_audio_record_info_idle));
        // Selected means cancel is active; onRecorderStarted unselects it while recording.
        recordingBox.findViewById(ResourceIds.id.reporter_recording_cancel).setSelected(true);
        recordingBox.findViewById(ResourceIds.id.reporter_recording_cancel).setBackground(getResources().getDrawable(ResourceIds.drawable.grey_button));
        // The use button stays hidden until previewAudio shows it for a finished clip.
        recordingBox.findViewById(ResourceIds.id.reporter_recording_use).setVisibility(View.GONE);
        recordingBox.findViewById(ResourceIds.id.reporter_recording_use).setSelected(true);
        recordingBox.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the recorder panel; after a cancel the attachment is cleared as well.
     */
    public void hideRecorder() {
        recordingBox.setVisibility(View.GONE);
        if (recordingCanceled) {
            resetAttachment();
        }
    }



    //Return false if it is not mandatory
    private boolean isMandatory(String url) {
        // Reads field "k2" of the config entry named by the argument, with a zero fallback
        // resource; only "1" counts as mandatory.
        String dataValue = DataHelper.getDataValueWithFallbackFromResource(getActivity(), Application.getDataManager().getSingleData("config", url, null, ConfigDataObject.class),
                "k2", ResourceIds.string.fallback_zero);
        if ("1".equals(dataValue)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the "config_reporter" row whose "k1" is the tab name plus the suffix, e.g. "news"
     * and "_need_name" give "news_need_name"; only a "k2" value of exactly "1" makes the field
     * mandatory, and a missing row falls back to an empty resource.
     */
    private boolean isMandatoryValue(String currentTabId, String idMandatory)
    {
        Map<String, String> keyValues = new HashMap<>(1);
        keyValues.put("k1", currentTabId + idMandatory);
        ConfigDataObject msgConfig = Application.getDataManager().getSingleData("config", "config_reporter", keyValues, ConfigDataObject.class);
        String dataValue = DataHelper.getDataValueWithFallbackFromResource(getActivity(), msgConfig, "k2", ResourceIds.string.fallback_empty);
        if (StringUtils.equals(dataValue, "1")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Global upload URL from the "config_uploadUrl" entry, falling back to a string resource.
     */
    private String getUploadUrl() {
        String url = DataHelper.getDataValueWithFallbackFromResource(getActivity(), Application.getDataManager().getSingleData("config", "config_uploadUrl", null, ConfigDataObject.class),
                "k2", ResourceIds.string.fallback_upload_url);
        return url;
    }

    /**
     * Same lookup as isMandatoryValue but returns the "k2" text itself, with "" for any empty
     * result.
     */
    private String getReporterConfig(String currentTabId, String idMsg) {
        Map<String, String> keyValues = new HashMap<>(1);
        keyValues.put("k1", currentTabId + idMsg);
        ConfigDataObject msgConfig = Application.getDataManager().getSingleData("config", "config_reporter", keyValues, ConfigDataObject.class);
        String dataValue = DataHelper.getDataValueWithFallbackFromResource(getActivity(), msgConfig, "k2", ResourceIds.string.fallback_empty);
        if (StringUtils.isEmpty(dataValue)) {
            return "";
        } else {
            return dataValue;
        }
    }

    private TextsDataObject getUploadTerm() {
        // Fetches the upload disclaimer entry from the "texts" data set.
        return Application.getDataManager().getSingleData("texts", "texts_upload_disclaimer", null, TextsDataObject.class);
    }

    private boolean validateFile() {
        // resetAttachment sets the path to "", so an empty path, like null, means no file and
        // sendRequest takes the message-only path.
        return StringUtils.isNotEmpty(selectedFilePath);
    }

    /**
     * True only when every field passes its check, which for optional fields is always.
     */
    private boolean validateFormInput() {
        return validateName() && validateEmail() && validatePhone() && validateMessage() & validateLocation();
    }

    /**
     * A mandatory name must be non-empty after trimming, so whitespace alone fails.
     */
    private boolean validateName() {
        if (reporterName) {
            String contactName = inputName.getText().toString().trim();
            if (StringUtils.isEmpty(contactName)) {
                return false;
            } else {
                return contactName.length() > 0;
            }
        } else {
            return true;
        }
    }

    /**
     * A mandatory email must match Android's EMAIL_ADDRESS pattern after trimming; an optional one
     * is accepted whatever it holds.
     */
    private boolean validateEmail() {
        if (reporterMail) {
            String email = inputEmail.getText().toString().trim();
            if (StringUtils.isEmpty(email)) {
                return false;
            } else {
                return Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }
        } else {
            return true;
        }

    }

    /**
     * A mandatory phone may contain only digits and "+", e.g. "0123" passes and "01 23" fails.
     */
    private boolean validatePhone() {
        if (reporterPhone) {
            String phone = inputPhone.getText().toString().trim();
            if (phone.isEmpty()) {
                return false;
            } else {
                return phone.matches("^[+0-9]+$");
            }
        } else {
            return true;
        }
    }

    /**
     * A mandatory message fails when it is empty or whitespace only.
     */
    private boolean validateMessage() {
        if (reporterMasg) {
            String message = inputMessage.getText().toString().trim();
            if (StringUtils.isEmpty(message)) {
                return false;
            } else {
                return message.length() > 0;
            }
        } else {
            return true;
        }
    }

    /**
     * A mandatory location fails when it is empty or whitespace only.
     */
    private boolean validateLocation() {
        if (reporterLocation) {
            String address = inputLocation.getText().toString().trim();
            if (StringUtils.isEmpty(address)) {
                return false;
            } else {
                return address.length() > 0;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onSetData(Object... params) {
    }

    /**
     * Listener for "config" refreshes from the DataManager; it returns early once the fragment's
     * view is gone.
     */
    private class ConfigDataListener implements DataManager.IDataListener<ConfigDataObject> {
        @Override
        public void onDataRefresh(String dataName, DataContainer<ConfigDataObject> container) {
            // Sanity
            if (ReporterFragment.this.getView() == null) {
                Log.d(TAG, "return in onDataRefresh as view is destroyed");
                return;
            }

            DataContainer.DataState.NEW.equals(container.getDataState());
        }
    }

    /**
     * Callback from the terms overlay shown by the activity; onAccepted starts sending.
     */
    public interface ReporterTermsAcceptListener {
        void onAccepted();

        void onCancelled();
    }

    /**
     * Updates the recording time once a second and stops recording once the time exceeds 60000 ms;
     * since it checks once per second, a clip can run up to about a second past one minute.
     */
    private Runnable AudioRecorderTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioRecordHelper != null) {
                long duration = audioRecordHelper.getRecordingTime();
                String timeFormatted = AudioRecordHelper.getFormattedTime(duration);

                recordingTime.setText(timeFormatted);
                // Returning without reposting ends the timer loop; stopRecording then leads to
                // onRecorderStopped.
                if (duration > 60000) {
                    stopRecording();
                    return;
                }
                // Reposts itself for the next tick one second later.
                AudioRecordingTimeHandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Saves the bitmap into MediaStore as a new image titled "Title" and returns the URI of the
     * inserted item.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
}
