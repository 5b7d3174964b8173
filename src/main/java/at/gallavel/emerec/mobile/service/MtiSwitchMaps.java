/*
 * Lookup arrays indexed by a constant's ordinal() that map ApiError and Info constants to small
 * case numbers for switch statements; any constant not assigned here keeps the default 0.
 */
package at.gallavel.emerec.mobile.service;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;

// Ordinal lookup tables for switches over the MTI enums.
public final class MtiSwitchMaps {
    public static final int[] $SwitchMap$de$velravik$android$mti$enums$ApiError = new int[ApiError.values().length];
    public static final int[] $SwitchMap$de$velravik$android$mti$enums$Info;

    static {
        // Only OK gets a case number, so every other ApiError ordinal maps to 0 and matches no
        // case label.
        $SwitchMap$de$velravik$android$mti$enums$ApiError[ApiError.OK.ordinal()] = 1;
        $SwitchMap$de$velravik$android$mti$enums$Info = new int[Info.values().length];
        $SwitchMap$de$velravik$android$mti$enums$Info[Info.MAPTRIP_STARTED.ordinal()] = 1;
        $SwitchMap$de$velravik$android$mti$enums$Info[Info.MAPTRIP_WAS_RESTORED.ordinal()] = 2;
        $SwitchMap$de$velravik$android$mti$enums$Info[Info.SERVER_IS_CLOSING.ordinal()] = 3;
    }
}
