/*
 * Any click logs a cancel event and passes the current dialog to the payment dialog's
 * cancelListener, whatever the clicked view's id.
 */
package mobilepay.lib;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    private PaymentDialog dialog;

    CancelClickListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentDialog.logEvent(dialog, "Cancel clicked");
        dialog.cancelListener.onCancel(dialog.currentDialog);
    }
}
