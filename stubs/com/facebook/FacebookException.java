// Stand-in for the Facebook Android SDK's FacebookException (com.facebook): the unchecked error a
// login reports through FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
