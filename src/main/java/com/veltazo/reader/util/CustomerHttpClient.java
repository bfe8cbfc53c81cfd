/*
 * Builds Apache HttpClient instances sharing one parameter set, prepared once in a static
 * initializer: 30-second connect and read timeouts, an 8192-byte socket buffer, Nagle disabled and
 * no stale-connection check.
 */
package com.veltazo.reader.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomerHttpClient {

    public static final int MAX_TOTAL_CONNECTIONS = 20;
    public static final int MAX_ROUTE_CONNECTIONS = 400;
    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 20000;
    public static final int WAIT_TIMEOUT = 1000;

    private static HttpParams httpParams;

    static {
        httpParams = new BasicHttpParams();
        // Skipping the stale check saves a probe per request, but a dead reused connection then
        // surfaces as a failed request.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        // 设置连接超时和 Socket 超时  
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
    }

    public static HttpClient getHttpClient() {
        // Each call returns a new client; only the params object is shared.
        return new DefaultHttpClient(httpParams);
    }

}
