/*
 * Logs each outgoing request's headers at debug level and then passes the request on unchanged;
 * ObrazoApiClient installs it as an OkHttp network interceptor.
 */
package com.obrazo.alarmnew.api;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import app.logging.AppLogger;

class ApiInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        AppLogger.forClass(getClass()).debug("Headers:" + request.headers());
        return chain.proceed(request);
    }
}
