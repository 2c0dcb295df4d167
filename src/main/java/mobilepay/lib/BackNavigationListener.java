/*
 * Decides where cancelling the payment dialog leads, based on its extras, action and dialog type.
 * A "__success__" extra finishes the flow. With action 0, the card dialogs restart unless
 * "noRestart" is set, and other types pass the cancel to cancelListener. With any other action the
 * dialog steps back through the dialog action URI.
 */
package mobilepay.lib;

import android.content.DialogInterface;

final class BackNavigationListener implements DialogInterface.OnCancelListener {
    private PaymentDialog dialog;

    BackNavigationListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (dialog.extras != null && dialog.extras.get("__success__") != null) {
            dialog.handleUri("fortumo:finish");
        } else if (dialog.action == 0) {
            if (dialog.dialogType.equals("add_credit_card") || dialog.dialogType.equals("verify_cvv")) {
                if (dialog.extras != null && dialog.extras.get("noRestart") != null) {
                    if (dialog.cancelListener != null) {
                        PaymentDialog.logEvent(dialog, "Cancel clicked");
                        dialog.cancelListener.onCancel(dialogInterface);
                    }
                } else {
                    PaymentDialog.logEvent(dialog, "Back clicked");
                    dialog.handleUri("fortumo:dialog/restart");
                }
            } else if (dialog.cancelListener != null) {
                PaymentDialog.logEvent(dialog, "Cancel clicked");
                dialog.cancelListener.onCancel(dialogInterface);
            }
        } else {
            if (dialog.dialogType.equals("setup_account")) {
                // Leaving action 4 logs no back event.
                if(dialog.action != 4){
                    PaymentDialog.logEvent(dialog, "Back clicked");
                }

                // forgot password goes back to login, login goes back to account creation
                int action = 0;
                // This sets the back target for setup_account. Action 3 returns to 1, action 1
                // returns to 6, and any other action, including 4 and 6, returns to 0.
                if (dialog.action == 3) {
                    action = 1;
                } else if(dialog.action == 1) {
                    action = 6;
                }

                dialog.action = action;
                dialog.handleUri("fortumo:dialog/action");
            } else {
                PaymentDialog.logEvent(dialog, "Back clicked");

                // Other dialog types step back to action 0 whatever the current action is.
                dialog.action = 0;
                dialog.handleUri("fortumo:dialog/action");
            }
        }
    }
}
