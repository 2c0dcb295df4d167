/*
 * Runs the host app's payment screens on dialogs that the Activity manages. onCreate reads the
 * intent's extras into paymentDetails and shows dialog 2, which offers the product. startPayment
 * posts the product to the server on a background thread, and the answer comes back to
 * handleMessage on the main thread. There, a description with a type hands control to a
 * PaymentDialog, "paid" finishes with RESULT_OK, and anything else goes through handleFailure to
 * the failure dialog. resetPayment closes the card flow and returns to dialog 2.
 */
package mobilepay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import mobilepay.lib.Localizer;
import mobilepay.lib.PaymentDialog;
import mp.lib.model.PaymentForm;

/**
 * The payment activity that the host starts: it offers the payment, starts it at the billing
 * server and hands the dialogs that the server describes to the card and account flow.
 */
public class MpActivity extends Activity implements Handler.Callback {
    /**
     * Set in onCreate and read by the static helpers and getAnalyticsParams, so it is null before
     * onCreate runs.
     */
    PaymentDetails paymentDetails;
    /**
     * Message of dialog 1; it is set before each showDialog(1).
     */
    String failureStatus;
    /**
     * The running card flow: null until a description with a type arrives, and null again after
     * resetPayment.
     */
    private PaymentDialog paymentDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentDetails = new PaymentDetails(getIntent());
        // On first show, onCreateDialog builds the dialog; later calls reuse the dialog the
        // Activity keeps.
        showDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // Dialog ids are 1, 2, 3, 4, 6 and 7; any other id gets null. Button ids are a separate
        // numbering: button 4 is "buy", dialog 4 is the info dialog.
        switch (id) {
        case 1:
            builder.setTitle(text("failure")).setMessage(failureStatus)
                    .setOnCancelListener(new ActivityCancelListener(this))
                    .setPositiveButton(text("ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // cancel rather than dismiss, so the ActivityCancelListener also runs
                            // when OK is pressed.
                            dialog.cancel();
                        }
                    });
            break;
        case 2:
            builder.setTitle(text("payment")).setMessage(paymentDetails.product).setView(buttons);
            // Every button here gets its own id and the same kind of ActivityClickListener.
            addButton(buttons, 4, "buy");
            addButton(buttons, 5, "cancel");
            addButton(buttons, 6, "info");
            // The button shows only when the int under that key in the private prefs is above 0;
            // an absent key reads as 0, which hides it.
            if (getSharedPreferences("mp.wrapped.prefs", Context.MODE_PRIVATE).getInt(
                    "mp.wrapped.tasuta_korrad", 0) > 0) {
                addButton(buttons, 1340, "go_to_app");
            }
            break;
        case 3:
            // Not cancelable, so Back cannot close the progress dialog while the request runs;
            // handleMessage removes it.
            builder.setTitle(text("progress")).setCancelable(false);
            break;
        case 4:
            // Details may be null, and then only the product is shown. With "Coins" and "Monthly"
            // the message is "Coins\nMonthly".
            final String details = paymentDetails.getNoticeDetails();
            builder.setTitle(text("info"))
                    .setMessage(paymentDetails.product + (details == null ? "" : "\n" + details))
                    .setPositiveButton(text("ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            showDialog(2);
                        }
                    });
            break;
        case 6:
            builder.setTitle(text("details")).setMessage(paymentDetails.getNoticeDetails())
                    .setPositiveButton(text("ok"), null);
            break;
        case 7:
            builder.setTitle(text("notice")).setMessage(paymentDetails.getNoticeText()).setView(buttons)
                    .setPositiveButton(text("continue"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Progress is shown first so it covers the whole request;
                            // handleMessage removes it when the answer arrives.
                            showDialog(3);
                            startPayment(MpActivity.this);
                        }
                    });
            addButton(buttons, 7, "details");
            break;
        default:
            return null;
        }
        return builder.create();
    }

    private void addButton(final LinearLayout layout, final int id, final String key) {
        final Button button = new Button(this);
        button.setId(id);
        button.setText(text(key));
        button.setOnClickListener(new ActivityClickListener(this));
        layout.addView(button);
    }

    private String text(final String key) {
        return Localizer.getString(this, key);
    }

    /**
     * Starts the payment of the product at the billing server; its answer comes back on the main
     * thread.
     * 
     * @param activity
     *            - instance of Mp activity
     */
    static void startPayment(final MpActivity activity) {
        // The URL is the server extra with "/payment" appended.
        final PaymentForm form = new PaymentForm(activity.paymentDetails.server + "/payment");
        form.putField(new PaymentForm.FormField("product", activity.paymentDetails.product, true, null));
        // The activity is the callback, so the answer reaches handleMessage.
        form.submit(activity);
    }

    /**
     * Takes the server's answer to the payment: a dialog description opens the card and account
     * flow, "paid" closes the activity with RESULT_OK, any other status or a failed request is a
     * failure.
     */
    @Override
    public boolean handleMessage(final Message message) {
        // obj holds either the response body or, when the request failed, the IOException's text.
        final String answer = (String) message.obj;
        // removeDialog closes the managed progress dialog and drops it, so the next showDialog(3)
        // builds it anew.
        removeDialog(3);
        try {
            final JSONObject json = new JSONObject(answer);
            if (json.has("type")) {
                paymentDialog = new PaymentDialog(this, json, new ActivityCancelListener(this));
                // A new PaymentDialog starts at action 0, and ":dialog/action" shows that first
                // dialog.
                paymentDialog.handleUri(":dialog/action");
                return true;
            }
            // optString returns "" for a missing status, so an answer without one is a failure
            // with an empty message.
            if ("paid".equals(json.optString("status"))) {
                setResult(RESULT_OK);
                closeActivity();
                return true;
            }
            failureStatus = json.optString("status");
        } catch (final JSONException e) {
            // Text that is not JSON, such as an exception's text, becomes the failure message as
            // it is.
            failureStatus = answer;
        }
        handleFailure(failureStatus);
        return true;
    }

    /**
     * Closes the running card flow's dialog, forgets the payment and offers it again.
     * 
     * @param activity
     *            - instance of Mp activity
     */
    static void resetPayment(final MpActivity activity) {
        // Either may be null: no flow started yet, or a flow with no dialog shown.
        if (activity.paymentDialog != null && activity.paymentDialog.currentDialog != null) {
            activity.paymentDialog.currentDialog.dismiss();
        }
        activity.paymentDialog = null;
        activity.showDialog(2);
    }

    void handleFailure(final String status) {
        failureStatus = status;
        // The map is fresh and the status is added to it, e.g. {product=Coins, status=unpaid}.
        final Map<String, String> params = getAnalyticsParams();
        params.put("status", status);
        Analytics.trackEvent("Payment failed", params);
        showDialog(1);
    }

    void closeActivity() {
        finish();
    }

    /**
     * A new map on each call, so a caller's added keys never reach other callers.
     */
    Map<String, String> getAnalyticsParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("product", paymentDetails.product);
        return params;
    }
}
