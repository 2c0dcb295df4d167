package mobilepay;

import android.content.DialogInterface;

/**
 * onCancelListener that resets the payment and removes its dialog.
 * 
 */
final class ActivityCancelListener implements DialogInterface.OnCancelListener {
    private MpActivity activity;

    /**
     * Constructor.
     * 
     * @param mpActivity
     *            - instance of Mp activity
     */
    ActivityCancelListener(final MpActivity mpActivity) {
        this.activity = mpActivity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Payment state is reset first; removing dialog 1 makes it get rebuilt instead of reshown
        // next time.
        MpActivity.resetPayment(activity);
        activity.removeDialog(1);
    }
}
