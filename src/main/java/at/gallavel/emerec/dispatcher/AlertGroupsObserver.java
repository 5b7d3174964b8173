/*
 * Recomputes whether the operation can be submitted each time the alert group list changes. It
 * asks the view model through canSubmitFor and writes that boolean into the mediator it was given.
 */
package at.gallavel.emerec.dispatcher;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.List;

final class AlertGroupsObserver implements Observer<List<? extends AlertGroupInfo>> {
    final MediatorLiveData data;

    final OperationViewModel viewModel;

    AlertGroupsObserver(MediatorLiveData data, OperationViewModel viewModel) {
        this.data = data;
        this.viewModel = viewModel;
    }

    public final void onChanged(List<? extends AlertGroupInfo> alertGroups) {
        boolean canSubmit = OperationViewModel.canSubmitFor(this.viewModel);
        this.data.setValue(canSubmit);
    }
}
