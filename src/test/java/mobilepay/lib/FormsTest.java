/*
 * Tests the payment dialog's input forms from start to finish. Each test opens a dialog from a
 * single-quoted JSON description whose one form posts back to the test server. It types into views
 * by id and presses view 4. It then checks what the server received, the error shown on a view, or
 * the tracked events. Posts go to the server's request queue, which take() then drains in order.
 * The validator test calls the dialog's check methods directly against one text view of an opened
 * form.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.EditText;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.crypto.Cipher;

import mobilepay.PaymentFlow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FormsTest extends PaymentFlow {
    /**
     * Six fields in declared order, all required but the zip. The state accepts AL or AK, and the
     * zip must match \d{5}. The four backslashes in the source become two in the string, and the
     * JSON parser reads those as one, so the dialog sees \d{5}.
     */
    private static final String CARD_FIELDS = "[{'name':'card_holder_name','required':true},"
            + "{'name':'card_number','required':true},{'name':'card_expiration_date','required':true},"
            + "{'name':'card_cvv','required':true},{'name':'card_holder_state','required':true,'format':'AL|AK'},"
            + "{'name':'card_holder_zip','format':'\\\\d{5}'}]";

    /** A description of the type whose one form posts to the server under its name. */
    private String description(final String type, final String form, final String fields, final String more) {
        // For example, type verify_cvv, form confirm_cvv, null fields and empty more give a single
        // form with url serverUrl/confirm_cvv, so its post arrives with path /confirm_cvv. The
        // value of more is spliced in after the forms list, as the key entry is below.
        return "{'type':'" + type + "','forms':[{'name':'" + form + "','url':'" + server.url() + "/" + form
                + "'" + (fields == null ? "" : ",'fields':" + fields) + "}]" + more + "}";
    }

    /**
     * The state view is left out because its value is chosen from a list, not typed.
     */
    private void typeCard(final String name, final String number, final String expiry, final String cvv, final String zip) {
        type(1001, name);
        type(1002, number);
        type(1003, expiry);
        type(1004, cvv);
        type(1007, zip);
    }

    @Test
    public void addCardSendsTheDeclaredFieldsAndTheStateAsTyped() throws Exception {
        open(description("add_credit_card", "confirm", CARD_FIELDS, ""));
        // No view with id 1006 is built from these six fields.
        assertNull(view(1006));
        // The state view opens a list; picking item 1 leaves AK as its text, the second option of
        // the format AL|AK.
        choose(1005, 1);
        assertEquals("AK", view(1005).getText().toString());
        // The zip is typed empty; it is not required, so the press below still posts.
        typeCard("Ann Lee", "4111 1111 1111 1111", "12/99", "123", "");
        click(4);
        final Map<String, String> sent = server.take();
        assertEquals("/confirm", sent.get("path"));
        // The number arrives with its spaces removed, and the expiry and CVV arrive as typed. The
        // empty zip arrives as an empty string, not null, which is why the expected text ends in a
        // space.
        assertEquals("Ann Lee 4111111111111111 12/99 123 AK ", sent.get("card_holder_name") + " "
                + sent.get("card_number") + " " + sent.get("card_expiration_date") + " "
                + sent.get("card_cvv") + " " + sent.get("card_holder_state") + " " + sent.get("card_holder_zip"));
        // Only the declared fields are posted.
        assertFalse(sent.containsKey("card_holder_city"));
        // The server records a request before it takes an answer from its queue, so this wait
        // makes sure the reply has been handed out. Here the queue is empty, so the reply is the
        // default unpaid status. It shows as a toast while the add-card dialog stays up.
        answered();
        assertEquals("{\"status\":\"unpaid\"}", ShadowToast.getTextOfLatestToast());
        assertEquals("Add a card", title());
        assertTrue(tracked().contains("Add card displayed"));
    }

    @Test
    public void cardFieldsAreEncryptedWithTheKey() throws Exception {
        // A fresh 1024-bit RSA pair; its public half goes into the description's key entry as
        // unwrapped Base64 of its encoded form.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        final KeyPair keys = generator.generateKeyPair();
        final String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        open(description("add_credit_card", "confirm", CARD_FIELDS, ",'key':'" + key + "'"));
        choose(1005, 0);
        typeCard("Ann Lee", "4111 1111 1111 1111", "12/99", "123", "12345");
        click(4);
        final Map<String, String> sent = server.take();
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Decrypting with the private half gives the number without spaces. The zip on the next
        // line arrives as plain text.
        assertEquals("4111111111111111", new String(cipher.doFinal(Base64.decode(sent.get("card_number"), 0))));
        assertEquals("12345", sent.get("card_holder_zip"));
        // Waiting for the reply keeps the next open's queued description from being handed to this
        // post.
        answered();
        // A second activity is opened for the CVV form with the same key. The cipher can be used
        // again because doFinal returns it to its initialized state.
        open(description("verify_cvv", "confirm_cvv", null, ",'key':'" + key + "'"));
        type(12, "123");
        click(4);
        assertEquals("123", new String(cipher.doFinal(Base64.decode(server.take().get("card_cvv"), 0))));
    }

    @Test
    public void addCardRefusesBadFieldsAndSendsNothing() throws Exception {
        open(description("add_credit_card", "confirm", CARD_FIELDS, ""));
        // Every field is bad: an empty name, a number that differs from the good one only in its
        // last digit, month 13, a two-digit CVV, no state chosen, and a zip that fails \d{5}.
        typeCard("", "4111 1111 1111 1112", "13/30", "12", "abc");
        click(4);
        // Focus goes to the first failing field. The zip further down still gets its own error, so
        // checking goes past the first failure.
        assertEquals("Required", String.valueOf(view(1001).getError()));
        assertTrue(view(1001).isFocused());
        assertEquals("Invalid value", String.valueOf(view(1007).getError()));
        // The declined event lists all six failing fields in declared order.
        assertTrue(tracked().contains("Add card declined {dialog=add_credit_card, fields=card_holder_name "
                + "card_number card_expiration_date card_cvv card_holder_state card_holder_zip}"));
        assertFalse(tracked().contains("Confirm clicked"));
    }

    /**
     * Uses the number view as scratch input for any validator. The error is cleared first so that
     * an error from an earlier call cannot be read back. The validator gets true as its second
     * argument. The helper returns null when the text passes and the error text otherwise.
     */
    private static String error(final BiPredicate<EditText, Boolean> validator, final String text) {
        final EditText edit = (EditText) view(1002);
        edit.setText(text);
        edit.setError(null);
        return validator.test(edit, true) ? null : String.valueOf(edit.getError());
    }

    @Test
    public void validatorRules() throws Exception {
        open(description("add_credit_card", "confirm", CARD_FIELDS, ""));
        // This extra PaymentDialog, built from a bare description, is used only for its
        // validators; the opened form supplies the view they check.
        final PaymentDialog dialog = new PaymentDialog(activity, new JSONObject("{'type':'x'}"), null);
        assertEquals("Required", error(dialog::validateCardNumber, ""));
        assertEquals("Invalid card number", error(dialog::validateCardNumber, "0000 0000"));
        // This number has the same length and digit count as the passing one below and differs
        // only in its last digit, yet it is refused. So the check does more than count digits.
        assertEquals("Invalid card number", error(dialog::validateCardNumber, "4111 1111 1111 1112"));
        assertNull(error(dialog::validateCardNumber, "4111 1111 1111 1111"));
        final Calendar month = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("MM/yy");
        // The current month, written as two-digit month and year, is accepted. One month back is
        // refused as past; Calendar rolls January back to December of the year before.
        assertNull(error(dialog::validateExpiration, format.format(month.getTime())));
        month.add(Calendar.MONTH, -1);
        assertEquals("Invalid or past date", error(dialog::validateExpiration, format.format(month.getTime())));
        // A one-digit month and month 13 get the same message as a past date.
        assertEquals("Invalid or past date", error(dialog::validateExpiration, "1/30"));
        assertEquals("Invalid or past date", error(dialog::validateExpiration, "13/30"));
        assertEquals("Required", error(dialog::validateExpiration, ""));
        assertEquals("Required", error(dialog::validateCvv, ""));
        assertEquals("The CVV has 3 or 4 digits", error(dialog::validateCvv, "12a"));
        assertNull(error(dialog::validateCvv, "1234"));
        // With a null pattern any text passes; with \d{5}, 12345 passes and abc fails.
        assertNull(error((edit, focus) -> dialog.validateField(edit, null, focus), "abc"));
        assertNull(error((edit, focus) -> dialog.validateField(edit, "\\d{5}", focus), "12345"));
        assertEquals("Invalid value", error((edit, focus) -> dialog.validateField(edit, "\\d{5}", focus), "abc"));
    }

    @Test
    public void leavingTheNumberOrCvvFieldChecksItWithoutMovingFocus() throws Exception {
        open(description("add_credit_card", "confirm", CARD_FIELDS, ""));
        for (final int id : new int[] { 1002, 1004 }) {
            type(id, "12");
            // The focus listener is called as if the view lost focus. The short value gets an
            // error, yet focus is not pulled back to the view.
            view(id).getOnFocusChangeListener().onFocusChange(view(id), false);
            assertTrue(view(id).getError() != null && !view(id).isFocused());
        }
    }

    @Test
    public void cvvIsRefusedWhenEmptyOrOfWrongLengthAndSentAsTyped() throws Exception {
        open(description("verify_cvv", "confirm_cvv", null, ""));
        // The description lists no fields, yet the CVV form has view 12. Empty input gives
        // Required, and two digits give the length message.
        click(4);
        assertEquals("Required", String.valueOf(view(12).getError()));
        type(12, "12");
        click(4);
        assertEquals("The CVV has 3 or 4 digits", String.valueOf(view(12).getError()));
        type(12, "123");
        click(4);
        // The description has no key, so the CVV is posted as typed.
        assertEquals("123", server.take().get("card_cvv"));
    }

    @Test
    public void loginAsksForEmailThenPasswordAndSendsThemEncoded() throws Exception {
        open(description("account", "login_account", null, ""));
        // Item 1 of the list behind view 6 opens the login dialog.
        choose(6, 1);
        click(4);
        // The email is checked first, so the first press flags only the email.
        assertEquals("Required", String.valueOf(view(1010).getError()));
        type(1010, "ann@example.com");
        click(4);
        assertEquals("Required", String.valueOf(view(1011).getError()));
        type(1011, "secret");
        click(4);
        final Map<String, String> sent = server.take();
        // The email arrives as typed, the password in encoded form.
        assertEquals("ann@example.com c2VjcmV0", sent.get("email") + " " + sent.get("password"));
    }

    @Test
    public void createAccountChecksInOrderAndSendsTheTrimmedPassword() throws Exception {
        open(description("setup_account", "create_account", null, ""));
        click(4);
        // Each row holds the id of the view expected to carry the error, then the email, password
        // and repeat to type, then the expected error. Read in order, the rows show the checks:
        // email present, password of at least six characters, repeat present, repeat equal.
        final String[][] steps = { { "1010", "", "", "", "Required" }, { "1011", "ann@example.com", "abc", "", "At least 6 characters" },
            { "1012", "ann@example.com", "secret", "", "Required" }, { "1012", "ann@example.com", "secret", "other", "The passwords differ" } };
        for (final String[] step : steps) {
            type(1010, step[1]);
            type(1011, step[2]);
            type(1012, step[3]);
            click(4);
            assertEquals(step[4], String.valueOf(view(Integer.parseInt(step[0])).getError()));
        }
        // The padded password matches the plain repeat. It is also posted as the same encoded
        // value the login test expects for the plain password, so the surrounding spaces do not
        // count.
        type(1011, " secret ");
        type(1012, "secret");
        click(4);
        assertEquals("c2VjcmV0", server.take().get("password"));
    }

    @Test
    public void recoverPasswordNeedsTheEmail() throws Exception {
        // Pressing 4 on the account dialog opens the password dialog, and pressing 6 there opens
        // the reset dialog, whose email view is 12.
        open(description("account", "recover_password", null, ""));
        click(4);
        click(6);
        click(4);
        assertEquals("Required", String.valueOf(view(12).getError()));
        assertTrue(tracked().contains("Forgot failed {dialog=account, fields=email}"));
        type(12, "ann@example.com");
        click(4);
        assertEquals("ann@example.com", server.take().get("email"));
    }

    @Test
    public void confirmPasswordAndNewCardNeedThePassword() throws Exception {
        final String[] forms = { "confirm_password", "confirm_new_card" };
        for (final String form : forms) {
            open(description("account", form, null, ""));
            // confirm_password is reached by pressing 4 on the account dialog, and
            // confirm_new_card through item 0 of the choice list. Both then show password view 12.
            if (form.equals("confirm_password")) {
                click(4);
            } else {
                choose(6, 0);
            }
            click(4);
            assertTrue(tracked().contains("Payment confirmation declined"));
            type(12, "secret");
            click(4);
            final Map<String, String> sent = server.take();
            assertEquals("/" + form + " c2VjcmV0", sent.get("path") + " " + sent.get("password"));
            // Waits for the reply for the same reason as in the card test, before the next round
            // queues its own description.
            answered();
        }
    }
}
