package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * Using the Geocoder you can get the coordinates of given address.
 */
@Keep
public final class Geocoder {
    /**
     * This is a single static listener, and a second registration replaces the first.
     */
    private static GeocoderListener geocoderListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param geocoderListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(GeocoderListener geocoderListener) {
        // The qualifier is needed because the parameter shadows the field.
        Geocoder.geocoderListener = geocoderListener;
        // Geocoding takes two steps. geocodeAddress reports an index in geocodeAddressResult, and
        // that index is then passed to getGeocodedAddress to read the coordinates and address
        // parts.
        initGeocoderCallbacks();
    }

    /**
     * This function returns the pre-geocoded information, retrieved as a result to a geocoding operation.
     *
     * @param index index value given during the geocoding operations
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getGeocodedAddress(int index);

    /**
     * Geocodes address.
     *
     * @param country     country
     * @param region      region
     * @param city        city
     * @param postalCode  postal code
     * @param street      street
     * @param houseNumber house number
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int geocodeAddress(String country, String region, String city, String postalCode, String street, String houseNumber);

    /**
     * This is private and reached only through registerListener.
     */
    private static native void initGeocoderCallbacks();
}
