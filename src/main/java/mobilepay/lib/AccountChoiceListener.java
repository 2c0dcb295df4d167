/*
 * Reacts to a choice in an account list dialog. The dialog is dismissed, then choices 0, 1 and 2
 * each log their own event, set the payment dialog's action to 5, 1 or 6, and hand it the dialog
 * action URI so the dialog reacts to that action.
 */
package mobilepay.lib;

import android.content.DialogInterface;

final class AccountChoiceListener implements DialogInterface.OnClickListener {
    private PaymentDialog dialog;

    AccountChoiceListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int choiceId) {
        // Action is reset to 0 first, so any other choice index leaves it at 0 and does not
        // navigate.
        dialog.action = 0;
        dialogInterface.dismiss();

        if (choiceId == 0) {
            PaymentDialog.logEvent(dialog, "Change card clicked");

            dialog.action = 5;
            dialog.handleUri("fortumo:dialog/action");
        } else if (choiceId == 1) {
            PaymentDialog.logEvent(dialog, "Change account clicked");

            dialog.action = 1;
            dialog.handleUri("fortumo:dialog/action");
        }else if (choiceId == 2) {
            PaymentDialog.logEvent(dialog, "Create account clicked");

            dialog.action = 6;
            dialog.handleUri("fortumo:dialog/action");
        }
    }
}
