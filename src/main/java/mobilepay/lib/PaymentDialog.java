/*
 * Runs the card and account dialogs from a JSON description sent by the server. load turns the
 * description's type, terms, key, extras and forms into fields, and the int action picks which
 * dialog showAction builds. Each dialog is put together by build, which makes a fresh layout that
 * the following addEdit and addButton calls fill, and is shown by show, which first dismisses the
 * previous one. Answers to submitted forms come back to handleMessage on the main thread, which
 * either loads a new description at action 0 or rebuilds the current action's dialog.
 */
package mobilepay.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobilepay.Analytics;
import mp.lib.model.CardForm;
import mp.lib.model.PaymentForm;

/**
 * The card and account dialog flow: loads the billing server's dialog descriptions and shows the
 * dialog of the current action, with its listeners on its views.
 */
public final class PaymentDialog implements Handler.Callback {
    /**
     * EMAIL and PASSWORD are the text class ORed with a variation, so they keep a text keyboard.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int EMAIL = TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    private static final int PASSWORD = TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;

    /**
     * Which dialog showAction builds, 0 to 7; any other value shows nothing. It is reset to 0 on
     * each new description and on restart.
     */
    int action;
    /**
     * The dialog on screen; show dismisses it before replacing it, and MpActivity.resetPayment
     * dismisses it from outside.
     */
    public Dialog currentDialog;
    /**
     * String copies of the description's "extras"; a non-null "__success__" makes action 0 show
     * the success dialog.
     */
    Map<String, String> extras;
    String dialogType;
    DialogInterface.OnCancelListener cancelListener;
    /**
     * null when the description has no "key".
     */
    Encryption encryption;
    String displayedEvent;
    String termsText;
    String termsUrl;
    private final Activity activity;
    /**
     * Kept so that "dialog/restart" can load the first description again.
     */
    private final JSONObject firstDescription;
    /**
     * Forms keyed by their "name"; cleared and refilled on every load.
     */
    private final Map<String, PaymentForm> forms = new HashMap<String, PaymentForm>();
    /**
     * Kept across load; "dialog/state" stores the chosen state here under "__state__".
     */
    private final Map<String, String> storedValues = new HashMap<String, String>();
    /**
     * Layout of the latest build. addEdit and addButton add their views to it, so they must be
     * called after build.
     */
    private LinearLayout layout;

    /**
     * Constructor.
     * 
     * @param hostActivity
     *            - activity that shows the dialogs
     * @param description
     *            - the server's dialog description, kept for the restart
     * @param listener
     *            - gets the cancelled payment
     */
    public PaymentDialog(final Activity hostActivity, final JSONObject description,
            final DialogInterface.OnCancelListener listener) {
        this.activity = hostActivity;
        this.firstDescription = description;
        this.cancelListener = listener;
        // Loaded in the constructor, so type, extras and forms are set before the first
        // handleUri(":dialog/action").
        load(description);
    }

    private void load(final JSONObject description) {
        // optString gives "" when "type" is absent, so showAction never sees null and falls
        // through to the account dialog.
        dialogType = description.optString("type");
        // Fallback null, so missing terms stay null rather than "".
        termsText = description.optString("terms_text", null);
        termsUrl = description.optString("terms_url", null);
        encryption = description.has("key") ? new Encryption(description.optString("key")) : null;
        // A new map on each load, so extras such as "__success__" from the last description do not
        // carry over.
        extras = new HashMap<String, String>();
        final JSONObject extraValues = description.optJSONObject("extras");
        if (extraValues != null) {
            for (final Iterator<String> keys = extraValues.keys(); keys.hasNext();) {
                final String key = keys.next();
                extras.put(key, extraValues.optString(key));
            }
        }
        forms.clear();
        final JSONArray formArray = description.optJSONArray("forms");
        // With no "forms" array the loop does not run and forms stays empty.
        for (int i = 0; formArray != null && i < formArray.length(); i++) {
            final JSONObject formObject = formArray.optJSONObject(i);
            final JSONArray fields = formObject.optJSONArray("fields");
            final String url = formObject.optString("url");
            // A form that lists fields becomes a CardForm, which lets addCardFields and
            // "dialog/state" look its fields up. Each field starts with a null value, its required
            // flag and its "format" or null.
            final PaymentForm form = fields == null ? new PaymentForm(url) : new CardForm(url);
            for (int j = 0; fields != null && j < fields.length(); j++) {
                final JSONObject field = fields.optJSONObject(j);
                form.putField(new PaymentForm.FormField(field.optString("name"), null,
                        field.optBoolean("required"), field.optString("format", null)));
            }
            // Two forms with the same name: the later one replaces the earlier.
            forms.put(formObject.optString("name"), form);
        }
    }

    PaymentForm getForm(final String name) {
        return forms.get(name);
    }

    String getStoredValue(final String key) {
        return storedValues.get(key);
    }

    /**
     * Handles a URI of the flow: the scheme is followed by dialog/action, dialog/help,
     * dialog/state, dialog/restart or finish; an http or https URI is opened in a browser.
     * 
     * @param uri
     *            - the URI
     */
    public void handleUri(final String uri) {
        // Web links leave the flow and open in another activity through ACTION_VIEW.
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return;
        }
        // Matches the text after the first colon; ":dialog/help" gives "dialog/help". With no
        // colon, indexOf returns -1 and the whole string is matched, so "finish" also works.
        // Unknown text does nothing.
        switch (uri.substring(uri.indexOf(':') + 1)) {
        case "dialog/action":
            showAction();
            break;
        case "dialog/restart":
            // Restores type, extras, terms and forms of the first description; storedValues is
            // kept.
            load(firstDescription);
            action = 0;
            showAction();
            break;
        case "dialog/help":
            // build comes first so that the two buttons land in the help dialog's new layout.
            final AlertDialog.Builder builder = build("help").setMessage(text("help_text"));
            addButton(4, "back", new CancelActionListener(this));
            addButton(5, "cancel_payment", new CancelClickListener(this));
            show(builder);
            break;
        case "dialog/state":
            // The choices come from the format of the confirm form's card_holder_state field,
            // split on "|": a format "AK|AL" gives "AK" and "AL". The pipe is escaped because
            // split takes a regex.
            final String[] states = ((CardForm) getForm("confirm")).getField("card_holder_state")
                    .getFormat().split("\\|");
            // The chooser is its own dialog, so currentDialog stays open. The choice is stored and
            // written on button 1005, the state button of addCardFields.
            new AlertDialog.Builder(activity).setItems(states, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface chooser, final int which) {
                    storedValues.put("__state__", states[which]);
                    ((Button) currentDialog.findViewById(1005)).setText(states[which]);
                }
            }).show();
            break;
        case "finish":
            // Closes the flow's dialog, then ends the host activity with RESULT_OK.
            currentDialog.dismiss();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            break;
        default:
            break;
        }
    }

    /**
     * Shows the dialog of the action; at action 0 the dialog type, or a success, decides which.
     */
    private void showAction() {
        final AlertDialog.Builder builder;
        switch (action) {
        case 0:
            // Checked before the type, so the success dialog wins at action 0.
            if (extras.get("__success__") != null) {
                builder = build("success");
                addButton(4, "ok", new FinishListener(this));
                break;
            }
            if (dialogType.equals("add_credit_card")) {
                builder = build("add_card");
                addCardFields();
                addButtons(new AddCardListener(this), "confirm", "cancel");
            } else if (dialogType.equals("verify_cvv")) {
                builder = build("verify_cvv");
                addEdit(12, "card_cvv", NUMBER);
                addButtons(new CvvConfirmListener(this), "confirm", "cancel");
            } else {
                builder = build("account");
                addButtons(new SetupAccountListener(this), "confirm", "cancel", "options");
            }
            // Terms (1014) and help (11) come after the type's own buttons and share one listener
            // class.
            addButton(1014, "terms", new HelpTermsListener(this));
            addButton(11, "help", new HelpTermsListener(this));
            break;
        case 1:
            builder = build("login");
            addEdit(1010, "email", EMAIL);
            addEdit(1011, "password", PASSWORD);
            addButtons(new LoginListener(this), "confirm", "cancel", "forgot");
            break;
        case 2:
            builder = build("confirm_password");
            addEdit(12, "password", PASSWORD);
            addButtons(new PasswordConfirmListener(this), "confirm", "cancel", "forgot");
            break;
        case 3:
            builder = build("recover_password");
            addEdit(12, "email", EMAIL);
            addButtons(new RecoverPasswordListener(this), "confirm", "cancel");
            break;
        case 4:
            // The list items go to AccountChoiceListener as index 0, 1 or 2, in the order change
            // card, change account, create account.
            builder = build("options").setItems(new String[] { text("change_card"),
                text("change_account"), text("create_account") }, new AccountChoiceListener(this));
            break;
        case 5:
            builder = build("confirm_new_card");
            addEdit(12, "password", PASSWORD);
            addButtons(new NewCardConfirmListener(this), "confirm", "cancel", "forgot");
            break;
        case 6:
            builder = build("create_account");
            addEdit(1010, "email", EMAIL);
            addEdit(1011, "password", PASSWORD);
            addEdit(1012, "repeat", PASSWORD);
            addButtons(new CreateAccountListener(this), "confirm", "cancel", "login");
            break;
        case 7:
            // termsText is null when the description had no "terms_text".
            builder = build("terms").setMessage(termsText);
            addButtons(new CancelActionListener(this), "accept", "close");
            break;
        // No dialog is shown, and currentDialog stays as it was.
        default:
            return;
        }
        show(builder);
    }

    /**
     * Adds a view for each card field that form confirm declares.
     */
    private void addCardFields() {
        // names and ids are parallel: names[i] gets ids[i], and both zip fields get 1007.
        final String[] names = { "card_holder_name", "card_number", "card_expiration_date",
            "card_cvv", "card_holder_state", "card_holder_zip", "card_holder_zip_numeric",
            "card_holder_city", "card_holder_address" };
        final int[] ids = { 1001, 1002, 1003, 1004, 1005, 1007, 1007, 1006, 1008 };
        final PaymentForm form = getForm("confirm");
        // When "confirm" is missing or is not a CardForm, the loop does not run and no field is
        // added.
        for (int i = 0; form instanceof CardForm && i < names.length; i++) {
            // Only the fields that the form declares are shown.
            if (((CardForm) form).getField(names[i]) == null) {
                continue;
            } else if (ids[i] == 1005) {
                addButton(1005, names[i], new AddCardListener(this));
            } else {
                // Card number (1002) and CVV (1004) get a number keyboard; every other field gets
                // text.
                final EditText edit = addEdit(ids[i], names[i], ids[i] == 1002 || ids[i] == 1004 ? NUMBER : TEXT);
                if (ids[i] == 1002) {
                    edit.setOnFocusChangeListener(new FocusValidationListener(this));
                } else if (ids[i] == 1004) {
                    edit.setOnFocusChangeListener(new CvvFocusListener(this));
                }
            }
        }
    }

    /**
     * Starts a dialog with the title of the key; its views go into the new layout.
     */
    private AlertDialog.Builder build(final String titleKey) {
        // A new layout on each call, so no views of the previous dialog are reused.
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return new AlertDialog.Builder(activity).setTitle(text(titleKey)).setView(layout);
    }

    private void show(final AlertDialog.Builder builder) {
        // Dismissing first keeps only one flow dialog open.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        // Every flow dialog gets a BackNavigationListener for cancel.
        currentDialog = builder.setOnCancelListener(new BackNavigationListener(this)).create();
        currentDialog.show();
    }

    private EditText addEdit(final int id, final String hintKey, final int inputType) {
        final EditText edit = new EditText(activity);
        edit.setId(id);
        edit.setHint(text(hintKey));
        edit.setInputType(inputType);
        layout.addView(edit);
        return edit;
    }

    private void addButton(final int id, final String key, final View.OnClickListener listener) {
        final Button button = new Button(activity);
        button.setId(id);
        button.setText(text(key));
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /**
     * Adds buttons 4, 5 and on, in the order of the keys.
     */
    private void addButtons(final View.OnClickListener listener, final String... keys) {
        // Keys "confirm", "cancel", "forgot" get ids 4, 5 and 6, so "cancel" is always 5.
        for (int i = 0; i < keys.length; i++) {
            addButton(4 + i, keys[i], listener);
        }
    }

    private String text(final String key) {
        return Localizer.getString(activity, key);
    }

    /**
     * Submits the form on a background thread; the answer is handled on the main thread.
     */
    void submitForm(final PaymentForm form) {
        // Returns at once; the answer arrives later in handleMessage.
        form.submit(this);
    }

    /**
     * Takes the answer to a submitted form: a dialog description is shown at action 0; any other
     * answer is shown as a toast over the same dialog again.
     */
    @Override
    public boolean handleMessage(final Message message) {
        final String answer = (String) message.obj;
        try {
            final JSONObject description = new JSONObject(answer);
            // Only a JSON object with "type" is a new description. JSON without it and non-JSON
            // text, such as an exception's text, both fall through to the toast.
            if (description.has("type")) {
                load(description);
                action = 0;
                showAction();
                return true;
            }
        } catch (final JSONException e) {
            // not a description: its text is shown as it is
        }
        // The toast shows the raw answer. showAction then rebuilds the current action's dialog
        // with new, empty views.
        Toast.makeText(activity, answer, Toast.LENGTH_LONG).show();
        showAction();
        logEvent(this, displayedEvent);
        return true;
    }

    boolean validateCardNumber(final EditText edit, final boolean focus) {
        // Spaces are removed, so "4242 4242 4242 4242" is read as 16 digits.
        final String number = edit.getText().toString().replace(" ", "");
        if (number.isEmpty()) {
            return fail(edit, "cc_error_required", focus);
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // Counts from the rightmost digit and doubles every second one; a doubled value above
            // 9 drops 9. A number ending "...59" adds 9 for the 9 at i=0, and 5 at i=1 becomes 10,
            // which adds 1.
            final int digit = (number.charAt(number.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += digit > 9 ? digit - 9 : digit;
        }
        // Valid only with 12 to 19 digits and a sum that is a multiple of 10. Non-digits give odd
        // values in the sum, but the regex rejects them.
        return (number.matches("\\d{12,19}") && sum % 10 == 0) || fail(edit, "cc_error_card_number", focus);
    }

    boolean validateExpiration(final EditText edit, final boolean focus) {
        final String date = edit.getText().toString();
        if (date.isEmpty()) {
            return fail(edit, "cc_error_required", focus);
        }
        final Calendar now = Calendar.getInstance();
        // Only an exact "MM/YY" is parsed. Any other shape gives month 0 and year 0, which fails
        // the comparison below, and "13/30" fails month <= 12.
        final int month = date.matches("\\d\\d/\\d\\d") ? Integer.parseInt(date.substring(0, 2)) : 0;
        final int year = month > 0 ? 2000 + Integer.parseInt(date.substring(3)) : 0;
        // Calendar.MONTH counts from 0 while the card's month counts from 1, so a card is valid
        // through its month. In March 2025 the current value is 2025*12+2: "03/25" gives 2025*12+3
        // and passes, "02/25" is equal and fails.
        return (month <= 12 && year * 12 + month > now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH))
                || fail(edit, "cc_error_expiration", focus);
    }

    boolean validateCvv(final EditText edit, final boolean focus) {
        final String cvv = edit.getText().toString();
        if (cvv.isEmpty()) {
            return fail(edit, "cc_error_required", focus);
        }
        // Exactly 3 or 4 digits.
        return cvv.matches("\\d{3,4}") || fail(edit, "cc_error_cvv_length", focus);
    }

    boolean validateField(final TextView view, final String format, final boolean focus) {
        // A null format accepts any text; matches needs the whole text to fit the format.
        return format == null || view.getText().toString().matches(format)
                || fail(view, "cc_error_format", focus);
    }

    /**
     * Always returns false, so callers can write check || fail(...). The error shows on the view,
     * and focus moves there only when asked.
     */
    private static boolean fail(final TextView view, final String errorKey, final boolean focus) {
        view.setError(Localizer.getString(view.getContext(), errorKey));
        if (focus) {
            view.requestFocus();
        }
        return false;
    }

    static String encodePassword(final String password) {
        // NO_WRAP keeps the result on one line; "abc" gives "YWJj".
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static void logEvent(final PaymentDialog dialog, final String event) {
        Analytics.trackEvent(event, Collections.singletonMap("dialog", dialog.dialogType));
    }

    void logFailure(final String event, final String fields) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("dialog", dialogType);
        // The fields text is trimmed before it is tracked.
        params.put("fields", fields.trim());
        Analytics.trackEvent(event, params);
    }
}
