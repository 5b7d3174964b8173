/*
 * Classifies the secondary text for the form. Blank text gives Dismissed, text longer than 100
 * characters gives Selected(100), and anything else gives Idle.
 */
package at.gallavel.emerec.dispatcher;

import androidx.arch.core.util.Function;

import kotlin.text.StringsKt;

public final class SecondaryTextMapper<I, O> implements Function<String, SearchState> {
    @Override
    public final at.gallavel.emerec.dispatcher.SearchState apply(String it) {
        return StringsKt.isBlank(it) ? SearchState.Dismissed.INSTANCE : (it.length() > 100 ? (SearchState) (new SearchState.Selected(100)) : SearchState.Idle.INSTANCE);
    }
}
