package mobilepay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts MpActivity as an app does, against the BillingServer stand-in, and drives its dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentFlow {
    protected BillingServer server;
    protected MpActivity activity;

    @Before
    public void startServer() throws IOException {
        server = new BillingServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the activity for the product Coins, with more extras given as name, value pairs. */
    protected void start(final String... extras) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MpActivity.class)
                .putExtra("server", server.url()).putExtra("product", "Coins");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity = Robolectric.buildActivity(MpActivity.class, intent).setup().get();
    }

    /** Starts the activity, has the server answer Buy with the description, returns its dialog. */
    protected Dialog open(final String description) throws InterruptedException {
        server.answer(description);
        start();
        click(4);
        server.take();
        return answered();
    }

    /** Waits until the server's answer shows another dialog or finishes the activity. */
    protected Dialog answered() throws InterruptedException {
        final Dialog before = latest();
        for (int i = 0; i < 500 && latest() == before && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        return latest();
    }

    /** The dialog shown last of those that still show. */
    protected static Dialog latest() {
        Dialog showing = null;
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing = dialog.isShowing() ? dialog : showing;
        }
        return showing;
    }

    protected static String title() {
        return String.valueOf(shadowOf((AlertDialog) latest()).getTitle());
    }

    protected static TextView view(final int id) {
        return latest().findViewById(id);
    }

    protected static void click(final int id) {
        view(id).performClick();
    }

    /** Clicks the button that opens a list, then picks the item. */
    protected static void choose(final int button, final int item) {
        click(button);
        shadowOf((AlertDialog) latest()).clickOnItem(item);
    }

    protected static void type(final int id, final String text) {
        view(id).setText(text);
    }

    /** Presses back on the latest dialog. */
    protected static void cancel() {
        latest().cancel();
        idle();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The tracked events, one a line. */
    protected static String tracked() {
        final StringBuilder events = new StringBuilder();
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }
}
