package mobilepay.lib;

import android.view.View;
import android.widget.EditText;

final class FocusFormatListener implements View.OnFocusChangeListener {
    private PaymentDialog dialog;

    FocusFormatListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        // Despite the class name, this checks the CVV, and only once the field loses focus.
        if (!hasFocus) {
            dialog.validateCvv((EditText) view, false);
        }
    }
}
