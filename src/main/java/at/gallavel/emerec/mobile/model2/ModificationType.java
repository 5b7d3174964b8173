/*
 * Three modification kinds, decoded from their ordinal.
 */
package at.gallavel.emerec.mobile.model2;

public enum ModificationType {
    NONE,
    MODIFIED,
    DELETED;

    private static final ModificationType[] enumValues = ModificationType.values();
    /**
     * Valid ordinals are 0 to 2, so 3 throws ArrayIndexOutOfBoundsException instead of returning a
     * constant.
     */
    public static ModificationType fromOrdinal(int ordinal) {
        return enumValues[ordinal];
    }

}
