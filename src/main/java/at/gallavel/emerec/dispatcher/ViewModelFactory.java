/*
 * Builds a new AlertGroupSelectionViewModel for whatever class is requested, through an unchecked
 * cast, so it fits only that model.
 */
package at.gallavel.emerec.dispatcher;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    ViewModelFactory() {
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T)(new AlertGroupSelectionViewModel());
    }
}
