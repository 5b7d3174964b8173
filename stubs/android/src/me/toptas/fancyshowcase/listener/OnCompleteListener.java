// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase).
package me.toptas.fancyshowcase.listener;

public interface OnCompleteListener {
    void onComplete();
}
