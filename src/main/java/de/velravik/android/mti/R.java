package de.velravik.android.mti;

/**
 * Resource identifiers.
 */
public final class R {

    /**
     * app_name String from R strings.
     */
    public static final class string {
        public static final int app_name = 2131755053;

        //because not instantiable
        private string() {
        }
    }

    //because not instantiable
    private R() {}
}
