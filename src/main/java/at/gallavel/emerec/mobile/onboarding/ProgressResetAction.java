/*
 * A stateless one-argument Kotlin function object whose shared instance is handed to the
 * progress-button library's showProgress. The library calls invoke with its ProgressParams; invoke
 * casts the argument, sets the spinner color to white and returns Unit, as a Kotlin function type
 * expects.
 */
package at.gallavel.emerec.mobile.onboarding;

import android.graphics.Color;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Configures the progress indicator shown on the sign-up button
final class ProgressResetAction extends Lambda implements Function1
{
    public static final ProgressResetAction instance = new ProgressResetAction();

    @Override
    public Object invoke(Object progressParams)
    {
        this.configureProgress((com.github.razir.progressbutton.ProgressParams)progressParams);
        return Unit.INSTANCE;
    }

    public final void configureProgress(com.github.razir.progressbutton.ProgressParams receiver)
    {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        receiver.setProgressColor(Color.WHITE);
    }

    ProgressResetAction()
    {
        // Arity 1 tells the Kotlin runtime that this lambda takes exactly one argument.
        super(1);
    }
}
