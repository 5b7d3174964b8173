package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * Using the Geocoder you can get the coordinates of given address.
 */
@Keep
public interface GeocoderListener {
    /**
     * Will be called as a result to the 'getGeocodedAddress' call
     *
     * @param requestID       A correlation id for requests
     * @param error           Error code; OP_SUCCESS if ok
     * @param latitude        latitude of the geocoded position
     * @param longitude       longitude of the geocoded position
     * @param country         country of the geocoded address
     * @param region          region of the geocoded address
     * @param city            city of the geocoded address
     * @param postalCode      postal/ZIP code of the geocoded address
     * @param street          street of the geocoded address
     * @param houseNumber     houseNumber/building of the geocoded address
     */
    void getGeocodedAddressResult(int requestID, ApiError error, double latitude, double longitude, String country, String region, String city, String postalCode, String street, String houseNumber);

    /**
     * Will be called as a result to the 'geocodeAddress' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void geocodeAddressResult(int requestID, int index, ApiError error);

}
