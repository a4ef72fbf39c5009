/*
 * Volley request that sends an optional string body encoded as UTF-8. It delivers the response
 * body, decoded as UTF-8, to a string listener, and errors go to the error listener passed to the
 * base Request.
 */
package com.lanlatia.tv;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

public class MonitorResponse extends Request<String> {

    private static final String TAG = "MetaRequest";
    private final Response.Listener<String> listener;
    private final String requestBody;

    public MonitorResponse(int method, String url, String requestBody, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, "parseNetworkResponse: "+response.headers.toString());
        Log.d(TAG, "parseNetworkResponse: "+response.allHeaders.toString());
        Log.d(TAG, "parseNetworkResponse: "+response.data.toString());
        Log.d(TAG, "parseNetworkResponse: "+response.data.length);
        // Cache headers from the response set how long Volley's cache may reuse this entry; the
        // body text is passed on without any checking.
        return Response.success(
                new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // A null body makes Volley send the request with no body.
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }
}
