/*
 * Supplies selection-library keys for a RecyclerView, using the adapter's item ids as keys and
 * view holder layout positions as positions.
 */
package at.gallavel.emerec.dispatcher;

import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerItemKeyProvider extends ItemKeyProvider<Long> {
    private final RecyclerView recyclerView;

    public RecyclerItemKeyProvider(RecyclerView recyclerView) {
        super(0);
        this.recyclerView = recyclerView;
    }

    public int findPosition(long key) {
        RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForItemId(key);
        // Only a view holder that is currently attached can be found, and it requires the adapter
        // to have stable ids. Otherwise this returns -1, RecyclerView's no-position value.
        return holder != null ? holder.getLayoutPosition() : -1;
    }

    @Override
    public int getPosition(Long key) {
        return this.findPosition(key.longValue());
    }

    @Override
    public Long getKey(int position) {
        Long key;
        // With no adapter attached there is no key, so null is returned.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            key = adapter.getItemId(position);
        } else {
            key = null;
        }

        return key;
    }
}
