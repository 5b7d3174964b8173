package at.gallavel.emerec.mobile.rest;

import android.content.Context;

import h.n;
import h.x;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Factory for {@link Retrofit} instances.
 */
public final class RetrofitFactory {

    private RetrofitFactory() {
    }

    public static final RetrofitFactory instance = new RetrofitFactory();

    /**
     * Create a new {@link Retrofit} instance for the specified endpoint with a configured HTTP client.
     *
     * @param context  Context used to set up the HTTP client.
     * @param endpoint Base URL of the API.
     * @return Prepared {@link Retrofit} instance.
     */
    public Retrofit createRetrofit(Context context, String endpoint) {
        // Each call builds a new client and dispatcher; nothing is shared between the Retrofit
        // instances it returns.
        n dispatcher = new n();
        dispatcher.j(1);

        x.b okHttpClientBuilder = new x.b()
                .d(20, TimeUnit.SECONDS)
                .i(60, TimeUnit.SECONDS)
                .h(60, TimeUnit.SECONDS)
                .e(dispatcher);
        // The interceptor gets the application context, so the client does not keep the passed
        // activity or service alive.
        okHttpClientBuilder.a(RestInterceptor.Companion.create(this, context
                .getApplicationContext()));

        return new Retrofit.Builder()
                .client(okHttpClientBuilder.b())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(endpoint)
                .build();
    }

    /**
     * Create a new {@link Retrofit} instance for the specified endpoint but
     * without a custom HTTP client.
     *
     * @param endpoint Base URL of the API.
     * @return Prepared {@link Retrofit} instance.
     */
    public Retrofit createRetrofitWithoutClient(String endpoint) {
        // Uses Retrofit's default HTTP client: no interceptor and none of the settings applied in
        // createRetrofit.
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(endpoint)
                .build();
    }

}
