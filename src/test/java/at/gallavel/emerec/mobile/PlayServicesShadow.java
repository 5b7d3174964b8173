// Stand-in for the host's Google Play services (shadows-playservices has no version that runs under Robolectric 4.18.1).
package at.gallavel.emerec.mobile;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Play services installed and up to date, as the app's availability check asks. */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesShadow {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
