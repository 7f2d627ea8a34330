/*
 * Retrofit converter that reads a response body as text and parses it into a JSONObject.
 */
package cn.evledor.gongyi.app.utils.retrofit.jsonconverter;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

final class JsonResponseBodyConverter implements Converter<ResponseBody, JSONObject> {

    @Override
    public JSONObject convert(ResponseBody value) throws IOException {
        JSONObject json = null;
        try {
            // A read IOException propagates, but a parse failure is swallowed and returns null.
            json = new JSONObject(value.string());
        } catch (JSONException ignored) {
        }
        return json;
    }

}
