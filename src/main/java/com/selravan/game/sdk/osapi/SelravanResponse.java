package com.selravan.game.sdk.osapi;

import com.selravan.game.sdk.util.Log;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

public abstract class SelravanResponse {

    protected int _responseCode;
    protected String _body = ""; // Not null
    protected String _errorMessage;

    /**
     * Construct the response from okhttp3.Response and create the sub class response instance.
     * @param response The okhttp3.Response instance.
     */
    public SelravanResponse(@NotNull Response response) {
        this._responseCode = response.code();

        // Log Response Code
        Log.d("Response Code: " + _responseCode);

        // Get json body
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            try {
                _body = responseBody.string();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        Log.d("json: " + _body);

        // Get error message
        if (!isSuccess()) {
            _errorMessage = _body;
        }

        // Parse json body for getting SelravanResponse
        parseJsonBody();
    }

    /**
     * Check if the response is success or fail.
     * @return true if the http response code is 2xx otherwise false.
     */
    public boolean isSuccess() {
        return _responseCode / 100 == 2;
    }

    /**
     * Used for parsing json result and fill up the information
     * not synced with responseCode, so the result may be fail
     */
    protected abstract void parseJsonBody();

    /**
     * Get the response error message
     * @return error message come from server.
     */
    public final String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Get HTTTP response code
     * @return value response code
     */
    public final int getResponseCode() {
        return _responseCode;
    }

    /**
     * check if input json string has entry element.
     * @param responseStr input json string.
     * @return true for json response has entry element, otherwise false.
     */
    protected final boolean hasEntryElement(@NotNull String responseStr) {
        return (responseStr.contains("\"entry\":[") || responseStr.contains("\"entry\":{"));
    }

    /**
     * check if input json string has entry list.
     * @param responseStr input json string.
     * @return true for json response is a entry list, otherwise false.
     */
    protected final boolean isEntryList(@NotNull String responseStr) {
        return (responseStr.contains("\"entry\":["));
    }

    public abstract static class JsonParserObject {
        // no instances of JsonParserObject allowed
        protected JsonParserObject() {}
    }
}
