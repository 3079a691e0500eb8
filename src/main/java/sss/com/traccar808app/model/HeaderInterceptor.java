package sss.com.traccar808app.model;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Asks the server's API for JSON on every request. */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build());
    }
}
