/*
 * Three detail levels, declared in the order NORMAL, EXTENSIVE, NONE.
 */
package at.gallavel.emerec.mobile.model;

public enum DetailLevel {
    NORMAL,
    EXTENSIVE,
    NONE
}
