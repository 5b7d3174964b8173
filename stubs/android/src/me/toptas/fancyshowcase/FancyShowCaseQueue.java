// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase).
package me.toptas.fancyshowcase;

import java.util.ArrayDeque;
import java.util.Queue;

import me.toptas.fancyshowcase.listener.OnCompleteListener;

/** Shows its views one after the other, each after the previous one is dismissed. */
public class FancyShowCaseQueue {
    private final Queue<FancyShowCaseView> views = new ArrayDeque<>();
    private OnCompleteListener completeListener;

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        views.add(view);
        return this;
    }

    public FancyShowCaseQueue setCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
        return this;
    }

    public void show() {
        FancyShowCaseView next = views.poll();
        if (next != null) {
            next.onHidden = this::show;
            next.show();
        } else if (completeListener != null) {
            completeListener.onComplete();
        }
    }
}
