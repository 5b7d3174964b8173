// Stand-in for the Google Places SDK (com.google.android.libraries.places).
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
