/*
 * Handles the create-account dialog. Id 4 validates email, password and its repeat in that order
 * and stops at the first failing field. If all pass, it puts the email and encoded password into
 * the "create_account" form and submits it. Id 6 switches to action 1, and id 5 cancels the
 * current dialog.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentForm;

final class CreateAccountListener implements View.OnClickListener {
    private PaymentDialog dialog;

    CreateAccountListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("create_account");
            if (form != null && dialog.currentDialog != null) {
                EditText emailView = dialog.currentDialog.findViewById(1010);
                String login = emailView.getText().toString();
                // Each failed check marks the field, focuses it and breaks out of the switch, so
                // later fields are not checked and nothing is submitted.
                if (TextUtils.isEmpty(login)) {
                    emailView.setError(Localizer
                            .getString(emailView.getContext(), "cc_error_required"));
                    emailView.requestFocus();
                    break;
                }

                EditText passwordView = dialog.currentDialog
                        .findViewById(1011);
                // Password and repeat are trimmed before checking, so "  abc  " counts as three
                // characters; the email is not trimmed.
                String password = passwordView.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    passwordView.setError(Localizer.getString(passwordView.getContext(), "cc_error_required"));
                    passwordView.requestFocus();
                    break;
                } else if (password.length() < 6) {
                    passwordView.setError(Localizer.getString(passwordView.getContext(), "cc_error_password_format"));
                    passwordView.requestFocus();
                    break;
                }

                EditText repeatView = dialog.currentDialog
                        .findViewById(1012);
                String repeat = repeatView.getText().toString().trim();
                if (TextUtils.isEmpty(repeat)) {
                    repeatView.setError(Localizer.getString(repeatView.getContext(), "cc_error_required"));
                    repeatView.requestFocus();
                    break;
                } else if (!password.equals(repeat)) {
                    repeatView.setError(Localizer.getString(repeatView.getContext(), "cc_error_password_mismatch"));
                    repeatView.requestFocus();
                    break;
                }

                form.putField(new PaymentForm.FormField("email", login, true, null));
                // Only the encoded password goes into the form; the plain text stays in the view.
                form.putField(new PaymentForm.FormField("password",
                        PaymentDialog.encodePassword(password), true, null));

                PaymentDialog.logEvent(dialog, "Confirm clicked");

                dialog.displayedEvent = "Create new Account displayed";
                dialog.submitForm(form);
            }
            break;
        case 6:
            PaymentDialog.logEvent(dialog, "Login clicked");

            dialog.action = 1;
            dialog.handleUri("fortumo:dialog/action");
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
