// Stand-in for androidx.recyclerview:recyclerview-selection.
package androidx.recyclerview.selection;

/** The type of the selection keys. */
public abstract class StorageStrategy<K> {

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
        };
    }
}
