/*
 * Shows one image full screen with pinch-zoom and binds to the socket service while it is open.
 * onCreate sets up the toolbar, then has Glide load the image from the intent data into the
 * ImageView. The request listener swaps the progress view for either the image or the error view,
 * and refreshes the zoom attacher once a bitmap arrives. The service binder is stored when the
 * connection arrives; the activity then moves the service to the foreground on resume and to the
 * background on pause, and unbinds it in onDestroy.
 */
package at.gallavel.emerec.feed.feed.image;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.service.SocketIOService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.NoTransition;
import com.google.android.material.color.MaterialColors;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends AppCompatActivity {
    /**
     * Set as soon as bindService is called, so unbindFromService unbinds only after a bind and
     * never twice.
     */
    private boolean bound = false;
    /**
     * Stays null until onServiceConnected runs, so onPause and onResume skip the service until
     * then.
     */
    private SocketIOService.LocalBinder binder = null;

    private PhotoViewAttacher photoAttacher;

    private ImageView imageView;

    /**
     * The cast only works when the service returns its LocalBinder in the same process; the first
     * foreground switch happens here because onResume may run before the connection exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (SocketIOService.LocalBinder) service;
            binder.startForeground();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    /**
     * The URI travels as the intent data, and onCreate reads it with getData(), so it must not be
     * null.
     */
    public static Intent createIntent(Context context, final Uri uri) {
        final Intent intent = new Intent(context, ImageActivity.class);
        intent.setData(uri);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getDrawable(R.drawable.ic_action_close_black);
        // Tints the close icon with the theme's colorOnBackground, falling back to white when that
        // attribute is missing, so it stays visible on the background.
        drawable.setColorFilter(MaterialColors.getColor(this, R.attr.colorOnBackground, Color.WHITE), PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

        imageView = findViewById(R.id.imageView);

        final View progressView = findViewById(R.id.progress);
        final View errorView = findViewById(R.id.errorView);

        // The attacher wraps the ImageView before any bitmap exists; onResourceReady calls
        // update() so it recomputes its matrix for the loaded image.
        photoAttacher = new PhotoViewAttacher(imageView);

        final Uri imageUri = getIntent().getData();

        // No disk cache is used, so each opening fetches the image again instead of keeping it on
        // disk.
        final RequestBuilder<Bitmap> glideRequest = Glide.with(getApplicationContext())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // URIs that contain the configured picture URL are wrapped by AppUtils into an authorized
        // Glide URL; any other URI is loaded as it is.
        glideRequest.load(imageUri.toString().contains(AppConfig.getPictureUrl(this))
                ? AppUtils.INSTANCE.buildAuthorizedGlideUrl(this, imageUri.toString())
                : imageUri);

        glideRequest.listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable final GlideException e, final Object model,
                                        final Target<Bitmap> target, final boolean isFirstResource) {
                // Returning false lets Glide still hand the failure to the target after the error
                // view is shown.
                errorView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap bitmap, final Object model,
                                           final Target<Bitmap> target, final DataSource dataSource,
                                           final boolean isFirstResource) {
                // Returning true below tells Glide the listener has consumed the result, so the
                // bitmap has to be set on the target here, with no transition.
                target.onResourceReady(bitmap, new NoTransition<>());

                photoAttacher.update();

                errorView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                return true;
            }
        });
        glideRequest.into(imageView);

        // Binding comes after the load has started, so the image request does not wait for the
        // service.
        bindToService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.unbindFromService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (binder != null) {
            binder.startBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (binder != null) {
            binder.startForeground();
        }
    }

    void bindToService() {
        final Intent intent = new Intent(this, SocketIOService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
