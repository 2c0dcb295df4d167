/*
 * Handles taps on the payment activity's views. Every tap first dismisses dialog 2, then the
 * view's id picks the action. Analytics events are recorded for the decline, info and go-to-app
 * taps. Any exception thrown along the way goes to the activity's failure handler with its current
 * failure status.
 */
package mobilepay;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

/**
 * Click listener for the buttons of the payment activity.
 */
final class ActivityClickListener implements View.OnClickListener {
    private MpActivity activity;

    ActivityClickListener(final MpActivity paymentActivity) {
        this.activity = paymentActivity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            activity.dismissDialog(2);
            switch (view.getId()) {
                case 4:
                    // Payment starts straight away, showing dialog 3, only when both the notice
                    // text and notice details are empty. If either has text, dialog 7 is shown
                    // instead and payment is not started here.
                    if (TextUtils.isEmpty(activity.paymentDetails.getNoticeText()) && TextUtils.isEmpty(activity.paymentDetails.getNoticeDetails())) {
                        activity.showDialog(3);
                        MpActivity.startPayment(activity);
                        break;
                    }
                    activity.showDialog(7);
                    break;
                case 5:
                    Analytics.trackEvent("Payment declined", activity.getAnalyticsParams());
                    activity.closeActivity();
                    break;
                case 6:
                    activity.showDialog(4);
                    Analytics.trackEvent("Payment info clicked", activity.getAnalyticsParams());
                    break;
                case 7:
                    activity.showDialog(6);
                    break;
                case 1340:
                    final HashMap<String, String> params = new HashMap<String, String>();
                    // The trials-left count is read from private preferences and defaults to 0
                    // when the key was never stored.
                    params.put("trials left", String.valueOf(activity.getSharedPreferences(
                            "mp.wrapped.prefs", Context.MODE_PRIVATE).getInt(
                            "mp.wrapped.tasuta_korrad", 0)));
                    Analytics.trackEvent("Go to app clicked", params);
                    activity.closeActivity();
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            activity.handleFailure(activity.failureStatus);
        }
    }
}
