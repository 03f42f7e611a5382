/*
 * Plays a video ad full screen from the URL passed to start(), inside an AdContainerLayout whose
 * close button is hidden. When playback ends the activity reports closed. A player error, a failed
 * start or a missing network reports failed. In each of these cases the activity finishes. The
 * back key is ignored while the video plays.
 */
package com.brarotra.sdk.common.ads.interstitial.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brarotra.sdk.internal.common.BaseActivity;
import com.brarotra.sdk.internal.common.ads.container.AdContainerLayout;
import com.brarotra.sdk.internal.common.ads.container.AdContainerListener;
import com.brarotra.sdk.internal.utils.Logger;
import com.brarotra.sdk.internal.utils.NetworkUtils;

public class BraroTraVideoActivity extends BaseActivity
{
	private static final String className = BraroTraVideoActivity.class.getName();
	/**
	 * The video URL travels as a plain string extra under this key.
	 */
	public final static String EXTRA_VIDEO_URL = className + ".video_url";

	RelativeLayout videoLayout;
	private VideoView videoView;
	private AdContainerLayout container;
	private String videoUrl;

	public static void start(Context context, String videoUrl, IBraroTraActivityListener listener)
	{
		Intent i = new Intent(context, BraroTraVideoActivity.class);
		i.putExtra(EXTRA_VIDEO_URL, videoUrl);
		BaseActivity.launch(context, i, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
		container = new AdContainerLayout(this, new AdContainerListener()
		{
			@Override
			public void onClose()
			{
				notifyClosed();
				BraroTraVideoActivity.this.finish();
			}
		});
		videoView = new VideoView(this);
		// No close button is offered while the video plays.
		container.setCloseVisible(false);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				notifyClosed();
				BraroTraVideoActivity.this.finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				notifyFailed();
				BraroTraVideoActivity.this.finish();
				return false;
			}
		});
		try
		{
			// Problems parsing the URL or starting playback are caught here, reported as failed,
			// and end the activity.
			videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyFailed();
			finish();
		}
		videoLayout = new RelativeLayout(this);
		// Full width with natural height, centred in the layout both ways.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoLayout.addView(videoView, lp);
		container.addView(videoLayout);
		setContentView(container);

		// The network check comes after playback was requested; without a network the ad counts as
		// failed and the activity ends.
		if(NetworkUtils.isNetworkAvailable(this))
		{
			notifyShown();
		}
		else
		{
			Logger.log("No network available.");
			notifyFailed();
			finish();
		}
	}

	/**
	 * Left empty so the back key neither closes the activity nor reports anything.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Abandons audio focus with a null listener; errors from the audio service are only
			// printed.
			AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
			if (am != null)
				am.abandonAudioFocus(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		// Playback pauses and resumes along with the activity.
		videoView.pause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		videoView.resume();
		super.onResume();
	}
}
