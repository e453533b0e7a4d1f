/*
 * Stand-in for com.mcxiaoke.next.http.NextClient (the "next" http module, not served), written
 * from ImageFetcher: a plain HTTP GET through HttpURLConnection that follows redirects.
 */
package com.mcxiaoke.next.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NextClient {
    public static final String TAG = NextClient.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    public static NextResponse get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return new NextResponse(connection, connection.getResponseCode());
    }
}
