/*
 * Holds the outcome of a token activation request: whether sending worked, the token name, its
 * validity window and a numeric error code. getTokenActivationError turns that code into a
 * TokenError value.
 */
package at.gallavel.emerec.mobile.config;

public class TokenActivation {

    private long errorNumber;
    private boolean sendingSuccessful;
    private String tokenName;
    private long validFrom;
    private long validUntil;

    public long getErrorNumber() { return errorNumber; }
    /**
     * Casts errorNumber to int and maps it through TokenError.fromOrdinal. For example, 3 gives
     * TOKEN_NOT_FOUND, and 99 falls outside the 13 constants and gives UNDEFINED_ERROR.
     */
    public TokenError getTokenActivationError() {
        return TokenError.fromOrdinal((int)errorNumber);
    }

    public String getTokenName() {
        return tokenName;
    }

    public long getValidFrom() { return validFrom; }
    public long getValidUntil() { return validUntil; }
    public boolean isSendingSuccessful() { return sendingSuccessful; }

    public void setErrorNumber(long value) { this.errorNumber = value; }
    public void setSendingSuccessful(boolean value) { this.sendingSuccessful = value; }

    public void setTokenName(String value) { this.tokenName = value; }
    public void setValidFrom(long value) { this.validFrom = value; }
    public void setValidUntil(long value) { this.validUntil = value; }

}
