/*
 * Reads orderAmount from the shared order summary once in onCreate, shows it as currency, and pays
 * that same amount when the pay button is pressed. A paid answer from CardPayment is written to
 * the summary, which is then saved in the background. The save callback either opens
 * ConfirmationActivity for a result or finishes. performCancelAction is the only place a result is
 * set; it is reached from back or from the confirmation screen's answer.
 */
package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;

import cardpayment.CardPayment;

/**
 * Shows the amount due of the shared order and pays it through the card-payment service. Back, and
 * a "cancel" from the confirmation screen, finish with RESULT_OK and action "cancel", which closes
 * the caller's order screens; paid without the confirmation screen, it goes back to the order.
 */
public class PaymentActivity extends Activity {
    /**
     * Request code for ConfirmationActivity; onActivityResult acts only on results that carry it.
     */
    public static final int CONFIRMATION_ACTIVITY_ID = 400;

    /**
     * False when the launching intent lacks the extra; a successful save then just finishes this
     * screen.
     */
    private boolean showConfirmScreen;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        TextView titleLabel = (TextView) findViewById(R.id.mTitleLabel);
        titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        // OrderSummaryActivity asks for the confirmation screen after paying; the order detail
        // screen does not.
        showConfirmScreen = getIntent().getBooleanExtra("showConfirmScreen", false);

        // A default-locale currency format fixed at two decimals; in a US locale, for example,
        // 12.5 shows as $12.50 and 7 as $7.00.
        NumberFormat currencyStyle = NumberFormat.getCurrencyInstance();
        currencyStyle.setMinimumFractionDigits(2);
        currencyStyle.setMaximumFractionDigits(2);
        // The order summary must be set in SharedHelperObject before this screen opens; the float
        // read here is both the value shown and the value paid.
        final float amount = (float) SharedHelperObject.getInstance().getOrderSummary().getDouble("orderAmount");
        TextView amountText = (TextView) findViewById(R.id.mAmountText);
        amountText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        amountText.setText(currencyStyle.format(amount));

        Button payButton = (Button) findViewById(R.id.mPayButton);
        payButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the captured amount, so a later change to the summary's orderAmount does
                // not change what is charged.
                performPayAction(amount);
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.mBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performCancelAction();
            }
        });
    }

    /**
     * An unpaid answer leaves the order as it is. A paid one stores the amount and type on the
     * order before going on.
     */
    protected void performPayAction(float amount) {
        // The boolean from pay alone decides. On false, a dialog is shown and both this screen and
        // the summary stay as they are.
        if (!CardPayment.pay(amount)) {
            GeneralHelper.showDialogBox(this, "Payment", "The payment was not completed. Your order remains unpaid.", "Ok");
            return;
        }
        ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
        // These fields are put on the shared summary before the save, so after a failed save they
        // remain set on the object in memory.
        orderSummary.put("paidAmount", amount);
        orderSummary.put("paymentType", "Card");
        // The spinner is dismissed at the start of the callback, whatever the outcome.
        showProgress(true);
        orderSummary.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                showProgress(false);
                if (e != null) {
                    GeneralHelper.showDialogBox(PaymentActivity.this, "Error", e.getLocalizedMessage(), "Ok");
                } else if (showConfirmScreen) {
                    Intent i = new Intent(PaymentActivity.this, ConfirmationActivity.class);
                    // The answer comes back through onActivityResult under
                    // CONFIRMATION_ACTIVITY_ID.
                    startActivityForResult(i, CONFIRMATION_ACTIVITY_ID);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code, or an action other than cancel in any letter case,
        // leaves this screen open.
        if (requestCode == CONFIRMATION_ACTIVITY_ID && resultCode == RESULT_OK) {
            if ("cancel".equalsIgnoreCase(data.getStringExtra("action"))) {
                performCancelAction();
            }
        }
    }

    private void performCancelAction() {
        // The launching intent is reused as the result data, so its extras go back too, with
        // action set to cancel.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("action", "cancel");
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A dialog is created only when none is showing, so repeated calls with true keep the one
     * already visible.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, null, null);
                progressDialog.setContentView(new ProgressBar(this));
            }
        } else {
            progressDialog.dismiss();
        }
    }
}
