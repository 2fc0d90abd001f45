/*
 * Hosts an SDK web page in a WebView and turns the page's "close" bridge call into an event-sink
 * callback plus an activity result. onCreate reads the title and URL extras, configures the
 * WebView with JavaScript, DOM storage, the nested clients and the "selravan" bridge, seeds the
 * session cookie, then notifies the event sink. A subclass later calls startBrowser to load
 * getUrl() by GET with the NATIVE-APP-TYPE header, or by POST when _postParameters is filled. The
 * nested client keeps the stored session ID in step with the cookie seen at each page start, and
 * sends in-page navigations back through loadUrl with the header until the navigation budget runs
 * out.
 */
package com.selravan.game.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selravan.game.R;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.event.SelravanEventBase;
import com.selravan.game.sdk.util.Log;
import com.selravan.game.sdk.webkit.JavascriptInterfaceCommand;
import com.selravan.game.sdk.webkit.SelravanCookieUtil;
import com.selravan.game.sdk.webkit.SelravanJavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Base screen for an SDK web page. Subclasses supply the URL, the event sink and the callback map.
 * The page ends the screen by calling "close" on the "selravan" JavaScript bridge.
 */
public abstract class SelravanWebViewActivity extends Activity {

  /**
   * Bridge object exposed to the page; onCreate registers its "close" command.
   */
  private SelravanJavascriptInterface _javascriptInterface = new SelravanJavascriptInterface();
  protected SelravanEventBase _selravanEventBase;
  public static final String KEY_TITLE = "TITLE";

  /**
   * Extra key: URL of the WebView
   */
  public static final String KEY_URL = "URL";

  /**
   * Parameters sent with POST request
   */
  protected Map<String, Object> _postParameters = new HashMap<>();

  protected String _url = "";
  /**
   * Navigation budget. Each shouldOverrideUrlLoading call decrements it first, so starting at 100,
   * calls 1 to 99 load and call 100 reaches 0 and finishes the activity.
   */
  protected int _remainingPageLoadCount = 100;
  private View _progressBarView;
  protected WebView _webView;

  protected WebView getWebView() {
    return _webView;
  }

  @Override
  public void onBackPressed() {
    // WebView history is unwound first; only when there is no back entry does the default handling
    // close the activity.
    if (_webView.canGoBack()) {
      getWebView().goBack();
    }
    else {
      super.onBackPressed();
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Taken before anything else because the end of onCreate and the close callbacks use it; it
    // may be null, which onCreate and onDestroy check.
    _selravanEventBase = getEventInstance();

    Intent intent = getIntent();
    String title = intent.getStringExtra(KEY_TITLE);
    setTitle(title);

    // getStringExtra yields null when the extra is absent.
    _url = intent.getStringExtra(KEY_URL);

    setContentView(R.layout.activity_web_view);

    _progressBarView = findViewById(R.id.selravan_webview_progress);

    _webView = findViewById(R.id.web_view);
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.setVerticalScrollbarOverlay(true);
    _webView.getSettings().setDomStorageEnabled(true);
    _webView.getSettings().setDatabaseEnabled(true);
    _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    _webView.setWebViewClient(new SelravanWebViewClient());
    _webView.setWebChromeClient(new SelravanWebChromeClient());

    // On recreation the WebView's history and state come back from the bundle written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      _webView.restoreState(savedInstanceState);
    }

    _webView.addJavascriptInterface(_javascriptInterface, "selravan");

    // Bridge methods run off the UI thread, so the handler posts to the UI thread, where
    // onCloseCommand calls setResult and finish.
    _javascriptInterface.getCommandMap().put(
            "close", new JavascriptInterfaceCommand() {
              @Override
              public void execute(String method, final Map<String, Object> params) {
                SelravanWebViewActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                    onCloseCommand(params);
                  }
                });
              }
            });

    // Append "Selravan Android SDK" to USER-AGENT with the new WebView
    String userAgent = _webView.getSettings().getUserAgentString();
    _webView.getSettings().setUserAgentString(userAgent + " Selravan Android SDK");

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);

    // Runs before any page load, so the first request already carries the session cookie.
    setSelravanIdCookie();

    if (_selravanEventBase != null) {
      _selravanEventBase.onCreate();
    }
  }

  /**
   * Return parameters to be returned when event callback is called
   */
  abstract protected Map<String, Object> getParameters(Map<String, Object> params);

  /**
   * Return instance SelravanEventBase.
   */
  abstract protected SelravanEventBase getEventInstance();

  /**
   * Maps response_code case-insensitively: "cancel" gives onCancel and RESULT_CANCELED, "ok" gives
   * onComplete and RESULT_OK, "ng" or "error" gives onError and RESULT_CANCELED; the activity
   * finishes in every case.
   */
  private void onCloseCommand(Map<String, Object> params) {

    for (Map.Entry<String, Object> entry : params.entrySet()) {
      Log.d(entry.getKey() + " -> " + entry.getValue() + "["
              + (entry.getValue() == null ? null : entry.getValue().getClass()) + "]");
    }

    // With no response_code key this stays "", matching no branch, so no callback runs and no
    // result is set before finish. A key present with a null value becomes "error".
    String responseCode = "";

    if (params.containsKey("response_code")) {
      Object temp = params.get("response_code");
      responseCode = (temp == null) ? "error" : temp.toString();
    }

    // Built once before the branch, so the subclass shapes the callback map from the raw page
    // parameters for every outcome.
    Map<String, Object> callbackParameters = getParameters(params);

    if (responseCode.equalsIgnoreCase("cancel")) {
      _selravanEventBase.onCancel(callbackParameters);
      setResult(Activity.RESULT_CANCELED);
    }
    else if (responseCode.equalsIgnoreCase("ok")) {
      _selravanEventBase.onComplete(callbackParameters);
      setResult(Activity.RESULT_OK);
    }
    else if (responseCode.equalsIgnoreCase("ng")
            || responseCode.equalsIgnoreCase("error")) {
      _selravanEventBase.onError(callbackParameters);
      setResult(Activity.RESULT_CANCELED);
    }

    finish();
  }

  /**
   * Insert the NUTAKUID Cookie to the global cookie jar.
   */
  private void setSelravanIdCookie() {
    String sessionId = SelravanUserInfo.getSessionId();

    // Only with a session ID is the jar reset and the cookie written; with none, existing cookies
    // are left untouched.
    if (sessionId != null) {
      SelravanCookieUtil.resetCookies();
      SelravanCookieUtil.setCookie("NUTAKUID", sessionId);
    }
  }

  /**
   * Build the NATIVE-APP-TYPE HTTP header identifying the app, OS version and locale
   */
  protected Map<String, String> getCustomHeader() {
    // Example header value: "com.selravan.game 3.5.0 Android 13 en_US".
    String locale = Locale.getDefault().toString();

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder
            .append("com.selravan.game")
            .append(' ')
            .append("3.5.0")
            .append(" Android")
            .append(' ')
            .append(Build.VERSION.RELEASE)
            .append(' ')
            .append(locale);

    Log.d(stringBuilder.toString());

    Map<String, String> headers = new HashMap<>();
    headers.put("NATIVE-APP-TYPE", stringBuilder.toString());

    return headers;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (_selravanEventBase != null) {
      _selravanEventBase.onDestroy();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (_webView != null) {
      _webView.restoreState(savedInstanceState);
    }
  }

  @Override
  protected void onSaveInstanceState(@NotNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (_webView != null) {
      _webView.saveState(outState);
    }
  }

  /**
   * Load Payment WebView or other WebView.
   */
  protected void startBrowser() {

    // Generate URL for Browser
    final String url = getUrl();

    Log.d("URL:" + url);

    // startBrowser relies on onCreate having set up the WebView; otherwise the activity finishes
    // without loading.
    if (_webView == null) {
      finish();
    }
    else {

      // POST path: entries are form-encoded through Uri.Builder, e.g. {a=1, b="x y"} becomes
      // "a=1&b=x%20y" in HashMap order; this path sends no custom header.
      if (!_postParameters.isEmpty()) {
        Uri.Builder uriBuilder = new Uri.Builder();

        for (Map.Entry<String, Object> e : _postParameters.entrySet()) {
          uriBuilder.appendQueryParameter(e.getKey(), e.getValue().toString());
        }

        String query = uriBuilder.build().getEncodedQuery();

        // Keeps getBytes from receiving null when the builder produces no query.
        if (query == null) {
          query = "";
        }

        Log.d("POST data: " + query);

        _webView.postUrl(url, query.getBytes(StandardCharsets.UTF_8));
      }
      else {
        Log.d("GET");
        _webView.loadUrl(url, getCustomHeader());
      }
    }
  }

  /**
   * Return URL for WebView.
   */
  abstract protected String getUrl();

  protected class SelravanWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.d("## onPageFinished url: " + url);
      super.onPageFinished(view, url);

      // Progress view is hidden here and shown again in onPageStarted, so it tracks the current
      // load.
      _progressBarView.setVisibility(View.GONE);

      // Cookie dump is limited to development mode.
      if (SelravanSdk.isDevelopmentMode() && CookieManager.getInstance().getCookie(url) != null) {
        String[] cookies = CookieManager.getInstance().getCookie(url).split(";");

        Log.d("-------------------------");
        for (String s : cookies) {
          Log.d("cookie: " + s);
        }
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log.d("## onPageStarted url: " + url);
      super.onPageStarted(view, url, favicon);

      _progressBarView.setVisibility(View.VISIBLE);

      // The cookie string "a=1; NUTAKUID=xyz" is split on ";" then "=", with the key trimmed,
      // giving "xyz"; if several entries match, the last one wins.
      if (CookieManager.getInstance().getCookie(url) != null) {
        String[] cookies = CookieManager.getInstance().getCookie(url).split(";");
        String sessionId = "";

        for (String cookie : cookies) {
          String[] sub = cookie.split("=");
          if (sub[0].trim().equals("NUTAKUID") && sub.length > 1) {
            sessionId = sub[1];
          }
        }

        /*
        Check for NUTAKUID from cookiejar against the SessionID from GetAccessToken request.
        */
        if (!sessionId.isEmpty() && !sessionId.equals(SelravanUserInfo.getSessionId())) {
          Log.d("Selravan Session Disconnect due to SessionID mismatch.");
          Log.d("Previous SessionID discarded.");
          Log.d("New SessionID stored.");
          // The cookie value replaces the stored ID, so later setSelravanIdCookie calls write the
          // server's value.
          SelravanUserInfo.setSessionId(sessionId);
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Log.d("WebView ERROR code: " + errorCode + ". " + description);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Default behaviour
      super.onReceivedSslError(view, handler, error);
    }

    /**
     * Returning true stops the WebView's own load; the URL is reloaded with getCustomHeader so
     * every in-page navigation carries NATIVE-APP-TYPE.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d("##shouldOverrideUrlLoading url: " + url);
      _remainingPageLoadCount--;

      if (_remainingPageLoadCount > 0) {
        view.loadUrl(url, getCustomHeader());
      }
      else {
        finish();
      }

      return true;
    }

  }

  /**
   * Static, so it cannot reach the activity; returning true marks console messages as handled
   * after they are logged.
   */
  protected static class SelravanWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      String errorMessage = "##onConsoleMessage-" + consoleMessage.sourceId() + "[" + consoleMessage.lineNumber() + "] " + consoleMessage.message();
      Log.d(errorMessage);
      return true;
    }
  }

}
