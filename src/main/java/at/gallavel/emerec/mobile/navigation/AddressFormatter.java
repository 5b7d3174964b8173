/*
 * Turns an Android Address into one display line, and returns an empty string for null.
 */
package at.gallavel.emerec.mobile.navigation;

import android.location.Address;

/**
 * Formats address objects.
 *
 */
public class AddressFormatter {
    public static String formatAddress(Address address) {
        if(address == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines; lines are joined with a comma and
        // space, e.g. lines A and B give "A, B".
        if(address.getMaxAddressLineIndex() >= 0) { // join the address lines
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(address.getAddressLine(i));
            }

        } else {
            // Fallback without lines: admin area, then country code and country name, e.g. R, CC
            // and N give "R, CC N"; missing parts are left out together with their separators.
            if(address.getAdminArea() != null) {
                result.append(address.getAdminArea());
            }
            if(address.getCountryCode() != null || address.getCountryName() != null) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                if(address.getCountryCode() != null) {
                    result.append(address.getCountryCode());
                }
                if (address.getCountryName() != null) {
                    if(address.getCountryCode() != null) {
                        result.append(" ");
                    }
                    result.append(address.getCountryName());
                }
            }
        }
        return result.toString();
    }
}
