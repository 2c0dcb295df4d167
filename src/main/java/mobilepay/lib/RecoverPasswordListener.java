/*
 * Handles the password recovery dialog. Id 4 reads an email from view 12 and submits it in the
 * "recover_password" form, while id 5 cancels the current dialog.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentForm;

final class RecoverPasswordListener implements View.OnClickListener {
    private PaymentDialog dialog;

    RecoverPasswordListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("recover_password");
            if (form != null && dialog.currentDialog != null) {
                EditText editText = dialog.currentDialog.findViewById(12);
                // The email is not trimmed, so only a truly empty field fails; a value made of
                // spaces is submitted as is.
                String email = editText.getText().toString();

                if (!TextUtils.isEmpty(email)) {
                    PaymentDialog.logEvent(dialog, "Confirm clicked");
                    form.putField(new PaymentForm.FormField("email", email, true, null));

                    dialog.displayedEvent = "Forgot view displayed";
                    dialog.submitForm(form);
                } else {
                    // An empty email is logged as a "Forgot failed" failure on the "email" field
                    // before the error is shown and the field focused.
                    dialog.logFailure("Forgot failed", "email");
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
        default:
            break;
        }
    }
}
