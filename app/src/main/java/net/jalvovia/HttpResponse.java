/*
 * Holds the status code, body text, error flag and a copy of the header map from an HTTP call;
 * headers stay null when none are given, as on every error path of HttpRequest.execute.
 */
package net.jalvovia;

import java.util.HashMap;
import java.util.Map;

public final class HttpResponse {
    public final String body;
    public final boolean error;
    public final HashMap headers;
    public final int statusCode;

    public HttpResponse(String body, int statusCode, Map headers, boolean error) {
        this.statusCode = statusCode;
        this.body = body;

        if (headers != null) {
            this.headers = new HashMap(headers);
        }
        else {
            this.headers = null;
        }

        this.error = error;
    }
}
