/*
 * Writes OperationViewModel.canSubmitFor(viewModel) into the mediator each time the SearchState
 * source it observes emits.
 */
package at.gallavel.emerec.dispatcher;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

/**
 * Ignores the emitted state and recomputes canSubmit from all three sources.
 */
final class TitleStateObserver implements Observer<SearchState> {
    final MediatorLiveData data;

    final OperationViewModel viewModel;

    TitleStateObserver(MediatorLiveData data, OperationViewModel viewModel) {
        this.data = data;
        this.viewModel = viewModel;
    }

    public final void onChanged(SearchState searchState) {
        // The result depends only on the view model, so every emission stores a freshly computed
        // Boolean even when this source's state is unchanged.
        boolean canSubmit = OperationViewModel.canSubmitFor(this.viewModel);
        this.data.setValue(canSubmit);
    }
}
