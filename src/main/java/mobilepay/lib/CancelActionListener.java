/*
 * Ids 4 and 5 both log a cancel event, reset the dialog's action to 0 and send the dialog action
 * URI; other ids are ignored.
 */
package mobilepay.lib;

import android.view.View;

final class CancelActionListener implements View.OnClickListener {
    private PaymentDialog dialog;

    CancelActionListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
        case 4:
        case 5:
            PaymentDialog.logEvent(dialog, "Cancel clicked");
            dialog.action = 0;
            dialog.handleUri("fortumo:dialog/action");
            break;
        default:
            break;
        }
    }
}
