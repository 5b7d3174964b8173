/*
 * Kotlin one-argument function object passed to the progress button library's showProgress. invoke
 * casts its argument to ProgressParams, sets the spinner colour to white and returns Unit, as
 * Kotlin lambdas must.
 */
package at.gallavel.emerec.mobile.preferences;

import android.graphics.Color;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/*
 * Configures the progress parameters of the save button.
 * */
final class ProgressButtonStyle extends Lambda implements Function1 {
    public final void apply(com.github.razir.progressbutton.ProgressParams receiver) {
        receiver.setProgressColor(Color.WHITE);
    }

    public Object invoke(Object p1) {
        apply((com.github.razir.progressbutton.ProgressParams)p1);
        return Unit.INSTANCE;
    }

    ProgressButtonStyle() {
        // Arity 1 matches Function1.
        super(1);
    }

    /**
     * Shared instance; it holds no state, so every save reuses it.
     */
    public static final ProgressButtonStyle INSTANCE = new ProgressButtonStyle();
}
