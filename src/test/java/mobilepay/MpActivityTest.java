/*
 * Robolectric tests of MpActivity's offer, notice, info and failure dialogs and of its hand-off to
 * the card flow, using the helpers and server of the PaymentFlow base class. "Coins" is the
 * product in each test.
 */
package mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MpActivityTest extends PaymentFlow {
    @Test
    public void buyWithoutNoticeStartsThePayment() throws Exception {
        start();
        click(4);
        assertEquals("Starting the payment...", title());
        final Map<String, String> request = server.take();
        assertEquals("/payment", request.get("path"));
        assertEquals("Coins", request.get("product"));
    }

    @Test
    public void buyWithNoticeShowsItFirst() throws Exception {
        start("notice_details", "Charged to the phone bill");
        click(4);
        assertEquals("Notice", title());
        // Kept, because the details dialog becomes the latest one.
        final AlertDialog notice = (AlertDialog) latest();
        click(7);
        assertEquals("Details", title());
        assertEquals("Charged to the phone bill", shadowOf((AlertDialog) latest()).getMessage());
        // Continue on the notice starts the payment.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Coins", server.take().get("product"));
    }

    @Test
    public void declineIsTrackedAndCloses() {
        start();
        click(5);
        assertTrue(tracked().contains("Payment declined {product=Coins}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShowsThePaymentAndGoesBack() {
        start("notice_details", "Monthly");
        click(6);
        // Product and details are joined by a newline, as in dialog 4.
        assertEquals("Coins\nMonthly", shadowOf((AlertDialog) latest()).getMessage());
        assertTrue(tracked().contains("Payment info clicked {product=Coins}"));
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Payment", title());
    }

    @Test
    public void goToAppOnlyWhileTrialsAreLeft() {
        start();
        // An absent pref reads as 0, so no button 1340 is shown.
        assertNull(view(1340));
        RuntimeEnvironment.getApplication().getSharedPreferences("mp.wrapped.prefs", 0).edit()
                .putInt("mp.wrapped.tasuta_korrad", 2).commit();
        // Started again, so dialog 2 is built with the new value.
        start();
        click(1340);
        assertTrue(tracked().contains("Go to app clicked {trials left=2}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClickThatThrowsIsAFailure() {
        start();
        // The buy button is kept while dialog 2 is removed, then clicked.
        final View buy = view(4);
        activity.removeDialog(2);
        buy.performClick();
        assertEquals("Payment failed", title());
        assertTrue(tracked().contains("Payment failed"));
    }

    @Test
    public void aDescriptionOpensTheCardFlow() throws Exception {
        // org.json accepts the single quotes.
        open("{'type':'verify_cvv'}");
        assertEquals("Enter the CVV of your card", title());
    }

    @Test
    public void paidClosesWithResultOk() throws Exception {
        open("{'status':'paid'}");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anyOtherStatusIsAFailureAndCancelOffersThePaymentAgain() throws Exception {
        start();
        click(4);
        // The server's "unpaid" status becomes the failure message.
        answered();
        assertEquals("unpaid", shadowOf((AlertDialog) latest()).getMessage());
        assertTrue(tracked().contains("Payment failed"));
        cancel();
        assertEquals("Payment", title());
        // With the server stopped the request fails, and the exception text becomes the message.
        server.stop();
        click(4);
        answered();
        assertTrue(shadowOf((AlertDialog) latest()).getMessage().toString().contains("Exception"));
    }

    @Test
    public void cancellingTheCardFlowOffersThePaymentAgain() throws Exception {
        // setup_account opens the account dialog, where addButtons gives "cancel" id 5.
        open("{'type':'setup_account'}").findViewById(5).performClick();
        idle();
        assertEquals("Payment", title());
        assertTrue(tracked().contains("Cancel clicked"));
    }
}
