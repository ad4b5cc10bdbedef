package com.dormevan.launcher.net;

import java.util.HashMap;

/**
 * One server call: a JSON POST of body to url, or with download() a streaming GET; headers go with
 * either.
 */
public class Request {
    String url;
    String body = "";
    HashMap<String, String> headers = new HashMap<>();
    boolean download;

    public static class RequestBuilder {
        private final Request request = new Request();

        public RequestBuilder url(String url) {
            request.url = url;
            return this;
        }

        public RequestBuilder body(String body) {
            request.body = body;
            return this;
        }

        public RequestBuilder headers(HashMap<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public RequestBuilder download() {
            request.download = true;
            return this;
        }

        public Request build() {
            return request;
        }
    }
}
