/*
 * Checks where each press, list choice or back leads among the payment dialogs, judged by the
 * title of the latest dialog, and which events are tracked. Each test opens a dialog from a short
 * JSON description that the server returns. Later card-flow answers are queued with answer()
 * before the press that posts the form.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import mobilepay.PaymentFlow;

import org.junit.Test;

public class PaymentDialogTest extends PaymentFlow {
    @Test
    public void accountChoicesOpenTheirDialogsAndBackGoesToTheAccount() throws Exception {
        open("{'type':'account'}");
        final String[] titles = { "Enter your password to change the card", "Log in", "Create account" };
        final String[] events = { "Change card clicked", "Change account clicked", "Create account clicked" };
        // List items 0 to 2 line up with both arrays. Back from each dialog returns to the account
        // dialog, so the next round can choose from it again.
        for (int choice = 0; choice < 3; choice++) {
            choose(6, choice);
            assertEquals(titles[choice], title());
            assertTrue(tracked().contains(events[choice]));
            cancel();
            assertEquals("Pay with your account", title());
        }
    }

    @Test
    public void confirmOpensCreateAccountInSetupAndThePasswordElsewhere() throws Exception {
        open("{'type':'setup_account'}");
        click(4);
        assertEquals("Create account", title());
        // A second activity is opened in the same test. latest() keeps the last shown dialog that
        // is still showing, so titles are read from the new one.
        open("{'type':'account'}");
        click(4);
        assertEquals("Enter your password", title());
    }

    @Test
    public void forgotAndLoginLinks() throws Exception {
        open("{'type':'account'}");
        // From the password dialog, 6 opens the reset dialog. After back, item 2 of the list opens
        // create account, where 6 leads to log in and 6 again to the reset dialog.
        click(4);
        click(6);
        assertEquals("Enter your email to reset the password", title());
        cancel();
        choose(6, 2);
        click(6);
        assertEquals("Log in", title());
        click(6);
        assertEquals("Enter your email to reset the password", title());
    }

    @Test
    public void backInSetupGoesFromRecoverToLoginToCreateAccountToTheAccount() throws Exception {
        open("{'type':'setup_account'}");
        // Pressing 4, 6 and 6 goes to create account, log in and the reset dialog in turn; back
        // then retraces each step.
        click(4);
        click(6);
        click(6);
        final String[] titles = { "Log in", "Create account", "Pay with your account" };
        for (final String expected : titles) {
            cancel();
            assertEquals(expected, title());
        }
    }

    @Test
    public void backOnACardDialogRestartsTheFirstDescription() throws Exception {
        // With an empty field list, the first press posts at once, and the queued verify_cvv
        // answer replaces the dialog.
        open("{'type':'add_credit_card','forms':[{'name':'confirm','url':'" + server.url()
                + "/confirm','fields':[]}]}");
        server.answer("{'type':'verify_cvv'}");
        click(4);
        answered();
        assertEquals("Enter the CVV of your card", title());
        // Back on the second card dialog shows the first description's dialog again.
        cancel();
        assertEquals("Add a card", title());
        assertTrue(tracked().contains("Back clicked"));
    }

    @Test
    public void backOnACardDialogWithNoRestartCancelsThePayment() throws Exception {
        // With the noRestart extra, back shows the Payment dialog instead of restarting.
        open("{'type':'verify_cvv','extras':{'noRestart':'1'}}");
        cancel();
        assertEquals("Payment", title());
    }

    @Test
    public void aSuccessFinishesOnOkAndOnBack() throws Exception {
        final String success = "{'type':'account','extras':{'__success__':'1'}}";
        open(success);
        assertEquals("Payment successful", title());
        click(4);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A fresh activity is opened for the back path, since the first one is finishing.
        open(success);
        cancel();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsTextShowsItsDialogAndTermsUrlIsOpened() throws Exception {
        open("{'type':'account','terms_text':'No refunds'}");
        // With terms_text, pressing 1014 shows the text in its own dialog, and either 4 or 5
        // returns to the account dialog.
        click(1014);
        assertEquals("No refunds", shadowOf((AlertDialog) latest()).getMessage());
        click(4);
        assertEquals("Pay with your account", title());
        click(1014);
        click(5);
        assertEquals("Pay with your account", title());
        open("{'type':'account','terms_url':'" + server.url() + "/terms'}");
        click(1014);
        // With terms_url, pressing 1014 starts a view intent for the URL, which Robolectric
        // records instead of launching.
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/terms", view.getDataString());
    }

    @Test
    public void helpGoesBackOrCancelsThePayment() throws Exception {
        open("{'type':'verify_cvv'}");
        // Pressing 11 opens Help. Pressing 4 there returns to the CVV dialog, while pressing 5
        // goes to the Payment dialog.
        click(11);
        assertEquals("Help", title());
        click(4);
        assertEquals("Enter the CVV of your card", title());
        click(11);
        click(5);
        assertEquals("Payment", title());
        assertTrue(tracked().contains("Help clicked"));
    }
}
