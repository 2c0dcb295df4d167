/*
 * Only id 4 reacts: it logs a confirm event and sends the finish URI to the payment dialog; other
 * ids do nothing.
 */
package mobilepay.lib;

import android.view.View;

final class FinishListener implements View.OnClickListener {
    private PaymentDialog dialog;

    FinishListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case 4:
                PaymentDialog.logEvent(dialog, "Confirm clicked");
                dialog.handleUri("fortumo:finish");
                break;
            default:
                break;
        }
    }
}
