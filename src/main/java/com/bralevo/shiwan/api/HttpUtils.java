/*
 * Synchronous wrappers over OkHttp that return the response body as a string only for status 200,
 * and null otherwise, including on I/O errors. GET, JSON POST and form POST each start from
 * createRequestBuilder, optionally add caller headers and run on a new OkHttpClient per call, so
 * every method blocks the calling thread. requestStatusCode returns only the status code instead
 * of a body.
 */
package com.bralevo.shiwan.api;

import android.net.Uri;
import android.text.TextUtils;

import com.bralevo.shiwan.util.Logger;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Calls executeGet with no headers and no extra params. It also catches runtime exceptions, so
     * callers only ever get a string or null.
     */
    public static String get(String url) {
        String responseString = null;
        try {
            responseString = executeGet(url, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * executeGet appends params as query parameters in HashMap iteration order, which is not the
     * order in which they were put.
     */
    public static String getWithParams(String url, HashMap<String, Object> params) {
        String responseString = null;
        try {
            responseString = executeGet(url, null, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    public static String postJson(String url, String jsonBody) {
        return postJsonWithHeaders(url, null, jsonBody);
    }

    /**
     * An empty or null jsonBody leaves the builder without a body, so the request goes out as a
     * GET to the same url.
     */
    public static String postJsonWithHeaders(String url, HashMap<String, String> headers, String jsonBody) {
        String responseString = null;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request.Builder requestBuilder;
        if (headers != null) {
            requestBuilder = createRequestBuilderWithHeaders(headers);
        } else {
            requestBuilder = createRequestBuilder();
        }
        requestBuilder.url(url);
        if (!TextUtils.isEmpty(jsonBody)) {
            requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody));
            Logger.debug("OkHttpUtils postJson", "request url: " + url);
            Logger.debug("OkHttpUtils postJson", "request body: " + jsonBody);
            if (headers != null) {
                Logger.debug("OkHttpUtils postJson", "request headers: " + headers.toString());
            }
        }

        Request request = requestBuilder.build();
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            // Only exactly 200 counts: other 2xx codes such as 204 return null like an error.
            // Reading the body with string() also closes the response.
            if (response != null && response.code() == 200) {
                responseString = response.body().string();
            } else if (response != null) {
                Logger.debug("OkHttpUtils", "code=" + response.code());
                // Non-200 responses are closed here so that their connection is released.
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    public static String postForm(String url, HashMap<String, Object> params) {
        return postFormWithHeaders(url, null, params);
    }

    /**
     * Values are turned into text with + "", so a null value is sent as the text null. A null
     * params map, like an empty JSON body, results in a GET.
     */
    public static String postFormWithHeaders(String url, HashMap<String, String> headers, HashMap<String, Object> params) {
        String responseString = null;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request.Builder requestBuilder;
        if (headers != null) {
            requestBuilder = createRequestBuilderWithHeaders(headers);
        } else {
            requestBuilder = createRequestBuilder();
        }
        requestBuilder.url(url);
        if (params != null) {
            FormBody.Builder mFormBodyBuild = new FormBody.Builder();
            for (String key : params.keySet()) {
                mFormBodyBuild.add(key, params.get(key) + "");
            }
            RequestBody formBody = mFormBodyBuild.build();
            requestBuilder.post(formBody);
            Logger.debug("OkHttpUtils postForm", "request url: " + url);
            Logger.debug("OkHttpUtils postForm", "request formBody: " + params.toString());
            if (headers != null) {
                Logger.debug("OkHttpUtils postForm", "request headers: " + headers.toString());
            }
        }
        Request request = requestBuilder.build();
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            if (response != null && response.code() == 200) {
                responseString = response.body().string();
            } else if (response != null) {
                Logger.debug("OkHttpUtils", "code=" + response.code());
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * A value that JSONObject.put rejects, such as a non-finite double, is skipped with a printed
     * trace. A null map gives an empty body, which postJsonWithHeaders sends as a GET.
     */
    public static String postJsonFromMap(String url, HashMap<String, String> headers, HashMap<String, Object> jsonObjectParams) {
        String jsonBody = "";
        if (jsonObjectParams != null) {
            JSONObject jsonObject = new JSONObject();
            for (String key : jsonObjectParams.keySet()) {
                Object value = jsonObjectParams.get(key);
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonBody = jsonObject.toString();
        }
        return postJsonWithHeaders(url, headers, jsonBody);
    }

    /**
     * Builds the query string itself. The first param gets ? only when url has none yet, and every
     * later one gets &. Values are Uri.encode'd but keys are not. For example, /a with {x=1}
     * becomes /a?x=1, while /a?k=v becomes /a?k=v&x=1.
     */
    private static String executeGet(String url, HashMap<String, String> headers, HashMap<String, Object> urlParams) {
        String responseString = null;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request.Builder requestBuilder;
        if (headers != null) {
            requestBuilder = createRequestBuilderWithHeaders(headers);
        } else {
            requestBuilder = createRequestBuilder();
        }
        if (urlParams != null) {
            int i = 0;
            for (String key : urlParams.keySet()) {
                if (i == 0 && !url.contains("?")) {
                    url += "?" + key + "=" + Uri.encode(urlParams.get(key) + "");
                } else {
                    url += "&" + key + "=" + Uri.encode(urlParams.get(key) + "");
                }
                i++;
            }
        }
        Logger.debug("OkHttpUtils", "url=" + url);
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            if (response != null && response.code() == 200) {
                responseString = response.body().string();
            } else if (response != null) {
                Logger.debug("OkHttpUtils", "code=" + response.code());
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * Every request built here carries a JSON Content-Type header, including GETs and form posts.
     */
    public static Request.Builder createRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        return builder;
    }

    /**
     * addHeader appends rather than replaces, so a caller's own Content-Type is sent as a second
     * value beside the default.
     */
    public static Request.Builder createRequestBuilderWithHeaders(HashMap<String, String> headers) {
        Request.Builder builder = createRequestBuilder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                builder.addHeader(key, value);
            }
        }
        return builder;
    }

    // Fills the ${CLICKID} placeholder and returns the HTTP status code, or 500 on I/O failure
    public static int requestStatusCode(String url, String clickId) {
        // No Content-Type header is set here, and any status, including 4xx and 5xx, is returned
        // as it is. The code is read after close, which works because it is already known from the
        // status line.
        try {
            OkHttpClient mOkHttpClient = new OkHttpClient();
            if (!TextUtils.isEmpty(clickId)) {
                url = url.replace("${CLICKID}", clickId);
            }
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();
            Response response = mOkHttpClient.newCall(request).execute();
            if (response != null) {
                response.close();
                return response.code();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 500;
    }
}
