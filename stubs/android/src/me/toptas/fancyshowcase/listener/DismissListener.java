// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase).
package me.toptas.fancyshowcase.listener;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
