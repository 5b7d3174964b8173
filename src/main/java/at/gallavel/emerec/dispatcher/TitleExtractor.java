/*
 * Maps a list of OrgEntry objects to their titles, keeping their order; fetchTitles uses it on the
 * IO thread.
 */
package at.gallavel.emerec.dispatcher;

import at.gallavel.emerec.mobile.model.OrgEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import rx.functions.Func1;

final class TitleExtractor<T, R> implements Func1<List<OrgEntry>, List<String>> {
    public static final TitleExtractor INSTANCE = new TitleExtractor();

    public final List<String> call(List<OrgEntry> items) {
        // The capacity is the input's size, since a List is a Collection; the default of 10
        // applies only to non-collections.
        ArrayList<String> titles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator<OrgEntry> iterator = items.iterator();

        while (iterator.hasNext()) {
            OrgEntry item = iterator.next();

            titles.add(item.getTitle());
        }

        return titles;
    }
}
