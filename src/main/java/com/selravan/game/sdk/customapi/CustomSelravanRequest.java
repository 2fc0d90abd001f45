/*
 * Sends a synchronous JSON HTTP request to a subclass-supplied endpoint and passes the raw OkHttp
 * response to the subclass for parsing. setMethod may be called before execute; execute serializes
 * _parameters only for POST and PUT, newHttpRequest builds the request, and the call blocks the
 * calling thread.
 */
package com.selravan.game.sdk.customapi;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanApi;
import com.selravan.game.sdk.util.Log;
import com.selravan.game.sdk.util.SelravanUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class CustomSelravanRequest<T extends CustomSelravanResponse> {

  private String _method = "GET";
  protected final Map<String, Object> _parameters = new HashMap<>();

  private Request newHttpRequest(String method, String endPoint, String jsonPayload) {

    Request.Builder builder;

    // Comparison is case-insensitive, but the original spelling goes to OkHttp; any method besides
    // these four, e.g. "PATCH", throws InvalidParameterException.
    switch (method.toLowerCase(Locale.ROOT)) {
      case "get":
      case "put":
      case "delete": {
        builder = new Request.Builder()
                .method(method, !SelravanUtil.isEmpty(jsonPayload)
                        ? RequestBody.create(jsonPayload, MediaType.get("application/json"))
                        : null);
        break;
      }
      case "post": {
        builder = new Request.Builder()
                .method(method, !SelravanUtil.isEmpty(jsonPayload)
                        ? RequestBody.create(jsonPayload, MediaType.get("application/json"))
                        // OkHttp requires a non-null body for POST
                        : RequestBody.create("", null));
        break;
      }
      default: {
        throw new InvalidParameterException();
      }
    }

    return builder.url(endPoint).build();
  }

  protected String buildJsonStringForBody() {
    return SelravanSdk.GsonHelper.toJson(_parameters);
  }

  public final T execute() {
    String url = getEndPoint();
    Log.d(_method + ":" + url);
    String json = "";

    // GET and DELETE keep json as "", so newHttpRequest passes a null body, which OkHttp requires
    // for GET.
    if (_method.equalsIgnoreCase("POST") || _method.equalsIgnoreCase("PUT")) {
      json = buildJsonStringForBody();
      Log.d(_method + " json: " + json);
    }

    Request request = newHttpRequest(_method, url, json);

    // A fresh client is built from the shared builder on every call.
    OkHttpClient okHttpClient = SelravanApi.getOkHttpClient().build();
    Call call = okHttpClient.newCall(request);
    Response response;

    try {
      response = call.execute();
    } catch (IOException e) {
      // Propagate the IOException to the caller without declaring it
      throw CustomSelravanRequest.<RuntimeException>sneakyThrow(e);
    }

    return getCustomSelravanResponse(response);
  }

  /**
   * The unchecked cast is erased, so the checked IOException propagates unwrapped; the throw at
   * the call site only satisfies the compiler.
   */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
    throw (E) e;
  }

  protected abstract T getCustomSelravanResponse(Response response);

  protected abstract String getEndPoint();

  /**
   * Only empty names are rejected here; unsupported ones fail later, when execute builds the
   * request.
   */
  public final void setMethod(final String method) {
    if (SelravanUtil.isEmpty(method)) {
      throw new InvalidParameterException();
    }
    _method = method;
  }
}
