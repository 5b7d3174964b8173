/*
 * Plays the video URI from the intent on a SurfaceView, with a MediaController overlay. The
 * MediaPlayer is created and prepared the first time the surface exists. onPrepared then starts
 * playback, wraps the player in MediaPlayerWrapper for the controller, seeks to any restored
 * position and shows the controls. In landscape the window is fullscreen and the action bar hides
 * and shows together with the controls. Taps on the toolbar's parent toggle both, and the playback
 * position is saved in the instance state so a recreated activity resumes there.
 */
package at.gallavel.emerec.feed.feed.playback;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.gallavel.emerec.mobile.R;

public class VideoActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private static final String TAG = VideoActivity.class.getSimpleName();

    private MediaPlayer mediaPlayer;

    private SurfaceHolder surfaceHolder;

    private MediaController mediaController;

    private MediaPlayerWrapper playerControl;

    private View toolbarParent;

    private Toolbar toolbar;

    /**
     * Milliseconds to resume from, restored under "current_position", which must match the key
     * written in onSaveInstanceState; onPrepared clears it after seeking.
     */
    private int seekPosition;

    /**
     * Kept in step with the controller by its hide/show overrides, because onTouch relies on it to
     * decide which one to call.
     */
    private boolean controlsVisible;
    private boolean portrait;

    @Override
    protected void onCreate(final Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);

        // A resource bool chooses the layout mode; when it is false the window goes fullscreen and
        // the action bar follows the controls.
        portrait = getResources().getBoolean(R.bool.portrait);

        if (!portrait) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_video);

        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));

        if (savedIntanceState != null) {
            seekPosition = savedIntanceState.getInt("current_position");
        }

        toolbar = findViewById(R.id.toolbar);
        toolbarParent = (View) toolbar.getParent();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SurfaceView surfaceView = findViewById(R.id.surfView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        mediaController = new MediaController(this) {
            @Override
            public void hide() {
                super.hide();

                controlsVisible = false;

                if (!portrait && getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
            }

            @Override
            public void show() {
                super.show();

                controlsVisible = true;

                if (!portrait && getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
            }
        };
        // Anchors the controller to the surface's parent, so the controls are placed over the
        // video area.
        mediaController.setAnchorView((View) surfaceView.getParent());

        toolbarParent.setOnTouchListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            // Stops before releasing, then clears the field so no later callback touches the
            // released player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (mediaController != null) {
            // The controller is disabled, hidden and detached from its anchor before the reference
            // is dropped.
            mediaController.setEnabled(false);
            mediaController.hide();
            mediaController.setAnchorView(null);
            mediaController = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            // The player is only paused, not released; when the surface is created again,
            // surfaceCreated reuses it and onPrepared starts it once more.
            mediaPlayer.pause();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        String.format("Start playing %d", seekPosition);

        mediaPlayer.start();
        // One wrapper is created and reused, because onPrepared runs again each time the surface
        // comes back.
        if (playerControl == null) {
            playerControl = new MediaPlayerWrapper();
        }

        playerControl.setMediaPlayer(mediaPlayer);

        mediaController.setMediaPlayer(playerControl);

        // The seek runs once: with 42000 restored, the player jumps to 42000 ms and the field
        // drops to 0, so a later surface recreation does not jump back.
        if (seekPosition > 0) {
            playerControl.seekTo(seekPosition);
            seekPosition = 0;
        }

        // Posting to the current thread's looper delays enabling and showing the controls until
        // this callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until the first onPrepared has created the wrapper.
        if (playerControl != null) {
            outState.putInt("current_position", playerControl.getCurrentPosition());
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only ACTION_DOWN is consumed, and only once playback is set up; other events fall
        // through by returning false.
        if (mediaPlayer != null && playerControl != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlsVisible) {
                mediaController.hide();
            } else {
                mediaController.show();
            }

            return true;
        }

        return false;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder arg0, final int arg1, final int arg2, final int arg3) {
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            // First surface: the player gets the display, the data source from the intent data,
            // cropping scale-to-fit and the music stream. onPrepared, registered here, runs once
            // the synchronous prepare has finished.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDisplay(surfaceHolder);
                final Uri videoUri = getIntent().getData();
                final String message = "Uri: " + videoUri.toString();
                mediaPlayer.setDataSource(this, videoUri);

                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } else {
                // Returning surface: the existing player is moved to the new holder and onPrepared
                // is called directly to resume, because it is already prepared.
                mediaPlayer.setDisplay(holder);
                onPrepared(mediaPlayer);
            }
        } catch (Exception e) {
            // Any failure, including missing intent data or a URI that cannot be opened, closes
            // the activity.
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder arg0) {
    }
}
