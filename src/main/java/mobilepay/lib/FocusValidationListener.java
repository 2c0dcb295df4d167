package mobilepay.lib;

import android.view.View;
import android.widget.EditText;

/**
 * On-focus listener that validates the card number when the field loses focus.
 */
final class FocusValidationListener implements View.OnFocusChangeListener {
    private PaymentDialog dialog;

    FocusValidationListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        // Runs only when the card number field loses focus, so typing in it is never interrupted
        // by validation.
        if (!hasFocus) {
            dialog.validateCardNumber((EditText) view, false);
        }
    }
}
