/*
 * Handles the new-card password confirmation. Id 4 reads the password from view 12 and, when it is
 * non-empty after trimming, submits it encoded in the "confirm_new_card" form. Id 5 cancels the
 * current dialog, and id 6 switches to action 3.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentForm;

final class NewCardConfirmListener implements View.OnClickListener {
    private PaymentDialog dialog;

    NewCardConfirmListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("confirm_new_card");
            if (form != null && dialog.currentDialog != null) {
                EditText editText = dialog.currentDialog.findViewById(12);
                String password = editText.getText().toString().trim();

                // An empty or all-space password is logged as a failure on the "password" field,
                // marked with an error and focused instead of being submitted.
                if (!TextUtils.isEmpty(password)) {
                    PaymentDialog.logEvent(dialog, "Confirm clicked");
                    // The confirm event is logged before the password is added, and the form is
                    // then submitted with displayedEvent already set.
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
