/*
 * Plays the video whose URI is the intent's data, with media controls, starting as soon as it is
 * prepared and closing the screen when it ends. While open it binds SocketIOService and asks its
 * binder to go foreground, switches it to background on pause and back to foreground on resume,
 * and unbinds on destroy.
 */
package at.gallavel.emerec.feed.feed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.service.SocketIOService;

public class VideoViewActivity extends AppCompatActivity {
    private MediaController mediaController;

    /**
     * Stays null until the connection callback arrives, and the onPause and onResume calls are
     * skipped until then.
     */
    private SocketIOService.LocalBinder service = null;
    private boolean bound = false;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VideoViewActivity.this.service = (SocketIOService.LocalBinder) service;
            // Connection callbacks arrive asynchronously and may come after onResume, so
            // foreground is requested here as well.
            VideoViewActivity.this.service.startForeground();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final VideoView videoView = findViewById(R.id.video_view);
        Uri videoUri = getIntent().getData();

        videoView.requestFocus();
        videoView.setVideoURI(videoUri);
        videoView.setMediaController(mediaController = new MediaController(this));
        // Anchoring to the parent lets the controls lay out over the video's container.
        mediaController.setAnchorView((View) videoView.getParent());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

        // Binding starts after the player is set up, and the service binder is used only once
        // connected.
        bindSocketService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindSocketService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (service != null) {
            service.startBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (service != null) {
            service.startForeground();
        }
    }

    void bindSocketService() {
        // BIND_AUTO_CREATE creates the service if needed, and bound is set true without checking
        // bindService's result.
        bindService(new Intent(this, SocketIOService.class), connection, BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindSocketService() {
        // The flag keeps a second call from unbinding a connection that is no longer bound, which
        // unbindService would reject.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
}
