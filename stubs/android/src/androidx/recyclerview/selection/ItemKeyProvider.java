// Stand-in for androidx.recyclerview:recyclerview-selection.
package androidx.recyclerview.selection;

/** Maps adapter positions to selection keys and back. */
public abstract class ItemKeyProvider<K> {
    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    /** Returns RecyclerView.NO_POSITION when the key has no position. */
    public abstract int getPosition(K key);
}
