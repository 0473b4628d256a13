/*
 * Builds one Apache HttpClient the first time it is asked for and hands that same instance to
 * every later caller. It gets a 20000 ms connect timeout, a 30000 ms read timeout, and plain and
 * TLS schemes on ports 80 and 443. The getter is synchronized, so threads racing on the first call
 * still create only one client.
 */
package com.aldelio.amulet.utility;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One HttpClient shared by every service and screen. Its pooled connection manager is safe for
 * concurrent use; callers hand their connection back by consuming or closing the response entity.
 */
public class HttpClientFactory {

    /**
     * Milliseconds allowed to open a connection.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    /**
     * Milliseconds a read may wait for data before the socket times out.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    private static DefaultHttpClient client;

    public synchronized static HttpClient getThreadSafeClient() {
        // Settings apply only on the first build; changing them later does not affect a client
        // that already exists.
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(manager, params);
        }
        return client;
    }
}
