/*
 * Wraps an Android Address as an OperationItem so search results can be handled like operation
 * items. Location and title are worked out from the address on each call.
 */
package at.gallavel.emerec.mobile.model2;

import android.location.Address;

import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.navigation.AddressFormatter;

import lombok.Getter;

public class AddressItem extends OperationItem {

    @Getter private Address address;

    /**
     * Fixes the id at -1 and the type at SEARCH_RESULT's ordinal. setL(getL()) also stores the
     * derived coordinates in the inherited field.
     */
    public AddressItem(Address address) {
        this.address = address;
        setId(-1L);
        setTy(ObjectType.SEARCH_RESULT.ordinal());
        setL(getL());
    }


    /**
     * Builds a new GeoLocation on each call. Only coordinates the address reports are copied, with
     * longitude as x and latitude as y.
     */
    @Override
    public GeoLocation getL() {
        GeoLocation loc = new GeoLocation();
        if (address.hasLongitude())
            loc.setX(address.getLongitude());
        if (address.hasLatitude())
            loc.setY(address.getLatitude());
        return loc;
    }

    @Override
    public String getTi() {
        return AddressFormatter.formatAddress(address);
    }
}
