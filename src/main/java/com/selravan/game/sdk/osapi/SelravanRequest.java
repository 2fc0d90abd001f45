package com.selravan.game.sdk.osapi;

import android.net.Uri;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.mobileapi.config.OsapiEndpointConfig;
import com.selravan.game.sdk.util.Log;
import com.selravan.game.sdk.util.SelravanUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class SelravanRequest <T extends SelravanResponse> {

    protected final Map<String, Object> _parameters = new HashMap<>();
    private String _method = "GET";
    protected final boolean _isThreeLegged;

    /**
     * @param isThreeLegged true if three-legged oauth false if two-legged oauth
     */
    public SelravanRequest(boolean isThreeLegged) {
        this._isThreeLegged = isThreeLegged;
    }

    /**
     * Set the http method use for the request.
     * @param method http request method
     * @throws InvalidParameterException when the input is null or empty string
     */
    public final void setMethod(String method) {
        if (SelravanUtil.isEmpty(method))
            throw new InvalidParameterException();
        this._method = method;
    }

    /**
     * Create a Request instance for send use
     * @param method http method need to use
     * @param url the endpoint url to send request
     * @param json the payload body for PUT or POST request
     * @return a built Request instance
     */
    private Request newHttpRequest(String method, String url, String json) {
        Request.Builder builder;
        switch (method.toLowerCase(Locale.ROOT)) {
            case "post":
                builder = new Request.Builder().
                        method(method, !SelravanUtil.isEmpty(json) ? RequestBody.create(json, MediaType.get("application/json")) : RequestBody.create("", null));
                break;
            case "put":
            case "get":
            case "delete":
                builder = new Request.Builder().
                        method(method, !SelravanUtil.isEmpty(json) ? RequestBody.create(json, MediaType.get("application/json")) : null);
                break;
            default:
                throw new InvalidParameterException();
        }
        return builder.url(url).build();
    }

    /**
     * Create json request body with all the parameters in hashmap. May be overridden for custom behaviour.
     * @return json formatted payload
     */
    protected String buildJsonStringForBody() {
        return SelravanSdk.GsonHelper.toJson(_parameters);
    }

    /**
     * Check the request then send it to required endpoint.
     * @return the an instance extends from SelravanResponse.
     */
    public final T execute() throws IOException {
        // Prepare endpoint
        Uri.Builder uriBuilder = getBaseUri();
        buildEndpoint(uriBuilder);

        // Check if http method is get or delete then adding all the parameters into query params
        if (_method.equalsIgnoreCase("get") ||
            _method.equalsIgnoreCase("delete")) {
            for (Map.Entry<String, Object> entry : _parameters.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof List) {
                        if (!((List<?>) entry.getValue()).isEmpty()) {
                            uriBuilder.appendQueryParameter(entry.getKey(), SelravanUtil.join((Iterable<?>) entry.getValue(), ","));
                        }
                    } else {
                        if (entry.getValue() instanceof Iterable) {
                            uriBuilder.appendQueryParameter(entry.getKey(), SelravanUtil.join((Iterable<?>) entry.getValue(), ","));
                        } else {
                            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            }
        }

        String url = uriBuilder.build().toString();
        Log.d(_method + ":" + url);

        // Create the http request instance
        String json = "";
        if (_method.equalsIgnoreCase("POST") ||
            _method.equalsIgnoreCase("PUT")) {
            json = buildJsonStringForBody();
            Log.d(_method + " json: " + json);
        }
        Request request = newHttpRequest(_method, url, json);


        // Sign the Request instance
        request = SelravanApi.signRequest(request, _isThreeLegged);

        if (SelravanSdk.isDevelopmentMode()) {
            for (int i = 0; i < request.headers().size(); i++) {
                Log.d(" " + request.headers().name(i) + " -> " + request.headers().get(request.headers().name(i)));
            }
        }

        // Send the request and get the raw response back from backend.
        Call call = SelravanApi.getOkHttpClient().build().newCall(request);
        return getSelravanResponse(call.execute());
    }

    /**
     * Append the request type's own endpoint path to the uri builder.
     * @param uriBuilder the uri builder used for build uri request.
     */
    protected abstract void buildEndpoint(Uri.Builder uriBuilder);

    protected abstract T getSelravanResponse(Response response);

    protected Uri.Builder getBaseUri() {
        OsapiEndpointConfig osapiEndpointConfig = SelravanSdk.getOsapiEndpointConfig();
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(osapiEndpointConfig.getScheme());
        uri.authority(osapiEndpointConfig.getHost());
        uri.path(osapiEndpointConfig.getEndpoint());
        return uri;
    }
}
