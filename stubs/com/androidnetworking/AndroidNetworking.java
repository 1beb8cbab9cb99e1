/*
 * Stand-in for the com.androidnetworking HTTP client, which no registry serves: the POST request that the app makes.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest post(String url) {
        return new ANRequest(url);
    }
}
