/*
 * Thrown by AccountAuthenticator.hasFeatures; its package-private constructor limits creation to
 * this package.
 */
package at.gallavel.emerec.mobile.rest;

public final class HasFeaturesUnsupportedException extends UnsupportedOperationException {
    HasFeaturesUnsupportedException() {
    }
}
