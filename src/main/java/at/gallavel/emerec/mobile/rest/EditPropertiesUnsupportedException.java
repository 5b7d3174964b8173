/*
 * Thrown by AccountAuthenticator.editProperties; its package-private constructor limits creation
 * to this package.
 */
package at.gallavel.emerec.mobile.rest;

public final class EditPropertiesUnsupportedException extends UnsupportedOperationException {
    EditPropertiesUnsupportedException() {
    }
}
