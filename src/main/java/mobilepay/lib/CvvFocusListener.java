/*
 * Checks the CVV field with PaymentDialog.validateCvv each time the field loses focus.
 */
package mobilepay.lib;

import android.view.View;
import android.widget.EditText;

final class CvvFocusListener implements View.OnFocusChangeListener {
    private PaymentDialog dialog;

    CvvFocusListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        // Checks the CVV only once the field loses focus.
        if (!hasFocus) {
            // false: the error is set, but focus is not pulled back to the field.
            dialog.validateCvv((EditText) view, false);
        }
    }
}
