/*
 * Maps fixed keys to the English texts of the payment screens. The pairs in ENGLISH are read into
 * STRINGS once, at class load, and getString looks keys up there, falling back to the key itself.
 */
package mobilepay.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the payment screens, by key; English only.
 */
public final class Localizer {
    /**
     * A flat list of pairs: each key stands at an even index and its text right after it, so
     * adding or removing an entry must keep the pairs together.
     */
    private static final String[] ENGLISH = { "payment", "Payment", "buy", "Buy", "cancel", "Cancel",
            "info", "Info", "go_to_app", "Go to app", "progress", "Starting the payment...",
            "failure", "Payment failed", "ok", "OK", "details", "Details", "notice", "Notice",
            "continue", "Continue", "success", "Payment successful", "add_card", "Add a card",
            "card_holder_name", "Name on card", "card_number", "Card number",
            "card_expiration_date", "Expires (MM/YY)", "card_cvv", "CVV",
            "card_holder_state", "State", "card_holder_zip", "ZIP code",
            "card_holder_zip_numeric", "ZIP code", "card_holder_city", "City",
            "card_holder_address", "Address", "confirm", "Confirm", "terms", "Terms",
            "help", "Help", "verify_cvv", "Enter the CVV of your card", "account",
            "Pay with your account", "options", "Options", "login", "Log in", "email", "Email",
            "password", "Password", "repeat", "Repeat password", "forgot", "Forgot password",
            "confirm_password", "Enter your password", "confirm_new_card",
            "Enter your password to change the card", "recover_password",
            "Enter your email to reset the password", "change_card", "Change card",
            "change_account", "Change account", "create_account", "Create account",
            "accept", "Accept", "close", "Close", "back", "Back", "cancel_payment", "Cancel payment",
            "help_text", "Pay with a card or with your account. Cancel payment to go back.",
            "cc_error_required", "Required", "cc_error_cvv_length", "The CVV has 3 or 4 digits",
            "cc_error_password_format", "At least 6 characters",
            "cc_error_password_mismatch", "The passwords differ",
            "cc_error_card_number", "Invalid card number",
            "cc_error_expiration", "Invalid or past date", "cc_error_format", "Invalid value" };
    private static final Map<String, String> STRINGS = new HashMap<String, String>();

    static {
        // Steps by two, reading key i and text i + 1; for example "payment" maps to "Payment". A
        // key that repeats keeps its last text.
        for (int i = 0; i < ENGLISH.length; i += 2) {
            STRINGS.put(ENGLISH[i], ENGLISH[i + 1]);
        }
    }

    private Localizer() {
    }

    /**
     * Returns the text of the key, or the key itself when it has none.
     * 
     * @param context
     *            - context of the screen
     * @param key
     *            - key of the text
     */
    public static String getString(final Context context, final String key) {
        final String text = STRINGS.get(key);
        // An unknown key comes back as it is, so "xyz" shows "xyz" rather than null.
        return text == null ? key : text;
    }
}
