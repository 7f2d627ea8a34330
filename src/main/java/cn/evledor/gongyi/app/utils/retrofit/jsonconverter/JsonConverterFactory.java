/*
 * Registers JSONObject support with Retrofit in both directions. Each call returns a new converter
 * only when the declared type is exactly JSONObject, and otherwise returns null so Retrofit moves
 * on to the next registered factory.
 */
package cn.evledor.gongyi.app.utils.retrofit.jsonconverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converts JSONObject response bodies (JsonResponseBodyConverter) and JSONObject request bodies
 * (JsonRequestBodyConverter). Other types are left to the next factory.
 */
public final class JsonConverterFactory extends Converter.Factory {

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    private JsonConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Identity test on the declared type, so a parameterized type or a JSONObject subclass is
        // not matched.
        return type == JSONObject.class ? new JsonResponseBodyConverter() : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return type == JSONObject.class ? new JsonRequestBodyConverter() : null;
    }
}
