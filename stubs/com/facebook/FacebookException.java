// Stand-in for the Facebook SDK (a sign-in and social service).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
