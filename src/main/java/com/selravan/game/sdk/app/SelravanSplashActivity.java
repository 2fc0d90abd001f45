/*
 * Splash activity that gates the game behind network, maintenance, login, update and promotion
 * checks. onCreate stops early when the game is already running or there is no network. Otherwise
 * a worker thread initializes endpoints and posts results back to the UI thread. An encrypted
 * login result in intent data, at creation or through onNewIntent, is decrypted and saved
 * directly; otherwise maintenance and auto-login are checked, falling back to a browser login
 * page. Every successful login reaches afterAuthSuccess, then possibly the APK update dialog, then
 * complete, which runs the promotion check before launching the game's main activity.
 * promotionDialog and isActionOnCustomPromotion carry promotion state across onPause and onResume.
 */
package com.selravan.game.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.selravan.game.R;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.auth.LoginResponse;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.customapi.customPromotion.CustomPromotionRequest;
import com.selravan.game.sdk.customapi.customPromotion.CustomPromotionResponse;
import com.selravan.game.sdk.customapi.model.CustomPromotion;
import com.selravan.game.sdk.customapi.model.PromotionConfig;
import com.selravan.game.sdk.customapi.promotion.PromotionConfigRequest;
import com.selravan.game.sdk.download.DownloadClient;
import com.selravan.game.sdk.download.DownloadRequest;
import com.selravan.game.sdk.util.Log;
import com.selravan.game.sdk.util.SelravanUtil;
import com.selravan.game.sdk.util.PromotionDialog;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("CustomSplashScreen")
public class SelravanSplashActivity extends Activity {
    /**
     * Login spinner created by showLoginLoading; dismissLoading closes it on successful auth and
     * in onDestroy.
     */
    private ProgressDialog _progressDialog;

    /**
     * Most recent promotion dialog; onPause dismisses it and onConfigurationChanged forwards
     * layout changes to it.
     */
    private PromotionDialog promotionDialog;
    /**
     * Set when a promotion link is opened or a visible promotion dialog is dismissed by onPause;
     * onResume consumes it once to launch the game.
     */
    private boolean isActionOnCustomPromotion;

    /**
     * This activity only dismisses it, in onPause and onDestroy, when it is non-null.
     */
    public static ProgressDialog apkUpdateDownloadProgressDialog;

    /**
     * Continuation run once the promotion check ends, either directly or from the promotion
     * dialog's onDismiss.
     */
    interface OnCheckPromotionCallback {
        void onFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Appends the SDK marker to the http.agent property; the contains check keeps later
        // creations in the same process from appending it twice.
        String userAgent = System.getProperty("http.agent");
        if (userAgent == null) {
            System.setProperty("http.agent", "Selravan Android SDK");
        } else if (!userAgent.contains("Selravan Android SDK")) {
            System.setProperty("http.agent", userAgent + " " + "Selravan Android SDK");
        }

        // The game was already launched in this process, so the splash closes instead of logging
        // in again.
        if (SelravanSdk.isGameRunning) {
            finish();
            return;
        }

        // Without a network the layout is never set, and the dialog's only button kills the
        // process.
        boolean hasNoInternet = !SelravanUtil.checkNetworkConnect(getApplicationContext());
        if (hasNoInternet) {
            showNoInternetConnectionDialog();
            return;
        }

        setContentView(R.layout.activity_logo);

        Thread activityDelayThread;
        // Intent data may already hold a browser login result; when it is saved, the maintenance
        // and auto-login checks are skipped.
        boolean isNewToken = tryToSaveUserInfoFromBrowserLogin(getIntent());

        if (isNewToken) {
            // Endpoint initialization runs off the UI thread; UI work after it is posted back with
            // runOnUiThread.
            activityDelayThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SelravanSdk.initializeEndpoints();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                afterAuthSuccess();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any failure during initialization ends in the error dialog,
                                // whose only button closes the app.
                                showSplashErrorDialog(ex.getMessage());
                            }
                        });
                    }
                }
            });

        } else {
            activityDelayThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SelravanSdk.initializeEndpoints();

                        // showMaintenanceDialog posts itself to the UI thread, so calling it from
                        // the worker is fine.
                        if (SelravanSdk.isMaintenance()) {
                            showMaintenanceDialog();
                        } else {
                            // Runs on the worker before the UI-thread step that reads
                            // SelravanSdk.getAutoLoginResponse().
                            SelravanSdk.callAutoLoginApiIfNeeded();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processAutoLoginResponseOrInitiateWebLogin();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSplashErrorDialog(ex.getMessage());
                            }
                        });
                    }
                }
            });
        }
        activityDelayThread.start();
    }

    /**
     * Returns true only when the intent URI has a non-empty "result" query parameter that
     * decrypts, parses and saves without throwing; any exception is logged and gives false.
     */
    private boolean tryToSaveUserInfoFromBrowserLogin(Intent intent) {
        try {
            Uri data = intent.getData();
            String result = data != null ? data.getQueryParameter("result") : null;

            if (SelravanUtil.isEmpty(result)) {
                return false;
            }

            String secretKey = SelravanSdk.getOAuthConsumer().getConsumerSecret();
            // Uses the first 16 characters of the consumer secret as the AES key; a secret shorter
            // than 16 characters throws here, which the catch turns into false.
            secretKey = secretKey.substring(0, 16);

            String decryptedResult = decrypt(result, secretKey);
            // If decrypt returned null, Gson returns null and parseResult throws, so the method
            // returns false.
            LoginResponse loginResponse = (new Gson()).fromJson(decryptedResult, LoginResponse.class);
            loginResponse.parseResult();
            SelravanUserInfo.saveUserInfo(loginResponse);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void processAutoLoginResponseOrInitiateWebLogin() {
        LoginResponse loginResponse = SelravanSdk.getAutoLoginResponse();
        // No auto-login response means the user must log in through the browser; the result comes
        // back through onNewIntent or a new creation with intent data.
        if (loginResponse == null) {
            openApkLoginPageInBrowser();
        } else {
            SelravanUserInfo.saveUserInfo(loginResponse);
            afterAuthSuccess();
        }
    }

    /**
     * Shared success path for auto-login, a login result at creation and onNewIntent.
     */
    private void afterAuthSuccess() {
        Toast.makeText(getApplicationContext(), getString(R.string.msg_login_success), Toast.LENGTH_LONG).show();
        dismissLoading();

        // When the update dialog is shown, its buttons decide whether complete runs with true or
        // false.
        if (SelravanUtil.shouldShowApkUpdateDialog()) {
            showUpdateDialog();
        } else {
            complete(true);
        }
    }

    private void dismissLoading() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    /**
     * Accepts a null callback, in which case the promotion check simply ends.
     */
    private void callbackCheckPromotion(OnCheckPromotionCallback onCheckPromotionCallback) {
        if (onCheckPromotionCallback != null) {
            onCheckPromotionCallback.onFinish();
        }
    }

    /**
     * Shows the progress bar, then on a worker thread fetches the promotion config and, if custom
     * promotions are enabled with a link, fetches the list. At most one promotion is shown: the
     * first active one, in ascending order, that isSame does not match against the saved list.
     * Every path ends on the UI thread with the callback, either directly or through the dialog's
     * onDismiss.
     */
    private void checkPromotion(OnCheckPromotionCallback onCheckPromotionCallback) {
        showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PromotionConfig promotionConfig = new PromotionConfigRequest().execute().getData();

                    if (promotionConfig != null && promotionConfig.isUseCustomPromotion()
                            && !SelravanUtil.isEmpty(promotionConfig.getCustomPromotionLink())) {
                        CustomPromotionResponse promotionResponse = new CustomPromotionRequest(promotionConfig.getCustomPromotionLink()).execute();
                        List<CustomPromotion> customPromotions = promotionResponse.getData();
                        if (customPromotions != null && customPromotions.size() > 0) {
                            // Sorts ascending by order, e.g. orders 3, 1, 2 become 1, 2, 3, so
                            // order 1 is offered first. A null order throws, and the catch falls
                            // through to the callback.
                            Collections.sort(customPromotions, new Comparator<CustomPromotion>() {
                                @Override
                                public int compare(CustomPromotion lhs, CustomPromotion rhs) {
                                    Integer order1 = lhs.getOrder();
                                    Integer order2 = rhs.getOrder();
                                    return order1.compareTo(order2);
                                }
                            });

                            for (int i = 0; i < customPromotions.size(); i++) {
                                CustomPromotion customPromotion = customPromotions.get(i);
                                if (customPromotion != null
                                        && customPromotion.isPromotionActive()
                                        && !customPromotion.isSame(SelravanUtil.getCustomPromotionList(getApplicationContext()))) {
                                    // Saved before showing; later checks pass the saved list to
                                    // isSame, which decides whether this promotion qualifies
                                    // again.
                                    SelravanUtil.saveCustomPromotion(getApplicationContext(), customPromotion);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgressBar(false);
                                            showPromotionDialog(customPromotion, onCheckPromotionCallback);
                                        }
                                    });
                                    // Returning skips the direct callback below; the dialog's
                                    // onDismiss continues the flow instead.
                                    return;
                                }
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackCheckPromotion(onCheckPromotionCallback);
                        }
                    });
                } catch (Exception e) {
                    // A failed config or promotion request is treated as having no promotion.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackCheckPromotion(onCheckPromotionCallback);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * true runs the promotion check and then launches the game; false only finishes the splash, as
     * after a forced-update refusal or after handing the APK to the installer.
     */
    private void complete(boolean isOpenMain) {
        if (isOpenMain) {
            checkPromotion(new OnCheckPromotionCallback() {
                @Override
                public void onFinish() {
                    showProgressBar(false);
                    redirectToMainActivity();
                }
            });
        } else {
            finish();
        }
    }

    private void showProgressBar(boolean visible) {
        // Relies on activity_logo being set, which only the network-available path in onCreate
        // does.
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.configurationChanged(newConfig);
        }
    }

    private void openApkLoginPageInBrowser() {
        dismissLoading();
        showLoginLoading();

        // Passes the package name as scheme plus the app id, e.g. package com.example.game gives
        // ?prompt=consent&scheme=com.example.game&appId= followed by the id.
        String params = "?prompt=consent&scheme=" + getPackageName() + "&appId=" + SelravanSdk.getAppId();

        String loginUrl = String.format("https://%1$s/login/", SelravanUtil.getFrontendDomain());
        Uri webpage = Uri.parse(loginUrl + params);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // NO_HISTORY keeps the browser activity off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Looks up the game's main activity by class name and starts it. It then sets isGameRunning so
     * a later splash creation finishes at once, and finishes the splash. Other exceptions are only
     * logged, leaving the splash open.
     */
    private void redirectToMainActivity() {
        try {
            String className = SelravanSdk.getGameMainActivityClassName();
            Class<?> clazz = null;

            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }

            Intent intent = new Intent(this, clazz);
            startActivity(intent);
            SelravanSdk.isGameRunning = true;
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts Base64 (NO_PADDING flag) AES/CBC/PKCS7 data. The same bytes of strKey build both
     * the key and the IV. GeneralSecurityException gives null, while a Base64
     * IllegalArgumentException propagates to the caller's catch.
     */
    private String decrypt(String encryptedData, String strKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            Key k = new SecretKeySpec(strKey.getBytes(), "AES");

            IvParameterSpec iv = new IvParameterSpec(strKey.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, k, iv);
            byte[] encrypted = Base64.decode(encryptedData, Base64.NO_PADDING);
            byte[] result = cipher.doFinal(encrypted);

            // Decodes the plaintext bytes with the platform default charset.
            return new String(result);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the splash at any stage, and super still handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each call builds a new spinner. It can't be cancelled, so it closes only through its retry
     * button or dismissLoading. Retry calls openApkLoginPageInBrowser, which dismisses this one
     * and shows a fresh one.
     */
    private void showLoginLoading() {
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage(getString(R.string.msg_login_loading));
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(false);
        _progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.msg_login_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openApkLoginPageInBrowser();
            }
        });
        _progressDialog.show();
    }

    private void showSplashErrorDialog(String exceptionString) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.splash_error_dialog_title));
        // The exception message fills the resource's format placeholder; a null message prints as
        // "null".
        alert.setMessage(String.format(getString(R.string.splash_error_dialog_message), exceptionString));
        alert.setPositiveButton("OK (Close App)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Backgrounds the task, finishes all activities and ends the process; any
                    // exception along the way is ignored.
                    moveTaskToBack(true);
                    finishAffinity();
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception ignore) {
                }
            }
        });
        alert.show();
    }

    private void showNoInternetConnectionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.server_network_dialog_title));
        alert.setMessage(getResources().getString(R.string.server_network_dialog_message));
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Leaves no way forward without a network: the process is killed.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
        );
        alert.show();
    }

    private void showMaintenanceDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(SelravanSplashActivity.this);
                alert.setTitle(getResources().getString(R.string.maintenance_title));

                // An empty configured message falls back to the default maintenance text.
                String msg = SelravanSdk.getMaintenanceConfig().getMessage();
                if (msg.isEmpty()) {
                    msg = getResources().getString(R.string.maintenance_message);
                }

                alert.setMessage(msg);
                // Can't be cancelled, so OK, which finishes the splash, is the only way out.
                alert.setCancelable(false);
                alert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        }
                );
                alert.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before redirecting so later resumes don't launch the game again; set by
        // promotion clicks or by onPause dismissing the dialog.
        if (isActionOnCustomPromotion) {
            isActionOnCustomPromotion = false;
            redirectToMainActivity();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new data.
        setIntent(intent);

        // Intents without a decryptable login result are ignored here.
        boolean isNewToken = tryToSaveUserInfoFromBrowserLogin(intent);
        if (isNewToken) {
            afterAuthSuccess();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, consuming it without calling super.
        return true;
    }


    @Override
    public void onPause() {
        // Dismissed before super.onPause.
        if (apkUpdateDownloadProgressDialog != null) {
            apkUpdateDownloadProgressDialog.dismiss();
        }

        super.onPause();
        try {
            // Pausing with a promotion visible closes it and sets the flag, so coming back goes
            // straight to the main activity.
            if (promotionDialog != null && promotionDialog.isShowing()) {
                promotionDialog.dismiss();
                isActionOnCustomPromotion = true;
            }
        } catch (Exception ignore) {
        }

    }

    @Override
    public void onDestroy() {
        if (apkUpdateDownloadProgressDialog != null) {
            apkUpdateDownloadProgressDialog.dismiss();
        }

        dismissLoading();

        super.onDestroy();
    }

    /**
     * Builds and shows the promotion dialog. A click opens the promotion link in a browser and
     * sets the flag that onResume uses to launch the game. Dismissal hands control to the pending
     * promotion-check callback.
     */
    public void showPromotionDialog(final CustomPromotion promotion, final OnCheckPromotionCallback onCheckPromotionCallback) {
        promotionDialog = new PromotionDialog(this);
        promotionDialog.setupView(promotion, new PromotionDialog.OnCallback() {
            @Override
            public void onPromotionClicked() {
                if (!SelravanUtil.isEmpty(promotion.getCustomPromotionLink())) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    String link = promotion.getCustomPromotionLink();
                    try {
                        if (getApplication() != null) {
                            String packageName = getApplication().getPackageName();
                            if (!SelravanUtil.isEmpty(packageName)) {
                                // Chooses the separator from the existing link: one already
                                // containing ? gets &packagename=, one without gets ?packagename=.
                                link += link.contains("?") ?
                                        "&packagename=" + packageName :
                                        "?packagename=" + packageName;
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    Log.e("LOG >>> Custom promotion url: " + link);
                    browserIntent.setData(Uri.parse(link));
                    // NEW_TASK together with MULTIPLE_TASK opens the link in its own task,
                    // separate from this activity.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(browserIntent);
                    isActionOnCustomPromotion = true;
                }
            }

            @Override
            public void onDismiss() {
                // Dismissal, whether by the user or by onPause, continues to the callback,
                // normally leading to the main activity.
                if (onCheckPromotionCallback != null) {
                    onCheckPromotionCallback.onFinish();
                }
            }
        });
        promotionDialog.show();
    }

    /**
     * Builds the update dialog on the UI thread from the version config. For a forced update the
     * negative button is labeled "finish"; otherwise the checkbox is made visible and unchecked,
     * and the label is "later". The dialog can't be cancelled, so one of its two buttons must be
     * used.
     */
    private void showUpdateDialog() {
        final Activity activityForUpdate = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(SelravanSplashActivity.this);
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                if (inflater == null) {
                    // A missing inflater service aborts the dialog with this exception.
                    throw new RuntimeException("Unable to find the Layout for the APK Update message!");
                }
                View layout = inflater.inflate(R.layout.update_dialog_layout,
                        findViewById(R.id.update_dialog_root));

                int negativeButtonStrId;

                if (SelravanSdk.getVersionConfig().isForceUpdate()) {
                    negativeButtonStrId = R.string.update_finish;
                } else {
                    layout.findViewById(R.id.update_dialog_checkbox).setVisibility(View.VISIBLE);
                    ((CheckBox) layout.findViewById(R.id.update_dialog_checkbox)).setChecked(false);
                    negativeButtonStrId = R.string.update_later;
                }
                ((TextView) layout.findViewById(R.id.update_dialog_description)).setText(SelravanSdk.getVersionConfig().getDescription());
                alert.setView(layout);
                alert.setTitle(R.string.update_title);

                alert.setNegativeButton(negativeButtonStrId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // A checked checkbox hides the dialog in future, so visibility is
                                // set to its negation. Declining an optional update runs
                                // complete(true) and continues to the game; declining a forced
                                // update runs complete(false) and only closes the splash.
                                SelravanUtil.setApkUpdateDialogVisibility(
                                        !((CheckBox) layout.findViewById(R.id.update_dialog_checkbox)).isChecked());
                                complete(!SelravanSdk.getVersionConfig().isForceUpdate());
                            }
                        }
                );
                alert.setPositiveButton(R.string.update_run,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                DownloadRequest downloadRequest = new DownloadRequest();
                                downloadRequest.setUrl(SelravanSdk.getVersionConfig().getUpdateUrl());
                                downloadRequest.setListener(new DownloadRequest.DownloadRequestListener() {
                                    @Override
                                    public void onDownloadCancel() {
                                        Log.d("#### DownloadRequest cancel");
                                        // Cancelling the download re-enables the dialog and
                                        // follows the same forced-or-optional rule as declining.
                                        SelravanUtil.setApkUpdateDialogVisibility(true);
                                        complete(!SelravanSdk.getVersionConfig().isForceUpdate());
                                    }

                                    @Override
                                    public void onDownloadError(final String title, final String message) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The error dialog is posted through runOnUiThread;
                                                // the splash flow does not continue from this
                                                // branch.
                                                SelravanUtil.showErrorDialog(activityForUpdate, title, message, false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDownloadSuccess(DownloadRequest downloadRequest) {
                                        Log.d("#### DownloadRequest Success");

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The authority, package name plus ".provider", must match
                                        // the FileProvider declared for the app; the read grant
                                        // lets the installer open the downloaded file.
                                        Uri apkUri = FileProvider.getUriForFile(activityForUpdate,
                                                activityForUpdate.getPackageName() + ".provider",
                                                new File(downloadRequest.getFilePath())
                                        );
                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(intent);

                                        // After handing the APK to the installer, the splash
                                        // finishes without launching the game.
                                        complete(false);
                                    }
                                });

                                // Starts the download; its outcome arrives only through the
                                // listener above.
                                DownloadClient.getInstance().startDownload(activityForUpdate, downloadRequest);
                            }
                        }
                );
                alert.setCancelable(false);
                alert.show();
            }
        });
    }
}
