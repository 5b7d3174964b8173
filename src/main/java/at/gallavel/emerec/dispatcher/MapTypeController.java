/*
 * Reads and changes the Google Maps display type, keeping the choice in AppPreferences.
 * applyMapType restores the saved type onto a map. showMapTypeDialog offers three types in a
 * single-choice dialog, applies the picked one to the map at once and saves it for later calls.
 */
package at.gallavel.emerec.dispatcher;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.android.gms.maps.GoogleMap;

public final class MapTypeController {

    private final Context context;

    public final void applyMapType(GoogleMap map) {
        // This sets the map to whatever integer is stored, with no mapping step.
        map.setMapType(AppPreferences.getMapType(this.context));
    }

    public final void showMapTypeDialog(final GoogleMap map) {
        int current = AppPreferences.getMapType(this.context);
        // This is the inverse of the click mapping: stored NORMAL gives position 0, HYBRID gives 1,
        // TERRAIN gives 2. Any other stored value preselects position 0.
        int onItem = current != GoogleMap.MAP_TYPE_TERRAIN ? (current == GoogleMap.MAP_TYPE_HYBRID ? 1 : 0) : 2;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int position) {
                // list positions map to GoogleMap map type constants
                int mapType;
                switch (position) {
                    case 0:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        break;
                    case 1:
                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                        break;
                    case 2:
                        mapType = GoogleMap.MAP_TYPE_TERRAIN;
                        break;
                    default:
                        String message = "unknown position".toString();
                        // Only positions 0 to 2 have a map type; any other position throws before
                        // the map or the preference is touched.
                        throw new IllegalStateException(message);
                }

                // The map is updated first and the choice is stored afterwards, so the next
                // applyMapType call shows the same type.
                map.setMapType(mapType);
                AppPreferences.setMapType(context, mapType);
            }
        };

        (new AlertDialog.Builder(this.context)).setTitle(R.string.select_map_type).setSingleChoiceItems(R.array.mapTypes, onItem, listener).setNeutralButton(R.string.close_label, null).show();
    }

    public MapTypeController(Context context) {
        super();
        this.context = context;
    }
}
