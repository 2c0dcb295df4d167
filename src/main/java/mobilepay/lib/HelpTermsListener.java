/*
 * Id 1014 opens the terms. When terms text is available it shows them inside the dialog through
 * action 7; otherwise it hands termsUrl to handleUri. Id 11 opens help through the dialog help
 * URI.
 */
package mobilepay.lib;

import android.view.View;

/**
 * On-click listener for the help and terms buttons.
 */
final class HelpTermsListener implements View.OnClickListener {
    private PaymentDialog dialog;

    HelpTermsListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
        case 1014:
            PaymentDialog.logEvent(dialog, "T&C clicked");
            // termsText takes precedence over termsUrl whenever it is non-null.
            if (dialog.termsText != null) {
                dialog.action = 7;
                dialog.handleUri("fortumo:dialog/action");
            } else {
                dialog.handleUri(dialog.termsUrl);
            }
            break;
        case 11:
            PaymentDialog.logEvent(dialog, "Help clicked");
            dialog.handleUri("fortumo:dialog/help");
            break;
        default:
            break;
        }
    }
}
