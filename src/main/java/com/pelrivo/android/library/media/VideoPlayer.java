package com.pelrivo.android.library.media;

import text.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.Log;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener
{
	private static final String TAG = VideoPlayer.class.getSimpleName();

	/**
	 * Extra key shared by playVideo, which sets it, and onCreate, which reads it.
	 */
	public static final String VIDEO_URI = "VIDEO_URI";

	private VideoView videoView = null;

	public static void playVideo(Activity source, String uri, boolean useExternalApp)
	{
		Intent intent;
		// The external-app path passes the URI as intent data, not under VIDEO_URI.
		if (useExternalApp)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			Uri videoUri = Uri.parse(uri);	// video path url
			intent.setDataAndType(videoUri, "video/*");
		}
		else
		{
			intent = new Intent(source, VideoPlayer.class);
			intent.putExtra(VideoPlayer.VIDEO_URI, uri);
		}

		source.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LibraryResources.layout.videoplayer);
		
		String uri = getIntent().getStringExtra(VIDEO_URI);
		// A missing or empty extra throws during onCreate, so the activity never shows.
		if (StringUtils.isEmpty(uri))
		{
			throw new IllegalArgumentException("missing video uri in extras with key " + VIDEO_URI);
		}
		videoView = (VideoView)findViewById(LibraryResources.id.videoview);
		// The completion listener is registered before start so finish runs when the video ends.
		videoView.setOnCompletionListener(this);

		Log.d(TAG, "play video with uri: " + uri);
		
		videoView.setVideoURI(Uri.parse(uri));
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// call finish on activity when video is completed
		finish();
	}
}
