/*
 * Stand-in for the maker's API client (com.talderex.api.http.HttpRequest, not served): one HTTP
 * request sent through HttpURLConnection. The Api builds it, the app's OnConfigHttpRequest may
 * ask for gzip and set an interceptor, then execute() sends it and reads the answer.
 */
package com.talderex.api.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpRequest {

    private final String mMethod;
    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private String mForm;
    private int mConnectTimeout;
    private int mReadTimeout;
    private boolean mTrustAll;
    private RequestInterceptor mInterceptor;
    private int mStatus;

    public HttpRequest(String method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public HttpRequest header(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    /**
     * The body, already form-encoded (application/x-www-form-urlencoded).
     */
    public HttpRequest form(String encoded) {
        mForm = encoded;
        return this;
    }

    public HttpRequest timeouts(int connectTimeout, int readTimeout) {
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
        return this;
    }

    /**
     * Asks for a gzip answer; execute() decodes it.
     */
    public HttpRequest acceptGzipEncoding() {
        return header("Accept-Encoding", "gzip");
    }

    public HttpRequest setRequestInterceptor(RequestInterceptor interceptor) {
        mInterceptor = interceptor;
        return this;
    }

    public HttpRequest trustAll(boolean trustAll) {
        mTrustAll = trustAll;
        return this;
    }

    /**
     * The HTTP status of the answer, after execute().
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Sends the request and returns the answer body as text, whatever the status.
     */
    public String execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setUseCaches(false);
            if (mTrustAll && conn instanceof HttpsURLConnection) {
                trustAll((HttpsURLConnection) conn);
            }
            for (Map.Entry<String, String> e : mHeaders.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            byte[] body = null;
            if (mForm != null) {
                body = mForm.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
            }
            if (mInterceptor != null) {
                mInterceptor.process(conn, this);
            }
            if (body != null) {
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            mStatus = conn.getResponseCode();
            InputStream in = mStatus >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            return readText(in);
        } finally {
            conn.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static void trustAll(HttpsURLConnection conn) throws IOException {
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{tm}, null);
            conn.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl;
    }
}
