/*
 * Writes a JSONObject as the request body, using the compact text from its toString().
 */
package cn.evledor.gongyi.app.utils.retrofit.jsonconverter;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Converter;

/**
 * Sends a JSONObject as its JSON text.
 */
final class JsonRequestBodyConverter implements Converter<JSONObject, RequestBody> {

    /**
     * Parsed once and shared by every call. The utf-8 charset is what OkHttp uses to encode the
     * string into bytes.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    @Override
    public RequestBody convert(JSONObject value) throws IOException {
        return RequestBody.create(MEDIA_TYPE, value.toString());
    }
}
