/*
 * Builds and runs one blocking HTTP call over HttpURLConnection. The constructor fixes URL, method
 * and an optional JSON body with 5000 ms timeouts, addHeader collects headers, and execute sends
 * everything and returns an HttpResponse. execute does not throw: each caught failure becomes an
 * HttpResponse with error set and a short label as its body. Headers and readTimeout can still
 * change after construction, so they must be set before execute.
 */
package net.jalvovia;

import app.compat.util.SdkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class HttpRequest {
    public final JSONObject body;
    public final int connectTimeout;
    public final String method;
    /**
     * Filled by addHeader; a repeated name keeps only its last value, and each entry is sent as
     * one request property.
     */
    public final HashMap requestHeaders;
    /**
     * Not final, unlike connectTimeout, so callers may change it after construction and before
     * execute.
     */
    public int readTimeout;
    public final String url;

    public HttpRequest(JSONObject body, String url, String method) {
        this.requestHeaders = new HashMap();
        this.readTimeout = 5000;
        this.connectTimeout = 5000;
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public final HttpResponse execute() {
        byte[] output = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        InputStreamReader inputReader = null;
        BufferedReader inputBuffer = null;
        HttpResponse httpResponse = null;
        HttpURLConnection httpConnection = null;

        // The JSON text is turned into bytes with String.getBytes, which uses the platform default
        // charset.
        if (this.body != null) {
            output = this.body.toString().getBytes();
        }
        // Stays -1 in any error response raised before the server's status was read.
        int responseCode = -1;

        try {
            httpConnection = (HttpURLConnection) new URL(this.url).openConnection();

            for (String headerKey: (Set<String>) this.requestHeaders.keySet()) {
                httpConnection.setRequestProperty(headerKey, (String) this.requestHeaders.get(headerKey));
            }

            // setDoOutput has to come before connect, since HttpURLConnection rejects it on an
            // open connection.
            if (output != null) {
                httpConnection.setDoOutput(true);
            }

            httpConnection.setRequestMethod(this.method);
            httpConnection.setConnectTimeout(this.connectTimeout);
            httpConnection.setReadTimeout(this.readTimeout);
            httpConnection.connect();

            if (output != null) {
                outStream = httpConnection.getOutputStream();
                outStream.write(output);
            }

            // For status 400 and above, getInputStream throws IOException, so such replies become
            // error responses that carry the real status code but no server body.
            responseCode = httpConnection.getResponseCode();
            inStream = httpConnection.getInputStream();
            inputReader = new InputStreamReader(inStream);
            inputBuffer = new BufferedReader(inputReader);
            String responseLine = "";
            StringBuilder strBuilder = new StringBuilder();

            // readLine drops line terminators, so a multi-line body comes back joined without
            // newlines.
            while ((responseLine = inputBuffer.readLine()) != null) {
                strBuilder.append(responseLine);
            }

            String responseBodyStr = strBuilder.toString();
            Map<String, List<String>> responseHeaders = httpConnection.getHeaderFields();
            httpResponse = new HttpResponse(responseBodyStr, responseCode, responseHeaders, false);
        }
        catch (MalformedURLException malformedURLException) {
            httpResponse = new HttpResponse("MalformedURLException", responseCode, null, true);
        }
        catch (IOException ioe) {
            String msg = ioe.getMessage();

            // Certificate path failures are told apart only by this text inside the exception
            // message.
            if (msg != null && msg.contains("CertPathValidatorException")) {
                httpResponse = new HttpResponse("CertPathValidatorException", responseCode, null, true);
            }
            else {
                httpResponse = new HttpResponse("IOException", responseCode, null, true);
            }
        }
        catch (OutOfMemoryError oe) {
            httpResponse = new HttpResponse("OutOfMemoryError", responseCode, null, true);
        }
        catch (Throwable th) {
            httpResponse = new HttpResponse(th.toString(), responseCode, null, true);
        }
        finally {
            SdkUtils.closeQuietly(inputBuffer);
            SdkUtils.closeQuietly(inputReader);
            SdkUtils.closeQuietly(inStream);
            SdkUtils.closeQuietly(outStream);

            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return httpResponse;
    }

    public final void addHeader(String headerKey, String headerValue) {
        this.requestHeaders.put(headerKey, headerValue);
    }
}
