// Stand-in for the sign-in step of the Google Sign-In and Facebook Login SDKs (not served here): hands back the provider's token.
package stubs.signin;

/** The account signed in with each provider on this device; runs and tests may change it. */
public final class SignInService {
    public static String googleEmail = "google.user@example.org";
    public static String facebookUser = "facebook.user";

    private SignInService() {
    }

    /** The Google ID token of the signed-in account. */
    public static String googleToken() {
        return "google-" + googleEmail;
    }

    /** The Facebook access token of the signed-in user. */
    public static String facebookToken() {
        return "facebook-" + facebookUser;
    }
}
