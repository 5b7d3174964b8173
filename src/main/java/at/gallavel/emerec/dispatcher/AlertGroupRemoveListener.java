/*
 * Click handler for one alert group row; it passes the group it was built with to the observer's
 * activity's view model for removal.
 */
package at.gallavel.emerec.dispatcher;

import android.view.View;

final class AlertGroupRemoveListener implements View.OnClickListener{
    final AlertGroupInfo info;
    final AlertGroupObserver observer;

    @Override
    public final void onClick(View it) {
        DispatcherActivity.viewModelOf(this.observer.dispatcher).removeAlertGroup(this.info);
    }

    AlertGroupRemoveListener(AlertGroupInfo info, AlertGroupObserver observer) {
        this.info = info;
        this.observer = observer;
    }
}
