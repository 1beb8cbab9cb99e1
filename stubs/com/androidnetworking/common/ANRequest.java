/*
 * Stand-in for the com.androidnetworking HTTP client, which no registry serves: a form-encoded POST made off the main
 * thread, whose JSON answer, or the error, reaches the listener on the main thread.
 */
package com.androidnetworking.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class ANRequest {

    private final String url;
    private final Uri.Builder body = new Uri.Builder();

    public ANRequest(String url) {
        this.url = url;
    }

    public ANRequest addBodyParameter(String key, String value) {
        if (value != null)
            body.appendQueryParameter(key, value);
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                String query = body.build().getEncodedQuery();
                OutputStream out = connection.getOutputStream();
                out.write((query == null ? "" : query).getBytes("UTF-8"));
                out.close();
                // A status other than 200 reaches onError as an ANError whose cause's message
                // names the code; the library itself instead sets the code on the ANError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Server returned HTTP " + connection.getResponseCode());
                final JSONObject response = new JSONObject(
                        new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                mainThread.post(() -> listener.onResponse(response));
            } catch (Exception e) {
                mainThread.post(() -> listener.onError(new ANError(e)));
            }
        }).start();
    }
}
