/*
 * Host activity for the settings screens. It opens either the invitation screen or the main
 * settings, then swaps further screens into the same container with slide animations and a back
 * stack. It binds to the socket service for its whole life, moving the service to the foreground
 * on resume and to the background on pause. Fragments report results through showSnackbar, which
 * finds the root layout through a view cache.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.service.SocketIOService;
import at.gallavel.emerec.mobile.navigation.RealtimeSession;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

/*
 * Main activity for managing the preferences of the app.
 * */
public final class SettingsActivity extends AppCompatActivity {
    /**
     * True from bindToService until unbindFromService, so unbindService runs at most once per
     * bind.
     */
    private boolean bound;
    /**
     * Null until the service connects. Pause and resume skip the service calls until then.
     */
    private SocketIOService.LocalBinder binder;

    public final boolean isSocketConnected() {
        SocketIOService.LocalBinder localBinder = this.binder;
        // Reports false while the service has not connected yet.
        return localBinder != null && localBinder.isConnected();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = (SocketIOService.LocalBinder) service;
            if (binder != null)
                binder.startForeground();
            // Publishes the connection state to the shared realtime session as soon as the binder
            // arrives.
            RealtimeSession.Companion.getInstance().setConnected(binder != null && binder.isConnected());
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private final void bindToService() {
        Intent intent = new Intent(this, SocketIOService.class);
        bindService(intent, this.connection, BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides out to the right, matching the pop animations that showFragment sets.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only on first creation. After recreation the fragment manager restores the screen that
        // was already shown.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if ("ACTION_INVITE".equals(intent.getAction())) {
                // Not added to the back stack, so back from the first screen finishes the
                // activity.
                getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new InvitationFragment()).commit();
                // Clears the action so that later reads of this intent no longer see the invite
                // request.
                intent.setAction(null);
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new MainSettingsFragment()).commit();
            }
        }
        // Runs on every creation, including recreation, and is paired with unbinding in onDestroy.
        bindToService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button, including its animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (binder != null) {
            if (binder != null) {
                binder.startBackground();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (binder != null) {
            if (binder != null) {
                binder.startForeground();
            }
        }
    }

    private final void unbindFromService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    public final void showSnackbar(String text, boolean error) {
        // The root layout is cast to RelativeLayout, so that view in the layout must be one.
        Snackbar snackbar = Snackbar.make((RelativeLayout) findCachedViewById(ViewIds.settingsRootLayout), text, Snackbar.LENGTH_LONG);
        if (error) {
            // Error snackbars get the secondary colour as background; normal ones keep the
            // default.
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.secondaryColor));
        }
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        // Lets longer messages wrap to three lines instead of being cut short.
        snackbarText.setMaxLines(3);
        snackbar.show();
    }

    public final void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        // The back stack entry lets back return to the previous settings screen.
        fragmentTransaction.replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private HashMap viewCache;

    /**
     * Views are cached for the activity's lifetime, since its content view is set once in
     * onCreate.
     */
    public View findCachedViewById(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View)viewCache.get(i);
        if (view==null) {
            view = findViewById(i);
            viewCache.put(i,view);
        }
        return view;
    }
}
