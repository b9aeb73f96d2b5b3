/*
 * Sends blocking HTTP GET requests to a URL made by appending a parameter string to a base URL,
 * using a new Apache DefaultHttpClient for each call with a 15-second connect timeout and a
 * 30-second read timeout. connectToURL reads the whole body into a string and stores the outcome
 * in the public responseCode field, as either the HTTP status or an AppConnection error code.
 * connectToURLForImage instead returns the raw HttpResponse so the caller can stream the entity,
 * and it leaves responseCode untouched. Both calls block until a response, a timeout or an error.
 */
package com.velbetix.ad;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppURLConnection {
    private static final String TAG = "AppURLConnection";
    private static final String URL_CONNECTION = "AppURLConnection";

    /**
     * Holds ERROR_CODE_INIT until the first connectToURL call, then the result of the most recent
     * one; HTTP statuses (100 to 599) fit in a short without loss.
     */
    public short responseCode = AppConnection.ERROR_CODE_INIT;

    /**
     * connect to specific URL
     * 
     * @param basedUrl URL path
     * @param ParseParam parameters
     * @return response string
     */
    public String connectToURL(String basedUrl, String ParseParam) {
        // Stays null on every exception path, so a null return together with responseCode tells
        // the caller why it failed.
        String returnValue = null;
        try {
            // Only spaces are percent-encoded; all other characters of basedUrl and ParseParam go
            // into the request as given. A null basedUrl becomes the text "null".
            String requestURL = (basedUrl + ParseParam).replaceAll(" ", "%20");
            AppLog.i(URL_CONNECTION, "baseURL: " + basedUrl);
            AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);

            HttpGet http = new HttpGet(requestURL);
            HttpParams httpParameters = new BasicHttpParams();
            // Values are in milliseconds: 15000 is 15 s to set up the connection, and 30000 is 30
            // s of silence allowed while reading.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            // A client is built per call, so no connections are reused between requests.
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(http);
            if (response != null) {
                // Any status is recorded and the body is still returned, so a 404 response yields
                // responseCode 404 and the error page text.
                responseCode = (short) response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                returnValue = EntityUtils.toString(entity);
                AppLog.i(URL_CONNECTION, "--------------------");
                AppLog.i(URL_CONNECTION, "response status: " + response.getStatusLine().getStatusCode());
                AppLog.i(URL_CONNECTION, "response size: " + returnValue.length());
                AppLog.i(URL_CONNECTION, "response: ");
                AppLog.i(URL_CONNECTION, returnValue);
                AppLog.i(URL_CONNECTION, "--------------------");
            } else {
                responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
                returnValue = null;
            }
        } catch (HttpHostConnectException e) {
            responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT;
        } catch (SocketTimeoutException e) {
            responseCode = AppConnection.ERROR_CODE_CONNECT_TIMEOUT;
        } catch (Exception e) {
            responseCode = AppConnection.ERROR_CODE_CANNOT_CONNECT_SERVER;
            AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
        }
        return returnValue;
    }

    /**
     * connect to specific URL for getting HttpResponse
     * 
     * @param basedUrl URL path
     * @param ParseParam parameters
     * @return HttpResponse, or null on failure
     */
    public HttpResponse connectToURLForImage(String basedUrl, String ParseParam) {
        // Returns null on any exception; on success the entity is left unread, so the caller owns
        // reading and closing its content stream.
        HttpResponse returnValue = null;
        try {
            String requestURL = (basedUrl + ParseParam).replaceAll(" ", "%20");
            AppLog.i(URL_CONNECTION, "baseURL: " + basedUrl);
            AppLog.i(URL_CONNECTION, "requestURL: " + requestURL);

            HttpGet http = new HttpGet(requestURL);
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            HttpClient client = new DefaultHttpClient(httpParameters);
            returnValue = client.execute(http);
        } catch (Exception e) {
            AppLog.e(URL_CONNECTION, "Exception: " + e.toString());
            System.out.println("Exception: " + e.toString());
        }
        return returnValue;
    }
}
