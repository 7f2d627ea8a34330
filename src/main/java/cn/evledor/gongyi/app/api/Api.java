/*
 * Holds one lazily built Retrofit instance and uses it to create the service interfaces in this
 * package. getApi creates the singleton under the class lock, and the constructor runs init. The
 * HTTP client gets fixed timeouts, and two converter factories are added: JSON first, then file
 * request bodies.
 */
package cn.evledor.gongyi.app.api;

import android.support.annotation.NonNull;

import cn.evledor.gongyi.app.utils.retrofit.fileconverter.FileRequestBodyConverterFactory;
import cn.evledor.gongyi.app.utils.retrofit.jsonconverter.JsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class Api {

    /**
     * Retrofit requires a base URL that ends in '/', so relative paths such as 'auth/login'
     * resolve under 'v1/'.
     */
    private static final String API_BASE_URL = "https://api.backend.example/v1/";

    /**
     * All three timeouts are in seconds: 10 to connect, 30 for each read and write.
     */
    private static final int CONNECTION_TIMEOUT = 10;
    private static final int READ_TIMEOUT = 30;
    private static final int WRITE_TIMEOUT = 30;

    private static Api sInstance;

    private Retrofit retrofit;

    public static synchronized Api getApi() {
        if (sInstance == null) {
            sInstance = new Api();
        }
        return sInstance;
    }

    private Api() {
        init();
    }

    /**
     * init is public, so calling it again replaces retrofit; services created earlier keep using
     * the old instance.
     */
    public void init() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        httpBuilder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
        Retrofit.Builder builder = new Retrofit.Builder();
        // The setting gongyi.api.url points the app at another server, such as the backend stand-in.
        builder.baseUrl(System.getProperty("gongyi.api.url", API_BASE_URL));
        builder.client(httpBuilder.build());
        // Retrofit tries converter factories in the order they were added, so the JSON converter
        // gets first claim on each type.
        builder.addConverterFactory(JsonConverterFactory.create());
        builder.addConverterFactory(FileRequestBodyConverterFactory.create());
        retrofit = builder.build();
    }

    /**
     * Goes through the singleton, for example createApi(UserApi.class).
     */
    public static <T> T createApi(@NonNull Class<T> apiClazz) {
        return getApi().create(apiClazz);
    }

    public <T> T create(@NonNull Class<T> apiClazz) {
        return retrofit.create(apiClazz);
    }
}
