// Stand-in for androidx.recyclerview:recyclerview-selection.
package androidx.recyclerview.selection;

public final class SelectionPredicates {
    private SelectionPredicates() {
    }

    /** Any number of any items may be selected. */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
        return selectAnything(true);
    }

    /** At most one item may be selected; selecting another replaces it. */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectSingleAnything() {
        return selectAnything(false);
    }

    private static <K> SelectionTracker.SelectionPredicate<K> selectAnything(final boolean multiple) {
        return new SelectionTracker.SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(K key, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSelectMultiple() {
                return multiple;
            }
        };
    }
}
