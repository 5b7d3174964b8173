// Stand-in for the Google Places SDK (com.google.android.libraries.places).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The autocomplete screen is Google's: here its intent only carries the request, and its result
 * intent carries a Place under "places/selected_place" (RESULT_OK) or a Status under
 * "places/status" (result code 2, an error).
 */
public final class Autocomplete {
    private static final String ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE";
    private static final String EXTRA_PLACE = "places/selected_place";
    private static final String EXTRA_STATUS = "places/status";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private LocationBias locationBias;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Intent build(Context context) {
            if (!Places.isInitialized()) {
                throw new IllegalStateException("Places must be initialized first.");
            }
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field field : fields) {
                names.add(field.name());
            }
            // The intent names an action rather than the SDK's own activity class, so only an
            // activity that handles that action can answer it.
            Intent intent = new Intent(ACTION)
                    .putExtra("places/mode", mode.name())
                    .putStringArrayListExtra("places/fields", names);
            if (locationBias instanceof RectangularBounds) {
                RectangularBounds bounds = (RectangularBounds) locationBias;
                intent.putExtra("places/location_bias", new LatLngBounds(bounds.getSouthwest(), bounds.getNortheast()));
            }
            return intent;
        }
    }
}
