package at.gallavel.emerec.mobile.rest;

import android.content.Context;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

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
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .dispatcher(dispatcher);
        // The interceptor gets the application context, so the client does not keep the passed
        // activity or service alive.
        okHttpClientBuilder.addInterceptor(RestInterceptor.Companion.create(this, context
                .getApplicationContext()));

        return new Retrofit.Builder()
                .client(okHttpClientBuilder.build())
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
