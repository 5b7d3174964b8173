// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase).
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE, ROUNDED_RECTANGLE
}
