/*
 * Stand-in for the com.androidnetworking HTTP client, which no registry serves: why a request failed.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
