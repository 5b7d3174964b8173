package at.gallavel.emerec.dispatcher;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

/**
 * Ignores the emitted state and recomputes canSubmit from all three sources.
 */
final class AddressStateObserver implements Observer<SearchState> {
    final MediatorLiveData data;

    final OperationViewModel viewModel;

    AddressStateObserver(MediatorLiveData data, OperationViewModel viewModel) {
        this.data = data;
        this.viewModel = viewModel;
    }

    public final void onChanged(SearchState searchState) {
        boolean canSubmit = OperationViewModel.canSubmitFor(this.viewModel);
        this.data.setValue(canSubmit);
    }
}
