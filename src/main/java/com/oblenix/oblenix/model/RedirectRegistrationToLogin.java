package com.oblenix.oblenix.model;

/**
 * Class to define the two constants used when redirecting a user's Registration form
 * submission to the Login Activity.
 */
public class RedirectRegistrationToLogin {
    /**
     * Request code passed with the registration-to-login hand-off; REDIR_TRUE is the result value
     * that marks a redirect.
     */
    public final static int REQUESTCODE = 0xCDFF;
    public final static int REDIR_TRUE = 0x9b02;
}
