/*
 * Builds the activity with a server address and a product extra, runs it until it has shown its
 * first dialog, and prints that dialog's title, its message and the text of some of its buttons.
 * Nothing is clicked.
 */
package mobilepay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The example of the README: starts a payment as an app does and prints the payment dialog. */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    @Test
    public void run() throws Exception {
        final BillingServer server = new BillingServer();
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MpActivity.class)
                .putExtra("server", server.url()).putExtra("product", "100 coins");
        // setup() takes the activity through its start-up calls, so the dialog it shows on start
        // exists by the next line.
        Robolectric.buildActivity(MpActivity.class, intent).setup();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        // Not every id is in every dialog, so findViewById can return null, and only the ids that
        // are found get printed.
        for (final int id : new int[] { 4, 5, 6, 1340 }) {
            final Button button = dialog.findViewById(id);
            if (button != null) {
                System.out.println("[" + button.getText() + "]");
            }
        }
        // No @After runs here, so the server is stopped by hand.
        server.stop();
    }
}
