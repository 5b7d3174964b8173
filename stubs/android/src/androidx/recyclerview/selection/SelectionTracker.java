// Stand-in for androidx.recyclerview:recyclerview-selection.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selected keys of a RecyclerView. A tap toggles an item while anything is selected, or
 * when it lands in the item's selection hotspot; a long press selects. Changed rows are rebound
 * with SELECTION_CHANGED_MARKER as payload and observers are told.
 */
public class SelectionTracker<K> {
    public static final String SELECTION_CHANGED_MARKER = "Selection-Changed";

    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    private final RecyclerView.Adapter<?> adapter;
    private final ItemKeyProvider<K> keyProvider;
    private final SelectionPredicate<K> predicate;

    private SelectionTracker(RecyclerView.Adapter<?> adapter, ItemKeyProvider<K> keyProvider,
                             SelectionPredicate<K> predicate) {
        this.adapter = adapter;
        this.keyProvider = keyProvider;
        this.predicate = predicate;
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return selection.contains(key);
    }

    /** Adds the key, replacing the others when the predicate allows only one. */
    public boolean select(K key) {
        if (selection.contains(key) || !predicate.canSetStateForKey(key, true)) {
            return false;
        }
        if (!predicate.canSelectMultiple()) {
            for (K other : new ArrayList<>(selection.keys)) {
                selection.keys.remove(other);
                itemChanged(other);
            }
        }
        selection.keys.add(key);
        itemChanged(key);
        selectionChanged();
        return true;
    }

    public boolean deselect(K key) {
        if (!selection.contains(key) || !predicate.canSetStateForKey(key, false)) {
            return false;
        }
        selection.keys.remove(key);
        itemChanged(key);
        selectionChanged();
        return true;
    }

    private void itemChanged(K key) {
        int position = keyProvider.getPosition(key);
        if (position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
        }
    }

    private void selectionChanged() {
        for (SelectionObserver<K> observer : observers) {
            observer.onSelectionChanged();
        }
    }

    private void onTap(ItemDetailsLookup.ItemDetails<K> details, MotionEvent e) {
        K key = details == null ? null : details.getSelectionKey();
        if (key == null) {
            return;
        }
        if (isSelected(key)) {
            deselect(key);
        } else if (hasSelection() || details.inSelectionHotspot(e)) {
            select(key);
        }
    }

    /**
     * This observer has only onSelectionChanged, so observers are not told which key changed; the
     * library's SelectionObserver also has onItemStateChanged, onSelectionRefresh and
     * onSelectionRestored.
     */
    public abstract static class SelectionObserver<K> {
        public void onSelectionChanged() {
        }
    }

    /**
     * The library's predicate also has canSetStateAtPosition, which this stub neither declares nor
     * consults.
     */
    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        /** The RecyclerView must have its adapter already. */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            // selectionId and storage are ignored; in the library they key and serialise the
            // selection for saved instance state, which this stub cannot save or restore.
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            SelectionTracker<K> tracker = new SelectionTracker<>(recyclerView.getAdapter(), keyProvider, predicate);
            GestureDetector gestures = new GestureDetector(recyclerView.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            tracker.onTap(detailsLookup.getItemDetails(e), e);
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                            if (details != null && details.getSelectionKey() != null) {
                                tracker.select(details.getSelectionKey());
                            }
                        }
                    });
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    gestures.onTouchEvent(e);
                    return false;
                }
            });
            return tracker;
        }
    }
}
