/*
 * Handles the CVV confirmation dialog. Id 4 reads the CVV from view 12, checks it, optionally
 * encrypts it with Braintree and submits it in the "confirm_cvv" form. Id 5 cancels the current
 * dialog.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.PaymentForm;

final class CvvConfirmListener implements View.OnClickListener {
    private PaymentDialog dialog;

    CvvConfirmListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("confirm_cvv");
            if (form != null && dialog.currentDialog != null) {
                Braintree braintree = null;
                if (dialog.encryption != null) {
                    braintree = dialog.encryption.getBraintree();
                }
                EditText editText = dialog.currentDialog.findViewById(12);
                String cvv = editText.getText().toString();

                if (TextUtils.isEmpty(cvv)) {
                    editText.setError(Localizer.getString(editText.getContext(), "cc_error_required"));
                    editText.requestFocus();
                } else if (cvv.length() != 3 && cvv.length() != 4) {
                    editText.setError(Localizer.getString(editText.getContext(), "cc_error_cvv_length"));
                    editText.requestFocus();
                } else { // update form with cvv info
                    // Without an encryption helper the CVV goes into the form as typed. With one,
                    // only the encrypted text is stored under "card_cvv".
                    String encryptedCvv = cvv;
                    if(braintree != null){
                        encryptedCvv = braintree.encrypt(encryptedCvv);
                    }

                    form.putField(new PaymentForm.FormField("card_cvv", encryptedCvv, true, null));

                    PaymentDialog.logEvent(dialog, "Confirm clicked");
                    // displayedEvent is set after the field is stored and before submitForm, so
                    // both are in place when the submission runs.
                    dialog.displayedEvent = "Payment cvv displayed";
                    dialog.submitForm(form);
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
