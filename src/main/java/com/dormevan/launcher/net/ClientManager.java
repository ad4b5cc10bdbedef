/*
 * Turns a Request into one HTTP call through a Retrofit interface: a download becomes a streaming
 * GET, anything else a POST of its body as JSON, each sent to the request's own url with its
 * headers. One lazily built instance holds an Api on a default OkHttp client. The static createApi
 * and call serve any other OkHttp builder the same way. Replies come back as RxJava 2 Observables
 * of the full Response.
 */
package com.dormevan.launcher.net;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The app's server calls on Retrofit and OkHttp; createApi is the one client setup, which
 * HttpClient reuses with its own OkHttp builder.
 */
public class ClientManager {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static ClientManager instance;

    private final Api api = createApi(new OkHttpClient.Builder());

    /**
     * Synchronized so that threads racing on the first call still end up sharing a single
     * instance.
     */
    public static synchronized ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    public Observable<Response<ResponseBody>> request(Request request) {
        return call(api, request);
    }

    static Api createApi(OkHttpClient.Builder client) {
        // Every request names its own absolute url, so the base url is never used.
        return new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    static Observable<Response<ResponseBody>> call(Api api, Request request) {
        if (request.download) {
            return api.download(request.url, request.headers);
        }
        // A request never given a body posts its default empty string, still typed as JSON.
        return api.post(request.url, request.headers, RequestBody.create(JSON, request.body));
    }

    interface Api {
        @POST
        Observable<Response<ResponseBody>> post(@Url String url, @HeaderMap Map<String, String> headers,
                                                @Body RequestBody body);

        /**
         * Streaming hands the body back unread, so a large file is read from the connection as it
         * arrives rather than held in memory first.
         */
        @Streaming
        @GET
        Observable<Response<ResponseBody>> download(@Url String url, @HeaderMap Map<String, String> headers);
    }
}
