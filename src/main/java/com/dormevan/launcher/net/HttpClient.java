/*
 * Sends a Request the way ClientManager does, but each execute builds a fresh OkHttp client. That
 * client allows a single connection spec, and its interceptor swaps every response body for a
 * ProgressBody. Reading that body pulls bytes through a forwarding source that adds up the count
 * and calls the listener after each read, flagging the end when the underlying read returns -1.
 * Nothing is reported until the caller actually reads the body.
 */
package com.dormevan.launcher.net;

import java.io.IOException;
import java.util.Collections;

import io.reactivex.Observable;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import retrofit2.Response;

/**
 * A call whose response body reports its reading to a ProgressListener; enableSSL 1 allows only TLS
 * connections (https), 0 only plain ones (http).
 */
public class HttpClient {
    private final int enableSSL;
    private final ProgressListener listener;

    public HttpClient(int enableSSL, ProgressListener listener) {
        this.enableSSL = enableSSL;
        this.listener = listener;
    }

    public Observable<Response<ResponseBody>> execute(Request request) {
        // Any enableSSL other than 1 falls to cleartext. A new builder per call shares no
        // connection pool or settings with ClientManager's client or with earlier calls.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(
                        enableSSL == 1 ? ConnectionSpec.MODERN_TLS : ConnectionSpec.CLEARTEXT))
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Response response = chain.proceed(chain.request());
                        // Only the body is replaced; status and headers pass through as they came.
                        return response.newBuilder().body(new ProgressBody(response.body())).build();
                    }
                });
        return ClientManager.call(ClientManager.createApi(client), request);
    }

    private class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private BufferedSource source;

        ProgressBody(ResponseBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is made once and cached, so every caller of source() shares one
            // running byte count.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long bytesRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        if (read != -1) {
                            bytesRead += read;
                        }
                        // This runs on every read, including the final -1 one; a 10-byte body read
                        // to its end in one chunk reports (10, 10, false) and then (10, 10, true).
                        listener.onProgress(bytesRead, contentLength(), read == -1);
                        return read;
                    }
                });
            }
            return source;
        }
    }
}
