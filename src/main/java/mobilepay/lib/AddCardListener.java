/*
 * Collects the card form from the add-card dialog and submits it. For id 4 it walks a fixed list
 * of form field names alongside their view ids and reads each value; the state comes from a stored
 * value rather than a view. Each value is validated, optionally encrypted with Braintree, and
 * written back into the "confirm" form, and submission happens only when no field failed. Id 5
 * cancels the current dialog and id 1005 opens the state picker through its URI.
 */
package mobilepay.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import mp.lib.model.CardForm;
import mp.lib.model.PaymentForm;

final class AddCardListener implements View.OnClickListener {
    private PaymentDialog dialog;

    AddCardListener(final PaymentDialog paymentDialog) {
        this.dialog = paymentDialog;
    }

    @Override
    public final void onClick(final View view) {
        PaymentForm form;
        switch (view.getId()) {
        case 4:
            form = dialog.getForm("confirm");
            // Only a CardForm is handled, and the current dialog must exist because every value is
            // looked up in its views.
            if (form != null && dialog.currentDialog != null && form instanceof CardForm) {
                // fields, ids and encrypt are read with the same index i, so they must keep the
                // same length and order.
                String[] fields = new String[] { "card_holder_name", "card_number",
                        "card_expiration_date", "card_cvv", "card_holder_state", "card_holder_zip",
                        "card_holder_zip_numeric", "card_holder_city", "card_holder_address" };
                // view ids of the fields above, in the same order
                int[] ids = new int[] { 1001,
                        1002, 1003,
                        1004, 1005,
                        1007, 1007, 1006,
                        1008 };

                // Only holder name, card number, expiration date and CVV are encrypted,
                // and only when a Braintree instance exists.
                boolean[] encrypt = new boolean[] { true, true, true, true, false, false, false, false, false };
                boolean isError = false;
                String errorFields = "";

                final Braintree braintree;
                if (dialog.encryption != null) {
                    braintree = dialog.encryption.getBraintree();
                } else {
                    braintree = null;
                }

                for (int i = 0; i < fields.length; i++) {
                    PaymentForm.FormField field = ((CardForm) form).getField(fields[i]);
                    // Fields the form does not define are skipped, so they are neither validated
                    // nor written.
                    if (field == null) {
                        continue;
                    }

                    TextView edit = dialog.currentDialog.findViewById(ids[i]);
                    String value = "";

                    // the state is chosen in a separate dialog
                    if (ids[i] == 1005) {
                        value = dialog.getStoredValue("__state__");
                        if (value != null && value.equals("")) {
                            break;
                        }
                    } else {
                        if (edit != null) {
                            value = edit.getText().toString();
                        }
                    }

                    // expiration date, card number and cvv are checked by their own validators
                    if (TextUtils.isEmpty(value) && ids[i] != 1003
                            && ids[i] != 1002
                            && ids[i] != 1004) {
                        // An empty optional field is stored with a null value, while an empty
                        // required one is marked with an error and recorded in errorFields.
                        if (!field.isRequired()) {
                            form.putField(new PaymentForm.FormField(fields[i], null,
                                    false, field.getFormat()));
                        } else {
                            if (edit != null) {
                                edit.setError(Localizer.getString(edit.getContext(),
                                        "cc_error_required"));
                                // Focus goes only to the first field that fails, because isError
                                // stays false until then; the validators receive !isError for the
                                // same reason.
                                if (!isError) {
                                    edit.requestFocus();
                                }
                            }
                            isError = true;
                            errorFields += fields[i] + " ";
                        }
                    } else {
                        // skipFormat keeps a field that already failed its own validator from also
                        // being checked against its format, which would add its name to
                        // errorFields a second time.
                        boolean skipFormat = false;
                        if (ids[i] == 1003) {
                            if (!dialog.validateExpiration((EditText) edit, !isError)) {
                                errorFields += fields[i] + " ";
                                isError = true;
                                skipFormat = true;
                            }
                        } else if (ids[i] == 1002) {
                            if (!dialog.validateCardNumber((EditText) edit, !isError)) {
                                errorFields += fields[i] + " ";
                                isError = true;
                                skipFormat = true;
                            } else {
                                // Spaces are removed from the card number only after it passes
                                // validation, so the stored value has no spaces in it.
                                value = value.replace(" ", "");
                            }
                        } else if (ids[i] == 1004) {
                            if (!dialog.validateCvv((EditText) edit, !isError)) {
                                errorFields += fields[i] + " ";
                                isError = true;
                                skipFormat = true;
                            }
                        }

                        if (!skipFormat) {
                            if (!dialog.validateField(edit, field.getFormat(), !isError)) {
                                isError = true;
                                errorFields += fields[i] + " ";
                            }
                        }

                        // handle encrypted fields
                        if (encrypt[i] && braintree != null ) {
                            // encrypt is true only for the first four fields. When there is no
                            // encryption helper, braintree is null and those values are stored as
                            // typed.
                            value = braintree.encrypt(value);
                        }

                        // A field is written even when it failed validation, but the form is only
                        // submitted when isError stays false.
                        form.putField(new PaymentForm.FormField(fields[i], value, field.isRequired(),
                                field.getFormat()));
                    }
                }

                if (!isError) { // update form with card info
                    PaymentDialog.logEvent(dialog, "Confirm clicked");

                    // displayedEvent is set before submitForm so it is already in place when the
                    // submission runs.
                    dialog.displayedEvent = "Add card displayed";
                    dialog.submitForm(form);
                }
                else {
                    // On failure errorFields lists every failed field name, each followed by a
                    // space, e.g. "card_number card_cvv ".
                    dialog.logFailure("Add card declined", errorFields);
                }
            }
            break;
        case 5:
            if (dialog.currentDialog != null) {
                dialog.currentDialog.cancel();
            }
            break;
        case 1005:
            dialog.handleUri("fortumo:dialog/state");
            break;
        default:
            break;
        }
    }
}
