package mobilepay;

import android.util.Log;

import java.util.Map;

/**
 * Tracks the events of the payment flow in the Android log.
 */
public final class Analytics {
    private Analytics() {
    }

    /**
     * Writes the event and its params to the log.
     * 
     * @param event
     *            - name of the event
     * @param params
     *            - what goes with it
     */
    public static void trackEvent(final String event, final Map<String, String> params) {
        Log.i("Analytics", event + " " + params);
    }
}
