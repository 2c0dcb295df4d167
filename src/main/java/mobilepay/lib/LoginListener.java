/*
 * Handles the login dialog. Id 4 reads email and password from views 1010 and 1011, checks that
 * both are non-empty and submits them in the "login_account" form. Id 5 cancels the current
 * dialog, and id 6 switches to action 3 through the dialog action URI.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentForm;

final class LoginListener implements View.OnClickListener {
    private PaymentDialog dialog;

    LoginListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("login_account");
            if (form != null && dialog.currentDialog != null) {
                EditText emailView = dialog.currentDialog.findViewById(1010);
                EditText passwordView = dialog.currentDialog
                        .findViewById(1011);

                String login = emailView.getText().toString();
                // The password is trimmed while the email is kept as typed, so a password of only
                // spaces counts as empty.
                String password = passwordView.getText().toString().trim();

                // Only the first empty field gets the error and focus, and the email is checked
                // before the password.
                if (TextUtils.isEmpty(login)) {
                    emailView.setError(Localizer
                            .getString(emailView.getContext(), "cc_error_required"));
                    emailView.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordView.setError(Localizer.getString(passwordView.getContext(), "cc_error_required"));
                    passwordView.requestFocus();
                } else { // update form with login info
                    PaymentDialog.logEvent(dialog, "Confirm clicked");

                    form.putField(new PaymentForm.FormField("email", login, true, null));
                    // The password is stored as the output of PaymentDialog.encodePassword rather
                    // than as the plain text.
                    form.putField(new PaymentForm.FormField("password",
                            PaymentDialog.encodePassword(password), true, null));

                    // displayedEvent is set once the form already holds both fields, just before
                    // submitForm.
                    dialog.displayedEvent = "Login view displayed";
                    dialog.submitForm(form);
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
