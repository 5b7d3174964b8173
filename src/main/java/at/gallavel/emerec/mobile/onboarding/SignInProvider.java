package at.gallavel.emerec.mobile.onboarding;

/**
 * Type of login
 */
public enum SignInProvider {
    /**
     * Constants are compared by identity; reordering them changes their ordinal values.
     */
    EMAIL,
    FACEBOOK,
    GOOGLE,
    APPLE
}
