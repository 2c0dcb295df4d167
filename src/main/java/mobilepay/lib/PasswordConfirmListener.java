/*
 * Handles the payment password confirmation. Id 4 takes the trimmed password from view 12 and
 * submits it, encoded, in the "confirm_password" form. Id 5 cancels the current dialog, and id 6
 * moves to action 3 through the dialog action URI.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentForm;

final class PasswordConfirmListener implements View.OnClickListener {
    private PaymentDialog dialog;

    PasswordConfirmListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("confirm_password");
            if (form != null && dialog.currentDialog != null) {
                EditText editText = dialog.currentDialog.findViewById(12);
                String password = editText.getText().toString().trim();

                // Because of trimming, a password such as "   " counts as empty. It logs a failure
                // for the "password" field and puts the required-field error on the view instead
                // of submitting.
                if (!TextUtils.isEmpty(password)) {
                    PaymentDialog.logEvent(dialog, "Confirm clicked");
                    // Only the output of PaymentDialog.encodePassword enters the form.
                    form.putField(new PaymentForm.FormField("password",
                            PaymentDialog.encodePassword(password), true, null));

                    dialog.displayedEvent = "Payment confirmation displayed";
                    dialog.submitForm(form);
                } else {
                    dialog.logFailure("Payment confirmation declined", "password");
                    editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                    editText.requestFocus();
                }
            }
            break;
        case 5:
            if (dialog.currentDialog != null) {
                dialog.currentDialog.cancel();
            }
            break;
        case 6:
            PaymentDialog.logEvent(dialog, "Forgot clicked");
            dialog.action = 3;
            dialog.handleUri("fortumo:dialog/action");
            break;
        default:
            break;
        }
    }
}
