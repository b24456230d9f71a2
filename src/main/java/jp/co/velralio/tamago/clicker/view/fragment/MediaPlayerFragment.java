/*
 * Plays the media URI from the host activity's intent in a MediaPlayerView with a MediaController,
 * and keeps the playback position across pause, recreation and replay. onCreate reads the start
 * offset from the URI's playbackstart parameter and any saved position. onCreateView and onResume
 * set the URI, and onPrepared starts playback, seeks to resumePosition and sizes the view to the
 * video. onCompletion arms seekPending so the next start goes back to startPosition unless the
 * user seeks first. Audio-only media, with zero video width or height, shows album art over a
 * black layer; the host must be a MediaPlayerActivity.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.custom.MediaPlayerView;

public final class MediaPlayerFragment extends Fragment
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayerView.MediaPlayerViewListener {

	private static final String TAG = MediaPlayerFragment.class.getSimpleName();

	// UI
	private MediaPlayerView playerView;
	private ImageView albumArt;
	private ProgressBar loadingIndicator;
	private FrameLayout blackLayer;


	/**
	 * True from onPrepared until the next reloadVideo or onPause; it decides whether a position is
	 * read live from the player or taken from resumePosition.
	 */
	private boolean isPlaying;
	/**
	 * Milliseconds to seek to on the next prepare; onPrepared consumes it and resets it to 0.
	 */
	private int resumePosition = 0;

	// Position to seek to when playback starts again after completion
	private int startPosition = 0;

	// Seek to startPosition on the next play
	private boolean seekPending = false;

	private Uri videoUri;

	private MediaController mediaController;
	/**
	 * Null until the first onPrepared; refreshVideoSize checks for that before using it.
	 */
	private MediaPlayer mediaPlayer; // MediaPlayer set on Prepare
	/**
	 * Chooses between fitting the video inside the space left by the title and navigation bars and
	 * using the full screen height.
	 */
	public boolean fillScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity();
		DebugAction action = DebugAction.LINK_HANDLER_MULTIMEDIA;
		DebugLogger.begin();

		Intent mediaIntent = getActivity().getIntent();
		// Expects the launching intent to carry a data URI.
		videoUri = mediaIntent.getData();

		resumePosition = parseStartPosition(videoUri.toString());
		// startPosition keeps the URI offset for replays, even when saved state below overrides
		// resumePosition; both are -1 when the parameter is absent.
		startPosition = resumePosition;
		if (savedInstanceState != null) {
			resumePosition = savedInstanceState.getInt("pos", resumePosition);
		}

		new StringBuilder("onCreate Position: ").append(resumePosition);
	}

    /**
     * Gets position to start playback from Uri
     * @param url uri
     * @return number of milliseconds to start playback
     */
    private static int parseStartPosition(String url) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // -1 is returned when no usable parameter is found, and seekToPosition ignores it.
        int startPosition = -1;

        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);

        // The name match ignores case and the first non-negative integer wins; for example
        // playbackstart=90 returns 90000 milliseconds.
        for (UrlQuerySanitizer.ParameterValuePair parameterValuePair : sanitizer.getParameterList()) {
            if (parameterValuePair.mParameter.equalsIgnoreCase("playbackstart")) {
                try {
                    startPosition = Integer.parseInt(parameterValuePair.mValue);
                    // A negative value is skipped but stays in startPosition, so playbackstart=-5
                    // alone returns -5, which seekToPosition ignores like -1.
                    if (startPosition < 0) { //catch negative value
                        continue;
                    }
                    //convert to milliseconds
                    startPosition *= 1000;

                    //success!
                    break;
                } catch (NumberFormatException ex) {
                    // An unparseable value leaves startPosition at its previous value and the loop
                    // goes on to later parameters.
                    String.format("Cannot parse playback start time to integer: (%s)", url);
                }
            }
        }

        return startPosition;
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_mediaplayer", ResourceType.LAYOUT),
                container, false);

		// Listeners are registered before reloadVideo so onPrepared, errors and completion reach
		// this fragment.
		mediaController = new MediaController(getActivity());

		// Get references to views
		albumArt = (ImageView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
				"zclicker_imageViewAlbumArt", ResourceType.VIEW));
		playerView = (MediaPlayerView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
				"zclicker_videoViewMediaPlayer", ResourceType.VIEW));

		playerView.setMediaController(mediaController);

		playerView.setOnPreparedListener(this);
		playerView.setOnErrorListener(this);
		playerView.requestFocus();
		playerView.setOnCompletionListener(this);
		playerView.setOnPlayListener(this);

		mediaController.setAnchorView(playerView);

		loadingIndicator = (ProgressBar) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
				"zclicker_loadingIndicator", ResourceType.VIEW));
		blackLayer = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
				"zclicker_blackLayer", ResourceType.VIEW));

		new StringBuilder("onCreateView Position: ").append(resumePosition);

		//Load Video
		albumArt.setVisibility(View.GONE);
		blackLayer.setVisibility(View.GONE);
		playerView.setVisibility(View.VISIBLE);
		loadingIndicator.setVisibility(View.VISIBLE);
		reloadVideo();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		//Save instance state
		savedInstanceState.putInt("pos", isPlaying ? playerView.getCurrentPosition() : resumePosition);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size may have changed, so the view is sized again from the current video.
        refreshVideoSize();
    }

    /**
     * Set the required size of the video
     */
    public void refreshVideoSize() {
        // Resizes only after prepare, while playing, and for media with a video track; audio and
        // unprepared states are left as they are.
        if (mediaPlayer != null && isPlaying && mediaPlayer.getVideoHeight() > 0 && mediaPlayer.getVideoWidth() > 0) {
            onVideoSizeChanged(mediaPlayer, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

	@Override
	public void onResume() {
		super.onResume();

        // onResume reloads because onPause stopped playback; on first start this follows the load
        // in onCreateView, so the URI is set twice.
        albumArt.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
		loadingIndicator.setVisibility(View.VISIBLE);

		reloadVideo();
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("KEY_CUSTOM_TITLE");
			// Each lookup is null-checked, so a layout without the title bar or text leaves the
			// title unchanged.
			if (title != null) {
				// show the custom title in the title bar of the activity
				MediaPlayerActivity activity = (MediaPlayerActivity) getActivity();
				View titleBar = activity.findViewById(ResourceHelper.getResourceId(activity,
						"zclicker_mediaTitleBarLayout", ResourceType.VIEW));
				if (titleBar != null) {
					TextView titleText = (TextView) titleBar.findViewById(ResourceHelper.getResourceId(activity,
							"zclicker_titleText", ResourceType.VIEW));
					if (titleText != null) {
						titleText.setText(title);
					}
				}
			}

			// fullscreen handling for custom media uri
			boolean isFullscreen = intent.getBooleanExtra("fullscreen", false);
			((MediaPlayerActivity) getActivity()).setFullscreen(isFullscreen);
		}

		getActivity();
		DebugAction multimediaAction = DebugAction.LINK_HANDLER_MULTIMEDIA;
		DebugLogger.end();
		getActivity();
		DebugAction tappedLinkAction = DebugAction.TAPPED_LINK;
		DebugLogger.end();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The position must be read before stopPlayback; when not playing, the earlier value is
		// kept, such as a resume position whose prepare never finished.
		resumePosition = isPlaying ? playerView.getCurrentPosition() : resumePosition;
		isPlaying = false;

		playerView.stopPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		playerView.setVisibility(View.VISIBLE);
		loadingIndicator.setVisibility(View.GONE);

		if (playerView != null) {
			isPlaying = true;
			playerView.start();

			new StringBuilder("Position: ").append(resumePosition);
			// The seek comes after start; resetting to 0 means a later prepare without an onPause
			// in between starts at the beginning.
			seekToPosition(resumePosition);
			resumePosition = 0;

			mediaPlayer = mp;

			// Zero video width or height is treated as audio, so the view is not resized.
			if (mediaPlayer.getVideoHeight() == 0 || mediaPlayer.getVideoWidth() == 0) { //Is Audio
				//Set Album Art for Audio
				albumArt.setVisibility(View.VISIBLE);
                blackLayer.setVisibility(View.VISIBLE);

			} else { //Use Video Extending -- Set Size of PlayerView based on Video Size
				onVideoSizeChanged(mediaPlayer, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
			}

			// Registered after the first explicit sizing; later size changes arrive through
			// onVideoSizeChanged.
			mediaPlayer.setOnVideoSizeChangedListener(this);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		//Once the video completes, seek back to the start position
		//when playback starts again
		seekPending = true;
	}

	private void seekToPosition(int seekPosition) {

		// Negative positions are ignored and positions at or past the end are clamped; with
		// duration 60000, a seek to 90000 goes to 60000.
		int duration = playerView.getDuration();
		if (seekPosition >= 0 && seekPosition < duration) {
			playerView.seekTo(seekPosition);
		} else if (seekPosition >= duration) {
			playerView.seekTo(duration);
		}
	}

	@Override
	public void onSeekRequested() {
		//user requested video to seek, halt the start position pending
		seekPending = false;
	}

	@Override
	public void onPlayStarted() {
		//Check to see if playback position needs to be seek to initial start position
		if (seekPending) {
			// Replay after completion rewinds to the URI offset; with startPosition -1 no seek
			// happens.
			seekToPosition(startPosition);
			seekPending = false;
		}
	}

	private void reloadVideo() {
		// Playback counts as stopped until onPrepared runs for the new URI.
		isPlaying = false;

		if (playerView != null && videoUri != null) {
			playerView.setVideoURI(videoUri);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		new StringBuilder("onError: ").append(what).append(",").append(extra);

		// Hides the spinner and returns false, reporting the error as not handled.
		loadingIndicator.setVisibility(View.GONE);

		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		new StringBuilder("onVideoSizeChanged: ").append(width).append(",").append(height);

		//re-hide the album art before the layout is changed
		if(mp.getVideoHeight() != 0 && mp.getVideoWidth() != 0) {
			albumArt.setVisibility(View.GONE);
            blackLayer.setVisibility(View.GONE);
		}

		// Set playerview to a fixed aspect ratio
		double videoAspectRatio = (double) width / height;
		Point screenSize = ScreenUtil.getScreenSize(getActivity());
		int leftPaddingAndRightPadding = getActivity().getResources().getDimensionPixelSize(
				ResourceHelper.getResourceId(getActivity(), "zclicker_titlebar_height", ResourceType.DIMENSION)) + ScreenUtil
				.getNavigationBarHeight(getActivity());
		double screenAspectRatio = (double) screenSize.x / screenSize.y;
		double screenAspectRatioExcludingPadding = (double) screenSize.x / (screenSize.y - leftPaddingAndRightPadding);

		int videoHeight;
		int videoWidth;
		// A 720×1280 video (0.5625) on that screen with fillScreen false gives scale 1280/1720 ≈
		// 0.744, so 967×1720.
		if (screenAspectRatioExcludingPadding > videoAspectRatio && !fillScreen) { // fit video within screen space excluding title bar and navigation bar
			double scaleFactor = (double) height /(screenSize.y - leftPaddingAndRightPadding);
			videoHeight = (int) (height / scaleFactor);
			videoWidth = (int) (width / scaleFactor);

		} else if (screenAspectRatio > videoAspectRatio && fillScreen) { /* fit video with no extra space */
            double scaleFactor = (double) height / screenSize.y;
            videoHeight = (int) (height / scaleFactor);
            videoWidth = (int) (width / scaleFactor);

		} else { /* fill screen */
			// Maximize the width of the video while maintaining aspect ratio
			videoWidth = screenSize.x;
			videoHeight = (int) (videoWidth / videoAspectRatio);
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerView.getLayoutParams();
		layoutParams.width = videoWidth;
		layoutParams.height = videoHeight;

		playerView.setLayoutParams(layoutParams);
	}
}
