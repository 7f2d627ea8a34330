/*
 * Lets Retrofit accept a java.io.File as a request body. The factory answers only for the exact
 * File type, and its converter turns each file into an OkHttp body whose media type is guessed
 * from the file name.
 */
package cn.evledor.gongyi.app.utils.retrofit.fileconverter;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Sends a java.io.File request body as the file's bytes, typed by its name
 * (application/octet-stream when unknown). Other types are left to the next factory.
 */
public final class FileRequestBodyConverterFactory extends Converter.Factory {

    public static FileRequestBodyConverterFactory create() {
        return new FileRequestBodyConverterFactory();
    }

    /**
     * Private, so instances come only from create().
     */
    private FileRequestBodyConverterFactory() {
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Exact class comparison. A null return tells Retrofit to ask the next factory, so a File
        // subclass or any other type is never handled here.
        if (type != File.class) return null;
        return new Converter<File, RequestBody>() {
            @Override
            public RequestBody convert(File file) {
                // The guess uses only the name's extension; for example, "a.png" usually gives
                // image/png. An unknown extension gives null and falls back to octet-stream below.
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                return RequestBody.create(MediaType.parse(mime != null ? mime : "application/octet-stream"), file);
            }
        };
    }
}
