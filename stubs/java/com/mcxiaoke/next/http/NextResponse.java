/*
 * Stand-in for com.mcxiaoke.next.http.NextResponse (the "next" http module, not served), written
 * from ImageFetcher: the status of a NextClient request and its body stream.
 */
package com.mcxiaoke.next.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class NextResponse {
    private final HttpURLConnection mConnection;
    private final int mCode;

    NextResponse(HttpURLConnection connection, int code) {
        mConnection = connection;
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    /**
     * True for a 2xx status.
     */
    public boolean successful() {
        return mCode >= 200 && mCode < 300;
    }

    /**
     * The response body; the caller closes it.
     */
    public InputStream stream() throws IOException {
        return mConnection.getInputStream();
    }
}
