/*
 * Sends form and multipart POSTs through one shared OkHttp client and turns each answer into a
 * typed callback. route first moves the caller's URL onto the configured server, post builds the
 * request with its optional tag, and deliver enqueues it. OkHttp's worker thread then reads the
 * body, parses it by the callback's captured type, and passes the result or the error to
 * sendSuccess or sendFailed, which post to the main looper. The client, Gson and upload delegate
 * all live in the one lazily built instance, so cancelTag reaches calls started by either kind of
 * POST.
 */
package org.valtebex.Utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.Map;

/**
 * Form POSTs to the server on OkHttp. Every answer and every error reaches the callback on the
 * main thread. The callback's type argument says what the body becomes: String is the raw body,
 * anything else is parsed with Gson, and a body Gson can't parse goes to onError.
 *
 * The callers name the server under many hosts; each URL's path (and query) is sent to the one
 * base URL set by the system property "org.valtebex.server", ConstantValues.URL_HEAD if unset.
 */
public class OkHttpClientManager {
    public static final String SERVER_PROPERTY = "org.valtebex.server";
    private static final String TAG = "OkHttpClientManager";
    private static OkHttpClientManager mInstance;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    private final UploadDelegate mUploadDelegate = new UploadDelegate();

    private OkHttpClientManager() {
    }

    /**
     * Synchronized so that two threads asking at the same time cannot build two instances; two
     * instances would have separate clients, and cancelTag would miss calls made through the other
     * one.
     */
    private static synchronized OkHttpClientManager getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpClientManager();
        }
        return mInstance;
    }

    public static <T> void postAsyn(String url, Map<String, String> params, ResultCallback<T> callback) {
        postAsyn(url, params, callback, null);
    }

    /**
     * Null values are sent as empty strings. The tag, when given, is what cancelTag later matches.
     */
    public static <T> void postAsyn(String url, Map<String, String> params, ResultCallback<T> callback, Object tag) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        getInstance().deliver(post(url, builder.build(), tag), callback);
    }

    public static void cancelTag(Object tag) {
        getInstance().mOkHttpClient.cancel(tag);
    }

    public static UploadDelegate getUploadDelegate() {
        return getInstance().mUploadDelegate;
    }

    /**
     * The path and query of url, joined to the configured base with one slash between them.
     */
    public static String route(String url) {
        // Only the path and query of the given URL are kept; its scheme, host and port are
        // dropped. Trailing slashes of the base and leading slashes of the path are trimmed, so
        // exactly one slash joins them: a base ending in "root//" and a path "/api/login" with
        // query "id=7" give the base up to "root" followed by "/api/login?id=7".
        HttpUrl httpUrl = HttpUrl.parse(url);
        String base = System.getProperty(SERVER_PROPERTY, ConstantValues.URL_HEAD);
        String query = httpUrl.encodedQuery();
        return base.replaceFirst("/+$", "") + "/" + httpUrl.encodedPath().replaceFirst("^/+", "")
                + (query == null ? "" : "?" + query);
    }

    private static Request post(String url, RequestBody body, Object tag) {
        Request.Builder builder = new Request.Builder().url(route(url)).post(body);
        if (tag != null) {
            builder.tag(tag);
        }
        return builder.build();
    }

    private <T> void deliver(final Request request, final ResultCallback<T> callback) {
        // These methods run on OkHttp's own thread and touch no views; all callback work is passed
        // on to the main thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                sendFailed(failed, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // A non-2xx status counts as a failure. The body is closed unread to release
                    // the connection, and the error names the status and the URL.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        sendFailed(request, new IOException("HTTP " + response.code() + " " + request.urlString()), callback);
                        return;
                    }
                    String body = response.body().string();
                    // mType is the exact type argument the callback was declared with, so only a
                    // ResultCallback<String> skips Gson. A parse failure is caught below as
                    // JsonParseException and reported like a network error.
                    if (callback.mType == String.class) {
                        sendSuccess(body, callback);
                    } else {
                        T result = mGson.fromJson(body, callback.mType);
                        sendSuccess(result, callback);
                    }
                } catch (IOException | JsonParseException e) {
                    MyLog.w(TAG, request.urlString() + " " + e);
                    sendFailed(request, e, callback);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void sendSuccess(final Object result, final ResultCallback<T> callback) {
        // A fresh main-looper Handler for each result lets deliver call this from any thread. The
        // cast is unchecked but matches, because the value was either parsed to mType or is the
        // String body for a String callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse((T) result);
            }
        });
    }

    private static void sendFailed(final Request request, final Exception e, final ResultCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    /**
     * Multipart POSTs: the file as the part fileKey, beside the params as form parts.
     */
    public class UploadDelegate {
        /**
         * An inner class, so it can reach the enclosing instance's deliver and client. The MIME
         * type is guessed from the file name and falls back to application/octet-stream when the
         * name has no known extension.
         */
        public <T> void postAsyn(String url, String fileKey, File file, Map<String, String> params, ResultCallback<T> callback, Object tag) {
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            builder.addFormDataPart(fileKey, file.getName(),
                    RequestBody.create(MediaType.parse(mime == null ? "application/octet-stream" : mime), file));
            deliver(post(url, builder.build(), tag), callback);
        }
    }

    /**
     * Subclassed anonymously with the type the answer becomes, e.g.
     * {@code new ResultCallback<M_Bean<ArrayList<Alert>>>() {...}}.
     */
    public static abstract class ResultCallback<T> {
        final Type mType;

        public ResultCallback() {
            // Works only for a direct subclass that names a type argument, such as an anonymous
            // class. A raw subclass has a plain Class as its generic superclass, so it is rejected
            // here at construction, before any request is sent.
            Type superclass = getClass().getGenericSuperclass();
            if (!(superclass instanceof ParameterizedType)) {
                throw new IllegalArgumentException("ResultCallback needs a type argument");
            }
            mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
