package com.selravan.game.sdk.osapi;

import android.annotation.SuppressLint;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.oauth.HttpParameters;
import com.selravan.game.sdk.oauth.OAuthConsumer;
import com.selravan.game.sdk.oauth.OAuthMessageSigner;
import com.selravan.game.sdk.osapi.makeRequest.SelravanMakeRequest;
import com.selravan.game.sdk.osapi.model.SelravanPayment;
import com.selravan.game.sdk.osapi.payment.SelravanPaymentRequest;
import com.selravan.game.sdk.osapi.people.SelravanPeopleRequest;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class SelravanApi {
    private static OAuthConsumer _twoLeggedOauthConsumer;
    private static OAuthConsumer _threeLeggedOauthConsumer;

    /**
     * Get a three-legged Oauth consumer from token and secret given by three-legged oauth.
     * Add xoauth_requestor_id parameter as guid param for signing request.
     * @return OAuthConsumer instance
     */
    private static OAuthConsumer getThreeLeggedConsumer() {
        if (_threeLeggedOauthConsumer == null) {
            _threeLeggedOauthConsumer = SelravanSdk.newOAuthConsumerInstance();
            _threeLeggedOauthConsumer.setMessageSigner(new OAuthMessageSigner());

            // Set consumer
            _threeLeggedOauthConsumer.setTokenWithSecret(SelravanSdk.getOAuthConsumer().getToken(), SelravanSdk.getOAuthConsumer().getTokenSecret());

            HttpParameters httpParameters = new HttpParameters();
            httpParameters.put("xoauth_requestor_id", SelravanUserInfo.getUserId());
            _threeLeggedOauthConsumer.setAdditionalParameters(httpParameters);
        }

        return _threeLeggedOauthConsumer;
    }

    /**
     * Create OkHttpClient.Builder instance that accepts every certificate and host name.
     * No mode uses it: development mode checks certificates as production mode does.
     * @return OkHttpClient.Builder instance
     */
    @SuppressLint({"TrustAllX509TrustManager","BadHostnameVerifier"})
    private static OkHttpClient.Builder getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(
                                X509Certificate[] chain,
                                String authType) {
                        }

                        @Override
                        public void checkServerTrusted(
                                X509Certificate[] chain,
                                String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            return builder;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Initialize the API. Setup the default okhttp client and create two-legged oauth consumer,
     * also reset three-legged oauth consumer to null as default consumer.
     * Will create ssl safe connection with default setting for production mode.
     */
    public static void initialize() {
        // Create two-legged oauth consumer
        _twoLeggedOauthConsumer = SelravanSdk.newOAuthConsumerInstance();

        // Create three-legged oauth consumer with null as default
        _threeLeggedOauthConsumer = null;

        // Create okhttpclient (development mode)
        if (SelravanSdk.isDevelopmentMode()) {
            try {
                _okHttpClient = SelravanSdk.getDefaultOkHttpClient()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .writeTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        // Create okhttpclient (production mode)
        } else{
            _okHttpClient = SelravanSdk.getDefaultOkHttpClient();
        }
    }

    ////////////////////////////////////////////
    // Network Client
    ////////////////////////////////////////////

    /** The OkHttpClient instance used to send network requests. */
    private static OkHttpClient.Builder _okHttpClient;

    /**
     * Get the OkHttpClient.Builder instance used by the api
     * @return OkHttpClient.Builder instance
     */
    public static OkHttpClient.Builder getOkHttpClient() {
        return _okHttpClient;
    }

    ////////////////////////////////////////////
    // OAuth Client Information
    ////////////////////////////////////////////

    /**
     * Sign an http request
     * @param request the http request need to sign
     * @param isThreeLegged true if three-legged oauth otherwise false
     * @return okhttp3.Request instance with oauth signature
     */
    public static Request signRequest(Request request, boolean isThreeLegged) {
        Request newRequest;
        try{
            if (isThreeLegged) {
                newRequest = getThreeLeggedConsumer().sign(request);
            } else {
                newRequest = _twoLeggedOauthConsumer.sign(request);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return newRequest;
    }

    ////////////////////////////////////////////
    // Build Requests
    ////////////////////////////////////////////

    public static SelravanPeopleRequest requestProfile() {
        SelravanPeopleRequest request = new SelravanPeopleRequest(true);
        request.setGuid("@me");
        request.setSelector("@self");
        return request;
    }

    public static SelravanPeopleRequest requestProfileAndActiveSub() {
        SelravanPeopleRequest request = new SelravanPeopleRequest(true,true);
        request.setGuid("@me");
        request.setSelector("@self");
        return request;
    }

    public static SelravanPeopleRequest requestPerson(String userId) {
        SelravanPeopleRequest request = new SelravanPeopleRequest(false);
        request.setGuid(userId);
        request.setSelector("@self");
        return request;
    }

    public static SelravanPaymentRequest postPayment(SelravanPayment selravanPayment) {
        SelravanPaymentRequest request = new SelravanPaymentRequest(true);
        request.setMethod("POST");
        request.setGuid("@me");
        request.setSelector("@self");
        request.setAppId("@app");
        request.setPayment(selravanPayment);
        return request;
    }

    public static SelravanPaymentRequest requestPayment(String userId, String paymentId) {
        SelravanPaymentRequest request = new SelravanPaymentRequest(false);
        request.setMethod("GET");
        request.setGuid(userId);
        request.setSelector("@self");
        request.setAppId("@app");
        request.setPaymentId(paymentId);
        return request;
    }

    public static SelravanMakeRequest postMakeRequest(String url, HashMap<String, String> postData) {
        SelravanMakeRequest request = new SelravanMakeRequest();
        request.setCallbackUrl(url);
        request.setPostData(postData);
        return request;
    }

}
