/*
 * Payment screen built on the shared web-view activity. It reports through the payment event
 * singleton and takes its URL from the launching intent's extras under KEY_URL. It opens the
 * browser during creation only when that URL is non-empty. Of the result parameters, only
 * payment_id is passed on, renamed to __RESULT.
 */
package com.selravan.game.sdk.app;

import android.os.Bundle;
import android.view.MenuItem;

import com.selravan.game.sdk.event.SelravanEventBase;
import com.selravan.game.sdk.event.SelravanEventPayment;

import java.util.HashMap;
import java.util.Map;

public class SelravanPaymentActivity extends SelravanWebViewActivity {
    @Override
    protected SelravanEventBase getEventInstance() {
        return SelravanEventPayment.getInstance();
    }

    @Override
    protected String getUrl() {
        Bundle bundle = getIntent().getExtras();
        // A launch without extras yields a null URL, so onCreate never calls startBrowser.
        if (bundle == null) {
            return null;
        }
        return bundle.getString(KEY_URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getUrl();
        if (url != null && !url.isEmpty()) {
            startBrowser();

        }
    }

    @Override
    protected Map<String, Object> getParameters(Map<String, Object> resultParameters) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // If resultParameters has no payment_id, __RESULT is stored as null.
        parameters.put("__RESULT", resultParameters.get("payment_id"));
        return parameters;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up button behaves like Back; super still receives the item
                // afterwards.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
