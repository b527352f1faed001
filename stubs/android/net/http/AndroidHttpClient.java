// Stand-in for the platform's android.net.http.AndroidHttpClient (gone from SDK 35): compiles the SDK < 9 branch only.
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {

    private AndroidHttpClient() {
    }

    /** Only called below SDK 9, which is never the case here. */
    public static AndroidHttpClient newInstance(String userAgent) {
        throw new UnsupportedOperationException("AndroidHttpClient is only used below SDK 9");
    }
}
