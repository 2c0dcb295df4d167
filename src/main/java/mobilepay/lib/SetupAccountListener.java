/*
 * Routes the account setup dialog's buttons through the dialog action URI. Id 4 logs a confirm and
 * picks action 6 for the setup_account type or 2 for any other type. Id 6 picks action 4 without
 * logging, and id 5 cancels the current dialog.
 */
package mobilepay.lib;

import android.view.View;

final class SetupAccountListener implements View.OnClickListener {
    private PaymentDialog dialog;

    SetupAccountListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
        case 4:
            PaymentDialog.logEvent(dialog, "Confirm clicked");

            if(dialog.dialogType.equals("setup_account")) {
                dialog.action = 6;
            } else {
                dialog.action = 2;
            }
            dialog.handleUri("fortumo:dialog/action");
            break;
        case 6:
            dialog.action = 4;
            dialog.handleUri("fortumo:dialog/action");
            break;
        case 5:
            if (dialog.currentDialog != null) {
                dialog.currentDialog.cancel();
            }
            break;
        default:
            break;
        }
    }
}
