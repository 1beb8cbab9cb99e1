/*
 * Stand-in for the com.androidnetworking HTTP client, which no registry serves: who gets a request's JSON answer.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
